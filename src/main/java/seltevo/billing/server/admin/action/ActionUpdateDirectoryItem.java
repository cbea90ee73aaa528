/*
 * Inserts, updates or moves an item in a directory table that getTable picks by mode. Modes 0 and
 * 1 store title, flag, type and parent, and can move items. Mode 17 stores a pattern and queues a
 * CommentUpdater on update. Mode 4 goes through ContractParameterGroupNameDao. Other modes store
 * only a title, and mode 8 also stores gid.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.CommentUpdater;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.common.Utils;

public class ActionUpdateDirectoryItem extends ActionDirectoryBase
{
	@Override
	public void doAction() throws Exception
	{
		String id = getParameter("id");
		String title = getParameter("title");
		// edit is written to the flag column in modes 0 and 1 only.
		int edit = getIntParameter("edit", 0);
		if (id == null || title == null)
			throw new BGIllegalArgumentException();

		int mode = getIntParameter("mode", -1);
		String table = getTable(mode);
		if (table == null)
			throw new BGMessageException("Table not found, mode=" + mode);
		if (mode == 0 || mode == 1)
		{
			String update = getParameter("update");
			if ("move".equals(update) == true)
			{
				move(getParameter("ids"), Utils.parseInt(id, -1), table);
			}
			else
			{
				int type = getIntParameter("type", 0);
				// The id "new" inserts under parent uid; a missing or negative uid returns without
				// doing anything.
				if ("new".equals(id) == true)
				{
					int up = getIntParameter("uid", -1);
					if (up < 0)
						return;
					String query = "INSERT " + table + " SET title=?, flag=?, type=?, up=?";
					PreparedStatement ps = con.prepareStatement(query);
					ps.setString(1, title);
					ps.setInt(2, edit);
					ps.setInt(3, type);
					ps.setInt(4, up);
					ps.executeUpdate();
					ps.close();
				}
				else
				{
					int ID = Utils.parseInt(id, -1);
					if (ID < 0)
						return;

					String query = "UPDATE " + table + " SET title=?, flag=?, type=? WHERE id=?";
					PreparedStatement ps = con.prepareStatement(query);
					ps.setString(1, title);
					ps.setInt(2, edit);
					ps.setInt(3, type);
					ps.setInt(4, ID);
					ps.executeUpdate();
					ps.close();
				}
			}			
		}
		else
		{
			if (mode == 17)
			{

				// Mode 17 marks an insert with "-1" rather than "new", and on update the id is
				// bound as a string.
				boolean insert = "-1".equals(id);
				String query = (insert ? "INSERT " : "UPDATE ") + table + " SET title=?, pat=?" + (insert ? "" : " WHERE id=?");

				PreparedStatement ps = con.prepareStatement(query);
				ps.setString(1, title);
				ps.setString(2, getParameter("pattern", ""));

				if (!insert)
					ps.setString(3, id);

				ps.executeUpdate();
				ps.close();

				// Only an update queues a CommentUpdater task for the changed id.
				if (!insert)
				{
					new RunTaskDataManager(con).addTask(new CommentUpdater(Utils.parseInt(id)));
				}
			}
			else if (mode == 4)
			{
				ContractParameterGroupName contractParameterGroupName = new ContractParameterGroupName();
				contractParameterGroupName.setId(Utils.parseInt(id));
				contractParameterGroupName.setTitle(title);
				new ContractParameterGroupNameDao(con).update(contractParameterGroupName);
			}
			else 
			{
				if ("new".equals(id) == true)
				{
					String query = "INSERT "+ table + " SET title =?";
					try(PreparedStatement ps = con.prepareStatement(query))
					{
						ps.setString(1, title);
						ps.executeUpdate();
					}
				}
				else
				{
					int ID = Utils.parseInt(id, -1);
					if (ID < 0)
						return;
					if (mode == 8)
					{
						int gid = getIntParameter("gid", 0);
						String query = "UPDATE " + table + " SET title=?, gid=? WHERE id=?";
						PreparedStatement ps = con.prepareStatement(query);
						ps.setString(1, title);
						ps.setInt(2, gid);
						ps.setInt(3, ID);
						ps.executeUpdate();
						ps.close();
					}
					else
					{
						String query = "UPDATE " + table + " SET title=? WHERE id=?";
						PreparedStatement ps = con.prepareStatement(query);
						ps.setString(1, title);
						ps.setInt(2, ID);
						ps.executeUpdate();
						ps.close();
					}
				}
			}
		}
	}

	/**
	 * Moves the items listed in ids under item id, but only when that item's type is 1; an id with
	 * no row sends them to the root with up=0. The target's ancestors are collected and never
	 * moved under it, which keeps the tree from looping. For example, with chain 7 -> 3 -> 1,
	 * moving 3 under 7 is skipped. SQL errors are printed and swallowed.
	 */
	public void move(String ids, int id, String table)
	{
		List<Integer> idList = Utils.toIntegerList(ids);

		try
		{
			PreparedStatement ps = con.prepareStatement("SELECT up, type FROM " + table + " WHERE id=?");
			ps.setInt(1, id);
			Set<Integer> parentIds = new HashSet<Integer>();
			ResultSet rs = ps.executeQuery();
			if (rs.next() == true)
			{
				if (rs.getInt(2) != 1)
				{
					rs.close();
					ps.close();
					return;
				}
				int parentId = rs.getInt(1);
				// Walks up by reusing the same statement until a parent id has no row; that last
				// id, such as 0, is also added to the set.
				while (true)
				{
					parentIds.add(parentId);
					ps.setInt(1, parentId);
					rs = ps.executeQuery();
					if (rs.next() == false)
						break;
					parentId = rs.getInt(1);
				}
				rs.close();
			}
			else
				id = 0;
			rs.close();
			ps.close();
			// The id!=? guard keeps the target from becoming its own parent when it appears in
			// ids.
			ps = con.prepareStatement("UPDATE " + table + " SET up=? WHERE id!=? AND id=?");
			ps.setInt(1, id);
			ps.setInt(2, id);
			for (Integer i : idList)
			{
				if (parentIds.contains(i) == false)
				{
					ps.setInt(3, i);
					ps.executeUpdate();
				}
			}
			ps.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
}
