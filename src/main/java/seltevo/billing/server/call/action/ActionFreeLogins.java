/*
 * Finds numbers in the inclusive range from..to that are not used as logins in the module's login
 * table. When ec is positive, it also excludes numbers held by a card in the card module with
 * status 0 or 1. The free numbers go, sorted, into one text node as a header followed by
 * '%'-separated numbers, and their count goes into the "count" attribute.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.XMLUtils;

public class ActionFreeLogins
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int from = getIntParameter("from", -1);
        int to = getIntParameter("to", -1);
        int exceptCard = getIntParameter("ec", -1);

        Set<Integer> logins = new HashSet<Integer>();

        // Without both bounds, or when from exceeds to, the set stays empty, giving count 0 and
        // only the header text.
        if(from >= 0 && to >= 0)
        {
            // Every number in the range is added first and the taken ones are removed. For 100 to
            // 104 with 101 and 103 in use, 100, 102 and 104 remain.
            for(int i = from; i <= to; i++)
                logins.add(i);

            String query = "SELECT login FROM user_login_" + mid + " WHERE login>=? AND login <=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, from);
            ps.setInt(2, to);
            ResultSet rs = ps.executeQuery();

            while(rs.next())
                logins.remove(rs.getInt(1));

            rs.close();
            ps.close();

            if(exceptCard > 0)
            {
                // With ec set, the card module id must be configured, or a message exception stops
                // the call.
                int cardMid = moduleSetup.getInt("card.module.id", -1);
                if(cardMid <= 0)
                    throw new BGMessageException("Параметр card.module.id не определен в конфигурации модуля!");

                query = "SELECT card_code FROM card_data_" + cardMid + " WHERE card_code>=? AND card_code<=? AND status IN (0, 1)";
                ps = con.prepareStatement(query);
                ps.setInt(1, from);
                ps.setInt(2, to);
                rs = ps.executeQuery();
                while(rs.next())
                    logins.remove(rs.getInt(1));
                rs.close();
                ps.close();
            }
        }

        rootNode.setAttribute("count", String.valueOf(logins.size()));

        Element loginsEl = createElement(rootNode, "logins");
        StringBuffer sb = new StringBuffer("Свободные логины:%");
        List<Integer> sortedLogins = new ArrayList<Integer>();
        sortedLogins.addAll(logins);
        // A HashSet has no order, so the numbers are copied to a list and sorted ascending.
        Collections.sort(sortedLogins);

        int size = sortedLogins.size();
        for(int i = 0; i < size; i++)
        {
            // Every number is followed by '%', so the text ends with a separator, e.g. the header
            // then "100%102%104%".
            sb.append(sortedLogins.get(i));
            sb.append("%");
        }

        XMLUtils.createTextNode(loginsEl, sb.toString());
    }
}
