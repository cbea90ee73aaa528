/*
 * Stores and reads web menus and the binding of contracts to a menu. Each menu row keeps a default
 * flag, a title and a separate data text; the contract_web_menu table maps a contract id to a menu
 * id. list and getFromRS load only id, default and title, so the data column is read and written
 * only through getData and updateData. Saving goes through the inherited update, which calls
 * updateImpl here; deleteData refuses to remove a menu that any contract still points to.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;

public class WebMenuDao
	extends AbstractIdDao<WebMenuItem>
{
	public static final String TABLE_CONTRACT_WEB_MENU = "contract_web_menu";

	public WebMenuDao(Connection con)
	{
		super(con, 0, "web_menu");
	}

	/**
	 * Returns the menu id bound to the contract, or -1 when no row exists. If several rows match,
	 * the last one read wins.
	 */
	public int getWebMenuIdForContract(int contractId)
		throws SQLException
	{
		int id = -1;
		String query = "SELECT web_menu_id FROM contract_web_menu WHERE contract_id=?";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, contractId);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					id = rs.getInt(1);
				}
			}
		}
		return id;
	}

	public void setWebMenuIdForContract(int webMenuItemId, int contractId)
		throws SQLException
	{
		// The contract's old binding is deleted before the insert, so this method leaves one row
		// for the contract rather than adding a duplicate.
		String queryDelete = "DELETE  FROM contract_web_menu WHERE contract_id=?";
		String queryInsert = "INSERT INTO contract_web_menu SET web_menu_id=?, contract_id=?";
		try (PreparedStatement psDelete = con.prepareStatement(queryDelete);
				PreparedStatement psInsert = con.prepareStatement(queryInsert))
		{
			psDelete.setInt(1, contractId);
			psDelete.executeUpdate();

			psInsert.setInt(1, webMenuItemId);
			psInsert.setInt(2, contractId);
			psInsert.executeUpdate();
		}
	}

	/**
	 * Returns null when no menu has this id. The value is also null when the data column itself
	 * holds null.
	 */
	public String getData(int webMenuItemId)
		throws SQLException
	{
		String data = null;
		String query = "SELECT data FROM " + tableName + " WHERE id=?";
		try (PreparedStatement psSelect = con.prepareStatement(query))
		{
			psSelect.setInt(1, webMenuItemId);
			try (ResultSet rs = psSelect.executeQuery())
			{
				while (rs.next())
				{
					data = rs.getString(1);
				}
			}
		}
		return data;
	}

	/**
	 * Counts the contracts that use this menu first. For example, with 3 linked contracts it
	 * throws a message exception naming the id and "3 дог." and deletes nothing.
	 */
	public void deleteData(int webMenuItemId)
		throws BGMessageException, SQLException
	{
		int count = 0;
		String query = "SELECT count(*) FROM " + TABLE_CONTRACT_WEB_MENU + " WHERE web_menu_id=?";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, webMenuItemId);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					count = rs.getInt(1);
				}
			}
		}
		if (count > 0)
			throw new BGMessageException("Удаление запрещено. Web-меню (id=" + webMenuItemId + ") используется в договорах [" + count
					+ " дог.]");

		query = new StringBuilder().append("DELETE ").append(" FROM ").append(tableName).append(" WHERE ").append("id=?").toString();
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, webMenuItemId);
			ps.executeUpdate();
		}
	}

	public List<WebMenuItem> list()
		throws SQLException
	{
		List<WebMenuItem> list = new ArrayList<>();
		String query = "SELECT * FROM " + tableName + " ORDER BY title";
		try (Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(query))
		{
			while (rs.next())
			{
				list.add(getFromRS(rs));
			}
		}
		return list;
	}

	/**
	 * Maps a menu id to its number of linked contracts. Menus with no contracts get no key, so
	 * callers must treat a missing key as zero.
	 */
	public Map<Integer, Integer> getContractCount()
		throws SQLException
	{
		Map<Integer, Integer> map = new HashMap<>();
		String query = "SELECT web_menu_id, count(*) FROM " + TABLE_CONTRACT_WEB_MENU + " GROUP BY web_menu_id";
		try (Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(query))
		{
			while (rs.next())
			{
				map.put(rs.getInt(1), rs.getInt(2));
			}
		}
		return map;
	}

	/**
	 * Delegates to the inherited update, which is what reaches updateImpl, and returns the same
	 * object.
	 */
	public WebMenuItem updateInfo(WebMenuItem webMenuItem)
		throws Exception
	{
		super.update(webMenuItem);
		return webMenuItem;
	}

	public void updateData(int webMenuItemId, String data)
		throws Exception
	{
		String query = "UPDATE " + tableName + " SET data=? WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setString(1, data);
			ps.setInt(2, webMenuItemId);
			ps.executeUpdate();
		}
	}

	/**
	 * Reads only id, default and title, so built items carry no data text.
	 */
	@Override
	protected WebMenuItem getFromRS(ResultSet rs)
		throws SQLException
	{
		return WebMenuItem.builder()
				.setId(rs.getInt("id"))
				.setDefault(rs.getBoolean("default"))
				.setTitle(rs.getString("title"))
				.build();
	}

	@Override
	protected void updateImpl(WebMenuItem webMenuItem)
		throws SQLException
	{
		Objects.requireNonNull(webMenuItem);
		// A positive id selects the update form; zero or a negative id selects the other form.
		boolean update = webMenuItem.getId() > 0;
		String query = sqlCommandAndTable(update) + " SET `default`=?, `title`=?" + sqlWhereId(update);
		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
		{
			int index = 1;
			ps.setBoolean(index++, webMenuItem.isDefault());
			ps.setString(index++, webMenuItem.getTitle());
			executeUpdate(webMenuItem, index, ps);
		}
		// Only one menu may stay default: saving a default item clears the flag on every row with
		// a different id.
		if (webMenuItem.isDefault())
		{
			query = "UPDATE " + tableName + " SET `default`=false WHERE id<>?";
			try (PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setInt(1, webMenuItem.getId());
				ps.executeUpdate();
			}
		}
	}
}
