/*
 * Manages payment types in contract_payment_types, where each row is a folder (type 1) or type 0,
 * linked to its parent through the up column. list filters rows by the flag and type columns, and
 * getTree passes that list to addChild, which builds a nested PaymentTypeItem tree. move
 * re-parents entries after walking the ancestor chain of the target folder. The editable property
 * is stored inverted in flag, so update, updateImpl and getFromRS each negate it. delete refuses
 * to remove a type that any row in contract_payment still refers to.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * Логика для работы с типами платежей.
 *
 */
public class PaymentTypeDao
    extends AbstractDirectoryIdDao<PaymentType>
{
    public PaymentTypeDao( Connection con )
    {
        // Table name for the tableName-based queries; the 0 is handed to the base class unchanged.
        super( con, 0, "contract_payment_types" );
    }

    /**
     * Поиск по заголовку не реализован, всегда возвращает null.
     * @param title
     * @return
     */
    @Override
    public PaymentType get(String title) throws BGException
    {
        return null;
    }
    
    /**
     * Возвращает все типы платежей.
     */
    @Override
    public List<PaymentType> list() throws BGException
    {
        // Null for both filters means no flag condition and no type condition.
        return list( null, null );
    }

    /**
     * Возвращает типы платежей с учётом параметров.
     *
     * @param editable     флаг редактируемости здаписи
     * @param type         тип записи
     * @return 
     */
    public List<PaymentType> list( Integer editable, Integer type )
        throws BGException
    {
        List<PaymentType> list = new ArrayList<PaymentType>();

        try
        {
            // WHERE 1=1 lets each optional filter be appended with AND no matter which ones are
            // present.
            StringBuilder query = new StringBuilder( "SELECT * FROM contract_payment_types WHERE 1=1 " );
            int index = 1;

            // A filter applies only when it is non-null and not negative, so -1 also means any
            // value.
            if( editable != null && editable > -1 )
                query.append( " AND flag=?" );
            if( type != null && type > -1 )
                query.append( " AND type=?" );

            query.append( " ORDER BY title" );

            PreparedStatement ps = con.prepareStatement( query.toString() );

            // The same checks repeat in the same order so placeholders line up: with only type
            // given it takes position 1, with both editable is 1 and type 2.
            if( editable != null && editable > -1 )
                ps.setInt( index++, editable );
            if( type != null && type > -1 )
                ps.setInt( index, type );

            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                list.add( getFromRS( rs ) );

            rs.close();
            ps.close();

            return list;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Возвращает список типов платежей. Учитывает - показывать ли пустые папки.
     *
     * @param editable        флаг редактируемости записи.
     * @param showEmptyRoot   флаг показа пустых папок.
     *
     * @return  The tree of {@link PaymentTypeItem}.
     */
    public PaymentTypeItem getTree( int editable, boolean showEmptyRoot )
        throws BGException
    {
        PaymentTypeItem rootItem = new PaymentTypeItem();
        rootItem.setTitle( "Типы" );
        // тип 1 - папка
        rootItem.setType( 1 );
        rootItem.setEditable( true );

        // Children are matched against the root item's own id as parent; the list is filtered by
        // editable only, not by type.
        addChild( rootItem.getId(), rootItem, list( editable, null ), showEmptyRoot );

        return rootItem;
    }

    /**
     * Переносит папки с платежами в другую папку.
     *
     * @param paymentTypeId                       идентификатор папки, в которую будут перенесены папки
     * @param idList                          список перемещаемых папок
     */
    public void move( int paymentTypeId, List<Integer> idList )
        throws BGException
    {
        try
        {
            // This one statement is reused to read the target and then each ancestor by id.
            PreparedStatement ps = con.prepareStatement( "SELECT up, type FROM " + tableName + " WHERE id=?" );
            ps.setInt( 1, paymentTypeId );

            HashSet<Integer> parentIds = new HashSet<Integer>();

            ResultSet rs = ps.executeQuery();
            // If the target row does not exist, entries go to the top level (up=0); if it exists
            // but is not a folder, nothing is moved.
            if( rs.next() )
            {
                // переносить можно только в папку (тип 1)
                if( rs.getInt( 2 ) != 1 )
                {
                    rs.close();
                    ps.close();

                    return;
                }

                // Walks up from the target's parent, collecting ids until one has no row, and that
                // last id is collected too; e.g. target 7 with up 3, row 3 with up 0 and no row 0
                // gives {3, 0}.
                int parentId = rs.getInt( 1 );

                while( true )
                {
                    parentIds.add( parentId );

                    ps.setInt( 1, parentId );
                    rs = ps.executeQuery();
                    if( !rs.next() )
                        break;

                    parentId = rs.getInt( 1 );
                }
                rs.close();
            }
            else
                paymentTypeId = 0;

            rs.close();
            ps.close();

            // id!=? bound to the target keeps the target folder from becoming its own parent.
            ps = con.prepareStatement( "UPDATE " + tableName + " SET up=? WHERE id!=? AND id=?" );
            ps.setInt( 1, paymentTypeId );
            ps.setInt( 2, paymentTypeId );

            for( Integer i : idList )
            {
                // Ancestors of the target are skipped silently, so a folder cannot be moved under
                // its own descendant; every other id is updated by its own statement.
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
     * Обновление записи.
     */
    @Override
    public void update( PaymentType paymentType )
        throws BGException
    {
        // Parent id must be non-negative and type 0 or 1; null or anything else is rejected before
        // any database access.
        if( paymentType == null || paymentType.getParentId() < 0 || paymentType.getType() < 0 || paymentType.getType() > 1 )
            throw new BGIllegalArgumentException();

        try
        {
            // A positive id means an existing row to update; otherwise a new row is inserted and
            // its generated id written back into paymentType.
            if( paymentType.getId() > 0 )
            {
                updateImpl( paymentType );
            }
            else
            {
                PreparedStatement ps =
                    con.prepareStatement(
                                "INSERT INTO " + tableName + " (title, up, type, flag) VALUES(?,?,?,?)",
                                Statement.RETURN_GENERATED_KEYS );
                ps.setString( 1, paymentType.getTitle() );
                ps.setInt( 2, paymentType.getParentId() );
                ps.setInt( 3, paymentType.getType() );
                // flag holds the inverse of editable, so an editable type is stored with flag
                // false.
                ps.setBoolean( 4, !paymentType.getEditable() );
                ps.executeUpdate();
                paymentType.setId( ServerUtils.lastInsertId( ps ) );
                ps.close();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    protected void updateImpl( PaymentType b ) throws BGException, SQLException
    {
        PreparedStatement ps =
            con.prepareStatement( "UPDATE " + tableName + " SET title=?, type=?, flag=?, up=? WHERE id=?" );
        ps.setString( 1, b.getTitle() );
        ps.setInt( 2, b.getType() );
        ps.setBoolean( 3, !b.getEditable() );
        ps.setInt( 4, b.getParentId() );
        ps.setInt( 5, b.getId() );

        ps.executeUpdate();
        ps.close();
    }

    @Override
    protected PaymentType getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        PaymentType payment = new PaymentType();
        payment.setId( rs.getInt( "id" ) );
        payment.setTitle( rs.getString( "title" ) );
        payment.setType( rs.getInt( "type" ) );
        // Negated back from flag, matching the writes in update and updateImpl.
        payment.setEditable( !rs.getBoolean( "flag" ) );
        payment.setParentId( rs.getInt( "up" ) );

        return payment;
    }
    
    @Override
    public int delete(int id) throws Exception
    {
        // A single payment of this type is enough to block deletion, hence LIMIT 1.
        final String query = "SELECT * FROM contract_payment WHERE pt= "+id+" LIMIT 1";
        
        try(PreparedStatement ps = con.prepareStatement( query ))
        {
            try(ResultSet rs = ps.executeQuery()) 
            {
                if (rs.next())
                {
                    throw new BGMessageException("Удаление запрещенно! Данный тип используется.");
                }
            }
        }
        
        // Reached only when no payment uses the type.
        return super.delete(id);
    }

    /**
     * Метод возвращает карту типов платежей. В карте существует связь между id типа и его записью.
     * @return - Карта
     * @throws BGException
     */
    public Map<Integer, PaymentType> getTypeMapByIds( List<Integer> typeIds ) throws BGException
    {
        Map<Integer, PaymentType> resultMap = new HashMap<>();

        // With a non-empty id list the string condition "id IN ( ... )" is passed to the
        // string-taking list overload, and with a null or empty list an empty string is passed;
        // results are keyed by id.
        for( PaymentType paymentType : list( typeIds != null && typeIds.size() > 0 ? "id IN ( " + Utils.toString( typeIds ) + " )" : "", null ) )
        {
            resultMap.put( paymentType.getId(), paymentType );
        }

        return resultMap;
    }

    /**
     * Построение дерева типов платежей
     */
    protected void addChild( int up, PaymentTypeItem rootItem, List<PaymentType> list, boolean showEmptyRoot )
    {
        for( PaymentType listItem : list )
        {
            // Each call scans the whole list for direct children of up, so building the tree takes
            // one full pass per node.
            if( up == listItem.getParentId() )
            {
                PaymentTypeItem ptItem = new PaymentTypeItem( listItem );
                rootItem.addChild( ptItem );

                // The child's subtree is built first, so the emptiness check below sees it
                // complete.
                addChild( ptItem.getId(), ptItem, list, showEmptyRoot );

                // With showEmptyRoot false only folders are pruned when empty; items of type 0 are
                // always kept.
                if( !showEmptyRoot && ptItem.isEmpty() && ptItem.getType() == 1 )
                {
                    rootItem.removeChild( ptItem );
                }
            }
        }
    }
}
