/*
 * Lists the services linked to one NAS by joining nas_service_link with service, one row per link.
 * Each row holds the link id, its two parameters joined by " - ", the service title and the
 * service id.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionGetNasServices
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int nas_id = getIntParameter("nas_id", -1);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // The table is created before this check, so a missing or non-positive nas_id answers with
        // an empty table.
        if(nas_id > 0)
        {
            String query = "SELECT t1.id, t1.param1, t1.param2, t2.title, t2.id " +
                           "FROM nas_service_link as t1, service as t2 " +
                           " WHERE t1.nas_id=? and t2.id=t1.sid";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, nas_id);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                Element row = createElement(data, "row");

                row.setAttribute("f0", rs.getString(1));
                // For example, parameters "10" and "20" give "10 - 20". A null parameter appears
                // as the text "null" through string concatenation.
                row.setAttribute("f1", rs.getString(2) + " - " + rs.getString(3));
                row.setAttribute("f2", rs.getString(4));
                row.setAttribute("f3", rs.getString(5));
            }
            rs.close();
            ps.close();
        }
    }
}
