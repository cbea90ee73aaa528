/*
 * Manages charge types in contract_charge_types, which form a tree through the up column. Type 1
 * items act as folders: only they can receive moved items, and empty ones can be pruned from the
 * tree. Queries filter on flag, type and payback, and getTree turns such a list into a
 * PaymentTypeItem tree through the recursive addChild. Writes store the negation of editable in
 * flag and getFromRS negates it back, so both sides must change together. move re-parents items
 * under a folder, and delete refuses types still used by charges.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ChargeTypeDao
    extends AbstractDirectoryIdDao<ChargeType>
{
    public ChargeTypeDao( Connection con )
    {
        super( con, 0, "contract_charge_types" );
    }

    @Override
    public ChargeType get( String title ) throws BGException
    {
        return null;
    }

    @Override
    public List<ChargeType> list() throws BGException
    {
        // All three filters null means every type, ordered by title.
        return list( null, null, (Boolean) null );
    }

    /**
     * editable and type are ignored when null or negative, isPayback when null; editable is
     * matched against the flag column as given.
     */
    public List<ChargeType> list( Integer editable, Integer type, Boolean isPayback ) throws BGException
    {
        // WHERE 1=1 lets each optional condition start with AND.
        StringBuilder query = new StringBuilder( "SELECT * FROM " + tableName + " WHERE 1=1 " );
        int index = 1;

        if( editable != null && editable > -1 )
            query.append( " AND flag=?" );

        if( type != null && type > -1 )
            query.append( " AND type=?" );

        if( isPayback != null )
            query.append( " AND payback=?" );

        query.append( " ORDER BY title" );

        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            // Bindings test the same conditions in the same order as the clauses above, so
            // positions match.
            if( editable != null && editable > -1 )
                ps.setInt( index++, editable );

            if( type != null && type > -1 )
                ps.setInt( index++, type );

            if( isPayback != null )
                ps.setBoolean( index, isPayback );

            return getListFromRS( ps.executeQuery() );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Keys the returned types by id; a null or empty typeIds passes an empty filter string in
     * place of the IN clause.
     */
    public Map<Integer, ChargeType> getTypeMapByIds( List<Integer> typeIds ) throws BGException
    {
        Map<Integer, ChargeType> resultMap = new HashMap<>();
        for( ChargeType chargeType : list( ( typeIds != null && typeIds.size() > 0 ) ? "id IN ( " + Utils.toString( typeIds ) + " )" : "", null ) )
        {
            resultMap.put( chargeType.getId(), chargeType );
        }
        return resultMap;
    }

    /**
     * Sets up to chargeTypeId for each id in idList. The target must be type 1, otherwise nothing
     * moves; an unknown target id becomes 0, so the items get parent 0.
     */
    public void move( int chargeTypeId, List<Integer> idList ) throws BGException
    {
        try
        {
            PreparedStatement ps = con.prepareStatement( "SELECT up, type FROM " + tableName + " WHERE id=?" );
            ps.setInt( 1, chargeTypeId );
            HashSet<Integer> parentIds = new HashSet<>();
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                if( rs.getInt( 2 ) != 1 )
                {
                    rs.close();
                    ps.close();
                    return;
                }
                else
                {
                    // collect all ancestors of the target so that none of them is moved under it
                    int parentId = rs.getInt( 1 );
                    // Climbs by reloading each parent row until none is found; for target 5 with
                    // parent 3, whose parent 1 has no row, the set becomes {3, 1}.
                    while( true )
                    {
                        parentIds.add( parentId );
                        ps.setInt( 1, parentId );
                        rs = ps.executeQuery();
                        if( !rs.next() )
                        {
                            break;
                        }
                        parentId = rs.getInt( 1 );
                    }
                    rs.close();
                }
            }
            else
            {
                chargeTypeId = 0;
            }
            rs.close();
            ps.close();

            // id!=? stops the target from becoming its own parent, and ids in parentIds are
            // skipped below, so no ancestor is moved beneath the target.
            ps = con.prepareStatement( "UPDATE " + tableName + " SET up=? WHERE id!=? AND id=?" );
            ps.setInt( 1, chargeTypeId );
            ps.setInt( 2, chargeTypeId );
            for( Integer i : idList )
            {
                if( !parentIds.contains( i ) )
                {
                    ps.setInt( 3, i );
                    ps.executeUpdate();
                }
            }
            ps.close();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * The root is an editable type-1 item titled Типы; top-level types are attached when their
     * parent id equals the root's id.
     */
    public PaymentTypeItem getTree( int editable, boolean isPayback, boolean showEmptyRoot ) throws BGException
    {
        PaymentTypeItem rootItem = new PaymentTypeItem();
        rootItem.setTitle( "Типы" );
        rootItem.setType( 1 );
        rootItem.setEditable( true );

        addChild( rootItem.getId(), rootItem, list( editable, null, isPayback ), showEmptyRoot );

        return rootItem;
    }

    @Override
    public int delete( int id ) throws Exception
    {
        // A type that any charge row references through pt cannot be removed; one such row is
        // enough to refuse, hence LIMIT 1.
        String query = "SELECT * FROM contract_charge WHERE pt= " + id + " LIMIT 1";
        try( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() )
        {
            if( rs.next() )
                throw new BGMessageException( "Удаление запрещенно! Данный тип используется." );
        }

        return super.delete( id );
    }

    @Override
    public void update( ChargeType chargeType ) throws BGException
    {
        // Rejects a null type, a negative parent, and any type value other than 0 or 1.
        if( chargeType == null || chargeType.getParentId() < 0 || chargeType.getType() < 0 || chargeType.getType() > 1 )
        {
            throw new BGIllegalArgumentException();
        }
        try
        {
            // A positive id updates in place; otherwise the type is inserted and then receives the
            // generated id.
            if( chargeType.getId() > 0 )
            {
                updateImpl( chargeType );
            }
            else
            {
                PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName + " (title, up, type, flag, payback) VALUES(?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS );
                ps.setString( 1, chargeType.getTitle() );
                ps.setInt( 2, chargeType.getParentId() );
                ps.setInt( 3, chargeType.getType() );
                // flag holds the negation of editable, matching getFromRS.
                ps.setBoolean( 4, !chargeType.getEditable() );
                ps.setBoolean( 5, chargeType.isPayback() );
                ps.executeUpdate();
                chargeType.setId( ServerUtils.lastInsertId( ps ) );
                ps.close();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    protected void updateImpl( ChargeType b ) throws BGException, SQLException
    {
        // The row is matched by id, and title, type, flag, up and payback are all rewritten.
        PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET title=?, type=?, flag=?, up=?, payback=? WHERE id=?" );
        ps.setString( 1, b.getTitle() );
        ps.setInt( 2, b.getType() );
        ps.setBoolean( 3, !b.getEditable() );
        ps.setInt( 4, b.getParentId() );
        ps.setBoolean( 5, b.isPayback() );
        ps.setInt( 6, b.getId() );
        ps.executeUpdate();
        ps.close();
    }

    @Override
    protected ChargeType getFromRS( ResultSet rs ) throws SQLException, BGException
    {
        ChargeType charge = new ChargeType();
        charge.setId( rs.getInt( "id" ) );
        charge.setTitle( rs.getString( "title" ) );
        charge.setType( rs.getInt( "type" ) );
        charge.setEditable( !rs.getBoolean( "flag" ) );
        charge.setParentId( rs.getInt( "up" ) );
        charge.setPayback( rs.getBoolean( "payback" ) );
        return charge;
    }

    /**
     * Attaches each item of list whose parent id equals up, then recurses with the new item's id,
     * so the list is scanned once per node. Once its subtree is built, a type-1 item that isEmpty
     * reports as empty is detached unless showEmptyRoot is set.
     */
    protected void addChild( int up, PaymentTypeItem rootItem, List<ChargeType> list, boolean showEmptyRoot )
    {
        for( ChargeType listItem : list )
        {
            if( up == listItem.getParentId() )
            {
                PaymentTypeItem ptItem = new PaymentTypeItem( listItem );
                rootItem.addChild( ptItem );
                addChild( ptItem.getId(), ptItem, list, showEmptyRoot );

                // A folder with nothing under it disappears when showEmptyRoot is false, while a
                // type-0 item is never removed here.
                if( !showEmptyRoot && ptItem.isEmpty() && ptItem.getType() == 1 )
                    rootItem.removeChild( ptItem );
            }
        }
    }
}
