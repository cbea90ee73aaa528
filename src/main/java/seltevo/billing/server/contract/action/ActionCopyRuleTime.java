/*
 * Copies the rows of contract_delete_time whose id equals tcid into service children of a single
 * rule element, with the same layout as the money rule but without a money column.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;

public class ActionCopyRuleTime
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int tcid = getIntParameter( "tcid", -1 );
        // The -1 default means that without tcid nothing is written; 0 is still queried.
        if (tcid>-1)
        {
            Element cont = createElement( rootNode, "rule" );
            String     query = "SELECT id, name, date1, date2, time, gr, comment FROM contract_delete_time WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, tcid );
            ResultSet rs = ps.executeQuery();
            // Columns are read by position 1 to 7, matching the SELECT order. No matching row
            // yields an empty rule element.
            while( rs.next() )
            {

                Element cont1 = createElement( cont, "service" );
                cont1.setAttribute("id", rs.getString(1));
                cont1.setAttribute("name", rs.getString(2));
                cont1.setAttribute("date1", TimeUtils.formatDate(rs.getDate(3)));
                cont1.setAttribute("date2", TimeUtils.formatDate(rs.getDate(4)));
                cont1.setAttribute("time", rs.getString(5));
                cont1.setAttribute("gr", rs.getString(6));
                cont1.setAttribute("comment", rs.getString(7));

            }

            rs.close();
            ps.close();
        }

    }
}
