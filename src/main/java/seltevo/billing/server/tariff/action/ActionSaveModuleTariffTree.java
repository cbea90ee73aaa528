/*
 * Stores the XML text from the "data" parameter in module_tariff_tree.data for module mid.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;

public class ActionSaveModuleTariffTree
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int mid = this.getIntParameter("mid", -1);
        String xml_data = this.getParameter("data");
        // Both parameters are required; otherwise nothing is written.
        if (mid > 0 && xml_data != null)
        {
            // The WHERE clause uses only mid, so every row with that module id gets the same data.
            String query = "UPDATE module_tariff_tree SET data=? WHERE mid=?";
            try (PreparedStatement ps = this.con.prepareStatement(query))
            {
                ps.setString(1, xml_data);
                ps.setInt(2, mid);
                ps.executeUpdate();
            }
        }
    }
}
