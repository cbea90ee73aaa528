/*
 * Fills a service element from the contract_service row chosen by the id parameter, then calls
 * treeServices with the module id and the onlyUsing flag. With id "new" the element stays without
 * attributes and only the tree is added. With no id parameter nothing is written at all.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;

public class ActionContractService extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        String id   = getParameter("id");
        // Defaults to 0 when onlyUsing is absent, and is passed unchanged to treeServices.
        int    only = getIntParameter("onlyUsing", 0);

        if (id != null)
        {
            Element service = createElement(rootNode, "service");

            if (!"new".equals(id))
            {
                // The id is bound as a string, not parsed; if several rows matched, each one
                // overwrites the attributes, so the last row's values remain.
                String     query = "SELECT sid, date1, date2, comment FROM contract_service WHERE id=?";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setString(1, id);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    service.setAttribute("sid", rs.getString("sid"));
                    service.setAttribute("date1", TimeUtils.formatDate(rs.getDate("date1")));
                    service.setAttribute("date2", TimeUtils.formatDate(rs.getDate("date2")));
                    service.setAttribute("comment", rs.getString("comment"));
                }

                rs.close();
                ps.close();
            }

            treeServices(mid, only);
        }

    }
}
