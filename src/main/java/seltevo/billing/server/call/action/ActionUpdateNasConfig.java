/*
 * Saves a named NAS configuration for a module and echoes it in a config element with its title,
 * author and time. A config_id of zero or less inserts a new row tied to the NAS id and reports
 * the generated key. A positive config_id rewrites that row and reports the same id. Both paths
 * stamp the row with the database clock and the current user.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

public class ActionUpdateNasConfig extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int		id	    = getIntParameter( "id", 0 );
        int		config_id	= getIntParameter( "config_id", 0 );
        int		mid			= getIntParameter( "mid", -1 );
        String	title		= getParameter( "title" );
        String	config		= getParameter( "config" );

        // mid, title and config are required; if any is missing, the call ends without writing
        // anything.
        if( mid < 0	|| title == null || config == null ){
            return;
        }

        String query;
        Element config_element = createElement( rootNode, "config" );
        config_element.setAttribute( "title", title );
        config_element.setAttribute( "user", userName );
        
        // The dt shown in the response comes from the Java clock before the write, while the
        // stored dt comes from the database's now(), so the two can differ slightly.
        Date now = new Date();
        Timestamp ts = new java.sql.Timestamp( now.getTime() );
        config_element.setAttribute( "dt", TimeUtils.formatFullDate( ts ) );
        
        if( config_id <= 0	){
            query	= "INSERT INTO nas_config_"+mid+" (nas_id, dt, title, uid, config) VALUES ( ?, now(), ?, ?, ? )";
            try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) ){
                ps.setInt( 1, id );
                ps.setString( 2, title );
                ps.setInt( 3, userId );
                ps.setString( 4, config );
                ps.executeUpdate();
                
                config_element.setAttribute( "id", String.valueOf( ServerUtils.lastInsertId( ps ) ) );
            }
        }
        else{
            query	= "UPDATE nas_config_"+mid+" SET dt=now(), title=?, uid=?, config=? WHERE id=?";
            PreparedStatement ps	= con.prepareStatement( query );
            ps.setString( 1, title );
            ps.setInt( 2, userId );
            ps.setString( 3, config );
            ps.setInt( 4, config_id );
            ps.executeUpdate();
            ps.close();
            config_element.setAttribute( "id", String.valueOf( config_id ) );
        }
    }
}
