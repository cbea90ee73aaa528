/*
 * Lists the services of one module as a table/data element with one row per service, ordered by
 * title, where f0, f1 and f2 hold id, title and isusing.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionGetServices
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		int mid = getIntParameter("mid", -1);

		// A missing, zero or negative mid produces no output at all.
		if (mid > 0) {
			Element table = createElement(rootNode, "table");
			Element data = createElement(table, "data");

			String query = "SELECT id, title, isusing FROM service WHERE mid = ? ORDER BY title";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, mid);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Element row = createElement(data, "row");
				row.setAttribute("f0", rs.getString(1));
				row.setAttribute("f1", rs.getString(2));
				row.setAttribute("f2", rs.getString(3));
			}
			rs.close();
			ps.close();
		}
	}
}
