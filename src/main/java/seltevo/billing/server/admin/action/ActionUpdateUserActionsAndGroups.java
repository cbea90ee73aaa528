/*
 * Replaces a user's action grants and group memberships with the comma-separated id lists from the
 * request. For each of the two tables it first deletes all rows for the user and then inserts one
 * row per listed id. The four statements run in that order on the shared connection.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.util.StringTokenizer;

public class ActionUpdateUserActionsAndGroups extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
		int uid = getIntParameter( "uid", -1 );
		String actions = getParameter( "actions", null );
		String groups = getParameter( "groups", null );

		// Nothing changes unless all three parameters are present. An empty list still passes this
		// check and clears its table without inserting anything.
		if( uid > 0 && actions != null && groups != null )
		{
			String query = "DELETE FROM user_user_access WHERE user_id=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, uid );
			ps.executeUpdate();
			ps.close();

			query = "INSERT INTO user_user_access VALUES ( ?, ? )";
			ps = con.prepareStatement( query );
			ps.setInt( 1, uid );
			// The insert is prepared once with uid bound, and each token rebinds only the second
			// parameter. For example, "3, 7" inserts (uid,3) and (uid,7).
			StringTokenizer st = new StringTokenizer( actions, "," );
			while( st.hasMoreTokens() )
			{
				String actionId = st.nextToken().trim();
				ps.setString( 2, actionId );
				ps.executeUpdate();
			}
			ps.close();

			query = "DELETE FROM user_group_member WHERE user_id=?";
			ps = con.prepareStatement( query );
			ps.setInt( 1, uid );
			ps.executeUpdate();
			ps.close();

			query = "INSERT INTO user_group_member VALUES ( ?, ? )";
			ps = con.prepareStatement( query );
			ps.setInt( 1, uid );
			st = new StringTokenizer( groups, "," );
			while( st.hasMoreTokens() )
			{
				String groupId = st.nextToken().trim();
				ps.setString( 2, groupId );
				ps.executeUpdate();
			}
			ps.close();
		}
	}

}
