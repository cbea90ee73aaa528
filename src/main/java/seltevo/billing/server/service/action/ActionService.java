/*
 * Supplies the service edit form. It sends a baseServices list of a prompt entry with value 0
 * followed by every module by title, and, for an existing service, an item element with its id,
 * its mid and its title as name.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionService
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		String id = getParameter("id");
		// Without an id nothing is written, not even the module list.
		if (id == null) return;
		Element baseServices = createElement(rootNode, "baseServices");

		addListItem(baseServices, "service", "0", "выберите базовую услугу");
		String query = "SELECT id, title FROM module order by title";
		try( PreparedStatement ps = con.prepareStatement(query);
		     ResultSet rs = ps.executeQuery())
		{
			while (rs.next()) {
				addListItem(baseServices, "service", rs.getString(1), rs.getString(2));
			}
		}

		// The id new stands for a service being created, so only the list is sent; any other id is
		// bound as a string and may match no row.
		if (!"new".equals(id)) {
			query = "SELECT * FROM service where id=?";
			try( PreparedStatement ps = con.prepareStatement(query) ) {
				ps.setString(1, id);
				try( ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						Element service = createElement(rootNode, "item");
						service.setAttribute("id", rs.getString("id"));
						service.setAttribute("mid", rs.getString("mid"));
						service.setAttribute("name", rs.getString("title"));
					}
				}
        	}
		}

	}
}
