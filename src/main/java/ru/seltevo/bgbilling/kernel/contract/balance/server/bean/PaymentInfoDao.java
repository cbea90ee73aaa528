package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentInfo;
import ru.seltevo.common.Utils;

/**
 * Логика работы с таблицей дополнительных данных к платежа
 *
 */
public class PaymentInfoDao
        extends AbstractIdDao<PaymentInfo>
{

    public PaymentInfoDao( Connection con )
    {
        // Binds this DAO to the payment_info table, which holds key and value pairs for a payment.
        super( con, -1, "payment_info" );
    }

    @Override
    protected PaymentInfo getFromRS( ResultSet rs ) throws SQLException
    {
        // Id and payment_id are taken from the current row, then the loop below reads that row
        // and moves on with rs.next, so this method reads the cursor as it stands.
        PaymentInfo paymentInfo = new PaymentInfo( rs.getInt( "id" ), rs.getInt( "payment_id" ) );
        Map<String, String> info = new HashMap<>();

        do
        {
            info.put( rs.getString( "key" ), rs.getString( "value" ) );
        }
        while( rs.next() );

        paymentInfo.setInfo( info );

        return paymentInfo;
    }

    @Override
    protected void updateImpl( PaymentInfo paymentInfo ) throws SQLException
    {
        // key is quoted with backticks because it is a reserved word in the SQL dialect used.
        String querySet = "payment_id=?, `key`=?, value=?";

        try( PreparedStatement ps = prepareStatement( paymentInfo, querySet ) )
        {
            int paymentId = paymentInfo.getPaymentId();
            Map<String, String> info = paymentInfo.getInfo();

            // One batched statement per key; all pairs share the same payment_id.
            for( String key : info.keySet() )
            {
                ps.setInt( 1, paymentId );
                ps.setString( 2, key );
                ps.setString( 3, info.get( key ) );
                // The fourth parameter is only bound for an existing record, matching the extra id
                // placeholder of the update form.
                if( paymentInfo.getId() > 0 )
                {
                    ps.setInt( 4, paymentInfo.getId() );
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }

    }

    /**
     * Метод возвращает дополнительную информацию по платежу
     * @param paymentId - id платежа
     * @return - дополнительная информация по платежу
     * @throws SQLException
     */
    public PaymentInfo getInfoByPaymentId( int paymentId ) throws SQLException
    {
        final String query = "SELECT * FROM " + tableName + " WHERE payment_id=?";
        try(PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, paymentId );
            // The result set is moved to its first row and passed to getFromRS, which reads the rest.
            ResultSet rs = ps.executeQuery();
            if( !rs.next() )
            {
                return null;
            }
            return getFromRS( rs );
        }
    }

    /**
     * Возвращает дополнительную информацию по платежам
     * @param paymentIds - список id платежей
     * @return - список дополнительной информации по платежам
     * @throws SQLException
     */
    public List<PaymentInfo> getInfoByPaymentIds( int... paymentIds ) throws SQLException
    {
        // Boxes the int array into a list so both overloads run the same query.
        return getInfoByPaymentIds( Arrays.stream( paymentIds )
                .boxed()
                .collect( Collectors.toList() ) );
    }

    /**
     * Возвращает дополнительную информацию по платежам
     * @param paymentIds - список id платежей
     * @return - список дополнительной информации по платежам
     * @throws SQLException
     */
    public List<PaymentInfo> getInfoByPaymentIds( List<Integer> paymentIds ) throws SQLException
    {
        List<PaymentInfo> result = new ArrayList<>();
        // Null or empty input returns an empty list without querying.
        if( Utils.isEmptyCollection( paymentIds ) )
        {
            return result;
        }

        final String query = "SELECT * FROM " + tableName + " WHERE payment_id IN (" + Utils.toString( paymentIds ) + ")";
        try( Statement st = con.createStatement() )
        {
            try (ResultSet rs = st.executeQuery( query ) )
            {
                Map<Integer, Map<String, String>> infoByPayment = new HashMap<>();
                while( rs.next() )
                {
                    int paymentId = rs.getInt( "payment_id" );
                    Map<String, String> info = infoByPayment.get( paymentId );
                    if( info == null )
                    {
                        info = new HashMap<>();
                        infoByPayment.put( paymentId, info );
                        result.add( new PaymentInfo( rs.getInt( "id" ), paymentId ) );
                    }
                    info.put( rs.getString( "key" ), rs.getString( "value" ) );
                }
                for( PaymentInfo paymentInfo : result )
                {
                    paymentInfo.setInfo( infoByPayment.get( paymentInfo.getPaymentId() ) );
                }
            }
        }
        return result;
    }
}
