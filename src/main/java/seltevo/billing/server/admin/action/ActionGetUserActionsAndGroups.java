/*
 * For a positive "uid", reads the user's access ids from user_user_access and passes them to
 * getModulesActions. It then lists every group in user_group under "groups". Groups the user
 * belongs to, per user_group_member, are marked as selected.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import org.w3c.dom.Element;

public class ActionGetUserActionsAndGroups extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int uid = getIntParameter("uid", -1);
        if(uid > 0)
        {
            String query = "SELECT ma_id FROM user_user_access WHERE user_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, uid);

            Vector<String> userActions = new Vector<String>();
            ResultSet rs = ps.executeQuery();
            while(rs.next())
                userActions.add(rs.getString(1));
            rs.close();
            ps.close();

            // The access ids are only handed on here; nothing below reads userActions again.
            getModulesActions(userActions);


            query = "SELECT gr_code FROM user_group_member WHERE user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, uid);
            rs = ps.executeQuery();

            Vector<String> userGroups = new Vector<String>();
            while(rs.next())
                userGroups.add(rs.getString(1));
            rs.close();
            ps.close();

            Element groups = createElement(rootNode, "groups");
            // All groups are listed, not only the user's, so the membership check below decides
            // the marking.
            query = "SELECT gr_code, gr_name FROM user_group";
            ps = con.prepareStatement(query);
            rs = ps.executeQuery();

            while(rs.next())
            {
                Element item = createElement(groups, "item");
                String groupID = rs.getString(1);
                item.setAttribute("id", groupID);
                item.setAttribute("title", rs.getString(2));

                // Non-member groups get no "selected" attribute at all rather than "0".
                if(userGroups.contains(groupID))
                    item.setAttribute("selected", "1");
            }

            rs.close();
            ps.close();
        }
    }
}
