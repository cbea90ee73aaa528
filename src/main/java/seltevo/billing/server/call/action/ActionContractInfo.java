/*
 * Builds a table of one contract's logins from the module table user_login_<mid>, then fills in
 * each login's aliases. doAction turns each login row into a "row" element, keyed by login id, and
 * collects the ids into a comma-separated list. getAliases then queries aliases for that list and
 * writes them into the "f2" attribute, which the first pass leaves empty. Both the module id and
 * the contract id must be positive.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.TimeUtils;

public class ActionContractInfo extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        if((mid <= 0) || (cid <= 0))
            throw new BGIllegalArgumentException();

        // The default of 0 means no filter by object; a positive value narrows the query to that
        // object.
        int objectId = getIntParameter("object_id", 0);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        StringBuilder buf = new StringBuilder();
        HashMap<Integer, Element> ids = new HashMap<Integer, Element>();
        String query = "SELECT id, login, date1, date2, session, status, comment FROM user_login_" + mid + " WHERE cid=? ";

        if(objectId > 0)
            query += " AND object_id=" + objectId + " ";

        query += "ORDER BY login, date1";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            int id = rs.getInt(1);
            Element e = createElement(data, "row");
            e.setAttribute("f0", String.valueOf(id));
            e.setAttribute("f1", rs.getString(2));
            // Placeholder. getAliases overwrites it for logins that have aliases, and rows without
            // aliases keep the empty string.
            e.setAttribute("f2", "");
            e.setAttribute("f3", TimeUtils.formatPeriod(rs.getDate(3), rs.getDate(4)));
            // A session value of "0" is replaced with a fixed label; any other value is shown as
            // stored.
            e.setAttribute("f4", rs.getString(5).equals("0") ? "не ограничено" : rs.getString(5));
            // Status 0 maps to one fixed label, and every other status maps to the second.
            e.setAttribute("f5", rs.getInt(6) == 0 ? "разрешен" : "запрещен");
            e.setAttribute("f6", rs.getString(7));
            // The separator goes before every id but the first, giving for example "12, 15, 20"
            // for the IN clause in getAliases.
            if(buf.length() > 0)
                buf.append(", ");
            buf.append(id);
            // The map lets getAliases attach aliases to the right row without searching the DOM.
            ids.put(id, e);
        }
        rs.close();
        ps.close();

        getAliases(mid, buf, ids, "f2");
    }

    /**
     * Groups aliases from user_alias_<mid> by login id, ordered by alias, and sets each login's
     * aliases as one space-separated string on the attribute named by tag of its row in ids. buf
     * must hold the comma-separated id list. An empty buf skips the query and leaves all rows
     * unchanged. After the query text is built, buf is reassigned to per-login builders, so the
     * caller's builder receives no further text.
     */
    protected void getAliases(int mid, StringBuilder buf, HashMap<Integer, Element> ids, String tag)
            throws SQLException
    {
        HashMap<Integer, StringBuilder> aliases = new HashMap<Integer, StringBuilder>();
        if(buf.length() > 0)
        {
            String query = "SELECT login_id, login_alias FROM user_alias_" + mid + " WHERE login_id IN ( " + buf.toString() + " ) ORDER BY login_alias";
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                Integer id = rs.getInt(1);
                buf = aliases.get(id);
                if(buf == null)
                {
                    buf = new StringBuilder();
                    aliases.put(id, buf);
                }
                // Each alias gets a trailing space, which trim removes when the attribute is set,
                // so "a b " becomes "a b".
                buf.append(rs.getString(2));
                buf.append(" ");
            }
            rs.close();
            ps.close();
            for(Map.Entry<Integer, StringBuilder> e : aliases.entrySet())
            {
                Integer id = e.getKey();
                buf = e.getValue();
                // When called from doAction, every returned login_id comes from the listed ids, so
                // this lookup finds its row.
                Element el = ids.get(id);
                el.setAttribute(tag, buf.toString().trim());
            }
        }
    }
}
