/*
 * Stores price maps and their price entries, keyed by phone code, for one module, in tables whose
 * names are built from the module's table prefix and id. Map rows carry only a title and are saved
 * through the directory base class via updateImpl; entries are keyed by map id and code and are
 * written by an update-then-insert upsert. getTree reads a map's entries in code order and nests
 * each under the nearest preceding code that is its prefix, and exportMap walks that tree back
 * into tab-separated text of the kind importMap parses. Every write path calls
 * ServerUtils.changeLastModificationTime with the key "zone_map_" plus the module id.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * Operations on the map of the costs.
 */
public class CostMapManager extends AbstractDirectoryIdDao<CostMap>
{
    /**
     * Entry table: rows keyed by map_id and code, holding cost, title and comment.
     */
    private final String itemTableName;
    /**
     * Destination table, joined only when getTree is asked for destinations, to supply the
     * destination title.
     */
    private final String destTableName;
    /**
     * Geographic code table, joined on code to find the dest_id of each entry.
     */
    private final String codesTableName;

    public CostMapManager( Connection con, int mid )
    {
        // The map table name carries the prefix but no module-id suffix, while the three tables
        // below end in "_" plus the module id.
        super( con, mid, TableManager.getPrefix( con, mid ) + "cost_map" );
        String prefix = TableManager.getPrefix( con, mid );
        this.codesTableName = prefix + "geographic_code_" + mid;
        this.destTableName = prefix + "dest_" + mid;
        this.itemTableName = prefix + "cost_map_item_" + mid;
    }

    @Override
    protected CostMap getFromRS( ResultSet rs )
        throws SQLException
    {
        CostMap result = new CostMap();
        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        return result;
    }

    /**
     * An id of zero or less means a new map: the row is inserted and the generated key is written
     * back into b, so a later save of the same object becomes an UPDATE. Title is parameter 1 in
     * both statements, which is why it is bound after the branch.
     */
    @Override
    protected void updateImpl( CostMap b )
        throws SQLException
    {
        PreparedStatement ps;
        if( b.getId() <= 0 )
        {
            ps = con.prepareStatement( "INSERT INTO " + tableName + " (title) VALUES (?)", Statement.RETURN_GENERATED_KEYS );
        }
        else
        {
            ps = con.prepareStatement( "UPDATE " + tableName + " SET title=? WHERE id=?" );
            ps.setInt( 2, b.getId() );
        }
        ps.setString( 1, b.getTitle() );
        ps.executeUpdate();
        if( b.getId() <= 0 )
        {
            b.setId( ServerUtils.lastInsertId( ps ) );
        }
        ps.close();

        // Map changes use the same "zone_map_" key as entry writes.
        ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
    }

    /**
     * Returns the list of maps of the costs.
     * @param orderBy the sort field.
     */
    public List<CostMap> list( String orderBy )
        throws BGException
    {
        // A null order falls back to sorting by title; any other value is passed to the base list
        // as given.
        if( orderBy == null )
        {
            orderBy = "title";
        }
        return list( null, orderBy );
    }

    @Override
    public List<CostMap> list()
        throws BGException
    {
        // The cast selects the String overload, so the title default above applies.
        return list( (String)null );
    }

    /**
     * Returns the map of the prices by the title.
     * @param title the map title.
     */
    @Override
    public CostMap get( String title )
        throws BGException
    {
        return get( "title=?", title );
    }

