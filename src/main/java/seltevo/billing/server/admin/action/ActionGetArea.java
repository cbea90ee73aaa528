/*
 * Finds a house by street and house number, with an optional fraction, and writes its area,
 * quarter, box index, house id and pod_diapazon as attributes of an address element. The number
 * and fraction come from explicit parameters, or are split out of houseAndFrac when those
 * parameters are missing. canCreate is copied from setup whether or not a house is found.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * get area for street by id
 *
 */
public class ActionGetArea
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        Element address =  createElement(rootNode, "address");

        int streetid = getIntParameter("streetid", -1);

        //разбиваем строку houseAndFrac если передали в запросе параметр houseAndFrac
        String houseAndFrac = getParameter("houseAndFrac", null);
        int houseNumber = -1;
        String houseFrac = null;
        // The leading digits become the number and everything from the first non-digit becomes the
        // fraction. "12A" gives 12 and "A"; "12" gives 12 and a null fraction. "A5" has no leading
        // digits, so parseInt falls back to 0 and the fraction is "A5".
        if (houseAndFrac != null)
        {
            StringBuilder houseDigits = new StringBuilder();
            for (int i = 0; i < houseAndFrac.length(); i++)
            {
                char ch = houseAndFrac.charAt(i);
                if (!Character.isDigit(ch))
                {
                    houseFrac = houseAndFrac.substring(i);
                    break;
                }
                houseDigits.append(ch);
            }
            houseNumber = Utils.parseInt(houseDigits.toString(), 0);
        }

        // Explicit house and frac parameters take priority over the values parsed from
        // houseAndFrac.
        int house = getIntParameter("house", houseNumber);
        String frac = getParameter("frac", houseFrac);

        // Without both a street and a house number, no lookup runs and only canCreate is written.
        if(streetid != -1 && house != -1)
        {
            StringBuilder query = new StringBuilder();
            query.append( "SELECT t1.id, t3.title AS area, t2.title AS quarter, t1.box_index, t1.pod_diapazon AS pod_diapazon ");
            query.append( "FROM address_house AS t1 ");
            query.append( "LEFT JOIN address_quarter AS t2 ON t1.quarterid=t2.id ");
            query.append( "LEFT JOIN address_area AS t3 ON t1.areaid=t3.id ");
            query.append( "WHERE t1.streetid=? AND t1.house=? ");
            // A non-null fraction must match exactly and is bound as parameter 3. A null fraction
            // matches houses whose frac is NULL or empty.
            if( frac != null )
                query.append(" AND t1.frac=?");
            else
                // если frac пустой, то ищем null или пустую строку
                query.append(" AND ( t1.frac is null OR t1.frac='' )");

            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, streetid);
            ps.setInt(2, house);
            if( frac != null )
                ps.setString(3, frac);

            ResultSet rs = ps.executeQuery();
            // Only the first matching house is used.
            if(rs.next())
            {
                String temp = rs.getString("area");
                // areaValue keeps the raw value, which may be null. area gets a placeholder text
                // when there is no area, and the quarter attributes below follow the same rule.
                address.setAttribute("areaValue", temp);

                if(temp==null)
                    temp = "Не указано";
                address.setAttribute("area", temp);

                temp = rs.getString("quarter");
                address.setAttribute("quarterValue", temp);
                if(temp==null)
                    temp = "Не указано";
                address.setAttribute("quarter", temp);

                address.setAttribute("box_index", rs.getString("box_index"));
                address.setAttribute("hid", rs.getString("id"));
                address.setAttribute("pod_diapazon", rs.getString("pod_diapazon"));
            }

            rs.close();
            ps.close();
        }

        // A null setup value is passed through unchanged.
        address.setAttribute("canCreate", setup.get("address.create", null));
    }
}
