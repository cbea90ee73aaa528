/*
 * For the subtree id, finds the tariff plan whose tree holds it and returns "Тарифный план
 * '<title>'" in the "ref" attribute.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionMtreeInfo
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int id = getIntParameter("id", -1);
        // A missing or non-positive id throws BGIllegalArgumentException.
        if (id <= 0)
            throw new BGIllegalArgumentException();
        // Joins the subtree's parent_tree to the plan's tree_id; rows with parent_tree 0 are
        // excluded, so no plan is found for them.
        String query = "SELECT tariff_plan.title FROM module_tariff_tree INNER JOIN tariff_plan"
                + " ON module_tariff_tree.parent_tree=tariff_plan.tree_id"
                + " WHERE module_tariff_tree.id=? AND module_tariff_tree.parent_tree!=0";
        PreparedStatement ps = this.con.prepareStatement(query);
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        // With no matching row, the "ref" attribute is not set.
        if (rs.next())
            this.rootNode.setAttribute("ref", "Тарифный план '"
                    + rs.getString(1) + "'");

        rs.close();
        ps.close();
    }
}
