/*
 * Replaces the child groups of group gid. All rows with that parent are deleted, then one row is
 * inserted for each comma-separated code in childs.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.util.StringTokenizer;

/**
 * Обновление дочерних групп.
 */
public class ActionUpdateChildGroups extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
		int gid = getIntParameter("gid", -1);
		String childs = getParameter("childs");

		if (gid > 0 && childs != null)
		{
			String query = "DELETE FROM user_group_entry WHERE parent_gr_code=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, gid);
			ps.executeUpdate();
			ps.close();

			query = "INSERT INTO user_group_entry SET gr_code=?, parent_gr_code=?";
			ps = con.prepareStatement(query);
			ps.setInt(2, gid);
			// An empty childs string only clears the children. A non-numeric token throws
			// NumberFormatException after the delete has already run.
			StringTokenizer st = new StringTokenizer(childs, ",");
			while (st.hasMoreTokens())
			{
				String childCode = st.nextToken().trim();
				ps.setInt(1, Integer.parseInt(childCode));
				ps.executeUpdate();
			}

			ps.close();
		}
	}
}
