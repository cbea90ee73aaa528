/*
 * Replaces the RADIUS settings of one login. Its attribute pairs and attribute sets are deleted
 * and then inserted again from list parameters, and its realm options are updated in place.
 * Attribute names, values and realms, and the set realms, arrive hex-encoded and are decoded by
 * fromHexString before storage. The three writers run in order after a single validation.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.common.Utils;

public class ActionUpdateRadiusInfo extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int mid		    = getIntParameter( "mid", -1 );
        int lid		    = getIntParameter( "lid", -1 );
        String atribut	= getParameter( "atribut" );
        String value	= getParameter( "value" );
        String realm	= getParameter( "realm" );

        int rpMode = getIntParameter( "rp_mode", -1 );
        String realmGroup = getParameter( "realm_group" );

        // If a required parameter is missing or out of range, the call ends without any write;
        // realm is not checked here.
        if( mid == -1 || lid <= 0 || atribut == null || value == null || rpMode < 0 || realmGroup == null ){
            return;
        }

        updateAttributes( lid, atribut, value, realm );
        
        updateAttributeSet( lid );
        
        updateRealmOptions( lid, rpMode, realmGroup );
    }
    
    protected final void updateAttributes( int lid, String atribut, String value, String realm )
        throws SQLException
    {
        List<String> atrValues = Utils.toList( atribut );
        List<String> namValues = Utils.toList( value );
        List<String> realmValues = Utils.toList( realm );

        // Deleting before inserting makes the submitted list replace the stored pairs rather than
        // add to them, and an empty value list clears them.
        String query	= "DELETE FROM radius_pair_" + mid + " WHERE id=?";
        PreparedStatement ps	= con.prepareStatement( query );
        ps.setInt( 1, lid );
        ps.executeUpdate();
        ps.close();

        query = "INSERT INTO radius_pair_" + mid + " ( id, pair_name, pair_value, pair_realm ) VALUES ( ?, ?, ?, ? )";
        ps = con.prepareStatement( query );
        ps.setInt( 1, lid );
        // The value list drives the loop, so the attribute list must hold at least as many
        // entries, while missing realms become empty strings; for example, values [a, b] with
        // realms [r] give the pairs (a, r) and (b, "").
        for( int i = 0; i < namValues.size(); i++ ){
            String nValue = namValues.size() > i ? namValues.get( i ).trim() : "";
            String rValue = realmValues.size() > i ? realmValues.get( i ).trim() : "";
            ps.setString( 2, fromHexString( atrValues.get( i ).trim() ) );
            ps.setString( 3, fromHexString( nValue ) );
            ps.setString( 4, fromHexString( rValue ) );
            ps.executeUpdate();
        }
        ps.close();
    }
    
    protected final void updateAttributeSet( int lid )
        throws SQLException
    {
        List<String> setIds = Utils.toList( getParameter( "setIds" ) );
        List<String> setRealms = Utils.toList( getParameter( "setRealms" ) );
        
        // Old sets are deleted first, so the insert loop leaves exactly the submitted sets;
        // setRealms must have an entry for each set id.
        PreparedStatement ps = con.prepareStatement( "DELETE FROM radius_pair_set_"+mid+" WHERE id=?" );
        ps.setInt( 1, lid );
        ps.executeUpdate();
        ps.close();
        
        ps = con.prepareStatement( "INSERT INTO radius_pair_set_"+mid+" (id, set_id, realm) VALUES (?, ?, ?)" );
        ps.setInt( 1, lid );
        for(int i=0;i<setIds.size();i++){
            ps.setInt( 2, Utils.parseInt( setIds.get( i ) ) );
            ps.setString( 3, fromHexString( setRealms.get( i ) ) );
            ps.executeUpdate();
        }
        ps.close();
    }
    
    protected final void updateRealmOptions( int lid, int rpMode, String realmGroup )
        throws SQLException
    {
        // rp_mode and realm_group are overwritten for the login; if no user_login row matches, the
        // update changes nothing and raises no error.
        String query = "UPDATE user_login_" + mid + " SET rp_mode=?, realm_group=? WHERE id=?";
        PreparedStatement ps = con.prepareStatement( query );

        ps.setInt( 1, rpMode );
        ps.setString( 2, realmGroup );
        ps.setInt( 3, lid );

        ps.executeUpdate();

        ps.close();
    }

    // decodes a string where each character is written as 4 hex digits
    protected final String fromHexString( String value )
    {
        StringBuilder buf = new StringBuilder();

        // Four hex digits are read per character, so the length must be a multiple of four or
        // substring throws; for example, 00410042 decodes to AB.
        for(int i=0;i<value.length();i+=4){
            String st = value.substring( i, i+4 );
            int f = Integer.parseInt( st, 16 );
            buf.append( (char)f );
        }

        return buf.toString();
    }
}
