/*
 * Reads and writes contract payments in the contract_payment table over a caller-supplied
 * connection. The search methods build a SELECT over a list of contract ids, either given directly
 * or expanded from one contract through ContractUtils. Each row is mapped through getFromRS and
 * appended to a SearchResult, and the sum of the summa column is stored in it. Updates bind
 * payment fields in a fixed column order. Deletions copy rows into contract_payment_deleted before
 * removing them. zeroBalancePayment reads the balance through BalanceUtils, writes an offsetting
 * payment when the balance is negative, then has BalanceUtils recalculate it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.server.contract.bean.ContractUtils;

import jakarta.xml.ws.Holder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Логика работы с таблицей платежей.
 *
 */
public class PaymentDao
    extends AbstractIdDao<Payment>
{
    public PaymentDao( Connection con )
    {
        // Fixes the table name that every query below reaches through tableName; the -1 is handed
        // to the base class unchanged.
        super( con, -1, "contract_payment" );
    }


    public SearchResult<Payment> getPaymentList( int contractId, Period period, int members ) throws SQLException
    {
        // The period given here is what the search uses to limit payment dates; the list and sum
        // are filled in by the call below.
        SearchResult<Payment> searchResult = new SearchResult<>( period , null );
        searchPaymentList( searchResult, contractId, members );
        return searchResult;
    }

    /**
     * Получение платежей по договору с учётом группы
     * @param searchResult
     * @param cid
     * @param members
     * @throws SQLException
     */
    public void searchPaymentList( SearchResult<Payment> searchResult, int cid, int members ) throws SQLException
    {
        // The contract and members setting become an id string, which is parsed back into integers
        // so the list-based search does the work.
        String cids = ContractUtils.getCidsStringForQuery( cid, members, con );
        searchPaymentList( searchResult, Utils.toIntegerList( cids ) );
    }

    /**
     * Получение платежей по списку договоров
     */
    public List<Payment> getPaymentList( List<Integer> cids, Period period, Holder<BigDecimal> totalSumHolder ) throws SQLException
    {
        SearchResult<Payment> searchResult = new SearchResult<>();
        searchResult.setPeriod( period );

        searchPaymentList( searchResult, cids );

        // A null holder is allowed, and the sum is then dropped; otherwise the holder receives the
        // sum stored by the search.
        if( totalSumHolder != null )
        {
            totalSumHolder.value = searchResult.getSum();
        }

        return searchResult.getList();
    }

    /**
     * Получение платежей по списку договоров
     */
    public void searchPaymentList( SearchResult<Payment> searchResult, List<Integer> cids ) throws SQLException
    {
        Objects.requireNonNull( searchResult );
        Objects.requireNonNull( cids );

        // An empty id list returns before any query, so searchResult keeps its list as it was and
        // no sum is set on it.
        if( cids.isEmpty() )
        {
            return;
        }
        Period period = searchResult.getPeriod();
        List<Payment> result = searchResult.getList();

        // The ids are written into the SQL text; queryPeriod adds the date condition on dt, and
        // rows come oldest first.
        final StringBuilder sbQuery =
            new StringBuilder( "SELECT * FROM " +
                tableName +
                " WHERE cid IN (" +
                Utils.toString( cids ) + ")" )
                    .append( queryPeriod( period, "dt" ) )
                    .append( " ORDER BY dt" );

        try( PreparedStatement ps = con.prepareStatement( sbQuery.toString() ) )
        {
            int colNum = 1;
            // Period parameters are bound from position 1, since the IN list itself holds no
            // placeholders.
            psSetPeriod( ps, colNum++, period );

            try( ResultSet rs = ps.executeQuery() )
            {
                // Only rows read here are summed, although getList may already hold earlier items;
                // e.g. summa 100.00 and 50.50 give 150.50, which replaces any previous sum.
                BigDecimal sumL = BigDecimal.ZERO;
                while( rs.next() )
                {
                    sumL = sumL.add( rs.getBigDecimal( "summa" ) );
                    result.add( getFromRS( rs ) );
                }
                searchResult.setSum( sumL );
            }
        }
    }

    /**
     * Получение определённого количества последних по дате платежей по договору
     * @param searchResult
     * @param cid
     * @param members
     * @param lastPayments
     * @throws SQLException
     */
    public void searchLastPaymentList( SearchResult<Payment> searchResult, int cid, int members, int lastPayments ) throws SQLException
    {
        // Same expansion of one contract and its members setting into an id list as in
        // searchPaymentList.
        String cids = ContractUtils.getCidsStringForQuery( cid, members, con );
        searchLastPaymentList( searchResult, Utils.toIntegerList( cids ),  lastPayments);
    }

    public void searchLastPaymentList( SearchResult<Payment> searchResult, List<Integer> cids, int lastPayments ) throws SQLException
    {
        // Null or empty input returns silently, whereas searchPaymentList throws on a null
        // argument.
        if( searchResult == null || cids == null || cids.isEmpty() )
            return;

        List<Payment> result = searchResult.getList();

        StringBuilder sbQuery = new StringBuilder( "SELECT * FROM " + tableName + " WHERE cid IN (" + Utils.toString( cids ) + ")" );
        // Newest first, with no date filter; only the count limit below bounds the result.
        sbQuery.append( " ORDER BY dt DESC" );

        // A positive count adds a LIMIT, e.g. 5 gives " LIMIT 5"; zero or a negative count returns
        // every payment of the contracts.
        if( lastPayments > 0 )
        {
            sbQuery.append( " LIMIT " ).append( lastPayments );
        }

        try( PreparedStatement ps = con.prepareStatement( sbQuery.toString() ); ResultSet rs = ps.executeQuery() )
        {
            // The sum covers only the returned rows, so with a limit it is the total of the last N
            // payments.
            BigDecimal sumL = BigDecimal.ZERO;
            while( rs.next() )
            {
                sumL = sumL.add( rs.getBigDecimal( "summa" ) );
                result.add( getFromRS( rs ) );
            }

            searchResult.setSum( sumL ) ;
        }
    }

    /**
     * Обновление записи о платеже
     */
    @Override
    protected void updateImpl( Payment payment )
        throws SQLException
    {
        Objects.requireNonNull( payment );

        // The column order here must match the binding order below; adding a column means changing
        // both.
        String querySet = "dt=?, cid=?, pt=?, uid=?, summa=?, comment=?, data=?, module_id=?, transaction_id=?";

        try( PreparedStatement ps = prepareStatement( payment, querySet ) )
        {
            int index = 1;
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( payment.getDate() ) );
            ps.setInt( index++, payment.getContractId() );
            ps.setInt( index++, payment.getTypeId() );
            ps.setInt( index++, payment.getUserId() );
            ps.setBigDecimal( index++, payment.getSum() );
            ps.setString( index++, payment.getComment() );
            ps.setString( index++, payment.getData() );
            // Module id may be absent, so it is written as SQL NULL rather than 0.
            psSetInteger( ps, index++, payment.getModuleId() );
            ps.setString( index++, payment.getTransactionId() );

            // After nine bindings index is 10, and that next free position is passed to
            // executeUpdate along with the payment.
            executeUpdate( payment, index, ps );
        }
    }

    /**
     * Установить целочисленное поле
     * @param ps
     * @param index
     * @param value
     * @throws SQLException
     */
    private void psSetInteger( PreparedStatement ps, int index, Integer value ) throws SQLException
    {
        // setInt cannot take null, so a missing value is bound as NULL of type INTEGER.
        if( value == null )
            ps.setNull( index, Types.INTEGER );
        else
            ps.setInt( index, value );
    }

    /**
     * Создание платежа для обнуления баланса на указанную дату.
     *
     * @param date                дата для обнуления баланса
     * @param contractId          идентификатор договора
     * @param paymentTypeId       идентификатор типа платежа
     * @throws Exception
     */
    public void zeroBalancePayment( Date date, int contractId, int paymentTypeId ) throws Exception
    {
        zeroBalancePayment(
                date,
                contractId,
                paymentTypeId,
                "Виртуальный платеж для обнуления баланса" );
    }

    /**
     * Создание платежа для обнуления баланса на указанную дату.
     *
     * @param date                дата для обнуления баланса
     * @param contractId          идентификатор договора
     * @param paymentTypeId       идентификатор типа платежа
     * @param paymentComment      комментарий к платежу
     * @throws Exception
     */
    public void zeroBalancePayment( Date date, int contractId, int paymentTypeId, String paymentComment ) throws Exception
    {
        // Without a date nothing is read or written.
        if( date == null )
            return;

        // BalanceUtils works on the same connection and is closed when the block ends, including
        // on the early return below.
        try( BalanceUtils balanceUtils = new BalanceUtils( con ) )
        {
            BigDecimal balance = balanceUtils.getBalance( date, contractId );

            // A zero or positive balance needs no correcting payment.
            if( balance.compareTo( BigDecimal.ZERO ) >= 0 )
                return;

            // The payment amount is the size of the debt, e.g. a balance of -150.00 yields a
            // payment of 150.00 on that date.
            final BigDecimal delta = balance.abs();

            // No id is set on the built payment; user and module ids are fixed at 0.
            update( Payment
                    .builder()
                    .setTypeId( paymentTypeId )
                    .setContractId( contractId )
                    .setDate( date )
                    .setSum( delta )
                    .setComment( paymentComment )
                    .setUserId( 0 )
                    .setModuleId( 0 )
                    .build() );

            // Recalculated only after the payment is written, so the stored balance includes it.
            balanceUtils.updateBalance( date, contractId );
        }
    }
    
    public List<Payment> getPaymentsById(List<Integer> paymentIds) throws SQLException
    {
        Objects.requireNonNull(paymentIds);
        
        List<Payment> payments = new ArrayList<>();
        
        // An empty id list gives an empty list without a query.
        if (paymentIds.isEmpty())
        {
            return payments;
        }
        
        String idList = Utils.toString(paymentIds);
        final String query = "SELECT * FROM " + tableName + " WHERE id IN (" + idList + ")";
        
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            try(ResultSet rs = ps.executeQuery())
            {
                return getListFromRS(rs);
            }
        }
    }
    
    @Override
    protected int deleteImpl(int id) throws SQLException
    {
        // The row is copied into the _deleted table first, because once super.deleteImpl removes
        // it this SELECT would find nothing to copy.
        String query = "INSERT INTO " + tableName + "_deleted SELECT * FROM " + tableName + " WHERE id=" + id;
        
        try( PreparedStatement ps = con.prepareStatement(query) )
        {
            ps.executeUpdate();
        }
        
        return super.deleteImpl(id);
    }
    
    public void deletePaymentsById(List<Integer> paymentIds) throws SQLException
    {
        Objects.requireNonNull(paymentIds);
        
        if (paymentIds.isEmpty())
        {
            return;
        }
        
        String idList = Utils.toString(paymentIds);

        // Same copy-then-delete order as deleteImpl, with one statement for all ids.
        final String query = "INSERT INTO " + tableName + "_deleted SELECT * FROM " + tableName + " WHERE id IN (" + idList + ")";
        
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.executeUpdate();
        }
        
        final String query2 = "DELETE FROM " + tableName + " WHERE id IN (" + idList + ")";
        
        try (PreparedStatement ps = con.prepareStatement(query2))
        {
            ps.executeUpdate();
        }
    }

    @Override
    protected Payment getFromRS( ResultSet rs ) throws SQLException
    {
        // Maps one row; lm becomes the change time, and module_id goes through getInteger so a
        // NULL stays null.
        return Payment
                .builder()
                .setId( rs.getInt( "id" ) )
                .setTypeId( rs.getInt( "pt" ) )
                .setContractId( rs.getInt( "cid" ) )
                .setDate( rs.getDate( "dt" ) )
                .setSum( rs.getBigDecimal( "summa" ) )
                .setComment( rs.getString( "comment" ) )
                .setUserId( rs.getInt( "uid" ) )
                .setModuleId( getInteger( rs, "module_id" ) )
                .setTransactionId( rs.getString( "transaction_id" ) )
                .setTimeChange(rs.getTimestamp("lm"))
                .setData(rs.getString("data"))
                .build();
    }

    /**
     * Получение целочисленного поля. Если получаемое поле содержит null, то в результате будет так же null.
     * @param rs
     * @param name
     * @return
     * @throws SQLException
     */
    private Integer getInteger( ResultSet rs, String name ) throws SQLException
    {
        // getInt returns 0 for SQL NULL, so wasNull tells a stored 0 apart from a missing value.
        int value = rs.getInt( name );
        return rs.wasNull() ? null : value;
    }
}
