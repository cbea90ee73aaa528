/*
 * Builds a "streets" list of all streets or of one city's streets, led by a placeholder item with
 * id 0.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;

import org.w3c.dom.Element;

/**
 * Получение списка улиц для заданного города.
 */
public class ActionGetStreetsByCity
	extends ActionBase
{
	public ActionGetStreetsByCity()
	{
	}

	@Override
	public void doAction()
		throws Exception
	{
		// City 0, which is also the default when the parameter is absent, selects the streets of
		// every city.
		int city = getIntParameter("city", 0);

		Element item = createElement(null, "item");
		item.setAttribute("id", "0");
		item.setAttribute("title", "-----------");

		Element streets = null;
		if (city == 0)
		{
			String query = "SELECT id, title FROM address_street ORDER BY title";
			streets = buildListItem(query, "streets");
		}
		else
		{
			String query = "SELECT id, title FROM address_street WHERE cityid=? ORDER BY title";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, city);
			streets = buildListItem(ps, "streets");
			ps.close();
		}

		// When buildListItem yields null nothing is added, and the placeholder, created with no
		// parent, is dropped.
		if (streets == null)
			return;

		// Inserting before the first child keeps the placeholder above the title-sorted streets.
		// An empty list just receives it as its only item.
		if (streets.hasChildNodes())
			streets.insertBefore(item, streets.getFirstChild());
		else
			streets.appendChild(item);
	}
}
