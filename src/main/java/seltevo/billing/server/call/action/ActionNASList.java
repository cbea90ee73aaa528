/*
 * Lists every NAS of module mid from table nas_<mid>, sorted by identifier, in two forms at once:
 * a table row with fields f0 to f5 for display and an item with id and title for selection lists.
 * A negative or missing mid returns before anything is added.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.common.TimeUtils;

/**************************************************************
* 
* Список NAS
*
****************************************************************/

public class ActionNASList extends ActionBase
{
    public void doAction()
        throws Exception
    {
		int mid = getIntParameter( "mid", -1 );
        if( mid < 0 )
            return;
			
		Element list = createElement(rootNode, "nas_list");

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");			
            
        String query = "SELECT id, identifier, ipaddr, type, comment, date1, date2 FROM nas_" + mid + " ORDER BY identifier";
		PreparedStatement ps = con.prepareStatement( query );
		
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{	
			Element element = createElement(data, "row");
			
			element.setAttribute("f0", rs.getString(1));
			element.setAttribute("f1", rs.getString(2));			
			// The address is stored as a long and converted to dotted text.
			element.setAttribute("f2", IPUtils.convertLongIpToString(rs.getLong(3)));			
			// Type 2 is shown as TACACS, and every other value as RADIUS.
			element.setAttribute("f3", rs.getInt(4) == 2 ? "TACACS" : "RADIUS");			
			element.setAttribute("f4", TimeUtils.formatPeriod(rs.getDate(6), rs.getDate(7)));			
			element.setAttribute("f5", rs.getString(5));			
			
			Element item = createElement(list, "item");
			item.setAttribute("id", rs.getString(1));
			// Title is the identifier with the comment in parentheses, e.g. "gw1 (main)"; a null
			// comment appears as "(null)" through string concatenation.
			item.setAttribute("title", rs.getString(2) + " (" + rs.getString(5) + ")");		     			 
		}
		
		rs.close();
		ps.close();   
    }
}
