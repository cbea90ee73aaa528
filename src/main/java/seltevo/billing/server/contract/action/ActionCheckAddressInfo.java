/*
 * Checks whether any other contract already holds the same house, flat and room, and reports
 * matches as attributes on the response root node. The check runs only when a check setting is
 * positive, pid and cid are non-negative, hid is given and flat is non-empty. In every other case
 * the response is left unchanged, which callers read as no conflict.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ActionCheckAddressInfo extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
		final int pid = getIntParameter("pid", -1);
		final int cid = getIntParameter("cid", -1);
		final String flat = getParameter("flat");
		final int hid = getIntParameter("hid", -1);
		final String room = getParameter("room", "").trim();

		// house.need_check is used first; address.unique.check is read only when the first setting
		// is zero or negative.
		int need_check = setup.getInt("house.need_check", 0);
		if ( need_check <= 0 )
		{
			need_check = setup.getInt("address.unique.check", 0);
		}

		if ( pid >= 0 && cid >= 0 && hid != -1 )
		{			
			// проверка адреса
			if ( need_check > 0 && flat != null && flat.length() > 0 )
			{
				// The cid!=? condition leaves out the contract being edited, so its own address
				// never counts. room is trimmed and defaults to an empty string, so a request
				// without a room matches only rows whose room is empty.
				final String query = "SELECT contract.title FROM contract_parameter_type_2 AS cp"
									+ " LEFT JOIN contract ON cp.cid=contract.id "
									+ "WHERE "
									+ " cp.cid!=? "
									+ " AND cp.hid=? "
									+ "AND cp.flat=? AND cp.room=?";
				
				final PreparedStatement ps = con.prepareStatement(query);
				ps.setInt(1, cid);
				ps.setInt(2, hid);
				ps.setString(3, flat);
				ps.setString(4, room);
				
				int cnt = 0;
				final ResultSet rs = ps.executeQuery();
				
				StringBuilder contract = new StringBuilder();
				while ( rs.next() )
				{
					cnt++;
					// At most the first three titles are joined with ", "; later rows are only
					// counted.
					if ( cnt < 4 )
					{
						if ( contract.length() > 0 )
						{
							contract.append(", ");
						}
						contract.append(rs.getString(1));
					}
				}
				rs.close();
				ps.close();
				
				// With more than three matches the title list is dropped and only the count is
				// reported. For example, 5 matches give count=5 and an empty contract attribute,
				// while 2 matches give both titles.
				if ( cnt > 3 )
					contract = new StringBuilder();
				
				if ( cnt > 0 )
				{
					rootNode.setAttribute("status", "error");
					rootNode.setAttribute("count", String.valueOf(cnt));
					rootNode.setAttribute("contract", contract.toString());
				}
			}
		}
	}
}
