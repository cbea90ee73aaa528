/*
 * Stores number-range maps for one module: map rows with a title, and items that each give a range
 * of numbers, optional validity dates, a title and a comment. Map rows are saved via updateImpl
 * for the directory base class; items are read by listItems, written one at a time by updateItem
 * or in bulk by importMap, and turned back into tab-separated lines by exportMap. Items are
 * matched by their numeric id, not by range, so an item without a positive id is always inserted.
 * Every write calls ServerUtils.changeLastModificationTime with the key "zone_map_" plus the
 * module id, the same key the cost map manager uses.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class RangeMapDao
    extends AbstractDirectoryIdDao<RangeMap>
{
    /**
     * Item table; unlike the map table its name ends in the module id.
     */
    private final String itemTableName;

    public RangeMapDao( Connection con, int moduleId )
    {
        super( con, moduleId, TableManager.getPrefix( con, moduleId ) + "range_map" );

        String prefix = TableManager.getPrefix( con, moduleId );

        itemTableName = prefix + "range_map_item_" + moduleId;
    }

    @Override
    protected RangeMap getFromRS( ResultSet rs )
        throws SQLException
    {
        RangeMap result = new RangeMap();
        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        return result;
    }

    /**
     * An id of zero or less inserts a new map and writes the generated key back into b; otherwise
     * the title of the row with that id is replaced. Title is parameter 1 in both statements, so
     * it is bound after the branch.
     */
    @Override
    protected void updateImpl( RangeMap b )
        throws BGException, SQLException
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
        ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
    }

    /**  
     * Возвращает список карт диапазонов номеров
     * 
     * @param orderBy поле сортировки
     */
    public List<RangeMap> list( String orderBy )
            throws BGException
    {
        // A null order falls back to sorting by title.
        if( orderBy == null )
        {
            orderBy = "title";
        }
        return list( null, orderBy );
    }

    @Override
    public List<RangeMap> list()
            throws BGException
    {
        // The cast selects the String overload, so the title default applies.
        return list( (String)null );
    }

    @Override
    public RangeMap get( String title )
            throws BGException
    {
        return get( "title=?", title );
    }

    /**  
     * Возвращает список элементов диапазонов
     * 
     * @param costMapId идентификатор карты диапазонов
     * @param date дата действия элементов, если null, то все элементы
     */
    public List<RangeMapItem> listItems( int costMapId, Date date )
            throws BGException
    {
        try
        {
            ArrayList<RangeMapItem> result = new ArrayList<RangeMapItem>();
                
            // costMapId here is the range map id, matched against item.mapId.
            StringBuilder sb = new StringBuilder()
                .append( "SELECT item.id, item.rangeFrom, item.rangeTo, item.dateFrom, item.dateTo, item.title FROM " )
                .append( itemTableName )
                .append( " as item WHERE item.mapId=?" );
            // With a date, an item qualifies when the date lies within its bounds, both ends
            // inclusive; a null bound is open, so an item with no dates matches every date.
            if( date != null )
            {
                sb.append( " AND (item.dateFrom IS NULL OR item.dateFrom<=?) AND (item.dateTo IS NULL OR item.dateTo>=?)" );
            }
            sb.append( " ORDER BY item.rangeFrom" );

            PreparedStatement ps = con.prepareStatement( sb.toString() );
            ps.setInt( 1, costMapId );
            if( date != null )
            {
                // The same date fills both placeholders, one for the lower-bound check and one for
                // the upper.
                ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );
                ps.setDate( 3, TimeUtils.convertDateToSqlDate( date ) );
            }
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                RangeMapItem code = new RangeMapItem();
                code.setId( rs.getInt( 1 ) );
                code.setRangeFrom( rs.getString( 2 ) );
                code.setRangeTo( rs.getString( 3 ) );
                code.setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( 4 ) ) );
                code.setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( 5 ) ) );
                code.setTitle( rs.getString( 6 ) );
                
                result.add( code );
            }
            rs.close();
            ps.close();

            // Drops spare capacity, since the list is handed to the caller.
            result.trimToSize();
          
            return result;
        }
        catch( SQLException e)
        {
            throw new BGException( e );
        }
    }

    /**
     * Runs one write and then closes and clears both cached statements, so the next call prepares
     * them anew. The id of an inserted row is not read back into item.
     */
    public void updateItem( int costMapId, RangeMapItem item )
        throws BGException
    {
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
     * Reused across the items of one importMap call and left open until updateItem closes them.
     */
    private PreparedStatement insertItemPS = null;
    private PreparedStatement updateItemPS = null;
    
    /**
     * A positive id updates the row with that id within the given map; an id of zero or less
     * inserts a new row. An id that belongs to another map matches no row under the mapId
     * condition, so nothing changes.
     */
    private void updateItemImpl( int rangeMapId, RangeMapItem item )
        throws SQLException
    {
        if( item.getId() > 0 )
        {
            if( updateItemPS == null )
            {
                updateItemPS = con.prepareStatement( "UPDATE " + itemTableName
                    + " SET rangeFrom=?, rangeTo=?, dateFrom=?, dateTo=?, title=?, comment=? WHERE mapId=? AND id=?" );
            }
            
            updateItemPS.setString( 1, item.getRangeFrom() );
            updateItemPS.setString( 2, item.getRangeTo() );
            updateItemPS.setDate( 3, TimeUtils.convertDateToSqlDate( item.getDateFrom() ) );
            updateItemPS.setDate( 4, TimeUtils.convertDateToSqlDate( item.getDateTo() ) );
            updateItemPS.setString( 5, item.getTitle() );
            updateItemPS.setString( 6, item.getComment() );
            updateItemPS.setInt( 7, rangeMapId );
            updateItemPS.setInt( 8, item.getId() );
            updateItemPS.executeUpdate();
        }
        else
        {
            if( insertItemPS == null )
            {
                insertItemPS = con.prepareStatement( "INSERT INTO " + itemTableName
                    + " (mapId, rangeFrom, rangeTo, dateFrom, dateTo, title, comment) VALUES (?,?,?,?,?,?,?)" );
            }
            insertItemPS.setInt( 1, rangeMapId );
            insertItemPS.setString( 2, item.getRangeFrom() );
            insertItemPS.setString( 3, item.getRangeTo() );
            insertItemPS.setDate( 4, TimeUtils.convertDateToSqlDate( item.getDateFrom() ) );
            insertItemPS.setDate( 5, TimeUtils.convertDateToSqlDate( item.getDateTo() ) );
            insertItemPS.setString( 6, item.getTitle() );
            insertItemPS.setString( 7, item.getComment() );
            insertItemPS.executeUpdate();
        }

        ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
    }

    public void deleteItem( int rangeMapId, int id )
        throws BGException
    {
        try
        {
            // The mapId condition means an id from another map deletes nothing.
            PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTableName + " WHERE mapId=? AND id=?" );
            ps.setInt( 1, rangeMapId );
            ps.setInt( 2, id );
            ps.executeUpdate();
            ps.close();

            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Imports the range map. The format of the string: "from-to\ttitle\tdateFrom\tdateTo\tcomment",
     * dates in the dd.MM.yyyy format.
     * 
     * @param costMapId идентификатор карты диапазонов
     * @param data данные
     * @param prfx префикс к началу каждого номера
     * @param update update or add data, otherwise data are reset.
     */
    public void importMap( int costMapId, String data, String prfx, boolean update )
            throws BGException
    {
        try
        {
            // A blank prefix is treated as none, so range bounds are stored unchanged.
            if( Utils.isBlankString( prfx ) )
                prfx = null;

            List<RangeMapItem> result = new ArrayList<>();

            String[] lines = data.split( "\n" );
            for( String s : lines )
            {
                // The limit of -1 keeps empty fields, trailing ones included, so each column stays
                // at its position: "100-199\t\t\t\tnote" gives five fields with an empty title.
                String[] params = s.split( "[\\t]", -1 );

                // split returns at least one element, so this check always passes and a blank line
                // becomes an item whose range bounds are both empty.
                if( params.length > 0 )
                {
                    RangeMapItem item;
                    String mask = null;
                    if( params.length > 4 )
                        mask = params[4];
                    if( Utils.isBlankString( mask ) )
                        mask = params[0];
                    Date dateFrom;
                    Date dateTo;
                    String title;
                    // With four or more fields the title is field 1 and the dates are fields 2 and
                    // 3. With three or fewer, fields 1 and 2 are read as dates and no title is
                    // taken, so "100-199\tLocal" passes "Local" to the date parser.
                    if( params.length > 3 )
                    {
                        dateFrom = TimeUtils.parseDate( params[2].trim(), "dd.MM.yyyy" );
                        dateTo = TimeUtils.parseDate( params[3].trim(), "dd.MM.yyyy" );
                        title = params[1];
                        if( Utils.isBlankString( title ) )
                        {
                            title = null;
                        }
                    }
                    else
                    {
                        if( params.length > 1 )
                            dateFrom = TimeUtils.parseDate( params[1].trim(), "dd.MM.yyyy" );
                        else
                            dateFrom = null;
                        if( params.length > 2 )
                            dateTo = TimeUtils.parseDate( params[2].trim(), "dd.MM.yyyy" );
                        else
                            dateTo = null;
                        title = null;
                    }
                    String rangeFrom;
                    String rangeTo;

                    // Only the first hyphen splits: "100-199" gives 100 and 199, and a field
                    // without a hyphen such as "555" becomes the one-number range 555 to 555.
                    int index = params[0].indexOf( '-' );
                    if( index >= 0 )
                    {
                        rangeFrom = params[0].substring( 0, index );
                        rangeTo = params[0].substring( index + 1, params[0].length() );
                    }
                    else
                    {
                        rangeFrom = params[0];
                        rangeTo = params[0];
                    }
                    item = new RangeMapItem();
                    if( prfx == null )
                    {
                        item.setRangeFrom( rangeFrom );
                        item.setRangeTo( rangeTo );
                    }
                    else
                    {
                        // The prefix goes in front of both bounds: prefix "8" turns 100-199 into
                        // 8100-8199.
                        item.setRangeFrom( prfx + rangeFrom );
                        item.setRangeTo( prfx + rangeTo );
                    }
                    item.setDateFrom( dateFrom );
                    item.setDateTo( dateTo );
                    item.setTitle( title );
                    // The stored comment is the raw first field, as read before the prefix is
                    // added.
                    item.setComment( params[0] );

                    result.add( item );
                }
            }

            // Without update every item of the map is deleted first. With update the parsed items
            // are added beside the existing ones: no id is set on them, and updateItemImpl inserts
            // whenever the id is not positive.
            if( !update )
            {
                PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTableName + " WHERE mapId=?" );
                ps.setInt( 1, costMapId );
                ps.executeUpdate();
                ps.close();
            }
            
            // Parsing finishes before the delete, so an exception while reading lines leaves the
            // stored items untouched.
            for( RangeMapItem item : result )
            {
                updateItemImpl( costMapId, item );
            }

            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Экспортирует карту диапазонов в строку
     * 
     * @return возвращает данные карты в формате, используемом для импорта.
     */
    public String exportMap( int costMapId )
            throws BGException
    {
        // A null date means every item is exported regardless of its dates, ordered by range
        // start.
        List<RangeMapItem> list = listItems( costMapId, null );

        StringBuilder result = new StringBuilder( 100 );
        exportMap( list, result );
        return result.toString();
    }

    /**
     * Appends the items to the string in the import format.
     * 
     * @param children the items of the range map.
     * @param sb the string to which items be attached.
     */
    private void exportMap( final List<RangeMapItem> children, final StringBuilder sb )
    {
        if( children != null )
        {
            for( RangeMapItem child : children )
            {
                // Columns follow the importMap layout of range, title, start date, end date and
                // comment; a one-number range is written as 555-555, which importMap reads back as
                // the same range.
                sb.append( child.getRangeFrom() ).append( '-' ).append( child.getRangeTo() ).append( "\t" ).append( Utils.maskNull( child.getTitle() ) ).append( "\t" )
                        .append( TimeUtils.formatDate( child.getDateFrom() ) ).append( "\t" ).append( TimeUtils.formatDate( child.getDateTo() ) ).append( "\t" ).append(
                                Utils.maskNull( child.getComment() ) ).append( "\n" );
            }
        }
    }
}
