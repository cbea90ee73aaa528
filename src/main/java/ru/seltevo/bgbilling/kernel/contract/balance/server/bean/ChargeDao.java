/*
 * Reads, sums and writes contract charge rows, turning each row into a Charge through getFromRS.
 * Per-contract lists and totals both go through getPS. It resolves a contract id plus its members
 * into an id list via ContractUtils and builds a filtered query; when that lookup gives null,
 * callers return an empty result with sum zero. Multi-contract searches fill a caller-supplied
 * SearchResult, adding each row to its list and setting the summed summa. Writes go through
 * updateImpl, which inserts or updates depending on whether the charge already has an id.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import static java.math.BigDecimal.ZERO;
import static java.sql.Statement.RETURN_GENERATED_KEYS;

import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class ChargeDao
    extends AbstractIdDao<Charge>
{
    public ChargeDao( Connection con )
    {
        super( con, -1, "contract_charge" );
        // The fields map translates the sort key date to the dt column; searchChargeList hands it
        // to getSQLOrder and uses date as the default sort.
        fields = new HashMap<>();
        fields.put( "date", "dt" );
    }

    /**
     * Lists only rows with payback = false of type chargeTypeId; a type of 0 or below drops the
     * type filter, and members is passed on to the contract id lookup.
     */
    public SearchResult<Charge> getChargeList( int contractId, int chargeTypeId, Period period, int members ) throws SQLException
    {
        return getList( contractId, chargeTypeId, period, members, false );
    }

    /**
     * Same as getChargeList but restricted to rows with payback = true.
     */
    public SearchResult<Charge> getPaybackList( int contractId, int paybackTypeId, Period period, int members ) throws SQLException
    {
        return getList( contractId, paybackTypeId, period, members, true );
    }

    private SearchResult<Charge> getList( int contractId, int type, Period period, int members, Boolean isPayback ) throws SQLException
    {
        SearchResult<Charge> searchResult = new SearchResult<>();
        List<Charge> result = searchResult.getList();
        // A null period leaves both bounds null, so getPS adds no date condition.
        Date dateFrom = null;
        Date dateTo = null;
        if( period != null )
        {
            dateFrom = period.getDateFrom();
            dateTo = period.getDateTo();
        }
        try( PreparedStatement ps = getPS( contractId, dateFrom, dateTo, type, members, isPayback, true ) )
        {
            // getPS returns null when the contract id lookup yields nothing; the result is then an
            // empty list with sum zero.
            if( ps == null )
            {
                searchResult.setSum( ZERO );
                return searchResult;
            }
            BigDecimal totalSum = ZERO;
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // The total is built from the same rows that are returned, so sum and list
                    // agree; rows of 10.00 and 2.50 give 12.50.
                    totalSum = totalSum.add( rs.getBigDecimal( "summa" ) );
                    result.add( getFromRS( rs ) );
                }
                searchResult.setSum( totalSum );
            }
        }
        return searchResult;
    }

    public SearchResult<Charge> getChargeList( List<Integer> contractIds, Period period ) throws SQLException
    {
        SearchResult<Charge> searchResult = new SearchResult<>();
        searchResult.setPeriod( period );
        searchChargeList( searchResult, contractIds );
        return searchResult;
    }

    public void searchChargeList( SearchResult<Charge> searchResult, List<Integer> contractIds ) throws SQLException
    {
        // Null arguments or an empty id list return at once and leave searchResult untouched,
        // including its sum.
        if( searchResult == null || contractIds == null || contractIds.isEmpty() )
            return;

        Period period = searchResult.getPeriod();
        // Without an explicit sort the rows are ordered by date, which fields maps to dt.
        String[] sort = searchResult.getSort() == null ? new String[] { "date" } : searchResult.getSort();
        List<Charge> result = searchResult.getList();
        StringBuilder query = new StringBuilder( "SELECT * FROM " + tableName + " WHERE cid IN (" + Utils.toString( contractIds ) + ")" )
                .append( queryPeriod( period, "dt" ) ).append( getSQLOrder( sort, fields ) );

        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            // The period placeholders are the only parameters in this query, so binding starts at
            // position 1.
            psSetPeriod( ps, 1, period );

            try( ResultSet rs = ps.executeQuery() )
            {
                BigDecimal sumL = ZERO;
                while( rs.next() )
                {
                    sumL = sumL.add( rs.getBigDecimal( "summa" ) );
                    result.add( getFromRS( rs ) );
                }
                searchResult.setSum( sumL );
            }
        }
    }

    public void searchLastChargeList( SearchResult<Charge> searchResult, List<Integer> contractIds, int lastCharges ) throws SQLException
    {
        if( searchResult == null || contractIds == null || contractIds.isEmpty() )
            return;

        List<Charge> result = searchResult.getList();
        // The columns are listed explicitly and are exactly the ones getFromRS reads.
        StringBuilder query = new StringBuilder(
                "SELECT id, cid, comment, dt, pt, summa, uid, lm, payback FROM " + tableName + " WHERE cid IN (" + Utils.toString( contractIds ) + ")" + " ORDER BY dt DESC" );

        // Rows are ordered newest first, so the limit keeps the latest charges; lastCharges = 5
        // appends LIMIT 5, while zero or a negative value returns every matching row.
        if( lastCharges > 0 )
            query.append( " LIMIT " ).append( lastCharges );

        try( PreparedStatement ps = con.prepareStatement( query.toString() );
             ResultSet rs = ps.executeQuery() )
        {
            BigDecimal sumL = ZERO;
            while( rs.next() )
            {
                sumL = sumL.add( rs.getBigDecimal( "summa" ) );
                result.add( getFromRS( rs ) );
            }
            searchResult.setSum( sumL );
        }
    }

    /**
     * Removes all charges of the contract and returns what delete reports.
     */
    public int deleteCharges( int contractId ) throws SQLException
    {
        return delete( "cid=?", contractId );
    }

    /**
     * Returns ZERO when the contract lookup yields no ids; otherwise it reads the single aggregate
     * row, whose sum column is 0 instead of NULL when no charge matches.
     */
    public BigDecimal getSum( int contractId, Date dateFrom, Date dateTo, int typeId, int members, Boolean isPayback ) throws SQLException
    {
        BigDecimal result = ZERO;
        try( PreparedStatement ps = getPS( contractId, dateFrom, dateTo, typeId, members, isPayback, false ) )
        {
            if( ps == null )
            {
                return result;
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    result = rs.getBigDecimal( "sum" );
                }
            }
        }
        return result;
    }

    /**
     * Builds the shared query for getList and getSum: isList selects whole rows, otherwise one
     * summed column aliased sum. The caller owns and closes the returned statement.
     */
    private PreparedStatement getPS( int contractId, Date dateFrom, Date dateTo, int typeId, int members, Boolean isPayback, boolean isList ) throws SQLException
    {
        String cids = ContractUtils.getCidsStringForQuery( contractId, members, con );
        if( cids == null )
            return null;

        StringBuilder query = new StringBuilder( "SELECT " + ( isList ? "*" : "IF( SUM(summa) IS NOT NULL, SUM(summa), 0 ) as sum" ) + " FROM " + tableName + " c WHERE c.cid IN(" + cids + ")" );

        // Conditions are appended in the same order as the bindings below, so placeholder
        // positions line up; typeId 3, a dateFrom, no dateTo and isPayback true put pt at 1, dt at
        // 2 and payback at 3.
        if( typeId > 0 )
            query.append( " AND c.pt=?" );

        if( dateFrom != null )
            query.append( " AND c.dt >= ?" );

        if( dateTo != null )
            query.append( " AND c.dt <= ?" );

        // A null isPayback matches both payback and ordinary rows.
        if( isPayback != null )
            query.append( " AND payback = ?" );

        PreparedStatement ps = con.prepareStatement( query.toString() );
        int index = 1;
        if( typeId > 0 )
            ps.setInt( index++, typeId );

        if( dateFrom != null )
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( dateFrom ) );

        if( dateTo != null )
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( dateTo ) );

        // index is not advanced here because payback is always the last placeholder.
        if( isPayback != null )
            ps.setBoolean( index, isPayback );

        return ps;
    }

    @Override
    protected void updateImpl( Charge charge ) throws SQLException
    {
        Objects.requireNonNull( charge );

        // A positive id means the row exists and is updated; otherwise a new row is inserted.
        boolean update = charge.getId() > 0;
        // payback is written only on insert, so an update never changes whether a charge is a
        // payback.
        String query = sqlCommandAndTable( update ) + " SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=?" + ( update ? " WHERE id=?" : ", payback=?" );

        try( PreparedStatement ps = con.prepareStatement( query, RETURN_GENERATED_KEYS ) )
        {
            int index = 1;
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( charge.getDate() ) );
            ps.setInt( index++, charge.getContractId() );
            ps.setInt( index++, charge.getTypeId() );
            ps.setInt( index++, charge.getUserId() );
            ps.setBigDecimal( index++, charge.getSum() );
            ps.setString( index++, charge.getComment() );
            // After the six shared columns index is 7 in both branches. In the update query
            // position 7 is the id placeholder, and the insert binds payback there without
            // advancing index before passing it to executeUpdate.
            if( !update )
            {
                ps.setBoolean( index, charge.isPayback() );
            }
            executeUpdate( charge, index, ps );
        }
    }

    @Override
    protected Charge getFromRS( ResultSet rs ) throws SQLException
    {
        // Columns are read by name, so any query feeding this must return id, cid, comment, dt,
        // pt, summa, uid, lm and payback.
        return Charge.builder().setId( rs.getInt( "id" ) )
                .setContractId( rs.getInt( "cid" ) )
                .setComment( rs.getString( "comment" ) )
                .setDate( rs.getDate( "dt" ) )
                .setTypeId( rs.getInt( "pt" ) )
                .setSum( rs.getBigDecimal( "summa" ) )
                .setUserId( rs.getInt( "uid" ) )
                .setTimeChange( rs.getTimestamp( "lm" ) )
                .setPayback( rs.getBoolean( "payback" ) )
                .build();
    }
}