    /**
     * Returns the tree of the price lists, from the tree of phone codes.
     * @param costMapId the identifier of the price map.
     * @param destination whether to load the destinations.
     */
    public CostMapItem getTree( int costMapId, boolean destination )
        throws BGException
    {
        try
        {
            // The root has the empty code, which every code starts with, so the climb loop below
            // stops at level 0 at the latest and every entry finds a parent.
            CostMapItem root = new CostMapItem();
            root.setCode( "" );

            CostMapItem[] path;
            String lastCode;
            int level;
            CostMapItem code;

            if( destination )
            {
                PreparedStatement ps = con.prepareStatement(
                    "SELECT item.id, item.code, item.cost, codes.dest_id, dest.title, item.title FROM " + itemTableName + " as item "
                    + "LEFT JOIN " + codesTableName + " AS codes ON codes.code=item.code "
                    +" LEFT JOIN " + destTableName + " AS dest ON dest.id=codes.dest_id "
                    +" WHERE item.map_id=? ORDER BY item.code" );

                // path[k] is the most recent node at depth k on the current branch; with 20 slots,
                // codes can nest at most 19 levels below the root before the index runs past the
                // array.
                path = new CostMapItem[20];
                lastCode = root.getCode();
                level = 0;
                path[level] = root;

                ps.setInt( 1, costMapId );
                ResultSet rs = ps.executeQuery();
                while( rs.next() )
                {
                    String currCode = rs.getString( 2 );
                    code = new CostMapItem();
                    code.setId( rs.getInt( 1 ) );
                    code.setCode( currCode );
                    code.setCost( rs.getBigDecimal( 3 ) );
                    // getInt returns 0 for SQL NULL, so an entry with no matching geographic code
                    // gets destination id 0 and a null destination title.
                    code.setDestinationId( rs.getInt( 4 ) );
                    code.setDestination( rs.getString( 5 ) );
                    code.setTitle( rs.getString( 6 ) );

                    // Rows arrive sorted by code, so a code that extends the previous one becomes
                    // its child; otherwise the loop climbs the path until an ancestor's code is a
                    // prefix. Example with codes 7, 71, 712, 72: 712 sits at level 3 under 71; for
                    // 72 the climb tests 71 (no) and then 7 (yes), so 72 hangs under 7 at level 2.
                    // A repeated code starts with itself and so becomes a child of its twin.
                    if( !currCode.startsWith( lastCode ) )
                    {
                        while( --level >= 0 && !currCode.startsWith( path[level].getCode() ) )
                        {}
                    }

                    // After the climb, level points at the parent; the new node takes the next
                    // slot, overwriting any deeper branch that has already ended.
                    CostMapItem parent = path[level];
                    parent.addChild( code );
                    level += 1;
                    path[level] = code;

                    lastCode = currCode;
                }
                rs.close();
                ps.close();
            }
            else
            {
                // Without destinations only id, code and cost are read, so the title and comment
                // setters are not called for these nodes.
                PreparedStatement ps = con.prepareStatement(
                    "SELECT item.id, item.code, item.cost FROM " + itemTableName + " as item "
                    +" WHERE item.map_id=? ORDER BY item.code" );

                path = new CostMapItem[20];
                lastCode = root.getCode();
                level = 0;
                path[level] = root;

                ps.setInt( 1, costMapId );
                ResultSet rs = ps.executeQuery();
                while( rs.next() )
                {
                    String currCode = rs.getString( 2 );
                    code = new CostMapItem();
                    code.setId( rs.getInt( 1 ) );
                    code.setCode( currCode );
                    code.setCost( rs.getBigDecimal( 3 ) );

                    // Same climb as in the destination branch above.
                    if( !currCode.startsWith( lastCode ) )
                    {
                        while( --level >= 0 && !currCode.startsWith( path[level].getCode() ) )
                        {}
                    }

                    CostMapItem parent = path[level];
                    parent.addChild( code );
                    level += 1;
                    path[level] = code;

                    lastCode = currCode;
                }
                rs.close();
                ps.close();
            }

            // The root is not a stored entry; the map's entries are its descendants.
            return root;
        }
        catch( SQLException e)
        {
            throw new BGException( e );
        }
    }

    /**
     * Update the entry of the prices map in database.
     * @param costMapId the identifier of the prices map.
     * @param item the item of costs map.
     */
    public void updateItem( int costMapId, CostMapItem item )
        throws BGException
    {
        // Runs one upsert and then closes and clears both cached statements, so the next call or
        // import prepares them again on this connection.
        try
        {
            updateItemImpl( costMapId, item );

            if( updateItemPS != null )
            {
                updateItemPS.close();
                updateItemPS = null;
            }
            if( insertItemPS != null )
            {
                insertItemPS.close();
                insertItemPS = null;
            }
            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
        }
        catch( SQLException e)
        {
            throw new BGException( e );
        }
    }

    /**
     * Kept between calls so that a bulk import prepares each statement at most once; they stay
     * open until updateItem clears them.
     */
    private PreparedStatement insertItemPS = null;
    private PreparedStatement updateItemPS = null;

    /**
     * Upsert keyed by (map_id, code): the UPDATE runs first and an INSERT follows only when it
     * changed zero rows, so an existing code keeps its row and only its cost, title and comment
     * change.
     */
    private void updateItemImpl( int costMapId, CostMapItem item )
        throws SQLException
    {
        if( updateItemPS == null )
        {
            updateItemPS = con.prepareStatement(
                "UPDATE " + itemTableName + " SET cost=?, title=?, comment=? WHERE map_id=? AND code=?" );
        }

        updateItemPS.setBigDecimal( 1, item.getCost() );
        updateItemPS.setString( 2, item.getTitle() );
        updateItemPS.setString( 3, item.getComment() );
        updateItemPS.setInt( 4, costMapId );
        updateItemPS.setString( 5, item.getCode() );
        if( updateItemPS.executeUpdate() == 0 )
        {
            if( insertItemPS == null )
            {
                insertItemPS = con.prepareStatement(
                    "INSERT INTO " + itemTableName + " (map_id, code, cost, title, comment) VALUES (?,?,?,?,?)" );
            }
            insertItemPS.setInt( 1, costMapId );
            insertItemPS.setString( 2, item.getCode() );
            insertItemPS.setBigDecimal( 3, item.getCost() );
            insertItemPS.setString( 4, item.getTitle() );
            insertItemPS.setString( 5, item.getComment() );
            insertItemPS.executeUpdate();
        }
        // Called for each entry, so an import records a change once per entry and once more at the
        // end.
        ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
    }

