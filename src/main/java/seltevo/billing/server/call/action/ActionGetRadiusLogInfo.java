/*
 * Returns the request text of one radius log record as "row" elements, one per line. Log records
 * sit in monthly tables named log_server_<mid>_<yyyyMM>, so the date parameter (default: now)
 * selects the month. The connection for that table is taken from the pool by table name and closed
 * in the finally block.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;

@ActionConType(2)
public class ActionGetRadiusLogInfo
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int id = getIntParameter("id", -1);
        int mid = getIntParameter("mid", 0);
        Date date = getDateParameter("date", new Date());
        // For mid 3, the name is log_server_3_ followed by the four-digit year and two-digit month
        // of date.
        String tableName = "log_server_" + mid + "_" + TimeUtils.format(date, "yyyyMM");
        // This local con hides the action's own connection. It is used only for the log table and
        // must be closed here.
        Connection con = setup.getDBTrashOrSlaveConnectionFromPool(tableName);

        try
        {
            // A month without a log table gives no rows instead of an SQL error.
            if(ServerUtils.tableExists(con, tableName))
            {
                String query = "SELECT requests FROM " + tableName + " WHERE id=?";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setInt(1, id);
                ResultSet rs = ps.executeQuery();
                while(rs.next())
                {
                    StringTokenizer st = new StringTokenizer(rs.getString(1), "\n");
                    // StringTokenizer skips empty tokens, so consecutive newlines add no rows. A
                    // line of only spaces still gives a row with empty text after trim.
                    while(st.hasMoreTokens())
                    {
                        String rowText = st.nextToken().trim();
                        Element row = createElement(rootNode, "row");
                        XMLUtils.createTextNode(row, rowText);
                    }
                }
                rs.close();
                ps.close();
            }
        }
        catch(Exception ex)
        {
            // Errors are logged and not rethrown, so the caller receives whatever rows were built
            // before the failure.
            logError(ex);
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }

        // This runs on every path after the connection is closed, including after a logged error.
        ServerUtils.prepareElementToSerialize(rootNode);
    }
}
