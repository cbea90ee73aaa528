/*
 * Builds and runs the search behind a contract status monitor: contracts filtered by status, mode,
 * sub-contract rules, balance limits, status age, labels, saldo range and recent account totals.
 * createBalanceDump first rebuilds a helper table holding each contract's latest balance month,
 * and contractSearch joins that table to pick the balance row used for saldo. The search text is
 * assembled from the given filters, with numbers and sanitized id lists inlined and the HAVING
 * bounds bound as parameters. Rows are then mapped by column position in getFromRS, and the page's
 * record count is set from the found-rows total.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ContractStatusMonitorDao
    extends AbstractDao<MonitorStatusResult>
{
    /**
     * Rebuilt by createBalanceDump and read by contractSearch, so the search depends on a dump
     * having been created on the same database.
     */
    protected static final String BALANCE_DUMP_TABLE = "contract_status_balance_dump";

    /**
     * Accepts only a comma-separated list of column names (word characters and dots), each with an
     * optional asc or desc; any other sort text is ignored rather than appended.
     */
    private static final Pattern SORT_PATTERN = Pattern.compile(
        "\\s*[\\w.]+(\\s+(?i:asc|desc))?\\s*(,\\s*[\\w.]+(\\s+(?i:asc|desc))?\\s*)*" );

    /**
     * Parses the text into integers and renders them back, so the IN lists are built from parsed
     * numbers rather than the caller's raw text.
     */
    private static String toIdList( String values )
    {
        return Utils.toString( Utils.toIntegerSet( values ) );
    }

    public ContractStatusMonitorDao( Connection con )
    {
        super( con, 0, "contract_status" );
    }

    /**
     * Recreates the dump table from contract_balance and returns the time at which the rebuild
     * finished.
     */
    public Calendar createBalanceDump()
        throws SQLException
    {
        try( Statement st = con.createStatement() )
        {
            // Dropped first because CREATE TABLE ... SELECT fails when the table already exists.
            st.executeUpdate( "DROP TABLE IF EXISTS " + BALANCE_DUMP_TABLE );
        }

        // Months are encoded as yy*12+(mm-1) so MAX picks the latest month per contract, then
        // decoded: yy=Y, mm=3 gives Y*12+2, so (Y*12+2)%12+1 = 3 and FLOOR((Y*12+2)/12) = Y.
        String query = "CREATE TABLE " + BALANCE_DUMP_TABLE +
        		"( UNIQUE(cid) ) " +
        		"SELECT cid, " +
        		"MAX(yy*12+(mm-1))%12 + 1 AS mm, FLOOR(MAX(yy*12+(mm-1)) / 12) AS yy " +
                "FROM contract_balance " +
                "WHERE ((yy*12) + mm)<=((?*12) + ?) " +
                "GROUP BY cid";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            Calendar calendar = TimeUtils.convertDateToCalendar( new Date() );
            ps.setInt( 1, calendar.get( Calendar.YEAR ) );
            // Calendar.MONTH is zero-based, so 1 is added to compare with the stored 1..12 months;
            // this excludes balance rows later than the current month.
            ps.setInt( 2, calendar.get( Calendar.MONTH ) + 1);
            ps.executeUpdate();
        }
        return new GregorianCalendar();
    }

    /**
     * Every filter is optional: mode < 0, statusPeriod <= 0, serviceAccountMaxValue < 0,
     * saldoAccountMonths <= 0, blank strings and null or empty label sets all leave out their
     * clause.
     */
    public SearchResult<MonitorStatusResult> contractSearch( int saldoShowMode,
                                                             int saldoAccountMonths, float serviceAccountMaxValue,
                                                             String serviceAccountMaxServices, String status,
                                                             int mode, boolean subContract,
                                                             boolean balanceLimit, boolean balancePrevLimit,
                                                             int statusPeriod, String statusPeriodUnit,
                                                             Set<Integer> label, Set<Integer> notLabel,
                                                             String saldoFrom, String saldoTo,
                                                             BigDecimal saldoAcconuntsMore,
                                                             String sort, Page page )
        throws SQLException
    {
        StringBuilder query = new StringBuilder();
        query.append( "SELECT SQL_CALC_FOUND_ROWS contract.id, contract.title, contract.comment, contract.status, contract_status.date1, " );

        // Mode 1 subtracts summa3 and summa4 only when the contract's latest balance row is not
        // the current month; mode 2 always subtracts them.
        if( saldoShowMode==1 )
        {
            Calendar now = new GregorianCalendar();
            int yy = now.get( Calendar.YEAR );
            int mm = now.get( Calendar.MONTH ) + 1;
            query.append( "IF(" );
            query.append( "last_balance.yy=" + yy + " AND last_balance.mm=" + mm + "," );
            query.append( "IFNULL(balance.summa1 + balance.summa2, 0)," );
            query.append( "IFNULL(balance.summa1 + balance.summa2 - balance.summa3 - balance.summa4, 0)" );
            query.append( " ) AS saldo" );
        }
        else if( saldoShowMode == 2 )
        {
            query.append( "IFNULL(balance.summa1 + balance.summa2 - balance.summa3 - balance.summa4, 0)" );
            query.append( " AS saldo" );
        }
        // Column order here must match the positional reads in getFromRS.
        query.append( ", contract_status.date2" );

        if( saldoAccountMonths>0 )
        {
            query.append( ", IFNULL(-SUM(balance2.summa3+balance2.summa4),0) as accounts " );
        }

        query.append( " FROM contract LEFT JOIN " );
        query.append( BALANCE_DUMP_TABLE );
        query.append(" AS last_balance ON contract.id=last_balance.cid ");
        query.append( " LEFT JOIN contract_balance AS balance" );
        query.append( " ON contract.id=balance.cid AND balance.yy=last_balance.yy AND balance.mm=last_balance.mm" );
        query.append( " LEFT JOIN contract_status " );     
        // Joins only the status record that is in force today: started on or before today and
        // either open-ended or ending today or later.
        query.append( " ON contract.id=contract_status.cid AND contract_status.date1<=CURDATE()" );
        query.append( " AND (contract_status.date2 IS NULL OR contract_status.date2>=CURDATE())" );

        if( saldoAccountMonths>0 )
        {
            int months = saldoAccountMonths;
            // Starts from 1=0 so each month range can be appended as an OR term.
            query.append( " LEFT JOIN contract_balance AS balance2 ON contract.id=balance2.cid AND (1=0" );
            Calendar now = new GregorianCalendar();
            // Counting ends at the previous month. With that month being February of year Y and 3
            // months: Y with mm<=2 and mm>-1 covers January and February, leaving 1 month, which
            // becomes Y-1 with mm>11, December.
            now.add( Calendar.MONTH, -1 );
            now.set( Calendar.DATE, 1 );
            int yy = now.get( Calendar.YEAR );
            int mm = now.get( Calendar.MONTH )+1;

            query.append( " OR (balance2.yy=" );
            query.append( yy );
            query.append( " AND balance2.mm<=" );
            query.append( mm );
            query.append( " AND balance2.mm>" );
            query.append( mm-months );
            query.append( ")" );
            // Subtracts the months already covered in year yy, leaving those to take from earlier
            // years: whole years first, then the tail of the year before them.
            months-=mm;
            if( months>0 )
            {
                int years = months/12;
                if( years>0 )
                {
                    query.append( " OR (balance2.yy<" );
                    query.append( yy );
                    query.append( " AND balance2.yy>=" );
                    query.append( yy-years );
                    query.append( ")" );
                }
                int monthsRest = months%12;
                if( monthsRest>0 )
                {
                    query.append( " OR (balance2.yy=" );
                    query.append( yy-years-1 );
                    query.append( " AND balance2.mm>" );
                    query.append( 12-monthsRest );
                    query.append( ")" );
                }
            }
            query.append( ") " );
        }

        // счета за услуги
        if( serviceAccountMaxValue >= 0 )
        {
            // Only accounts for the listed services are summed, and the bounded sum is compared in
            // HAVING.
            query.append( " LEFT JOIN contract_account ON contract.id=contract_account.cid" );
            query.append( " AND contract_account.sid IN (" ).append( toIdList( serviceAccountMaxServices ) ).append( ")" );
            query.append( " AND (1=0 " );
            Calendar now = new GregorianCalendar();
            now.set( Calendar.DATE, 1 );
            int yy = now.get( Calendar.YEAR );
            int mm = now.get( Calendar.MONTH )+1;
            // Covers the current and previous month. In May: one term yy=Y and mm>3. In January:
            // the whole of year Y, then 2-1=1 left, giving yy=Y-1 and mm>11. In February: 2 is not
            // above 2, so the whole of year Y is taken and the loop ends at 0.
            int months = 2;
            {
                while( months > 0 )
                {
                    if( mm > months ) {
                        query.append( " OR (contract_account.yy=" )
                                .append( yy ).append( " AND contract_account.mm>" )
                                .append(  mm - months ).append( ") " );
                    }
                    else {
                        query.append( " OR contract_account.yy=" )
                                .append( yy ).append( " " );
                    }

                    months -= mm;
                    --yy;
                    mm = 12;
                }
            }
            query.append( ")" );
        }

        if( Utils.notBlankString( status ) ) {
            query.append( " WHERE contract.status IN (" ).append( toIdList( status ) ).append( " ) " );
        } else {
            // Keeps a WHERE in place so every later filter can start with AND.
            query.append( " WHERE true" );
        }

        if( mode >= 0 ) {
            query.append( " AND contract.mode=" ).append( mode );
        }


        if( subContract ) {
            // Sub-contracts (scid > 0) are included only when their sub_mode is 1; without the
            // flag only top-level contracts remain.
            query.append( " AND (contract.scid<=0 OR (contract.scid>0 AND contract.sub_mode=1) ) " );
        }
        else {
            query.append( " AND contract.scid<=0 " );
        }

        query.append( " AND contract.del=0 " );
        query.append( " AND (contract.date2 IS NULL OR contract.date2>=CURDATE()) " );

        if( balanceLimit )
        {
            query.append( "AND (balance.summa1+balance.summa2-balance.summa3-balance.summa4)<contract.closesumma " );
        }
        // For the current month only summa1 is compared with closesumma; for any other month the
        // full summa1+summa2-summa3-summa4 is.
        if( balancePrevLimit )
        {
            Calendar now = new GregorianCalendar();
            now.set( Calendar.DATE, 1 );
            int yy = now.get( Calendar.YEAR );
            int mm = now.get( Calendar.MONTH ) + 1;
            query.append("AND ((balance.mm=" + mm + " AND balance.yy=" + yy);
            query.append(" AND (balance.summa1)<contract.closesumma)");
            query.append(" OR ((balance.mm!=" + mm + " OR balance.yy!=" + yy);
            query.append(") AND (balance.summa1+balance.summa2-balance.summa3-balance.summa4)<contract.closesumma)) ");
        }
        if( statusPeriod>0 ) {
            query.append( " AND contract_status.date1<=DATE_SUB(CURDATE(), INTERVAL " );
            query.append( statusPeriod );
            // Any unit other than "day" is treated as months; statusPeriodUnit must be non-null
            // whenever statusPeriod is positive.
            if( statusPeriodUnit.equals( "day" ) ) {
                query.append( " DAY) " );
            }
            else {
                query.append( " MONTH) " );
            }
        }
        if( label != null && !label.isEmpty() ) {
            query.append( " AND contract.id IN ( " +
                          "SELECT contract_id FROM contract_label_link " +
                          "WHERE label_id IN ( " + Utils.toString( label ) + " ) " +
                          ")" );
        }
        if( notLabel != null && !notLabel.isEmpty() ) {
            query.append( " AND contract.id NOT IN ( " +
                          "SELECT contract_id FROM contract_label_link " +
                          "WHERE label_id IN ( " + Utils.toString( notLabel ) + " ) " +
                          ")" );
        }

        // group by
        if( saldoAccountMonths>0 || serviceAccountMaxValue >= 0 )
        {
            // Needed because the joins to balance2 and contract_account can produce several rows
            // per contract that the SUMs aggregate.
            query.append( " GROUP BY contract.id " );
        }
        // HAVING is used because saldo and accounts are select aliases; 1>0 lets each condition
        // begin with AND.
        query.append(" HAVING 1>0");
        if(Utils.notBlankString(saldoFrom))
        {
           query.append(" AND saldo>=?");
        }
        if(Utils.notBlankString(saldoTo))
        {
            query.append(" AND saldo<=?");
        }
        if( saldoAccountMonths>0 )
        {
            // saldoAcconuntsMore is inlined as plain text, so it must be non-null whenever
            // saldoAccountMonths is positive.
            query.append(" AND saldo < accounts - ");
            query.append( saldoAcconuntsMore.toPlainString() );
        }
        if( serviceAccountMaxValue >= 0 )
        {
            query.append( " AND IFNULL(SUM(contract_account.summa),0)<=? " );
        }

        // order by
        if( Utils.notBlankString( sort ) && SORT_PATTERN.matcher( sort ).matches() )
        {
            query.append( " ORDER BY " ).append( sort );
        }

        query.append( sqlLimit( page ) );

        if( getLogger().isDebugEnabled() )
        {
            getLogger().debug( query.toString() );
        }

        List<MonitorStatusResult> res = null;
        try( PreparedStatement ps = con.prepareStatement( query.toString(), PreparedStatement.RETURN_GENERATED_KEYS ) )
        {
            // parameters go in the order they were added to the HAVING clause
            int index = 1;
            if( Utils.notBlankString( saldoFrom ) )
            {
                // The bounds are bound as strings and compared by the database against the numeric
                // saldo.
                ps.setString( index++, saldoFrom );
            }
            if( Utils.notBlankString( saldoTo ) )
            {
                ps.setString( index++, saldoTo );
            }
            if( serviceAccountMaxValue >= 0 )
            {
                ps.setFloat( index++, serviceAccountMaxValue );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                res = getListFromRS( rs );
            }
            // Reads the FOUND_ROWS total for this SQL_CALC_FOUND_ROWS query on the same
            // connection, which is the full match count regardless of the page limit.
            page.setRecordCount( ServerUtils.foundRows( con ) );
        }

        return new SearchResult<MonitorStatusResult>( page )
            .setList( res );
    }

    @Override
    protected void updateImpl( MonitorStatusResult object )
        throws SQLException
    {

    }

    /**
     * Reads columns by position in select order: 1 to 5 are id, title, comment, status and start
     * date, 6 is saldo and 7 is the status end date; the status id is turned into a title through
     * StatusCache.
     */
    @Override
    protected MonitorStatusResult getFromRS( ResultSet rs )
        throws SQLException
    {
        return new MonitorStatusResult()
            .setContractId( rs.getInt( 1 ) )
            .setContractTitle( rs.getString( 2 ) )
            .setContractComment( rs.getString( 3 ) )
            .setStatus( StatusCache.getInstance().getStatusTitle( rs.getInt( 4 ) ) )
            .setStatusDate( TimeUtils.formatDate( rs.getDate( 5 ) ) )
            .setSaldo( Utils.formatCost( BigDecimal.valueOf( rs.getDouble( 6 ) ) ) )
            .setStatusDateTo( TimeUtils.formatDate( rs.getDate( 7 ) ) );
    }
}
