/*
 * Adds a limit record for a login to the module's user_login_limit table from request parameters.
 * It then hands the generated row id, together with the kr parameter, to insertLimitCondition. The
 * insert has to run first, because the condition call receives the key that the insert generated.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Date;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

public class ActionUpdateLimitService extends ActionBase
{
    @Override 
    public void doAction() throws Exception
    {
        int mid = getIntParameter( "mid", -1 );
        String	lid	= getParameter( "lid" );
        int type = getIntParameter( "type", 0 );
        int num = getIntParameter( "num", 0 );
        String	param1	= getParameter( "param1" );
        String	param2	= getParameter( "param2" );
        Date date1	= getDateParameter( "date1" );
        Date date2	= getDateParameter( "date2" );
        String	sid	= getParameter( "sid" );
        String comment = getParameter( "comment" );
        String kr = getParameter( "kr" );

        // Without a module id or a login id, nothing is written and no error is raised.
        if( mid == -1 || lid == null ) {
            return;
        }

        String query = "INSERT INTO user_login_limit_" + mid
                +
            " ( lid, sid, type_con, param1, param2, date1, date2, comment, num ) VALUES ( ?, ?,  ?, ?, ?, ?, ?, ?, ? )";

        try( PreparedStatement ps = con.prepareStatement(
                query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, lid );
            ps.setString( 2, sid );
            ps.setInt( 3, type );
            ps.setString( 4, param1 );
            ps.setString( 5, param2 );
            ps.setDate( 6, TimeUtils.convertDateToSqlDate( date1 ) );
            ps.setDate( 7, TimeUtils.convertDateToSqlDate( date2 ) );
            // A missing comment is stored as an empty string, and a present one is trimmed.
            ps.setString( 8, comment == null ? "" : comment.trim() );
            ps.setInt( 9, num );
            ps.executeUpdate();

            // The generated key is read from the same statement before the try block closes it.
            insertLimitCondition(  String.valueOf( ServerUtils.lastInsertId( ps ) ), kr );
        }
    }
}
