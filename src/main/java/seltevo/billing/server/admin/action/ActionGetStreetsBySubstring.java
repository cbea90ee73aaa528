/*
 * Finds streets whose title contains a given substring and lists each with its id and city title
 * under "streetList". The inner join drops streets whose cityid matches no city.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionGetStreetsBySubstring extends ActionBase
{

    @Override
    public void doAction() throws Exception
    {
        String substr = getParameter("streetSubstring", null);

        StringBuffer query = new StringBuffer();
        query.append("SELECT street.id, street.title, city.title FROM address_street as street " +
                "JOIN address_city as city " +
                "ON street.cityid=city.id " +
                "WHERE street.title LIKE ? " +
                "ORDER BY street.title, city.title ");

        PreparedStatement ps = con.prepareStatement(query.toString());
        // Wrapping the value in % makes this a contains match. For example, "len" becomes "%len%"
        // and can match "Lenina" under a case-insensitive collation.
        ps.setString(1, "%" + substr + "%");

        ResultSet rs = ps.executeQuery();
        Element streetList = createElement(rootNode, "streetList");
        while(rs.next())
        {
            Element streetEl = createElement(streetList, "street");
            streetEl.setAttribute("streetId", rs.getString("street.id"));
            streetEl.setAttribute("streetTitle", rs.getString("street.title"));
            streetEl.setAttribute("cityTitle", rs.getString("city.title"));
        }

        rs.close();
        ps.close();

    }

}
