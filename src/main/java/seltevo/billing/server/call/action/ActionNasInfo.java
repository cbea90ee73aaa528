/*
 * Shows one NAS of module mid in full: its settings as attributes of a nas element with the script
 * split into lines, its own configuration history under table, and the module's common
 * configurations under commonTable. Each common row is flagged by whether this NAS selected it.
 * That selection set is read in the first query, so that query must run before the common list is
 * built. A missing id or mid returns before any element is created.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionNasInfo extends ActionBase
{     	
	public void doAction()
	    throws Exception
	{
	   	int id = getIntParameter( "id", -1 );
	   	int mid = getIntParameter( "mid", -1 );

         if( id < 0 || mid < 0 )
			return;
      
          // Stays null if no NAS row matches, and then every common configuration is flagged 0.
          Set<Integer> commonConfigSet = null;    

		Element nas = createElement(rootNode, "nas");

		// loading NAS general information	
		String query = "SELECT * FROM nas_" + mid + " WHERE id=?";
		PreparedStatement ps = con.prepareStatement( query );
		
		// Running bind index: ++c binds id at position 1.
		int c = 0;
		
		ps.setInt( ++c, id );
		ResultSet rs = ps.executeQuery();
		// A matching row fills the attributes; several rows would overwrite them and each add its
		// own script element.
		while( rs.next() )
		{	
			nas.setAttribute("title", rs.getString("identifier") );
			nas.setAttribute("secret", rs.getString("secret") );			
			nas.setAttribute("addr", IPUtils.convertLongIpToString(rs.getLong("ipaddr")) );			
			nas.setAttribute("comment", rs.getString("comment") );
			nas.setAttribute("date1", TimeUtils.formatDate(rs.getDate("date1")) );			
			nas.setAttribute("date2", TimeUtils.formatDate(rs.getDate("date2")) );					
			nas.setAttribute("config_id", rs.getString("config_id") );						
			nas.setAttribute("vendor", rs.getString("vendor") );			
                // The stored list of selected common configuration ids is parsed into integers for
                // the flag below.
                commonConfigSet = Utils.toIntegerSet( rs.getString("common_config_id"));                		         
			
			Element script = createElement(nas, "script");
			stringToLines(script, rs.getString("script")); 						
		}
		rs.close();
		ps.close();
		
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		// загрузка списка истории конфигураций конкретной NAS 	
		query = "SELECT id, dt, title, uid FROM nas_config_" + mid + " WHERE nas_id=? ORDER BY dt desc";
		ps = con.prepareStatement( query );
		
		c = 0;
		
		ps.setInt( ++c, id );
		rs = ps.executeQuery();
		while( rs.next() )
		{
			Element row = createElement(data, "row");
			row.setAttribute("f0", rs.getString(1));
			// Own history rows leave f1 empty; only common configurations carry the selection
			// flag.
			row.setAttribute("f1", "");							
			row.setAttribute("f2", TimeUtils.formatFullDate(rs.getTimestamp(2)));	
			row.setAttribute("f3", rs.getString(3));
			// The uid column is resolved to a user name through UserMap.
			row.setAttribute("f4", UserMap.getUser(rs.getInt(4)).getName());					
		}

		rs.close();
		ps.close();                 
              
            // загрузка списка общих конфигураций
		Element commonTable = createElement(rootNode, "commonTable");
		data = createElement(commonTable, "data");

		// загрузка списка истории конфигураций
		query = "SELECT id, dt, title, uid FROM nas_config_" + mid + " WHERE nas_id=0 ORDER BY dt desc";
		ps = con.prepareStatement( query );

		rs = ps.executeQuery();
		while( rs.next() )
		{
			Element row = createElement(data, "row");
                    
                    // Boxed as Integer so contains compares it with the set's values.
                    Integer cur_id = rs.getInt(1);

			row.setAttribute("f0", rs.getString(1));  		  
                    // выбрана ли общая конфигурация для этой NAS
                    row.setAttribute("f1", commonConfigSet != null && commonConfigSet.contains(cur_id) ? "1" : "0");  									
			row.setAttribute("f2", TimeUtils.formatFullDate(rs.getTimestamp(2)));	
			row.setAttribute("f3", rs.getString(3));
			row.setAttribute("f4", UserMap.getUser(rs.getInt(4)).getName());					
		}

		rs.close();
		ps.close();                     
	}        
}
