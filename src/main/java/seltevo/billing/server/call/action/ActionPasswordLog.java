/*
 * Builds a table of password-change events for one login. It first loads every user into a map
 * from id to a "login [ name ]" caption. It then reads the log rows for the given lid and mid,
 * newest first, and writes one row per event with its time and who made it. The map must be filled
 * before the log loop, because each row resolves its uid against it.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;

public class ActionPasswordLog extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int lid = getIntParameter( "lid", -1 );
        int mid = getIntParameter( "mid", -1 );

        // Both ids are required; if either is missing or negative, the response stays empty and no
        // error is raised.
        if( lid < 0 || mid < 0 ) return;

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        Map<Integer,String> users = new HashMap<Integer,String>();

        String query	= "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user";
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery( query );
        while( rs.next() ){
            users.put(rs.getInt(1), rs.getString(2));
        }
        rs.close();
        st.close();

        query	= "SELECT dt, uid FROM log_login_pswd WHERE lid=? AND mid=? ORDER BY dt DESC";
        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, lid );
        ps.setInt( 2, mid );
        rs = ps.executeQuery();

        while( rs.next() ){
            Element element = createElement( data,"row" );
            String user = "сервер";

            // A positive uid is looked up in the map and keeps the first fixed label if it is
            // absent, a negative uid gets the second fixed label, and zero keeps the first label.
            if( rs.getInt( 2 ) > 0 ){
                Integer key = rs.getInt( 2 );
                if( users.containsKey( key ) ){
                    user = users.get( key );
                }
            }
            else
            if( rs.getInt( 2 ) < 0 ){
                user = "пользователь";
            }

            element.setAttribute( "date_time", TimeUtils.formatFullDate( rs.getTimestamp( 1 ) ) );
            element.setAttribute( "user", user );

            // same values under generic column names
            element.setAttribute( "f0", element.getAttribute( "date_time" ) );
            element.setAttribute( "f1", element.getAttribute( "user" ) );
        }
        rs.close();
        ps.close();

    }
}
