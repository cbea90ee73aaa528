/*
 * Reads and updates payment or charge types in the table passed to the constructor and builds them
 * into a PaymentTypeItem tree. getTree loads the types through list, then addChild attaches each
 * item under the one whose id is its parent and drops empty type-1 items. Here the flag column
 * holds editable directly: updateImpl writes getEditable() and getFromRS reads any nonzero flag as
 * editable.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;

/**
 * Payment or charge types, kept in the table passed to the constructor
 * ({@link #TYPE_CHARGE_TABLE} or {@link #TYPE_PAYMENT_TABLE}).
 */
@Deprecated
public class PaymentAndChargeManager
    extends AbstractDao<PaymentType>
{
    public final static String TYPE_CHARGE_TABLE = "contract_charge_types";
    public final static String TYPE_PAYMENT_TABLE = "contract_payment_types";

    public PaymentAndChargeManager( Connection con, String tableName )
    {
        super( con, 0, tableName );
    }

    @Override
    protected void updateImpl( PaymentType paymentType ) throws SQLException
    {
        final String query = "UPDATE " + tableName + " SET title=?, type=?, flag=?, up=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {

            ps.setString( 1, paymentType.getTitle() );
            ps.setInt( 2, paymentType.getType() );
            ps.setBoolean( 3, paymentType.getEditable() );
            ps.setInt( 4, paymentType.getParentId() );
            ps.setInt( 5, paymentType.getId() );

            ps.executeUpdate();
        }
    }

    @Override
    protected PaymentType getFromRS( ResultSet rs ) throws SQLException
    {
        PaymentType payment = PaymentType
                .builder()
                .setId( rs.getInt( "id" ) )
                .setTitle( rs.getString( "title" ) )
                .setType( rs.getInt( "type" ) )
                .setEditable( rs.getInt( "flag" ) != 0 )
                .setParentId( rs.getInt( "up" ) )
                .build();

        return payment;
    }

    /**
     * A negative editable loads every row; otherwise only rows whose flag equals editable, for
     * example 1 for editable types under the direct mapping above.
     */
    public List<PaymentType> list( int editable ) throws SQLException
    {
        List<PaymentType> result;
        if( editable < 0 )
            result = list( null, null );
        else
            result = list( "flag=?", null, editable );

        return result;
    }

    /**
     * The root is an editable type-1 item titled Типы and is never pruned itself.
     */
    public PaymentTypeItem getTree( int editable ) throws SQLException
    {
        PaymentTypeItem rootItem = new PaymentTypeItem();
        rootItem.setTitle( "Типы" );
        rootItem.setType( 1 );
        rootItem.setEditable( true );

        addChild( rootItem.getId(), rootItem, list( editable ) );

        return rootItem;
    }

    /**
     * Attaches each item whose parent id equals up and recurses with its id; unlike the
     * charge-type version there is no option to keep empty type-1 items, so they are always
     * removed after their subtree is built.
     */
    private void addChild( int up, PaymentTypeItem rootItem, List<PaymentType> list )
    {
        for( PaymentType listItem : list )
        {
            if( up == listItem.getParentId() )
            {
                PaymentTypeItem ptItem = new PaymentTypeItem( listItem );
                rootItem.addChild( ptItem );
                addChild( ptItem.getId(), ptItem, list );
                if( ptItem.isEmpty() && ptItem.getType() == 1 )
                    rootItem.removeChild( ptItem );
            }
        }
    }
}
