/*
 * Builds an XML answer for one login's service limits once mid, cid and lid are all given.
 * Services linked to contract cid within module mid go under services. The login's limit rows are
 * read in num order from the module's own user_login_limit_<mid> table under limit, each becoming
 * a service element kept in a map by its id. Condition rows from user_login_condition_<mid> are
 * then attached to the matching element as item children, so the limit query must run first.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;

/**
 * список услуг лимитируемых для логина
 */
public class ActionListServicesLimit extends ActionBase
{
    public void doAction()
        throws Exception
    {
        int mid = getIntParameter("mid", -1);
        int cid = getIntParameter("cid", -1);
        int lid = getIntParameter("lid", -1);

        // Any of the three parameters missing or negative ends the action before any element is
        // added.
        if( lid < 0 || mid < 0 || cid < 0)
        	return;

        Element listServices = createElement(rootNode, "services");
        String query = "SELECT t2.id, t2.title FROM contract_service as t1, service as t2 WHERE t1.sid=t2.id and t1.cid=? and t2.mid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ps.setInt(2, mid);
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
            addListItem(listServices, rs.getString(1), rs.getString(2));
        rs.close();
        ps.close();

        Element limit = createElement(rootNode, "limit");
        Map<String,Element> services = new HashMap<>();
        // Collects the limit ids as a comma-separated list, e.g. ids 5, 8 and 12 give "5, 8, 12",
        // which becomes the IN list of the condition query.
        StringBuffer buf = new StringBuffer();
        query =
            "SELECT id, sid, date1, date2, param1, param2, comment, type_con FROM user_login_limit_" + mid +
            " WHERE lid=? ORDER BY num";
        ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        rs = ps.executeQuery();
        while( rs.next() )
        {
            String id = rs.getString(1);
            if( buf.length() > 0 )
                buf.append(", ");
            buf.append(id);

            Element service = createElement(limit, "service");
            service.setAttribute("id", id);
            service.setAttribute("sid", rs.getString(2));
            service.setAttribute("date1", TimeUtils.formatDate(rs.getDate(3)));
            service.setAttribute("date2", TimeUtils.formatDate(rs.getDate(4)));
            service.setAttribute("param1", rs.getString(5));
            service.setAttribute("param2", rs.getString(6));
            service.setAttribute("comment", rs.getString(7));
            service.setAttribute("type", rs.getString(8));

            // Keyed by the id string, so a condition row finds its parent element by its llid read
            // as a string.
            services.put(id, service);
        }
        rs.close();
        ps.close();
        // With no limit rows the condition query is skipped, since the IN list would otherwise be
        // empty.
        if( buf.length() > 0 )
        {
            query =
                "SELECT llid, hh, dw, dm, mm FROM user_login_condition_" + mid +
                " WHERE llid IN ( " + buf.toString() + " )";
            ps = con.prepareStatement(query);
            rs = ps.executeQuery();
            while( rs.next() )
            {
                String id = rs.getString(1);
                Element service = services.get(id);
                // Conditions whose llid is not among this login's limits are ignored; one limit
                // may receive several item elements.
                if( service != null )
                {
                    Element item = createElement(service, "item");
                    item.setAttribute("hh", rs.getString("hh"));
                    item.setAttribute("dw", rs.getString("dw"));
                    item.setAttribute("dm", rs.getString("dm"));
                    item.setAttribute("mm", rs.getString("mm"));
                }
            }
            rs.close();
            ps.close();
        }
    }
}
