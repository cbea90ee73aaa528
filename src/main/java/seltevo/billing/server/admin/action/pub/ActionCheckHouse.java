/*
 * Checks whether a given house exists in the address data, for the findhouse.xsl view. It always
 * lists the streets that have at least one house. When street and house are both positive, it also
 * looks up that house by street, number and fraction. It sets connect to "ok" on the house element
 * if a row matches, and "no" otherwise.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionCheckHouse extends ActionBase
{

    @Override
    public void doAction() throws Exception
    {
        int street = getIntParameter("street", -1);
        int house = getIntParameter("house", -1);
        String frac = getParameter("frac");

        rootNode.setAttribute("xslt", "findhouse.xsl");

        Element streetList = createElement(rootNode, "street_list");

        // The inner join with DISTINCT leaves out streets that have no houses and lists each
        // remaining street once.
        String sql = "SELECT DISTINCT t1.id, t1.title FROM address_street AS t1 INNER JOIN address_house AS t2 ON t1.id=t2.streetid ORDER BY t1.title";

        PreparedStatement ps = con.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            Element item = createElement(streetList, "item");
            item.setAttribute("id", rs.getString(1));
            item.setAttribute("title", rs.getString(2));
        }
        rs.close();
        ps.close();

        // The houses element is always added empty.
        createElement(rootNode, "houses");

        if (street > 0 && house > 0)
        {
            Element houseEl = createElement(rootNode, "house");

            // A missing or empty frac becomes "", so only houses stored with an empty fraction
            // match.
            if (frac == null || frac.length() == 0)
            {
                frac = "";
            }

            StringBuffer query = new StringBuffer("SELECT * FROM address_house AS t1 ");
            query.append(" INNER JOIN address_street AS t2 ON t1.streetid=t2.id");
            // House and street are ints and go into the text as numbers, while frac is bound as
            // the only parameter.
            query.append(" WHERE t1.house=").append(house).append(" AND frac=?");
            query.append(" AND t1.streetid=").append(street);

            ps = con.prepareStatement(query.toString());
            ps.setString(1, frac);
            rs = ps.executeQuery();

            houseEl.setAttribute("street", String.valueOf(street));
            houseEl.setAttribute("house", String.valueOf(house));
            houseEl.setAttribute("frac", frac);

            // One matching row is enough to mark the house as connected.
            if (rs.next())
            {
                houseEl.setAttribute("connect", "ok");
            }
            else
            {
                houseEl.setAttribute("connect", "no");
            }

            rs.close();
            ps.close();
        }

    }
}