    /**
     * Delete the entry of the price map in database.
     * @param costMapId the identifier of the prices map.
     * @param code the phone code.
     */
    public void deleteItem( int costMapId, String code )
        throws BGException
    {
        try
        {
            // Removes only the entry with exactly this code; entries with longer codes that sat
            // under it in the tree stay.
            PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTableName + " WHERE map_id=? AND code=?" );
            ps.setInt( 1, costMapId );
            ps.setString( 2, code );
            ps.executeUpdate();
            ps.close();

            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
        }
        catch( SQLException e)
        {
            throw new BGException( e );
        }
    }

    /**
     * Imports the prices map.
     * The format of the string: "phone\tdest_name\tprice\tphone_mask", e.g.: "378\tAlbania mobile\t0.60\t"
     * @param costMapId the identifier of the prices map.
     * @param data the map data.
     * @param prfx the prefix to the beginning of each number.
     * @param update update or add a data, otherwise data are reset.
     */
    public void importMap( int costMapId, String data, String prfx, boolean update )
        throws BGException
    {
        try
        {
            // A blank prefix is treated as none, so codes are stored unchanged.
            if( Utils.isBlankString( prfx ) )
                prfx = null;

            List<CostMapItem> result = new ArrayList<CostMapItem>();

            String [] lines = data.split( "\n" );
            for( String s : lines )
            {
                // Runs of tabs count as one separator and trailing empty fields are dropped, so an
                // empty title column collapses: "378\t\t0.60" gives two fields and is read as code
                // and cost. The sample "378\tAlbania mobile\t0.60\t" gives three fields: code,
                // title "Albania mobile" and cost 0.60.
                String[] params = s.split( "[\\t]+" );

                // A line with fewer than two fields carries no cost and is skipped.
                if( params.length > 1 )
                {
                    CostMapItem item;
                    String mask = null;
                    if( params.length > 3 )
                        mask = params[3];
                    if( Utils.isBlankString( mask ) )
                        mask = params[0];
                    BigDecimal cost;
                    String title;
                    if( params.length > 2 )
                    {
                        // A comma as decimal separator is accepted: "0,60" becomes "0.60" before
                        // parsing.
                        cost = Utils.parseBigDecimal( params[2].trim().replaceAll( ",","." ), null );
                        title = params[1];
                        if( Utils.isBlankString( title ) )
                            title = null;
                    }
                    else
                    {
                        cost = Utils.parseBigDecimal( params[1].trim().replaceAll( ",","." ), null );
                        title = null;
                    }

                    // The first field may yield several codes; each gets its own entry with the
                    // same cost and title, and the raw first field is kept as the comment.
                    List<String> prefixes = GeographicCodeManager.parsePrefixes( params[0], true );
                    for( String prefix : prefixes )
                    {
                        item = new CostMapItem();
                        // With prefix "8" and code 378 the stored code is 8378.
                        if( prfx == null )
                            item.setCode( prefix );
                        else
                            item.setCode( prfx + prefix );
                        item.setCost( cost );
                        item.setTitle( title );
                        item.setComment( params[0] );
                        result.add( item );
                    }
                }
            }

            // Without update the map's entries are deleted first, so the import replaces the map;
            // with update existing codes are overwritten and new ones are added.
            if( !update )
            {
                PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTableName + " WHERE map_id=?" );
                ps.setInt( 1, costMapId );
                ps.executeUpdate();
                ps.close();
            }
            // Parsing finishes before the delete, so an exception while reading lines leaves the
            // stored entries untouched.
            for( CostMapItem item : result )
            {
                updateItemImpl( costMapId, item );
            }

            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
        }
        catch( SQLException e)
        {
            throw new BGException( e );
        }
    }

    /**
     * Exports the price map to string.
     * @param costMapId map identifier.
     * @param code the code to start from, if blank then the whole map.
     * @return returns the map data in the format used for importing.
     */
    public String exportMap( int costMapId, String code )
        throws BGException
    {
        // The tree is built without destinations, so each node has only id, code and cost read
        // from the database.
        CostMapItem root = getTree( costMapId, false );
        // With a code, export starts at that node; if findCode returns null the result is an empty
        // string.
        if( Utils.notBlankString( code ) )
            root = root.findCode( code );

        StringBuilder result = new StringBuilder( 100 );
        if( root != null )
        {
            // Only the descendants of the start node are written, not the node itself.
            exportMap( root, result );
        }
        return result.toString();
    }

    /**
     * Recursively appends the subtree nodes to the string.
     * @param item the subtree root.
     * @param sb the string to which nodes be attached.
     */
    private void exportMap( final CostMapItem item, final StringBuilder sb)
    {
        // Depth-first, parent before its children, so lines come out in the same code order the
        // tree was built from. Each line is code, title, cost and comment separated by tabs; a
        // null cost becomes an empty field.
        List<CostMapItem> children = item.getChildren();
        if( children != null )
        {
            for( CostMapItem child : children )
            {
                String cost = child.getCost() != null ? child.getCost().toString() : "";

                sb.append( child.getCode() ).append( "\t" ).append( Utils.maskNull( child.getTitle() ) ).append( "\t" )
                .append( cost ).append( "\t" ).append( Utils.maskNull( child.getComment() ) ).append( "\n" );
                exportMap( child, sb );
            }
        }
    }
}
