/*
 * Reads the ma_id values granted to user group gid from user_group_access and hands them to the
 * inherited getModulesActions. This class extends the ActionBase from the base package. Nothing
 * happens when gid is not positive.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ActionGetGroupActions
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int gid = getIntParameter("gid", -1);

        if(gid>0)
        {
            List<String> groupActions;
            String query = "SELECT ma_id FROM user_group_access WHERE gr_code=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, gid);

            groupActions = new ArrayList<>();

            ResultSet rs = ps.executeQuery();
            while(rs.next())
                groupActions.add(rs.getString(1));

            rs.close();
            ps.close();

            // The list is empty when the group has no access rows, and it is still passed on.
            getModulesActions(groupActions);
        }
    }
}
