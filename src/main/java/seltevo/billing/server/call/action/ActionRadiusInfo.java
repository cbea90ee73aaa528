/*
 * Returns the RADIUS settings of one login within a module: its attribute-value pairs, its
 * attribute sets, its addresses and its realm options, each written as its own child of the
 * response root. doAction reads mid and lid and calls the four readers in a fixed order, which is
 * also the order of the elements in the output. The module id is concatenated into each table
 * name, so every query reads per-module tables, while lid is bound as a parameter.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.IPUtils;

public class ActionRadiusInfo extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int mid = getIntParameter( "mid", -1 );
        int lid = getIntParameter( "lid", -1 );
        getAttributes( mid, lid );
        getAttributeSet( mid, lid );
        getIps( mid, lid );
        getRealmOptions( mid, lid );
    }
    
    protected final void getAttributes( int mid, int lid )
        throws SQLException
    {
        Element table	= createElement( rootNode, "table" );
        Element data	= createElement( table, "data" );

        // Every pair of the login is selected, and each becomes one row carrying its attribute,
        // value and realm.
        String query	= "SELECT pair_name, pair_value, pair_realm FROM radius_pair_"+mid+" WHERE id=?";
        PreparedStatement ps	= con.prepareStatement( query );
        ps.setInt( 1, lid );
        ps.executeQuery();
        ResultSet rs	= ps.executeQuery();

        while( rs.next() ){
            Element row	= createElement( data, "row" );
            row.setAttribute( "attribute", rs.getString(1) );
            row.setAttribute( "value", rs.getString( 2 ) );
            row.setAttribute( "realm", rs.getString( 3 ) );

            // same values under generic column names
            row.setAttribute( "f0", rs.getString( 1 ) );
            row.setAttribute( "f1", rs.getString( 2 ) );
            row.setAttribute( "f2", rs.getString( 3 ) );
        }
        rs.close();
        ps.close();
    }

    /**
     * Writes one row for each attribute set linked to the login into a set_table element.
     */
    protected final void getAttributeSet( int mid, int lid )
        throws SQLException
    {
        Element table = createElement( rootNode, "set_table" );
        Element data = createElement( table, "data" );

        String query	= "SELECT id, set_id, realm FROM radius_pair_set_"+mid+" WHERE id=?";
        PreparedStatement ps	= con.prepareStatement( query );
        ps.setInt( 1, lid );
        ps.executeQuery();
        ResultSet rs	= ps.executeQuery();

        while( rs.next() ){
            Element row	= createElement( data, "row" );
            row.setAttribute( "id", rs.getString(1) );
            int setId = rs.getInt( 2 );
            row.setAttribute( "setId", String.valueOf( setId ) );
            // The set title comes from the module setting attrset.<setId>.title; for set 7 that
            // key is attrset.7.title.
            row.setAttribute( "setTitle", moduleSetup.get("attrset."+setId+".title", null) );
            row.setAttribute( "realm", rs.getString( 3 ) );
        }
        rs.close();
        ps.close();
    }

    protected final void getIps( int mid, int lid )
        throws SQLException
    {
        Element table	= createElement( rootNode, "address" );
        Element data	= createElement( table, "data" );

        String query	= "SELECT id, ip, realm FROM radius_pair_ip_"+mid+" WHERE id=?";
        PreparedStatement ps	= con.prepareStatement( query );

        ps.setInt( 1, lid );
        ps.executeQuery();

        ResultSet rs	= ps.executeQuery();
        while( rs.next() ){
            Element row	= createElement( data, "row" );
            row.setAttribute( "id", rs.getString( 1 ) );
            // Addresses are stored as numbers and turned back into dotted text by IPUtils.
            row.setAttribute( "ip", IPUtils.convertLongIpToString( rs.getLong( 2 ) ) );
            row.setAttribute( "realm", rs.getString( 3 ) );
        }
        rs.close();
        ps.close();
    }

    /**
     * Reads rp_mode and realm_group from the module's user_login table, the same columns that
     * ActionUpdateRadiusInfo writes.
     */
    protected final void getRealmOptions( int mid, int lid )
        throws SQLException
    {
        String query = "SELECT rp_mode, realm_group FROM user_login_" + mid + " WHERE id=?";
        PreparedStatement ps = con.prepareStatement( query );

        ps.setInt( 1, lid );
        ResultSet rs = ps.executeQuery();
        // At most one row is read; if the login has no row, the response has no realmOptions
        // element at all.
        if( rs.next() ){
            Element realmOptions = createElement( rootNode, "realmOptions" );
            realmOptions.setAttribute( "rp_mode", rs.getString( 1 ) );
            realmOptions.setAttribute( "realm_group", rs.getString( 2 ) );
        }
        rs.close();
        ps.close();
    }
}
