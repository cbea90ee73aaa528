/*
 * Removes the limit records whose lid matches, in the module's tables. The condition rows that
 * point at each limit record through llid are deleted first, then the limit records themselves.
 * Reversing the order would leave no limit ids to look the conditions up by.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ActionDeleteLimit extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int mid = getIntParameter("mid", -1);
        int lid = getIntParameter("lid", -1);

        // If mid or lid is missing (default -1), the call returns with no output; mid 0 is
        // accepted.
        if((mid < 0) || (lid < 0))
            return;

        String query = "DELETE FROM" + " user_login_condition_" + mid + " where llid=?";
        PreparedStatement psDeleteLoginCondition = con.prepareStatement(query);

        query = "SELECT id FROM user_login_limit_" + mid + " where lid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        ResultSet rs = ps.executeQuery();
        // One delete statement is reused, bound with each limit record id in turn.
        while(rs.next())
        {
            psDeleteLoginCondition.setInt(1, rs.getInt("id"));
            psDeleteLoginCondition.executeUpdate();
        }
        rs.close();
        ps.close();
        psDeleteLoginCondition.close();

        query = "DELETE FROM user_login_limit_" + mid + " where lid=?";
        ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        ps.executeUpdate();
        ps.close();
    }
}
