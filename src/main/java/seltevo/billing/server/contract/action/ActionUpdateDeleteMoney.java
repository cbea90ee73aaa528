/*
 * Inserts or updates a row in contract_delete_money from request parameters. Optional "statuses"
 * and "typePeriod" values are packed into a text of key=value lines, each ended by CRLF, which
 * goes into the params column. An id of "new" inserts a row; any other non-null id updates the row
 * with that id; an absent id does nothing.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionUpdateDeleteMoney
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        String id = getParameter("id");
        String name = getParameter("name");
        String time = getParameter("time");
        String money = getParameter("money");
        String gr = getParameter("gr");
        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");
        String comment = getParameter("comment","");
        String query;
        
        // A HashMap does not fix its iteration order, so statuses "1,2" with typePeriod 3 may
        // produce "statuses=1,2\r\ntypePeriod=3\r\n" or the same two lines swapped.
        Map<String, String> paramsMap = new HashMap<String, String>();
        
        String status 	   = getParameter( "statuses");
	int 	typePeriod = getIntParameter( "typePeriod", 0);
	
	if( Utils.notBlankString( status))
	    paramsMap.put( "statuses", status);
	
	// Zero or negative, including the 0 default when absent, leaves typePeriod out of params
	// entirely.
	if( typePeriod > 0)
	    paramsMap.put( "typePeriod", typePeriod + "");
	
	StringBuilder params = new StringBuilder();
	for( String key : paramsMap.keySet())
	    params.append( key + "=" + paramsMap.get( key) + "\r\n");
        
        // params is built before this check, but with no id the method returns without touching
        // the table.
        if(id == null){
            return;
        }

        if("new".equals(id)) {
            query = "INSERT INTO contract_delete_money ( name, time, gr, date1, date2, comment, money, params ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";
            PreparedStatement ps = con.prepareStatement(query);
            // name must be present, because trim on a null name throws NullPointerException before
            // any row is written.
            ps.setString(1, name.trim());
            ps.setString(2, time);
            ps.setString(3, gr);
            ps.setDate(4, TimeUtils.convertDateToSqlDate(date1));
	    ps.setDate(5, TimeUtils.convertDateToSqlDate(date2));
            ps.setString(6, comment);
            ps.setString(7, money);
            ps.setString(8, params.toString());
            ps.executeUpdate();
        } else {//update
            query = "UPDATE contract_delete_money SET name=?, time=?, gr=?, date1=?, date2=?, comment=?, money=?, params=? WHERE id=? ";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, name.trim());
            ps.setString(2, time);
            ps.setString(3, gr);
            ps.setDate(4, TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(5, TimeUtils.convertDateToSqlDate(date2));
            ps.setString(6, comment);
            ps.setString(7, money);
            ps.setString(8, params.toString());
            // The id is bound as a string to match the WHERE clause; if no row has that id, the
            // update changes nothing.
            ps.setString(9, id);
            
            ps.executeUpdate();
        }
    }
}
