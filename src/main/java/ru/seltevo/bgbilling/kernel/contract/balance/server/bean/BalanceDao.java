/*
 * Reads and writes per-contract monthly money records over one JDBC connection: per-service
 * charges in contract_account, their itemised lines in contract_account_detail, and monthly
 * summary rows in contract_balance with the amounts summa1 to summa4. Writing charges through
 * addBalanceAccount or setBalanceAccount changes summa3 of a month, and transitBalanceToLastExist
 * then walks the later existing months in order, rewriting each summa1 as the previous row's
 * summa1 + summa2 - summa3 - summa4. Most balance statements are prepared on first use into fields
 * and reused, so an instance keeps mutable state with no synchronization, and close releases those
 * statements. The balance readers fall back to the nearest earlier month when the asked month has
 * no row, and take the reserve sum into account for the current calendar month when
 * ReserveDao.flagReserve is set.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccountDetail;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstarctDaoConstant;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Implements AutoCloseable so a try-with-resources block releases the cached statements when the
 * work is done.
 */
public class BalanceDao
    extends AbstarctDaoConstant
    implements AutoCloseable
{
    private static final String TABLE_CONTRACT_ACCOUNT = "contract_account";
    private static final String TABLE_CONTRACT_ACCOUNT_DETAIL = "contract_account_detail";

    /**
     * Every statement is prepared on this connection, and close never closes it, so the caller
     * that passed it in keeps ownership of its lifetime.
     */
    private final Connection con;
    /**
     * Built on first need by getReservDao, which happens only when the reserve flag is set and the
     * current month is requested.
     */
    private ReserveDao reserveDao;
    /**
     * Statements prepared on first use and then reused; null means not yet prepared or already
     * released by close. Parameters are bound again on every call, and bound values stay in the
     * statement until the next call overwrites them.
     */
    private PreparedStatement addBalanceAccountPS,
        insertBalanceAccountPS,
        updateBalanceAccountPS,
        getBalanceAccountPS,
        getIncomingSaldoPS,
        selectTransitBalanceToLastExistPS,
        updateTransitBalanceToLastExistPS;

    /**
     * No statement is prepared here; each one is prepared lazily by the method that needs it.
     */
    public BalanceDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Creates the ReserveDao on the same connection only once, so instances that never read
     * reserves never create one.
     */
    private ReserveDao getReservDao()
    {
        if( reserveDao == null )
            reserveDao = new ReserveDao( con );
        return reserveDao;
    }

    /**
     * Adds the amount to a per-service charge for one contract and month: a new row is inserted,
     * or on a unique-key clash the existing summa grows by the same amount. A negative amount is
     * accepted and lowers the stored sum. Only contract_account changes; contract_balance stays as
     * it is until addBalanceAccount or setBalanceAccount runs.
     */
    public void addContractAccount( int contractId, int yy, int mm, int serviceId, BigDecimal account )
        throws SQLException
    {
        // Values with more than five fractional digits are rejected before any SQL; e.g. 1.234567
        // has scale 6 and throws IllegalArgumentException, while 1.23450 has scale 5 and passes.
        if( account.scale() > 5 )
            throw new IllegalArgumentException( "Only 5 scaled values!" );

        String query = "INSERT INTO " + TABLE_CONTRACT_ACCOUNT + " SET summa=?, cid=?, sid=?, yy=?, mm=? ON DUPLICATE KEY UPDATE summa=summa+?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // The amount is bound twice, once as the inserted value and once as the increment of
            // the duplicate-key branch, so the order of the set calls must follow the
            // placeholders.
            int index = 1;

            ps.setBigDecimal( index++, account );
            ps.setInt( index++, contractId );
            ps.setInt( index++, serviceId );
            ps.setInt( index++, yy );
            ps.setInt( index++, mm );
            ps.setBigDecimal( index++, account );

            ps.executeUpdate();
        }
    }

    /**
     * Adds a charge to summa3 of the month row of the contract and, for a subcontract, of its head
     * contract too, then carries the new closing balance into later months. When the update does
     * not touch exactly the expected rows, it falls back to setBalanceAccount, which rebuilds
     * summa3 from contract_account and inserts a missing month row. SQLException is wrapped in
     * BGException.
     */
    public void addBalanceAccount( final int contractId,
                                   final int superContractId,
                                   final int yy,
                                   final int mm,
                                   final BigDecimal account )
        throws BGException
    {
        try
        {
            // A scale above 2 is rejected, e.g. 10.005 throws; this IllegalArgumentException is
            // not wrapped, since the catch below takes only SQLException.
            if( account.scale() > 2 )
                throw new IllegalArgumentException( "Scale must be <=2!" );

            // The local copy is filled from the field, and the statement is prepared and stored
            // into the field only on the first call.
            PreparedStatement addBalanceAccountPS = this.addBalanceAccountPS;
            if( addBalanceAccountPS == null )
            	addBalanceAccountPS = this.addBalanceAccountPS = con.prepareStatement(
                    "UPDATE contract_balance SET summa3=summa3+? WHERE (cid=? OR cid=?) AND yy=? AND mm=?");
            addBalanceAccountPS.setBigDecimal(1, account);
            addBalanceAccountPS.setInt(2, contractId);
            // Both OR placeholders get an id: with no head contract the same id is used twice, so
            // one row is expected; with a head contract, e.g. cid 5 under head 3, rows for 5 and 3
            // are expected, so two.
            int needUpdateCount;
            if (superContractId > 0)
            {
            	addBalanceAccountPS.setInt(3, superContractId);
            	needUpdateCount = 2;
            }
            else
            {
            	addBalanceAccountPS.setInt(3, contractId);
            	needUpdateCount = 1;
            }
            addBalanceAccountPS.setInt(4, yy);
            addBalanceAccountPS.setInt(5, mm);
            // Any other count, e.g. 0 when the month row does not exist yet or 1 when only one of
            // the two contracts has it, triggers the full recalculation, which does its own
            // carry-forward; otherwise only the carry-forward runs, for the head contract when
            // there is one.
            if( addBalanceAccountPS.executeUpdate() != needUpdateCount )
                setBalanceAccount( contractId, superContractId, yy, mm);
            else if( superContractId > 0 )
            	transitBalanceToLastExist(superContractId, yy, mm);
            else
            	transitBalanceToLastExist(contractId, yy, mm);
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

	/**
	 * Recomputes summa3 of one month from contract_account, writes it into contract_balance,
	 * inserting the row when the update touches none, and returns that sum. For a subcontract it
	 * then recurses once for the head contract with -1 as head id, so the head's sum is rebuilt as
	 * well and the carry-forward into later months runs for the head, not for the subcontract.
	 */
	public BigDecimal setBalanceAccount(int contractId, int superContractId, int yy, int mm)
        throws BGException
    {
        try
        {
            // The sum covers the contract and its subcontracts with sub_mode 0, so for a head
            // contract those subcontract charges are folded into its own summa3.
            BigDecimal account = getBalanceAccount( contractId, yy, mm );
            PreparedStatement ps = updateBalanceAccountPS;
            if( ps == null )
                ps = updateBalanceAccountPS = con.prepareStatement(
                    "UPDATE contract_balance SET summa3=? WHERE yy=? AND mm=? AND cid=?" );
            ps.setBigDecimal( 1, account );
            ps.setInt( 2, yy );
            ps.setInt( 3, mm );
            ps.setInt( 4, contractId );
            // Zero updated rows is taken to mean the month has no summary row yet, so one is
            // inserted with the computed sum.
            if( ps.executeUpdate() == 0 )
            {
                // A new row's incoming balance is the closing balance of the latest earlier month;
                // for a subcontract it stays zero.
                BigDecimal incomingSaldo = BigDecimal.ZERO;
                if (superContractId <= 0)
                    incomingSaldo = getIncomingSaldo( contractId, yy, mm );
                ps = insertBalanceAccountPS;
                if( ps == null )
                    ps = insertBalanceAccountPS = con.prepareStatement(
                        "INSERT INTO contract_balance (yy, mm, cid, summa1, summa3) VALUES (?, ?, ?, ?, ?)" );
                ps.setInt( 1, yy );
                ps.setInt( 2, mm );
                ps.setInt( 3, contractId );
                ps.setBigDecimal( 4, incomingSaldo );
                ps.setBigDecimal( 5, account );
                ps.executeUpdate();
            }
            // для субдоговора пересчитываются и начисления головного договора
            if (superContractId > 0)
                setBalanceAccount(superContractId, -1, yy, mm);
            else
                transitBalanceToLastExist( contractId, yy, mm );
            // Returns the sum written for the contract passed in, not the head contract's
            // recomputed sum.
            return account;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Sums the month's per-service charges, each rounded to two places before adding, e.g. 1.006
     * and 2.004 become 1.01 and 2.00 and give 3.01. The LEFT JOIN keeps contracts without charges
     * as NULL values, which SUM skips; an aggregate with no GROUP BY still returns one row, and a
     * NULL sum, as when no charge exists, becomes zero.
     */
    private BigDecimal getBalanceAccount( int contractId, int yy, int mm )
        throws BGException, SQLException
    {
        PreparedStatement ps = getBalanceAccountPS;
        if( ps == null )
        {
            ps = getBalanceAccountPS = con.prepareStatement(
                    "SELECT SUM(ROUND(contract_account.summa, 2)) " +
                    "FROM contract "+
                    "LEFT JOIN contract_account ON contract_account.cid=contract.id AND contract_account.yy=? AND contract_account.mm=? "+
                    "WHERE contract.id=? OR (contract.scid=? AND contract.sub_mode=0)" );
        }

        ps.setInt( 1, yy );
        ps.setInt( 2, mm );
        // The same id fills both the direct match and the head-contract match of the subcontracts.
        ps.setInt( 3, contractId );
        ps.setInt( 4, contractId );
        BigDecimal result;
        ResultSet rs = ps.executeQuery();
        if( rs.next() )
        {
            result = rs.getBigDecimal( 1 );
            if( result == null )
                result = BigDecimal.ZERO;
        }
        else
            result = BigDecimal.ZERO;
        rs.close();
        return result;
    }

    /**
     * Returns the closing balance summa1 + summa2 - summa3 - summa4 of the latest summary row
     * before the given month, or zero when there is none.
     */
    private BigDecimal getIncomingSaldo( int contractId, int yy, int mm )
        throws BGException, SQLException
    {
        if( yy <= 0 && mm <= 0 )
        {
            throw new IllegalArgumentException();
        }

        // Steps back one month, wrapping month 1 to month 12 of the year before; e.g. yy=10, mm=1
        // becomes 9 and 12, searched as key 9*12+12 = 120.
        mm--;
        if( mm <= 0 )
        {
            yy--;
            mm = 12;
        }

        PreparedStatement ps = getIncomingSaldoPS;
        if( ps == null )
            ps = getIncomingSaldoPS = con.prepareStatement(
                    "SELECT summa1 + summa2 - summa3 - summa4 " +
                    "FROM contract_balance " +
                    "WHERE cid=? AND (yy*12 + mm)<=? ORDER BY (yy*12 + mm) DESC LIMIT 1" );

        ps.setInt( 1, contractId );
        // yy*12+mm turns year and month into one increasing number, so a single comparison and
        // ORDER BY handle both; the query takes the row with the largest key not above this one.
        ps.setInt( 2, yy*12+mm );
        ResultSet rs = ps.executeQuery();
        BigDecimal result;
        if( rs.next() )
            result = rs.getBigDecimal( 1 );
        else
            result = BigDecimal.ZERO;
        rs.close();
        return result;
    }

    /**
     * Propagates a closing balance forward through the contract's summary rows from the given
     * month on, read in year and month order. The first row is only read and seeds the running
     * balance with summa1 + summa2 - summa3 - summa4; each later row gets that balance as summa1
     * and then adds its own summa2 - summa3 - summa4. E.g. a first row with 100 and net -30 passes
     * 70, and a next row with net +20 passes 90 on. Gaps between months are skipped, and if the
     * given month has no row the earliest later row is the seed and keeps its summa1.
     */
    private void transitBalanceToLastExist( int contractId, int yy, int mm )
        throws SQLException
    {
        PreparedStatement ps = selectTransitBalanceToLastExistPS;
        if( ps == null )
            ps = selectTransitBalanceToLastExistPS = con.prepareStatement(
                "SELECT yy, mm, summa1, (summa2 - summa3 - summa4) FROM contract_balance" +
                " WHERE cid=? AND ( (yy=? AND mm>=?) OR yy>? ) ORDER BY yy, mm" );

        ps.setInt( 1, contractId );
        ps.setInt( 2, yy );
        ps.setInt( 3, mm );
        ps.setInt( 4, yy );
        ResultSet rs = ps.executeQuery();
        BigDecimal incomingSaldo = null;

        PreparedStatement updatePS = updateTransitBalanceToLastExistPS;

        if( updatePS == null )
            updatePS = updateTransitBalanceToLastExistPS = con.prepareStatement(
                    "UPDATE contract_balance SET summa1=? WHERE cid=? AND yy=? AND mm=?" );

        // The contract id is the same for every update, so it is bound once before the loop; only
        // amount, year and month change per row.
        updatePS.setInt( 2, contractId );
        while( rs.next() )
        {
            // null marks the first row, which seeds the running balance instead of being updated.
            if( incomingSaldo != null )
            {
                updatePS.setBigDecimal( 1, incomingSaldo );
                updatePS.setInt( 3, rs.getInt( 1 ) );
                updatePS.setInt( 4, rs.getInt( 2 ) );
                updatePS.executeUpdate();

                // Added after the update, so a row's own net change affects only the rows after
                // it.
                incomingSaldo = incomingSaldo.add( rs.getBigDecimal( 4 ) );
            }
            else
            {
                incomingSaldo = rs.getBigDecimal( 3 ).add( rs.getBigDecimal( 4 ) );
            }
        }
        rs.close();
    }

    /**
     * Cached statements for getContractBalance: the exact-month lookup and the fallback to the
     * nearest earlier month.
     */
    private PreparedStatement getContractBalancePS1 = null;
    private PreparedStatement getContractBalancePS2 = null;

    /**
     * Loads incoming balance, payments, accounts and charges from summa1 to summa4 of the month's
     * row. Without that row the latest earlier row is used and the bean gets that row's year and
     * month, so the caller can see the data is older; with no row at all, zeros are returned with
     * the requested year and month. SQLException is wrapped in BGException.
     */
    public ContractBalance getContractBalance(int contractId, int yy, int mm)
            throws BGException
    {
        try
        {
            ContractBalance result = new ContractBalance();

            PreparedStatement ps = getContractBalancePS1;
            if( ps == null )
                ps = getContractBalancePS1 = con.prepareStatement("SELECT summa1, summa2, summa3, summa4 " +
                                                "FROM contract_balance WHERE cid=? AND yy=? AND mm=?");

            ps.setInt(1, contractId);
            ps.setInt(2, yy);
            ps.setInt(3, mm);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                result.setIncomingSaldo(rs.getBigDecimal(1));
                result.setPayments(rs.getBigDecimal(2));
                result.setAccounts(rs.getBigDecimal(3));
                result.setCharges(rs.getBigDecimal(4));

                result.setYear(yy);
                result.setMonth(mm);
                rs.close();
            }
            else
            {
                rs.close();

                ps = getContractBalancePS2;
                if( ps == null )
                    ps = getContractBalancePS2 = con.prepareStatement(
                        "SELECT summa1, summa2, summa3, summa4, yy, mm " +
                        "FROM contract_balance WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?) ORDER BY yy DESC, mm DESC LIMIT 1");

                ps.setInt(1, contractId);
                ps.setInt(2, yy);
                ps.setInt(3, mm);
                rs = ps.executeQuery();
                if (rs.next())
                {
                    result.setIncomingSaldo(rs.getBigDecimal(1));
                    result.setPayments(rs.getBigDecimal(2));
                    result.setAccounts(rs.getBigDecimal(3));
                    result.setCharges(rs.getBigDecimal(4));

                    result.setYear(rs.getInt( 5 ));
                    result.setMonth(rs.getInt( 6 ));
                }
                else
                {
                    result.setIncomingSaldo(BigDecimal.ZERO);
                    result.setPayments(BigDecimal.ZERO);
                    result.setAccounts(BigDecimal.ZERO);
                    result.setCharges(BigDecimal.ZERO);

                    result.setYear(yy);
                    result.setMonth(mm);
                }
                rs.close();
            }
            // The reserve is attached only when the flag is set and the requested month is the
            // current month of the default calendar; Calendar.MONTH is zero-based, hence the +1.
            // Other months leave the reserve unset.
            if(ReserveDao.flagReserve)
            {
                Calendar cal = Calendar.getInstance();
                if(cal.get(Calendar.YEAR) == yy && cal.get(Calendar.MONTH) + 1 == mm)
                {
                    result.setReserve(getReservDao().getReserveSum(contractId));
                }
            }

            return result;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Returns the contract's summary rows for every existing month of the period, ordered by year
     * and month. A contract id below 1 returns an empty list without a query. A null period, or a
     * missing bound, is replaced by the current date, so a null period means the current month.
     * SQLException is logged, not thrown, and the rows read so far are returned.
     */
    public List<ContractBalance> getContractBalanceList( int contractId, ru.seltevo.common.model.Period period )
    {
    	List<ContractBalance> list = new ArrayList<ContractBalance>();
        if( contractId < 1)
            return list;

        Calendar d1 = null, d2 = null;
        Calendar d0 = new GregorianCalendar();
        if( period != null )
        {
            d1 = period.getDateFromCalendar();
            d2 = period.getDateToCalendar();
        }
        // Each missing bound gets its own clone of the current date, so the two bounds are
        // separate objects.
        if( d1 == null )
            d1 = ( Calendar ) d0.clone();
        if( d2 == null )
            d2 = ( Calendar ) d0.clone();

        int index = 1;
        int y1 = d1.get( Calendar.YEAR );
        int y2 = d2.get( Calendar.YEAR );
        int m1 = d1.get( Calendar.MONTH ) + 1;
        int m2 = d2.get( Calendar.MONTH ) + 1;

        // The four branches cover years strictly between the bounds, the first year from m1 on,
        // the last year up to m2, and, when both bounds share a year, months m1 to m2; e.g. 5/3 to
        // 7/2 gives year 5 months 3-12, all of year 6 and year 7 months 1-2.
        String query =
            "SELECT mm, yy, summa1, summa2, summa3, summa4 " +
            "FROM contract_balance WHERE cid=? " +
            " AND ( ( yy>? AND yy<? ) OR ( yy=? AND yy<>? AND mm>=? ) OR ( yy<>? AND yy=? AND mm<=? ) OR ( yy=? AND yy=? AND mm>=? AND mm<=? ) ) ORDER BY yy, mm";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // Thirteen placeholders bound in query order, with years and months repeated once per
            // branch.
            ps.setInt( index++, contractId );
            ps.setInt( index++, y1 );
            ps.setInt( index++, y2 );
            ps.setInt( index++, y1 );
            ps.setInt( index++, y2 );
            ps.setInt( index++, m1 );
            ps.setInt( index++, y1 );
            ps.setInt( index++, y2 );
            ps.setInt( index++, m2 );
            ps.setInt( index++, y1 );
            ps.setInt( index++, y2 );
            ps.setInt( index++, m1 );
            ps.setInt( index++, m2 );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    ContractBalance contractBanance = new ContractBalance();
                    contractBanance.setIncomingSaldo( rs.getBigDecimal( "summa1" ) );
                    contractBanance.setPayments( rs.getBigDecimal( "summa2" ) );
                    contractBanance.setAccounts( rs.getBigDecimal( "summa3" ) );
                    contractBanance.setCharges( rs.getBigDecimal( "summa4" ) );
                    contractBanance.setYear( rs.getInt( "yy" ) );
                    contractBanance.setMonth( rs.getInt( "mm" ) );

                    list.add( contractBanance );
                }
            }
        }
        catch( SQLException ex )
        {
            logError( ex );
        }
        return list;
    }

    /**
     * Cached statements for getBalance, mirroring the exact-month and fallback lookups of
     * getContractBalance.
     */
    private PreparedStatement getBalancePS1 = null;
    private PreparedStatement getBalancePS2 = null;

    /**
     * Returns the closing balance summa1 + summa2 - summa3 - summa4 of the month, falling back to
     * the latest earlier month and then to zero in the same way as getContractBalance. With the
     * reserve flag on and the current month requested, the reserve sum is subtracted, e.g. a
     * closing balance of 500 with a reserve of 120 gives 380.
     */
    public BigDecimal getBalance(int contractId, int yy, int mm)
            throws BGException
    {
        try
        {
            BigDecimal result = null;

            PreparedStatement ps = getBalancePS1;
            if( ps == null )
                ps = getBalancePS1 = con.prepareStatement("SELECT summa1 + summa2 - summa3 - summa4 " +
                                                "FROM contract_balance WHERE cid=? AND yy=? AND mm=?");

            ps.setInt(1, contractId);
            ps.setInt(2, yy);
            ps.setInt(3, mm);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                result = rs.getBigDecimal(1);
                rs.close();
            }
            else
            {
                rs.close();

                ps = getBalancePS2;
                if( ps == null )
                    ps = getBalancePS2 = con.prepareStatement("SELECT summa1 + summa2 - summa3 - summa4 " +
                                                    "FROM contract_balance WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?) ORDER BY yy DESC, mm DESC LIMIT 1");

                ps.setInt(1, contractId);
                ps.setInt(2, yy);
                ps.setInt(3, mm);
                rs = ps.executeQuery();
                if (rs.next())
                {
                    result = rs.getBigDecimal(1);
                }
                else
                {
                    result = BigDecimal.ZERO;
                }
                rs.close();
            }
            if(!ReserveDao.flagReserve)
            {
                return result;
            }
            Calendar cal = Calendar.getInstance();

            if(cal.get(Calendar.YEAR) == yy && cal.get(Calendar.MONTH) + 1 == mm)
            {
                return result.subtract(getReservDao().getReserveSum(contractId));
            }
            return result;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Sets, not adds, a per-service charge: inserts the row or overwrites summa on a unique-key
     * clash. The same five-digit scale limit as addContractAccount applies, and contract_balance
     * again waits for a balance recalculation.
     */
    public void setContractAccount( int contractId, int yy, int mm, int serviceId, BigDecimal summa )
            throws SQLException
    {
        if( summa.scale() > 5 )
            throw new IllegalArgumentException( "Only 5 scaled values!" );

        String query = "INSERT INTO " + TABLE_CONTRACT_ACCOUNT + " SET summa=?, cid=?, sid=?, yy=?, mm=? ON DUPLICATE KEY UPDATE summa=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;

            ps.setBigDecimal( index++, summa );
            ps.setInt( index++, contractId );
            ps.setInt( index++, serviceId );
            ps.setInt( index++, yy );
            ps.setInt( index++, mm );
            ps.setBigDecimal( index++, summa );

            ps.executeUpdate();
        }
    }

    /**
     * Closes each cached statement and nulls its field, so a later call on this instance would
     * prepare it again. The connection stays open, and an SQLException is logged, not thrown.
     */
    @Override
    public void close()
    {
        try
        {
            if( addBalanceAccountPS != null )
            {
            	addBalanceAccountPS.close();
            	addBalanceAccountPS = null;
            }
            if( getBalanceAccountPS != null )
            {
                getBalanceAccountPS.close();
                getBalanceAccountPS = null;
            }
            if( getBalancePS1 != null )
            {
                getBalancePS1.close();
                getBalancePS1 = null;
            }
            if( getBalancePS2 != null )
            {
                getBalancePS2.close();
                getBalancePS2 = null;
            }
            if( getContractBalancePS1 != null )
            {
                getContractBalancePS1.close();
                getContractBalancePS1 = null;
            }
            if( getContractBalancePS2 != null )
            {
                getContractBalancePS2.close();
                getContractBalancePS2 = null;
            }
            if( getIncomingSaldoPS != null )
            {
                getIncomingSaldoPS.close();
                getIncomingSaldoPS = null;
            }
            if( insertBalanceAccountPS != null )
            {
            	insertBalanceAccountPS.close();
            	insertBalanceAccountPS = null;
            }
            if( selectTransitBalanceToLastExistPS != null )
            {
                selectTransitBalanceToLastExistPS.close();
                selectTransitBalanceToLastExistPS = null;
            }
            if( updateBalanceAccountPS != null )
            {
            	updateBalanceAccountPS.close();
            	updateBalanceAccountPS = null;
            }
            if( updateTransitBalanceToLastExistPS != null )
            {
                updateTransitBalanceToLastExistPS.close();
                updateTransitBalanceToLastExistPS = null;
            }
        }
        catch( SQLException ex )
        {
            logError( ex );
        }
    }

    /**
     * Lists per-service charges for the contract ids that ContractUtils builds from contractId and
     * members, limited to the months of the period, with their total as the result sum. A null id
     * list returns an empty result with zero sum. Each row's month becomes a Date on the first day
     * of that month at midnight.
     */
    public SearchResult<ContractAccount> getContractAccountList( int contractId, Period period, int members  )
        throws BGException
    {
        SearchResult<ContractAccount> searchResult = new SearchResult<>();
        List<ContractAccount> list = searchResult.getList();

        String cids;
        try
        {
            // Any exception while building the id list is wrapped, not only SQLException.
            cids = ContractUtils.getCidsStringForQuery( contractId, members, con );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        String whereBalanceAccount = "";
        // The base date is the first of the current month with its time cleared; each row's clone
        // only replaces month and year, and because the day is 1 no month change rolls over, as
        // day 31 would in month 2.
        Calendar baseDate = Calendar.getInstance();
        baseDate.set( Calendar.DAY_OF_MONTH, 1 );
        TimeUtils.clear_HOUR_MIN_MIL_SEC( baseDate );

        if( cids == null )
        {
            searchResult.setSum( BigDecimal.ZERO );
            return searchResult;
        }
        if( period != null )
        {
            Calendar date1 = period.getDateFromCalendar() != null ? period.getDateFromCalendar() : Calendar.getInstance();
            Calendar date2 = period.getDateToCalendar() != null ? period.getDateToCalendar() : Calendar.getInstance();

            String mmyy = "";
            // A single month is used when the bounds are equal or the start is after the end; the
            // comparison uses full timestamps, so two different days of one month take the loop
            // and still yield that month only.
            if( date1.equals( date2 ) || date1.after( date2 ) )
            {
                mmyy += " ( yy=" + date1.get( Calendar.YEAR ) + " AND mm=" + ( date1.get( Calendar.MONTH ) + 1 ) + " ) ";
            }
            else
                while( date1.get( Calendar.YEAR ) * 12 + date1.get( Calendar.MONTH ) <= date2.get( Calendar.YEAR ) * 12 + date2.get( Calendar.MONTH ) )
                {
                    // Each month from the start through the end month adds one yy/mm condition
                    // joined by OR; e.g. year 5 month 11 to year 6 month 2 gives four conditions:
                    // 5/11, 5/12, 6/1 and 6/2.
                    mmyy += ( mmyy.equals( "" ) ? "" : " OR " );
                    mmyy += " ( yy=" + date1.get( Calendar.YEAR ) + " AND mm=" + ( date1.get( Calendar.MONTH ) + 1 ) + " ) ";
                    date1.add( Calendar.MONTH, 1 );
                }
            if( Utils.notEmptyString( mmyy ) )
                whereBalanceAccount = " AND ( " + mmyy + " )";
        }
        // With no period there is no month filter, so every month of the ids is listed.
        String query = "SELECT * FROM " + TABLE_CONTRACT_ACCOUNT + " AS ac WHERE cid IN (" + cids + ")" + whereBalanceAccount + " ORDER BY yy, mm";
        try(PreparedStatement ps = con.prepareStatement( query );
            ResultSet rs = ps.executeQuery() )
        {
            BigDecimal all = BigDecimal.ZERO;
            while( rs.next() )
            {
                java.math.BigDecimal sum = rs.getBigDecimal( "summa" );
                Calendar date = (Calendar) baseDate.clone();
                date.set( Calendar.MONTH, rs.getInt( "mm" ) - 1 );
                date.set( Calendar.YEAR, rs.getInt( "yy" ) );

                list.add( new ContractAccount( rs.getInt( "cid" ), date.getTime(), sum, rs.getInt( "sid" ) ) );
                all = all.add( sum );
            }
            searchResult.setSum( all );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }

        return searchResult;
    }

    /**
     * Fills the given result's list with the detail lines of one contract and service whose
     * validity overlaps the result's period, and sets the result sum to their total. A line
     * matches when it starts on or before the period end and ends after the period start, with
     * NULL dates treated as open bounds. The period is read from the result object, so it has to
     * be set before the call.
     */
    public void getContractAccountDetailList(SearchResult<ContractAccountDetail> searchResult, int contractId, int serviceId)
        throws BGException
    {
        Period period = searchResult.getPeriod();
        List<ContractAccountDetail> list = searchResult.getList();

        String query = "SELECT * FROM " + TABLE_CONTRACT_ACCOUNT_DETAIL + " AS ac" +
            " WHERE contract_id=? AND service_id=? AND ( date_from IS NULL OR date_from<=? )" +
            " AND ( date_to IS NULL OR date_to>? ) ORDER BY date_from, date_to";
        try(PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, serviceId );
            ps.setTimestamp(3, TimeUtils.convertLocalDateToTimestamp(period != null ? period.getLocalDateTo() : null));
            ps.setTimestamp(4, TimeUtils.convertLocalDateToTimestamp(period != null ? period.getLocalDateFrom() : null));

            BigDecimal sum = BigDecimal.ZERO;
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    ContractAccountDetail contractAccountDetail = ContractAccountDetail.builder()
                        .setContractId(contractId)
                        .setObjectId(rs.getInt("object_id"))
                        .setServiceId(serviceId)
                        .setEntityModuleId(rs.getInt("entity_module_id"))
                        .setEntityId(rs.getInt("entity_id"))
                        .setEntityTitle(rs.getString("entity_title"))
                        .setPeriod(new Period(rs.getTimestamp( "date_from"), rs.getTimestamp("date_to")))
                        .setComment(rs.getString("comment"))
                        .setCost( rs.getBigDecimal( "cost" ) )
                        .setAmount( rs.getBigDecimal( "amount" ) )
                        .setSum( rs.getBigDecimal( "sum" ) )
                        .build();

                    list.add( contractAccountDetail );
                    sum = sum.add( contractAccountDetail.getSum() );
                }
                searchResult.setSum( sum );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Inserts detail lines one at a time through a single prepared statement. A null comment is
     * stored as an empty string, a null cost as zero and a null amount as one. Any exception,
     * runtime ones included, is logged and wrapped in BGException, and rows inserted before the
     * failure stay written.
     */
    public void addContractAccountDetail( List<ContractAccountDetail> accountDetails )
        throws BGException
    {
        String sql = "INSERT INTO " + TABLE_CONTRACT_ACCOUNT_DETAIL +
                " SET contract_id=?, object_id=?, service_id=?, entity_module_id=?, entity_id=?, entity_title=?" +
                ", date_from=?, date_to=?, comment=?" +
                ", cost=?, amount=?, sum=?";

        try(PreparedStatement psInsert = con.prepareStatement( sql ) )
        {
            for( ContractAccountDetail contractAccountDetail : accountDetails )
            {
                // compareTo instead of equals, so both 0 and 0.00 count as zero and such lines are
                // skipped.
                if( contractAccountDetail.getSum() == null || contractAccountDetail.getSum().compareTo( BigDecimal.ZERO ) == 0 )
                    continue;

                if( getLogger().isTraceEnabled() )
                    getLogger().trace( "Save accountDetail: {}", contractAccountDetail );

                Period period = contractAccountDetail.getPeriod();

                int parameterIndex = 1;
                psInsert.setInt( parameterIndex++, contractAccountDetail.getContractId() );
                psInsert.setInt( parameterIndex++, contractAccountDetail.getObjectId() );
                psInsert.setInt( parameterIndex++, contractAccountDetail.getServiceId() );
                psInsert.setInt( parameterIndex++, contractAccountDetail.getEntityModuleId() );
                psInsert.setInt( parameterIndex++, contractAccountDetail.getEntityId() );
                psInsert.setString( parameterIndex++, contractAccountDetail.getEntityTitle() );
                psInsert.setTimestamp( parameterIndex++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
                psInsert.setTimestamp( parameterIndex++, TimeUtils.convertDateToTimestamp(period.getDateTo()));
                psInsert.setString( parameterIndex++, contractAccountDetail.getComment() != null ? contractAccountDetail.getComment() : "");
                psInsert.setBigDecimal( parameterIndex++, contractAccountDetail.getCost() != null ? contractAccountDetail.getCost() :
                        BigDecimal.ZERO );
                psInsert.setBigDecimal( parameterIndex++, contractAccountDetail.getAmount() != null ? contractAccountDetail.getAmount() :
                        BigDecimal.ONE );
                psInsert.setBigDecimal( parameterIndex++, contractAccountDetail.getSum() != null ? contractAccountDetail.getSum() :
                        BigDecimal.ZERO );
                psInsert.executeUpdate();
            }
        }
        catch(Exception ex)
        {
            logError( "addContractAccountDetail", ex );
            throw new BGException( ex );
        }
    }

    /**
     * Удаление расшифровок за месяц.
     * Удаление выполняется только по списку сервисов по дате начала расшифровки.
     */
    public void removeContractAccountDetail(int contractId, int year, int month, Set<Integer> serviceIds)
        throws SQLException
    {
        // Half-open range from the first of the month to the first of the next; plusMonths rolls
        // the year, so month 12 of year 5 ends at month 1 of year 6. A month outside 1-12 makes
        // LocalDate.of throw before any SQL.
        LocalDate startDate = LocalDate.of(year, month, 1);
        LocalDate endDate = startDate.plusMonths(1);

        String queryDelete = "DELETE FROM " + TABLE_CONTRACT_ACCOUNT_DETAIL
            + " WHERE contract_id=? AND date_from>=? AND date_from<? AND service_id IN ( " + Utils.toString(serviceIds) + " )";

        try(PreparedStatement psDelete = con.prepareStatement( queryDelete );)
        {
            psDelete.setInt( 1, contractId );
            psDelete.setTimestamp(2, TimeUtils.convertLocalDateToTimestamp(startDate));
            psDelete.setTimestamp(3, TimeUtils.convertLocalDateToTimestamp(endDate));
            psDelete.executeUpdate();
        }
    }

    /**
     * Deletes detail lines starting more than a configured number of days before today, read from
     * the setup key contract.account.detail.remove.day with 365 as default. Lines with a NULL
     * date_from never satisfy the comparison, so they are kept.
     */
    public void cleanContractAccountDetail()
    	throws BGException
    {
        int days = Setup.getSetup().getInt("contract.account.detail.remove.day", 365);

        String queryDelete = "DELETE FROM " + TABLE_CONTRACT_ACCOUNT_DETAIL + " WHERE date_from<DATE_SUB( CURDATE(), INTERVAL ? DAY)";
        try(PreparedStatement psDelete = con.prepareStatement( queryDelete ))
        {
            psDelete.setInt(1, days);
            psDelete.executeUpdate();
        }
        catch(Exception ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Deletes one contract's charges for a month for the comma-separated service ids. toIdList
     * parses each id as an integer first, so a non-numeric entry throws NumberFormatException
     * before any delete, and a null list becomes NULL, which matches no row.
     */
    public void removeContractAccount(int cid, int yy, int mm, String sids)
        throws SQLException
    {
        String query = "DELETE FROM " + TABLE_CONTRACT_ACCOUNT + " WHERE cid=? AND yy=? AND mm=? AND sid IN (" + toIdList( sids ) + ") ";
        try(PreparedStatement delAccountPS = con.prepareStatement(query))
        {
            delAccountPS.setInt(1, cid);
            delAccountPS.setInt(2, yy);
            delAccountPS.setInt(3, mm);
            delAccountPS.executeUpdate();
	    }
    }

    /**
     * Deletes a month's charges for the listed services across contracts, optionally limited to
     * the given ids and to contracts whose group bits share a bit with groupMask. A blank sids
     * string is rejected before any SQL. With a mask, the multi-table DELETE with USING joins
     * contract so contract.gr can be tested; e.g. mask 6 matches gr 2, 4 or 7 but not 1 or 8.
     */
    public void removeContractAccount(int yy, int mm, Set<Integer> cids, String sids, long groupMask)
        throws BGException
    {
	    if (Utils.isBlankString(sids))
		    throw new BGException(" sids is empty ");

        String sql = "DELETE FROM " + TABLE_CONTRACT_ACCOUNT;
        if(groupMask > 0)
        {
            sql += " USING " + TABLE_CONTRACT_ACCOUNT + " LEFT JOIN contract ON contract.id = " + TABLE_CONTRACT_ACCOUNT + ".cid";
        }
        sql += " WHERE yy=? AND mm=? AND sid IN (" + toIdList( sids ) + ") ";
	    // Without contract ids no contract filter is added, so every contract with the month and
	    // services is affected.
	    if (Utils.notEmptyCollection(cids))
	    {
		    sql += " AND cid IN (" + Utils.toString(cids) + ")";
	    }
        if(groupMask > 0)
        {
            sql += " AND contract.gr & " + groupMask + " > 0  ";
        }
        try(PreparedStatement delAccountPS = con.prepareStatement(sql))
        {
            delAccountPS.setInt(1, yy);
            delAccountPS.setInt(2, mm);
            delAccountPS.executeUpdate();
        }
        catch(SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Deletes a month's charges for the listed services. Each non-empty id list adds its own
     * filter, and the filters combine with AND, so when both lists are given a contract must be
     * listed and carry one of the labels. Both lists must be non-null, since isEmpty is called on
     * each.
     */
    public void accountClear(int yy, int mm, List<Integer> contractIds, List<Integer> contractLabelIds, String sidList)
            throws BGException
    {
        String queryDelete = "DELETE FROM " + TABLE_CONTRACT_ACCOUNT + " WHERE sid IN ( " + toIdList( sidList ) + " ) AND yy=? AND mm=?";
        if (!contractIds.isEmpty())
        {
            queryDelete += " AND cid IN ( " + Utils.toString(contractIds) + " )";
        }

        if (!contractLabelIds.isEmpty())
        {
            queryDelete += " AND cid IN (SELECT cll.contract_id FROM contract_label_link AS cll WHERE label_id IN ( "
                    + Utils.toString(contractLabelIds) + " ))";
        }

        try(PreparedStatement psDelete = con.prepareStatement( queryDelete ))
        {
            psDelete.setInt(1, yy);
            psDelete.setInt(2, mm);
            psDelete.executeUpdate();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Deletes the services' detail lines whose dates lie inside the month: date_from on or after
     * the first day and date_to on or before the timestamp of the last day. Lines with a NULL date
     * are not matched. Contract and label filters combine with AND as in accountClear.
     */
    public void accountDetailClear(int yy, int mm, List<Integer> contractIds, List<Integer> contractLabelIds, String sidList)
            throws BGException
    {
        String queryDelete = "DELETE FROM `" + TABLE_CONTRACT_ACCOUNT_DETAIL + "` WHERE service_id IN ( " + toIdList( sidList ) + " ) AND date_from>=? AND date_to<=? ";

        if (!contractIds.isEmpty())
        {
            queryDelete += " AND contract_id IN ( " + Utils.toString(contractIds) + " )";
        }

        if (!contractLabelIds.isEmpty())
        {
            queryDelete += " AND contract_id IN (SELECT cll.contract_id FROM contract_label_link AS cll WHERE label_id IN ( "
                    + Utils.toString(contractLabelIds) + " ))";
        }

        try(PreparedStatement psDelete = con.prepareStatement( queryDelete );)
        {
            LocalDate localDate = LocalDate.of(yy, mm, 1);
            psDelete.setTimestamp(1, TimeUtils.convertLocalDateToTimestamp( localDate ));

            // lengthOfMonth gives 28 to 31 by month and year, e.g. 30 for month 4 and 29 for month
            // 2 of a leap year.
            localDate = localDate.withDayOfMonth(localDate.lengthOfMonth());
            psDelete.setTimestamp(2, TimeUtils.convertLocalDateToTimestamp( localDate ));

            psDelete.executeUpdate();
        }
        catch(Exception ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Rebuilds a comma-separated id list as plain integers, dropping whitespace and blank entries;
     * e.g. " 3, ,07,12" becomes "3,7,12". Integer.parseInt makes every entry placed into the SQL
     * text a plain integer and throws NumberFormatException on anything else. null yields the
     * literal NULL.
     */
    private static String toIdList( String ids )
    {
        if( ids == null )
            return "NULL";

        StringBuilder result = new StringBuilder();
        for( String id : ids.split( "," ) )
        {
            String value = id.trim();
            if( value.isEmpty() )
                continue;
            if( result.length() > 0 )
                result.append( ',' );
            result.append( Integer.parseInt( value ) );
        }
        return result.toString();
    }

}
