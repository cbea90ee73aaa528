/*
 * For parameter pid, writes one row per contract_parameter_type_7 record with val below 1,
 * carrying the contract id, the contract title and custom_value. Nothing is written while pid
 * keeps its default of -1.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

/**
 * type id 7
 *
 */

public class ActionGetCustomListValue
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int pid = getIntParameter("pid", -1);

        if(pid>-1)
        {
            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");

            // The left join keeps records whose contract row is missing, and contract_title is
            // then null. The selected pid column is not read.
            String query = "SELECT cid, custom_value, pid, c.title FROM contract_parameter_type_7 LEFT JOIN contract AS c ON cid=c.id WHERE pid=? AND val<1";

            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, pid);

                try(ResultSet rs = ps.executeQuery())
                {
                    while(rs.next())
                    {
                        Element row = createElement(data, "row");

                        // getInt gives 0 for a NULL cid, so contract_id is then "0".
                        row.setAttribute("contract_id", String.valueOf(rs.getInt(1)));
                        row.setAttribute("contract_title", rs.getString(4));
                        row.setAttribute("custom_value", rs.getString(2));
                    }
                }
            }
        }
    }
}
