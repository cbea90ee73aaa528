/*
 * Keeps per-month contract balance rows in contract_balance and derives balances from them. summa1
 * holds the incoming amount carried from the previous month, summa2 the month's payments from
 * contract_payment, summa3 the month's accounts from contract_account and summa4 the month's
 * charges from contract_charge, so the closing amount is summa1 + summa2 - summa3 - summa4.
 * Readers take the row for the requested month or the latest earlier one, optionally adjusted by
 * ReserveDao. Writers recompute one or more sums for a month and insert the row when it is
 * missing. A new row's summa1 is seeded by transitBalance from the previous month, and
 * transitBalanceToLastExist then rebuilds summa1 of every later existing month in order.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.util;

import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.contract.bean.CostSum;
import seltevo.billing.server.contract.bean.ServiceCostCache;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.PoolEventPublisher;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Implements AutoCloseable so a try-with-resources block can release the lazily created
 * ContractDao; errors go through the inherited logError methods.
 */
public class BalanceUtils
    extends BGLogger implements AutoCloseable
{
    private static final String TABLE_CONTRACT_BALANCE = "contract_balance";

    /**
     * Connection used by every query here except those setAccount issues on its own parameter;
     * this class never closes it, including in close().
     */
    private Connection con = null;
    private ContractDao contractDao;
    private ReserveDao reserveDao;

    /**
     * Only stores the connection; the DAOs are created on first use by the getters below, so
     * constructing an instance issues no queries.
     */
    public BalanceUtils( Connection con )
    {
        this.con = con;
    }

    /**
     * Creates the ContractDao on first call and reuses it afterwards; close() relies on this field
     * staying null when the DAO was never needed.
     */
    private ContractDao getContractDao()
    {
        if( contractDao == null )
        {
            contractDao = new ContractDao( con, 0 );
        }
        return contractDao;
    }

    /**
     * Created lazily like the ContractDao, but close() does not close it.
     */
    private ReserveDao getReserveDao()
    {
        if( reserveDao == null )
        {
            reserveDao = new ReserveDao( con );
        }
        return reserveDao;
    }

    /**
     * <p>
     * Функция выдачи сальдо договора и устройства
     * </p>
     * возможно стоит использовать getBalance()
     *
     * @param time
     * @param cid
     * @return
     * @throws Exception
     */
    public BigDecimal getSaldo( Date time, int cid )
        throws Exception
    {
        // When the month has a row, uses summa1 + summa2, the incoming amount plus payments
        // without subtracting accounts and charges. When it has none, uses the full closing
        // formula of the latest earlier month. The reserve is skipped, and a BGException from the
        // contract lookup propagates instead of being logged.
        return getBalance( TimeUtils.convertDateToLocalDate( time), cid, "summa1 + summa2", "summa1 + summa2 - summa3 - summa4", false );
    }

    /**
     * Функция выдачи баланса договора и устройства на заданную дату.
     *
     * @param time
     * @param cid
     * @return
     */
    public BigDecimal getBalance( Date time, int cid )
    {
        return getBalance( TimeUtils.convertDateToLocalDate( time ), cid );
    }

    /**
     * Функция выдачи баланса договора и устройства на заданную дату.
     *
     * @param localDate
     * @param cid
     * @return
     */
    public BigDecimal getBalance( LocalDate localDate, int cid )
    {
        try
        {
            // Full closing formula in both cases, with the reserve applied; a BGException from the
            // contract lookup is logged and turned into zero, the same result as for an unknown
            // contract.
            return getBalance( localDate, cid, "summa1 + summa2 - summa3 - summa4", "summa1 + summa2 - summa3 - summa4", true );
        }
        catch( BGException ex )
        {
            logError( ex );
        }
        return BigDecimal.ZERO;
    }
    /**
     * Функция выдачи баланса договора на заданную дату с учетом резерва.
     * @param time
     * @param cid
     * @return
     */
    public BigDecimal getBalanceOut( Date time, int cid )
    {
        try
        {
            // Unlike getBalance(LocalDate, int), passes the DAO result straight to the Contract
            // overload, without the null check that returns zero for an unknown id.
            return getBalance( TimeUtils.convertDateToLocalDate( time ),
                    getContractDao().get( cid ), "summa1 + summa2 - summa3 - summa4",
                    "summa1 + summa2 - summa3 - summa4", true );
        }
        catch( BGException ex )
        {
            logError( ex );
        }
        return BigDecimal.ZERO;
    }

    /**
     * <p>
     * Функция выдачи баланса договора и устройства на заданную дату.
     * </p>
     *
     * @param time
     * @param contract
     * @return
     */
    public BigDecimal getBalance( Date time, Contract contract )
    {
        // Takes an already loaded contract, so no DAO lookup happens; failures inside the queries
        // are logged by the private overload.
        return getBalance( TimeUtils.convertDateToLocalDate( time ), contract, "summa1 + summa2 - summa3 - summa4",
                "summa1 + summa2 - summa3 - summa4", true );
    }

    /**
     * Функция выдачи входящего баланса договора и устройства на заданную дату.
     *
     * @param time
     * @param cid
     * @return
     */
    public BigDecimal getBalanceSumma1( Date time, int cid )
    {
        try
        {
            // Returns only summa1, the incoming amount, when the month has a row. Without a row it
            // returns the closing amount of the latest earlier month, since that is what becomes
            // the next month's incoming amount. The reserve is not applied.
            return getBalance( TimeUtils.convertDateToLocalDate( time ), cid, "summa1",
                "summa1 + summa2 - summa3 - summa4", false );
        }
        catch( BGException ex )
        {
            logError( ex );
        }
        return BigDecimal.ZERO;
    }

    /**
     *
     * @param localDate
     * @param cid
     * @param selectEquation поля используемые при заданной дате
     * @param selectFromPrevMonth поля используемые при выборке с даты
     * @param withReserve учитывать ли резерв?
     * @return
     * @throws BGException
     */
    private BigDecimal getBalance( LocalDate localDate, int cid, String selectEquation, String selectFromPrevMonth,
            boolean withReserve )
        throws BGException
    {
        // An unknown contract id yields zero rather than an exception.
        Contract contract = getContractDao().get( cid );
        if( contract == null )
        {
            return BigDecimal.ZERO;
        }

        return getBalance( localDate, contract, selectEquation, selectFromPrevMonth, withReserve );
    }

    /**
     * selectEquation and selectFromPrevMonth are concatenated into the SQL text, so they must be
     * column expressions; every caller in this class passes fixed strings. Any exception is logged
     * and the amount read so far, zero if none, is returned, so callers cannot tell an empty
     * balance from a failed query.
     */
    private BigDecimal getBalance( LocalDate localDate, Contract contract, String selectEquation,
            String selectFromPrevMonth, boolean withReserve )
    {
        BigDecimal summa = BigDecimal.ZERO;
        // Dependent subs keep no balance of their own: their amounts are aggregated on the super
        // contract's rows, so the super's id is queried instead.
        int cid = contract.isDependSub() ? contract.getSuperCid() : contract.getId();
        try
        {
            String query = "SELECT " + selectEquation + " FROM " + TABLE_CONTRACT_BALANCE
                    + " WHERE cid=? AND yy=? AND mm=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            ps.setInt( 2, localDate.getYear() );
            ps.setInt( 3, localDate.getMonthValue() );
            ResultSet rs = ps.executeQuery();
            // A row for the exact month is evaluated with selectEquation; otherwise nothing was
            // recorded for that month and the balance comes from the nearest earlier row.
            if( rs.next() )
            {
                summa = rs.getBigDecimal( 1 );
            }
            else
            {
                ps.close();
                // Comparing yy*12 + mm flattens year and month into one month count. For example,
                // month 3 of year Y is Y*12 + 3, while month 12 of year Y-1 is Y*12 and so sorts
                // before it. Because the exact query just found no row, the row returned here is
                // from an earlier month.
                query = "SELECT " + selectFromPrevMonth + " FROM " + TABLE_CONTRACT_BALANCE
                        + " WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?) ORDER BY yy DESC, mm DESC LIMIT 1";
                ps = con.prepareStatement( query );
                ps.setInt( 1, cid );
                ps.setInt( 2, localDate.getYear() );
                ps.setInt( 3, localDate.getMonthValue() );
                rs = ps.executeQuery();
                if( rs.next() )
                {
                    summa = rs.getBigDecimal( 1 );
                }
            }
            rs.close();
            ps.close();
            // The reserve adjustment is delegated to ReserveDao with the contract object (not the
            // resolved super id), the amount and the date.
            if( !withReserve )
            {
                return summa;
            }
            return getReserveDao().getBalanceWithReserve( contract, summa, localDate );
        }
        catch( Exception ex )
        {
            logError( ex );
        }
        return summa;
    }

    /**
     * Функция записывает в базу начисление за услугу на единое счете договора.
     *
     * @param cid
     * @param time
     * @param sid
     * @param summa
     * @throws BGException
     */
    public void setContractAccount( int cid, LocalDate time, int sid, BigDecimal summa )
        throws BGException
    {
        // Positional VALUES bind in the order yy, mm, cid, sid, summa, which the bindings assume
        // is the table's column order. The same summa is bound twice so that an existing row for
        // that month, contract and service is overwritten through ON DUPLICATE KEY UPDATE rather
        // than duplicated.
        String query = "INSERT INTO contract_account VALUES ( ?, ?, ?, ?, ? ) ON DUPLICATE KEY UPDATE summa=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, time.getYear() );
            ps.setInt( 2, time.getMonthValue() );
            ps.setInt( 3, cid );
            ps.setInt( 4, sid );
            ps.setBigDecimal( 5, summa );
            ps.setBigDecimal( 6, summa );
            ps.executeUpdate();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Adds to the stored amount for the month, contract and service. Only contract_account is
     * touched, so the balance row must be refreshed separately, for example through
     * setBalanceFromAccount.
     */
    public void addContractAccount( int cid, LocalDate time, int sid, BigDecimal addSum )
        throws BGException
    {
        String query = "UPDATE contract_account SET summa=summa+? WHERE cid=? AND sid=? AND yy=? AND mm=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setBigDecimal( 1, addSum );
            ps.setInt( 2, cid );
            ps.setInt( 3, sid );
            ps.setInt( 4, time.getYear() );
            ps.setInt( 5, time.getMonthValue() );
            // Zero updated rows means no entry exists yet, so one is created with addSum as its
            // full amount; for example, adding 10 to a missing entry stores 10.
            if( ps.executeUpdate() == 0 )
            {
                setContractAccount( cid, time, sid, addSum );
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Функция добавляет сумму начислений к балансу контракта
     *
     * @param contract
     * @param time
     * @param summa
     * @throws BGException
     */
    public void addBalanceAccount( seltevo.billing.server.contract.bean.Contract contract, Calendar time, BigDecimal summa )
        throws BGException
    {
        // For any sub, the same increment is applied to the sub's own row and to its super's row
        // in one statement via IN (?, ?), so both balances move together.
        String query = "UPDATE contract_balance SET summa3=summa3+? WHERE yy=? AND mm=? AND cid"
                + ( contract.isSub() ? " IN (?, ?)" : "=?" );

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // Calendar months are zero-based, hence the + 1 below; the expected row count is 1, or
            // 2 when the super id is bound as well.
            int mustUpdateCount = 1;
            int i = 1;
            ps.setBigDecimal( i++, summa );
            ps.setInt( i++, time.get( Calendar.YEAR ) );
            ps.setInt( i++, time.get( Calendar.MONTH ) + 1 );
            ps.setInt( i++, contract.getId() );
            if( contract.isSub() )
            {
                mustUpdateCount = 2;
                ps.setInt( i++, contract.getSuperId() );
            }
            int updateCount = ps.executeUpdate();

            // Fewer updated rows than expected means a month row is missing for the contract or
            // its super. Instead of inserting here, the contract's summa3 for the month is
            // recomputed from contract_account by setBalanceFromAccount. That call inserts a
            // missing row and follows that method's rules for forwarding and for dependent subs.
            if( updateCount != mustUpdateCount )
            {
                setBalanceFromAccount( contract, time );
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    @Deprecated
    public void transitBalanceToCurdate1( int cid, Calendar time )
    {
        // The calendar is cloned so the caller's instance is not moved. Both ends are set to day 1
        // so the loop steps month by month, and each pass writes the following month's summa1 from
        // the current month's closing amount.
        Calendar now = new GregorianCalendar();
        now.set( Calendar.DAY_OF_MONTH, 1 );
        time = (Calendar)time.clone();
        time.set( Calendar.DAY_OF_MONTH, 1 );

        // здесь заполняются все месяцы с заданного по текущий
        while( TimeUtils.dateBefore( time, now ) )
        {
            // Each call reads the latest row at or before time, so a month written by the previous
            // pass feeds the next one.
            transitBalance( cid, time );
            time.add( Calendar.MONTH, 1 );
        }
    }

    /**
     * Метод пересчитывает входящий остаток (summa1) всех существующих месяцев после заданного
     * @param cid Контракт
     * @param time Отсчетный месяц
     */
    private void transitBalanceToLastExist( int cid, Calendar time )
    {
        // First collects every month after the given one that already has a row for cid, in
        // ascending order; if that query fails the list stays empty and nothing is rewritten.
        List<Calendar> list = new ArrayList<>();

        String query = "SELECT yy, mm FROM " + TABLE_CONTRACT_BALANCE
                + " WHERE cid=? AND ( (yy=? AND mm>?) OR yy>? ) ORDER BY yy, mm";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int i = 1;
            ps.setInt( i++, cid );
            ps.setInt( i++, time.get( Calendar.YEAR ) );
            ps.setInt( i++, time.get( Calendar.MONTH ) + 1 );
            ps.setInt( i++, time.get( Calendar.YEAR ) );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    list.add( new GregorianCalendar( rs.getInt( 1 ), rs.getInt( 2 ) - 1, 1 ) );
                }
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }

        // Each listed month takes the closing amount of its nearest earlier row. Months are
        // processed oldest first, and each update lands before the next select, so a corrected
        // summa1 flows through the whole chain. For example, with rows for months 2, 3 and 5 and
        // time at month 2, month 3 takes month 2's closing amount and month 5 takes month 3's
        // updated one.
        String querySelect = "SELECT summa1 + summa2 - summa3 - summa4 FROM " + TABLE_CONTRACT_BALANCE
                + " WHERE cid=? AND ( yy<? OR ( yy=? AND mm<? ) ) ORDER BY yy DESC, mm DESC LIMIT 1";

        String queryUpdate = "UPDATE " + TABLE_CONTRACT_BALANCE + " SET summa1=? WHERE cid=? AND yy=? AND mm=?";

        try( PreparedStatement psSelect = con.prepareStatement( querySelect );
                PreparedStatement psUpdate = con.prepareStatement( queryUpdate ) )
        {
            // Declared outside the loop: when a month has no earlier row, the value from the
            // previous iteration, or zero for the first, is written as its summa1.
            BigDecimal summa = BigDecimal.ZERO;
            for( Calendar cal : list )
            {
                int i = 1;
                int yy = cal.get( Calendar.YEAR );
                int mm = cal.get( Calendar.MONTH ) + 1;

                psSelect.setInt( i++, cid );
                psSelect.setInt( i++, yy );
                psSelect.setInt( i++, yy );
                psSelect.setInt( i++, mm );

                try( ResultSet rs = psSelect.executeQuery() )
                {
                    if( rs.next() )
                    {
                        summa = rs.getBigDecimal( 1 );
                    }
                }

                i = 1;

                psUpdate.setBigDecimal( i++, summa );
                psUpdate.setInt( i++, cid );
                psUpdate.setInt( i++, yy );
                psUpdate.setInt( i++, mm );
                psUpdate.executeUpdate();
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
    }

    /**
     * Заполнение следущего месяца
     * @param cid
     * @param t
     */
    private void transitBalance( int cid, Calendar t )
    {
        // Works on a clone so that advancing to the next month does not alter the caller's
        // calendar.
        Calendar time = (Calendar)t.clone();
        BigDecimal summa = BigDecimal.ZERO;

        int yy = time.get( Calendar.YEAR );
        int mm = time.get( Calendar.MONTH ) + 1;
        // Takes the closing amount of the latest row at or before month t, using the flattened
        // yy*12 + mm count; with no such row the carried amount stays zero.
        String query = "SELECT summa1 + summa2 - summa3 - summa4 FROM " + TABLE_CONTRACT_BALANCE
                + " WHERE cid=? AND yy*12 + mm<=? ORDER BY yy*12 + mm DESC LIMIT 1";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, cid );
            ps.setInt( 2, yy * 12 + mm );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    summa = summa.add( rs.getBigDecimal( 1 ) );
                }
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }

        // Calendar.add rolls the year over, so month 12 of year Y targets month 1 of year Y+1.
        time.add( Calendar.MONTH, 1 );

        boolean insert = false;
        yy = time.get( Calendar.YEAR );
        mm = time.get( Calendar.MONTH ) + 1;
        query = "UPDATE " + TABLE_CONTRACT_BALANCE + " SET summa1=? WHERE cid=? AND yy=? AND mm=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setBigDecimal( 1, summa );
            ps.setInt( 2, cid );
            ps.setInt( 3, yy );
            ps.setInt( 4, mm );
            // Inserts only when the update matched no row; if the update itself failed, insert
            // stays false and no row is created.
            insert = ps.executeUpdate() == 0;
        }
        catch( Exception ex )
        {
            logError( ex );
        }
        if( insert )
        {
            // New rows start with no payments, accounts or charges, so their closing amount equals
            // the carried summa1.
            query = "INSERT INTO " + TABLE_CONTRACT_BALANCE + " SET yy=?, mm=?, cid=?, summa1=?, summa2=0, summa3=0, summa4=0";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, yy );
                ps.setInt( 2, mm );
                ps.setInt( 3, cid );
                ps.setBigDecimal( 4, summa );

                ps.executeUpdate();
            }
            catch( Exception ex )
            {
                logError( ex );
            }
        }
    }

    /**
     * True only when this exact cid's row for the month has a positive payment, account or charge
     * sum. Zero or negative sums, a missing row and a query error all give false, and summa1 is
     * not considered.
     */
    public boolean wasMoveByAccount( Calendar time, int cid )
    {
        boolean result = false;
        String query = "SELECT * FROM " + TABLE_CONTRACT_BALANCE + " WHERE cid=? AND yy=? AND mm=?"
                + " AND ( summa2>0 OR summa3>0 OR summa4>0 )";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, cid );
            ps.setInt( 2, time.get( Calendar.YEAR ) );
            ps.setInt( 3, time.get( Calendar.MONTH ) + 1 );
            result = ps.executeQuery().next();
        }
        catch( Exception ex )
        {
            logError( ex );
        }
        return result;
    }

    /**
     * Функция пересчета баланса для договора и устройств. Пересчитываются значения 2,3,4 summa
     *
     * @param date
     * @param cid
     * @throws BGException
     */
    public void updateBalance( Date date, int cid )
        throws BGException
    {
        // An unknown id is silently ignored.
        Contract contract = getContractDao().get( cid );
        if( contract != null )
        {
            updateBalance( date, contract );
        }
    }

    public void updateBalance( Date date, seltevo.billing.server.contract.bean.Contract contract )
        throws BGException
    {
        // Converts the older contract bean by reloading the contract by id through ContractDao.
        updateBalance( date, getContractDao().get( contract.getId() ) );
    }

    public void updateBalance( Date date, Contract contract )
        throws BGException
    {

        // A super contract (super id -1) with dependent subs aggregates their payments, charges
        // and accounts as well, so for example id 3 with a sub list of 5 queries cid IN ( 3,5 ).
        // The list is concatenated into the IN clauses below as it is.
        int cid = contract.getId();
        String cids = String.valueOf( cid );

        if( contract.getSuperCid() == -1 && Utils.notBlankString( contract.getDependSubList() ) )
        {
            cids += "," + contract.getDependSubList();
        }

        String query = null;
        PreparedStatement psSelectSumma2;
        PreparedStatement psSelectSumma4;
        PreparedStatement psSelectSumma3;
        PreparedStatement psUpdateBalance;
        ResultSet rs = null;
        try
        {
            BigDecimal summa2 = BigDecimal.ZERO;
            BigDecimal summa4 = BigDecimal.ZERO;
            BigDecimal summa3 = BigDecimal.ZERO;
            Calendar cal = new GregorianCalendar();
            cal.setTime( date );
            cal.set( Calendar.DAY_OF_MONTH, 1 );
            // The month runs from the first day of the month containing date up to, but not
            // including, the first day of the next month, matched with dt >= from and dt < to.
            java.sql.Date fromDate = TimeUtils.convertDateToSqlDate( cal.getTime() );
            int yy = cal.get( Calendar.YEAR );
            int mm = cal.get( Calendar.MONTH ) + 1;

            cal.add( Calendar.MONTH, 1 );
            java.sql.Date toDate = TimeUtils.convertDateToSqlDate( cal.getTime() );

            // SUM returns NULL when no row matches, so each of the three results goes through
            // Utils.maskNull before use.
            query = "SELECT sum(summa) FROM contract_payment WHERE cid IN ( " + cids + " ) AND dt>=? AND dt<?";
            psSelectSumma2 = con.prepareStatement( query );
            psSelectSumma2.setDate( 1, fromDate );
            psSelectSumma2.setDate( 2, toDate );
            rs = psSelectSumma2.executeQuery();
            if( rs.next() )
            {
                summa2 = Utils.maskNull( rs.getBigDecimal( 1 ) );
            }
            psSelectSumma2.close();

            query = "SELECT sum(summa) FROM contract_charge WHERE cid IN ( " + cids + " ) AND dt>=? AND dt<?";
            psSelectSumma4 = con.prepareStatement( query );
            psSelectSumma4.setDate( 1, fromDate );
            psSelectSumma4.setDate( 2, toDate );
            rs = psSelectSumma4.executeQuery();
            if( rs.next() )
            {
                summa4 = Utils.maskNull( rs.getBigDecimal( 1 ) );
            }
            psSelectSumma4.close();

            // Accounts are stored by year and month rather than by date. Each entry is rounded to
            // two decimals before summing, the same rounding used by setBalanceFromAccount and
            // setAccount.
            query = "SELECT sum( ROUND(summa,2) ) FROM contract_account WHERE cid IN ( " + cids
                    + " ) AND yy=? AND mm=?";
            psSelectSumma3 = con.prepareStatement( query );
            psSelectSumma3.setInt( 1, yy );
            psSelectSumma3.setInt( 2, mm );
            rs = psSelectSumma3.executeQuery();
            if( rs.next() )
            {
                summa3 = Utils.maskNull( rs.getBigDecimal( 1 ) );
            }
            psSelectSumma3.close();

            // Only this contract's row is written, even though the sums may include its dependent
            // subs.
            query = "UPDATE " + TABLE_CONTRACT_BALANCE + " SET summa2=?, summa4=?, summa3=? WHERE cid=? AND yy=? AND mm=?";
            psUpdateBalance = con.prepareStatement( query );
            psUpdateBalance.setBigDecimal( 1, summa2 );
            psUpdateBalance.setBigDecimal( 2, summa4 );
            psUpdateBalance.setBigDecimal( 3, summa3 );
            psUpdateBalance.setInt( 4, cid );
            psUpdateBalance.setInt( 5, yy );
            psUpdateBalance.setInt( 6, mm );
            // A missing row is inserted with the three sums. Its summa1 is then seeded from the
            // previous month's closing amount, except for a dependent sub, whose balance lives on
            // its super.
            if( psUpdateBalance.executeUpdate() == 0 )
            {
                query = "INSERT INTO " + TABLE_CONTRACT_BALANCE
                        + " SET yy=?, mm=?, cid=?, summa2=?, summa4=?, summa3=?";
                PreparedStatement psInsertBalance = con.prepareStatement( query );
                psInsertBalance.setInt( 1, yy );
                psInsertBalance.setInt( 2, mm );
                psInsertBalance.setInt( 3, cid );
                psInsertBalance.setBigDecimal( 4, summa2 );
                psInsertBalance.setBigDecimal( 5, summa4 );
                psInsertBalance.setBigDecimal( 6, summa3 );
                psInsertBalance.executeUpdate();

                // lastMonth keeps the day and time of date; transitBalance only uses its year and
                // month.
                Calendar lastMonth = TimeUtils.convertDateToCalendar( date );
                lastMonth.add( Calendar.MONTH, -1 );
                if( !contract.isDependSub() )
                {
                    transitBalance( cid, lastMonth );
                }
                psInsertBalance.close();
            }
            psUpdateBalance.close();

            // Independent and super contracts push the new closing amount into every later
            // existing month. A dependent sub instead recomputes its super for the same month,
            // whose sums are taken over its own id and its dependent sub list, and that call does
            // the forwarding.
            if( !contract.isDependSub() )
            {
                cal = new GregorianCalendar();
                cal.setTime( date );
                transitBalanceToLastExist( cid, cal );
            }
            else
            {
                updateBalance( date, contract.getSuperCid() );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Перерасчет заданного контрактапо суммам начислений и платежей
     *
     * @param cid идентификатор контракта
     * @param dt
     *            месяц в котором некорректно был расчитан баланс
     *            <p>
     *            либо месяц со дня на который необходимо расчитать баланс
     */
    public void recalculateBalance( int cid, Date dt )
    {
        // Only the year and month of dt are used; its day and time of day play no part.
        Calendar cal = new GregorianCalendar();
        cal.setTime( dt );
        int yy = cal.get( Calendar.YEAR );
        int mm = cal.get( Calendar.MONTH ) + 1;

        /*
         * выбираем все записи начиная с заданного месяца
         */
        String query = "SELECT yy, mm FROM " + TABLE_CONTRACT_BALANCE
                + " WHERE cid=? AND (yy>? OR ( yy=? AND mm >=? )) ORDER BY yy, mm";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int i = 1;
            ps.setInt( i++, cid );
            ps.setInt( i++, yy );
            ps.setInt( i++, yy );
            ps.setInt( i++, mm );

            try( ResultSet rs = ps.executeQuery() )
            {
                // последовательный перерасчет всех месяцев
                while( rs.next() )
                {
                    // Rebuilds each existing month from the starting one onward with
                    // updateBalance, oldest first, so each month's forwarding starts from an
                    // already corrected predecessor. The first exception, including a BGException
                    // from updateBalance, is logged and ends the loop.
                    updateBalance( new GregorianCalendar( rs.getInt( 1 ), rs.getInt( 2 ) - 1, 1 ).getTime(), cid );
                }
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
    }

    /**
     * Функция обновления баланса, после пересчета начислений.
     *
     * @param cid
     * @param time
     */
    public void setBalanceFromAccount( int cid, Calendar time )
    {
        // Loads the older contract bean through ContractManager; an unknown id returns without
        // changes.
        seltevo.billing.server.contract.bean.Contract contract = new ContractManager( con ).getContractById( cid );
        if( contract == null )
            return;

        setBalanceFromAccount( contract, time );
    }

    /**
     * lowPrior is ignored.
     */
    @Deprecated
    public void setBalanceFromAccount( int cid, Calendar time, boolean lowPrior )
    {
        setBalanceFromAccount( cid, time );
    }

    /**
     * Recomputes only summa3 from contract_account and leaves payments and charges as they are.
     * Errors in the SQL part are logged, and the forwarding below still runs.
     */
    public void setBalanceFromAccount( seltevo.billing.server.contract.bean.Contract contract, Calendar time )
    {

        int cid = contract.getId();
        String cids = String.valueOf( contract.getId() );

        // Same aggregation rule as updateBalance, read through getSuperId on the older bean: a
        // super (-1) with dependent subs sums their accounts into its own row.
        if( contract.getSuperId() == -1 && Utils.notBlankString( contract.getDependSubList() ) )
        {
            cids += "," + contract.getDependSubList();
        }

        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            query = "SELECT SUM( ROUND(summa,2) ) FROM contract_account WHERE yy=? AND mm=? AND cid IN (" + cids + ")";
            ps = con.prepareStatement( query );
            ps.setInt( 1, time.get( Calendar.YEAR ) );
            ps.setInt( 2, time.get( Calendar.MONTH ) + 1 );
            rs = ps.executeQuery();
            BigDecimal summa = BigDecimal.ZERO;
            if( rs.next() )
            {
                summa = Utils.maskNull( rs.getBigDecimal( 1 ) );
            }
            ps.close();

            query = "UPDATE " + TABLE_CONTRACT_BALANCE + " SET summa3=? WHERE yy=? AND mm=? AND cid=?";
            ps = con.prepareStatement( query );
            ps.setBigDecimal( 1, summa );
            ps.setInt( 2, time.get( Calendar.YEAR ) );
            ps.setInt( 3, time.get( Calendar.MONTH ) + 1 );
            ps.setInt( 4, cid );
            // A missing month row is inserted with only summa3 set, leaving the other columns to
            // the table defaults. It is then seeded from the previous month unless the contract is
            // a dependent sub.
            if( ps.executeUpdate() == 0 )
            {
                query = "INSERT INTO " + TABLE_CONTRACT_BALANCE + " SET yy=?, mm=?, cid=?, summa3=?";
                PreparedStatement psInsertBalance = con.prepareStatement( query );
                psInsertBalance.setInt( 1, time.get( Calendar.YEAR ) );
                psInsertBalance.setInt( 2, time.get( Calendar.MONTH ) + 1 );
                psInsertBalance.setInt( 3, cid );
                psInsertBalance.setBigDecimal( 4, summa );
                psInsertBalance.executeUpdate();

                Calendar lastMonth = (Calendar)time.clone();
                lastMonth.add( Calendar.MONTH, -1 );

                if( !contract.isDependSub() )
                {
                    transitBalance( cid, lastMonth );
                }
                psInsertBalance.close();
            }
            ps.close();
        }
        catch( Exception ex )
        {
            logError( ex );
        }

        // For a dependent sub, the super is reloaded by id and recomputed for the same month,
        // since its sum covers the sub's accounts.
        if( !contract.isDependSub() )
        {
            transitBalanceToLastExist( cid, time );
        }
        else
        {
            setBalanceFromAccount( contract.getSuperId(), time );
        }
    }

    /**
     * Static, so calls to setAccount from every instance in the JVM run one at a time.
     */
    private static final Object setAccountMutex = new Object();

    /**
     * Replaces a month's account entries for the given services with the amounts in costCache,
     * then rewrites summa3 for each affected contract and its super. Its own queries use the con
     * parameter, which shadows the field, while the balance helpers it calls use the instance's
     * connection. A blank cids falls back to contractLabelIds; with neither, every contract is in
     * scope for those services.
     */
    public void setAccount( Connection con, Logger logger, Calendar month, ServiceCostCache costCache,
            String sids, String cids, List<Integer> contractLabelIds )
        throws SQLException
    {
        // Every contract's event goes through this one publisher, which the finally block closes
        // whether or not the recalculation succeeds.
        PoolEventPublisher<ContractBalanceChangedEvent> balanceEP =
                EventProcessor.getInstance().newPoolEventPublisher( ContractBalanceChangedEvent.class, 0 );
        try
        {
            synchronized( setAccountMutex )
            {
                // toIdList keeps only integers because the lists are concatenated into the SQL
                // text; a non-numeric id aborts with SQLException before any change.
                sids = toIdList( sids );

                String andCidPart = "";
                if( Utils.notBlankString( cids ) )
                {
                    andCidPart = " AND cid IN (" + toIdList( cids ) + ")";
                }
                else if( contractLabelIds != null && !contractLabelIds.isEmpty() )
                {
                    andCidPart =
                            " AND cid IN (SELECT cll.contract_id FROM contract_label_link AS cll WHERE label_id IN ( "
                                    + Utils.toString( contractLabelIds ) + " ))";
                }

                int yy = month.get( Calendar.YEAR );
                int mm = month.get( Calendar.MONTH ) + 1;

                // Contracts that had entries for these services before the delete are collected
                // first, because an entry removed without a replacement still changes their
                // summa3.
                Set<Integer> contractForSetBalance = new HashSet<>();

                /*
                 * Выберем все договора, у которых будет проведен пересчет в основном цикле,
                 * чтобы после выполнения изменения добавить эти же договора для пересчета в balance,
                 * отдельно добавляются договора, по которым пересчет будет выполнен
                 */
                String query = "SELECT cid FROM contract_account WHERE sid IN ( " + sids + ") AND yy=? AND mm=?"
                        + andCidPart;
                try( PreparedStatement psSelect = con.prepareStatement( query ); )
                {
                    psSelect.setInt( 1, yy );
                    psSelect.setInt( 2, mm );
                    try( ResultSet rsSelect = psSelect.executeQuery(); )
                    {
                        while( rsSelect.next() )
                        {
                            contractForSetBalance.add( rsSelect.getInt( 1 ) );
                        }
                    }
                }

                /*
                 * Удалим все записи по услугам в месяце
                 * и для всех CID, даже которых не будет в costCache.
                 */
                query = "DELETE FROM contract_account WHERE yy=? AND mm=? AND sid IN (" + sids + ")" + andCidPart;
                // The delete covers every contract in scope, including those costCache has no
                // amount for, so stale amounts disappear.
                try( PreparedStatement psDelete = con.prepareStatement( query );)
                {
                    psDelete.setInt( 1, yy );
                    psDelete.setInt( 2, mm );
                    psDelete.executeUpdate();
                }

                // Each amount from costCache is written as it is, REPLACE overwriting a row with
                // the same unique key, and its contract joins the set for recalculation.
                query = "REPLACE INTO contract_account SET yy=?, mm=?, cid=?, sid=?, summa=?";
                try( PreparedStatement psReplace = con.prepareStatement( query ); )
                {
                    psReplace.setInt( 1, yy );
                    psReplace.setInt( 2, mm );

                    int cnt = 0;

                    for( CostSum costSum : costCache.getAmounts() )
                    {
                        psReplace.setInt( 3, costSum.contractId );
                        psReplace.setInt( 4, costSum.serviceId );
                        psReplace.setBigDecimal( 5, costSum.cost );
                        psReplace.executeUpdate();
                        contractForSetBalance.add( costSum.contractId );

                        if( logger != null && logger.isDebugEnabled() )
                        {
                            cnt++;
                            if( cnt % 1000 == 0 )
                            {
                                logger.debug( String.valueOf( cnt ) );
                            }
                        }
                    }
                }

                if( logger != null )
                {
                    logger.debug( "Setting balances for independ and subs..." );
                }

                // With an empty set, the block below is skipped entirely: no balance is touched
                // and no event is published.
                String contracts = Utils.toString( contractForSetBalance );

                if( contractForSetBalance.size() > 0 )
                {
                    // The RIGHT JOIN keeps contracts with no entries in the month, whose NULL sum
                    // is masked, so a contract whose last entry was deleted still gets its summa3
                    // rewritten. scid >= 0 leaves supers (scid -1) for the later pass.
                    query = "SELECT contract.id, SUM(ROUND(account.summa,2)), contract.scid, contract.sub_mode "
                            + " FROM contract_account AS account"
                            + " RIGHT JOIN contract ON (account.cid=contract.id AND account.yy=? AND account.mm=?)"
                            + " WHERE contract.scid>=0 "
                            + " AND contract.id IN (" + contracts +
                            ") GROUP BY contract.id ";

                    try( PreparedStatement ps = con.prepareStatement( query );)
                    {
                        ps.setInt( 1, yy );
                        ps.setInt( 2, mm );

                        if( logger != null )
                        {
                            logger.info( "Selected." );
                        }

                        try( ResultSet rs = ps.executeQuery() )
                        {
                            int cnt = 0;

                            while( rs.next() )
                            {
                                int cid = rs.getInt( 1 );
                                BigDecimal sum = Utils.maskNull( rs.getBigDecimal( 2 ) );
                                int superId = rs.getInt( 3 );
                                int subMode = rs.getInt( 4 );

                                // Independent contracts (scid 0) and subs with sub_mode 1 keep
                                // their own balance, so their summa1 is forwarded. Other subs only
                                // get their own summa3 written, and their sum is added to the
                                // super below.
                                boolean transitBalance = ( superId == 0 || subMode == 1 );

                                setBalanceFromAccount( cid, month, yy, mm, transitBalance, sum, balanceEP );

                                if( logger != null && logger.isDebugEnabled() )
                                {
                                    cnt++;
                                    if( cnt % 1000 == 0 )
                                    {
                                        logger.debug( String.valueOf( cnt ) );
                                    }
                                }
                            }
                        }
                    }

                    /*
                     * Получаем суммы начислений сабов,
                     * для которых включен учет баланса на основном договоре
                     */
                    if( logger != null )
                    {
                        logger.debug( "Selecting sub account" );
                    }

                    Map<Integer, BigDecimal> accountSuper = new HashMap<>();

                    // Sums the accounts of sub_mode 0 subs per super. It covers supers that are in
                    // the set themselves and supers of any contract in the set, so a change on one
                    // sub refreshes its super.
                    query = "SELECT contract.scid, SUM(ROUND(account.summa,2))"
                            + " FROM contract_account AS account"
                            + " RIGHT JOIN contract ON ( account.cid=contract.id AND account.yy=? AND account.mm=? )"
                            + " WHERE contract.scid>0 "

                            + " AND ( contract.scid IN (" + contracts + ") "
                            + " OR contract.scid IN (SELECT DISTINCT scid FROM contract WHERE scid>0 AND id IN ("
                            + contracts + ")) "
                            + " ) "

                            + " AND contract.sub_mode=? " +
                            "GROUP BY contract.scid ";

                    PreparedStatement ps = con.prepareStatement( query );
                    ps.setInt( 1, yy );
                    ps.setInt( 2, mm );
                    ps.setInt( 3, 0 );
                    try( ResultSet rs = ps.executeQuery(); )
                    {
                        while( rs.next() )
                        {
                            accountSuper.put( rs.getInt( 1 ), Utils.maskNull( rs.getBigDecimal( 2 ) ) );
                        }
                    }

                    ps.close();

                    // Supers reached only through their subs are added so the next query can find
                    // them; the scid=-1 filter drops the ids that are not supers.
                    Set<Integer> fullSuperSet = new HashSet<>( contractForSetBalance );
                    fullSuperSet.addAll( accountSuper.keySet() );

                    if( logger != null )
                    {
                        logger.debug( "Setting balance for super..." );
                    }

                    query = "SELECT contract.id, SUM(ROUND(account.summa,2))"
                            + " FROM contract_account AS account"
                            + " RIGHT JOIN contract ON (account.cid=contract.id AND account.yy=? AND account.mm=?)"
                            + " WHERE contract.scid=-1 "
                            + " AND contract.id IN (" + Utils.toString( fullSuperSet ) + ") " +
                            " GROUP BY contract.id ";

                    ps = con.prepareStatement( query );
                    ps.setInt( 1, yy );
                    ps.setInt( 2, mm );

                    try( ResultSet rs = ps.executeQuery(); )
                    {
                        int cnt = 0;

                        while( rs.next() )
                        {
                            int cid = rs.getInt( 1 );
                            BigDecimal sum = Utils.maskNull( rs.getBigDecimal( 2 ) );

                            // remove also marks the super as handled. For example, a super with
                            // its own accounts of 100 and two sub_mode 0 subs with 30 and 20 gets
                            // a summa3 of 150.
                            BigDecimal subSum = accountSuper.remove( cid );
                            if( subSum != null )
                            {
                                sum = sum.add( subSum );
                            }

                            // сумма основного договора включает начисления сабов с балансом на основном договоре
                            setBalanceFromAccount( cid, month, yy, mm, true, sum, balanceEP );

                            if( logger != null && logger.isDebugEnabled() )
                            {
                                cnt++;

                                if( cnt % 1000 == 0 )
                                {
                                    logger.debug( String.valueOf( cnt ) );
                                }
                            }
                        }
                    }
                    ps.close();
                }
            }
        }
        finally
        {
            // Runs even when a query throws, so the publisher opened above is always closed.
            balanceEP.close();
        }
    }

    /**
     * Writes summa3 for one contract and month, inserting the row when it is missing. With
     * transitBalance set, it seeds summa1 from the previous month on insert and forwards the
     * closing amount to later months. SQLException propagates to setAccount, while a publish
     * failure is only logged. Event type 2 is used here, whereas updateBalanceFromX uses 3 for
     * payments and 4 for charges.
     */
    private void setBalanceFromAccount( int contractId, Calendar time, int yy, int mm, boolean transitBalance,
            BigDecimal summa, final PoolEventPublisher<ContractBalanceChangedEvent> balanceEP )
        throws SQLException
    {
        String query = "UPDATE contract_balance SET summa3=? WHERE yy=? AND mm=? AND cid=?";
        PreparedStatement psUpdateBalance = con.prepareStatement( query );
        psUpdateBalance.setBigDecimal( 1, summa );
        psUpdateBalance.setInt( 2, yy );
        psUpdateBalance.setInt( 3, mm );
        psUpdateBalance.setInt( 4, contractId );
        if( psUpdateBalance.executeUpdate() == 0 )
        {
            query = "INSERT INTO " + TABLE_CONTRACT_BALANCE + " SET yy=?, mm=?, cid=?, summa3=?";
            PreparedStatement psInsertBalance = con.prepareStatement( query );
            psInsertBalance.setInt( 1, yy );
            psInsertBalance.setInt( 2, mm );
            psInsertBalance.setInt( 3, contractId );
            psInsertBalance.setBigDecimal( 4, summa );
            psInsertBalance.executeUpdate();
            if( transitBalance )
            {
                Calendar lastMonth = (Calendar)time.clone();
                lastMonth.add( Calendar.MONTH, -1 );
                transitBalance( contractId, lastMonth );
            }
            psInsertBalance.close();
        }
        psUpdateBalance.close();

        if( transitBalance )
        {
            transitBalanceToLastExist( contractId, time );
        }

        try
        {
            balanceEP.publish( new ContractBalanceChangedEvent( contractId, 2, yy, mm, summa ) );
        }
        catch( Exception e )
        {
            logError( e );
        }
    }

    /**
     * Returns the first day of the latest month that has a row, or null when there is none or the
     * query fails; a dependent sub is looked up through its super.
     */
    public Date getLastBalanceMonth( Contract contract )
    {
        Date result = null;
        int cid = contract.getId();
        if( contract.isDependSub() )
        {
            cid = contract.getSuperCid();
        }
        // cid is an int, so concatenating it adds only an integer to the SQL text.
        String query = "SELECT yy, mm FROM " + TABLE_CONTRACT_BALANCE + " WHERE cid=" + cid
                + " ORDER BY yy DESC, mm DESC LIMIT 1";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                result = new GregorianCalendar( rs.getInt( 1 ), rs.getInt( 2 ) - 1, 1 ).getTime();
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
        return result;
    }

    /**
     * Функция выдачи начислений договора и группы устройств по заданной услуге.
     *
     * @param cid
     * @param time
     * @param sids
     * @throws BGException
     */
    public BigDecimal getAccountSumma( int cid, Calendar time, String sids )
        throws BGException
    {
        // Sums rounded account entries for the listed services over the contract set that
        // ContractUtils.getCidsStringForQuery builds for cid. A null set gives zero, and errors in
        // the lookup or the id list become BGException.
        BigDecimal result = BigDecimal.ZERO;
        int yy = time.get( Calendar.YEAR );
        int mm = time.get( Calendar.MONTH ) + 1;

        String cids;

        try
        {
            sids = toIdList( sids );
            cids = ContractUtils.getCidsStringForQuery( cid, 2, con );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

        if( cids == null )
            return result;

        try( PreparedStatement ps = con.prepareStatement( "SELECT SUM(ROUND(summa,2)) FROM contract_account "
                + "WHERE yy=? AND mm=? AND sid IN (" + sids + ") AND cid IN (" + cids + ")" ); )
        {
            ps.setInt( 1, yy );
            ps.setInt( 2, mm );
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                result = Utils.maskNull( rs.getBigDecimal( 1 ) );
            }
            return result;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }

    }

    /**
     * Normalises a comma-separated id list into integers joined by commas; for example, " 3, ,12 "
     * becomes "3,12" because blank pieces are skipped. Null or blank input gives an empty string,
     * and a piece such as "a" makes the call throw SQLException quoting the whole input.
     */
    private static String toIdList( String ids )
        throws SQLException
    {
        StringBuilder result = new StringBuilder();
        if( ids != null )
        {
            for( String id : ids.split( "," ) )
            {
                id = id.trim();
                if( id.isEmpty() )
                {
                    continue;
                }
                try
                {
                    int value = Integer.parseInt( id );
                    if( result.length() > 0 )
                    {
                        result.append( ',' );
                    }
                    result.append( value );
                }
                catch( NumberFormatException ex )
                {
                    throw new SQLException( "Invalid id list: " + ids, ex );
                }
            }
        }
        return result.toString();
    }

    /**
     * @see #updateBalanceFromX(int, LocalDate, String, String, int)
     */
    public void updateBalanceFromCharges( int contractId, LocalDate month )
        throws NullPointerException, SQLException
    {
        // Charges are written to summa4 and announced with event type 4.
        updateBalanceFromX( contractId, month, "contract_charge", "summa4", 4 );
    }

    /**
     * @see #updateBalanceFromX(int, LocalDate, String, String, int)
     */
    public void updateBalanceFromPayments( int contractId, LocalDate month )
        throws NullPointerException, SQLException
    {
        // Payments are written to summa2 and announced with event type 3.
        updateBalanceFromX( contractId, month, "contract_payment", "summa2", 3 );
    }

    /**
     * Для договора, в таблице баланса обновляет указанную сумму за текущий месяц.
     * Для последующих месяцев обновляете summa1.
     * @param contractId
     * @param month из этой даты год и месяц (день обнуляется)
     * @param tableName таблица с начислением или платежом
     * @param columnName столбец для обновления
     * @param eventType тип создаваемого {@code ContractBalanceChangedEvent}
     * @throws NullPointerException
     * @throws SQLException
     */
    private void updateBalanceFromX( int contractId, LocalDate month, String tableName, String columnName, int eventType )
        throws NullPointerException, SQLException
    {
        // month is the only argument checked. tableName and columnName are concatenated into the
        // SQL, and only the two public wrappers above pass them.
        Objects.requireNonNull( month );

        // Any day selects its whole month; for example, the 17th maps to the range from the 1st up
        // to the 1st of the next month, exclusive.
        LocalDate fromDate = month.withDayOfMonth( 1 );
        LocalDate toDate = fromDate.plusMonths( 1 );

        BigDecimal sum = BigDecimal.ZERO;
        // The cid and both date parameters are bound here; a maintainer adding a parameter must
        // keep the order cid, from, to to match the query.
        String query = "SELECT sum(summa) FROM " + tableName + " WHERE cid=? AND dt>=? AND dt<?";
        try( PreparedStatement ps = con.prepareStatement( query ); )
        {
            ps.setInt( 1, contractId );
            ps.setDate( 2, TimeUtils.convertLocalDateToSqlDate( fromDate ) );
            ps.setDate( 3, TimeUtils.convertLocalDateToSqlDate( toDate ) );

            try( ResultSet rs = ps.executeQuery(); )
            {
                if( rs.next() )
                {
                    sum = Utils.maskNull( rs.getBigDecimal( 1 ) );
                }
            }
        }

        int rowUpdate = 0;
        // Only contractId is summed and written, unlike updateBalance, which also counts the
        // dependent subs of a super.
        query = "UPDATE " + TABLE_CONTRACT_BALANCE + " SET " + columnName + "=? WHERE yy=? AND mm=? AND cid=?";
        try( PreparedStatement ps = con.prepareStatement( query );)
        {
            ps.setBigDecimal( 1, sum );
            ps.setInt( 2, fromDate.getYear() );
            ps.setInt( 3, fromDate.getMonthValue() );
            ps.setInt( 4, contractId );
            rowUpdate = ps.executeUpdate();
        }

        // A missing row gets only this column set; its summa1 is then seeded from the previous
        // month's closing amount.
        if( rowUpdate == 0 )
        {
            query = "INSERT INTO " + TABLE_CONTRACT_BALANCE + " SET yy=?, mm=?, cid=?, " + columnName + "=?";
            try( PreparedStatement ps = con.prepareStatement( query );)
            {
                ps.setInt( 1, fromDate.getYear() );
                ps.setInt( 2, fromDate.getMonthValue() );
                ps.setInt( 3, contractId );
                ps.setBigDecimal( 4, sum );
                ps.executeUpdate();
            }

            transitBalance( contractId, TimeUtils.convertLocalDateTimeToCalendar( fromDate.minusMonths( 1l ).atStartOfDay() ) );
        }

        // Forwarding always runs, so every later existing month's summa1 reflects the new amount.
        transitBalanceToLastExist( contractId, TimeUtils.convertLocalDateTimeToCalendar( fromDate.atStartOfDay() ) );

        // A separate publisher is opened per call and closed in finally after its single event.
        PoolEventPublisher<ContractBalanceChangedEvent> balanceEP =
            EventProcessor.getInstance().newPoolEventPublisher( ContractBalanceChangedEvent.class, 0 );

        try
        {
            balanceEP.publish( new ContractBalanceChangedEvent( contractId, eventType, fromDate.getYear(),
                            fromDate.getMonthValue(), sum ) );
        }
        catch( Exception ex )
        {
            logError( ex );
        }
        finally
        {
            balanceEP.close();
        }
    }

    /**
     * Closes the ContractDao only if it was created; a BGException from it is logged, so close()
     * never throws.
     */
    @Override
    public void close()
    {
        try
        {
            if( contractDao != null )
                contractDao.close();
        }
        catch( BGException ex )
        {
            logError( "error close BalanceUtils", ex );
        }
    }
}
