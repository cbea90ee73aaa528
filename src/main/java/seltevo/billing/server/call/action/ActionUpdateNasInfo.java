/*
 * Creates or updates a NAS entry of a module from request parameters and then announces the change
 * with a NasListModifiedEvent. An id of zero inserts a new row into the module's nas table; a
 * positive id updates that row with the same ten columns. The event is published after the write
 * in both branches, so each successful call announces exactly one change.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.call.server.event.NasListModifiedEvent;
import ru.seltevo.common.TimeUtils;

public class ActionUpdateNasInfo extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int	id	= getIntParameter( "id", 0 );
        int mid = getIntParameter( "mid", -1 );
        String title	= getParameter( "title" );
        String secret	= getParameter( "secret" );
        // The address text is parsed into a number with 0 as the fallback value, and the check
        // below rejects 0; a missing address is passed in as an empty string.
        long addr		= IPUtils.convertStringIPtoLong( getParameter( "addr", "" ), 0L );
        Date date1		= getDateParameter( "date1" );
        Date date2		= getDateParameter( "date2" );
        String comment	= getParameter( "comment" );
        // Without a config parameter, the row gets config_id -1.
        int config		= getIntParameter( "config", -1 );
        String common_config	= getParameter( "common_config", "" );
        String script	= getParameter( "script", "" );

        // A negative id, a missing title, secret or comment, a non-positive address or a negative
        // mid is an argument error; the dates, config, common_config and script may be absent.
        if( id < 0 || title == null || secret == null || addr <= 0 || mid < 0 || comment == null ){
            throw new BGIllegalArgumentException();
        }

        int vendor = getIntParameter( "vendor", 0 );

        if( id == 0	){
            String query	= "INSERT INTO nas_"+mid+" ( identifier, secret, ipaddr,  date1, date2, comment, config_id, common_config_id, vendor, script  ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
            PreparedStatement ps	= con.prepareStatement( query );
            ps.setString( 1, title );
            ps.setString( 2, secret );
            ps.setLong( 3, addr );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( date1 ) );
            ps.setDate( 5, TimeUtils.convertDateToSqlDate( date2 ) );
            ps.setString( 6, comment );
            ps.setInt( 7, config );
            ps.setString( 8, common_config );
            ps.setInt( 9, vendor );
            ps.setString( 10, script );
            ps.executeUpdate();
            ps.close();
        }
        else{
            String query	= "UPDATE nas_"+mid+" SET identifier=?, secret=?, ipaddr=?, date1=?, date2=?, comment=?, config_id=?, common_config_id=?, vendor=?, script=? WHERE id=?";
            PreparedStatement ps	= con.prepareStatement( query );
            ps.setString( 1, title );
            ps.setString( 2, secret );
            ps.setLong( 3, addr );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( date1 ) );
            ps.setDate( 5, TimeUtils.convertDateToSqlDate( date2 ) );
            ps.setString( 6, comment );
            ps.setInt( 7, config );
            ps.setString( 8, common_config );
            ps.setInt( 9, vendor );
            ps.setString( 10, script );
            ps.setInt( 11, id );
            ps.executeUpdate();
            ps.close();
        }
        // A failure to publish is only logged, so the database change stands and the call still
        // completes normally.
        try {
            EventProcessor.getInstance().publish(
                    new NasListModifiedEvent(mid, userId.intValue()));
        } catch (BGException ex) {
            logError(ex);
        }
    }
}
