/*
 * Inserts or updates a row in contract_delete_time from the name, time, gr, date range and comment
 * parameters. An optional "statuses" value is stored in the params column as a "statuses=..." line
 * ended by CRLF, and the column holds an empty string when statuses is blank. An id of "new"
 * inserts a row, any other non-null id updates that row, and an absent id returns without writing.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionUpdateDeleteTime
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        String id = getParameter("id");
        String name = getParameter("name");
        String time = getParameter("time");
        String gr = getParameter("gr");
        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");
        String comment = getParameter("comment","");
        String query;
        
        Map<String, String> paramsMap = new HashMap<String, String>();
        
        String status 	   = getParameter( "statuses");
	
	// A blank or absent statuses value leaves the map empty, so params becomes "" rather than
	// null.
	if( Utils.notBlankString( status))
	    paramsMap.put( "statuses", status);
		
	StringBuilder params = new StringBuilder();
	for( String key : paramsMap.keySet())
	    params.append( key + "=" + paramsMap.get( key) + "\r\n");
        
        // The params text is already built, but with no id nothing is written.
        if(id == null){
            return;
        }
        
        if("new".equals(id)) {
            query = "INSERT INTO contract_delete_time ( name, time, gr, date1, date2, comment, params ) values ( ?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement ps = con.prepareStatement(query);
            // name must be present, because trim on null throws NullPointerException.
            ps.setString(1, name.trim());
            ps.setString(2, time);
            ps.setString(3, gr);
            ps.setDate(4, TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(5, TimeUtils.convertDateToSqlDate(date2));
            ps.setString(6, comment);
            ps.setString(7, params.toString());
            ps.executeUpdate();
        } else {//update
            query = "UPDATE contract_delete_time SET name=?, time=?, gr=?, date1=?, date2=?, comment=?, params=? WHERE id=? ";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, name.trim());
            ps.setString(2, time);
            ps.setString(3, gr);
            ps.setDate(4, TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(5, TimeUtils.convertDateToSqlDate(date2));
            ps.setString(6, comment);
            ps.setString(7, params.toString());
            // The id goes in as a string for the WHERE clause; an id that matches no row updates
            // nothing.
            ps.setString(8, id);
            
            ps.executeUpdate();
        }
        
    }
}
