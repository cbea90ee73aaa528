/*
 * Stores product periods in inv_product_period; each row is tied to a contract, account, spec and
 * product and carries a flags bit field and a version counter. Each UPDATE here increments version
 * and, inside its WHERE clause, copies the old value into the MySQL session variable @vrsn.
 * getVersion then reads that variable on the same connection and adds one, so callers learn the
 * new version without another lookup. Inserts start prolongationTime at timeFrom and write the
 * generated id back into the object. The list methods filter by contract, account, module and
 * time, and another method groups open periods of all contracts by contract id.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;

public class ProductPeriodDao extends AbstractIdDao<ProductPeriod>
{
    public ProductPeriodDao(Connection connection, int userId)
    {
        // The table name given here becomes the tableName used in every query of this class.
        super(connection, 0, "inv_product_period");
    }

    /**
     * Reads the version captured into @vrsn by the last update and returns it incremented, or -1.
     */
    private int getVersion()
            throws SQLException
    {
        // @vrsn lives in the connection's session, so this must run on the same connection right
        // after the UPDATE that set it. If it was never set in the session, getInt reads the NULL
        // as 0 and the result is 1.
        String query = "SELECT @vrsn";
        try (final PreparedStatement selectVersionPS = con.prepareStatement(query))
        {
            int result;
            try (final ResultSet rs = selectVersionPS.executeQuery())
            {
                if (rs.next())
                {
                    // The variable holds the version from before the increment, because the WHERE
                    // clause runs before SET applies; a stored version of 4 becomes 5, and 5 is
                    // returned.
                    result = rs.getInt(1) + 1;
                }
                else
                {
                    result= -1;
                }
            }
            return result;
        }
    }

    private ProductPeriod getFromRS( ResultSet rs, boolean titleLoad) throws SQLException
    {
        // The version column is not read here; callers learn the version only through getVersion.
        return ProductPeriod.builder()
                .setId( rs.getInt( "id"))
                .setContractId( rs.getInt( "contractId"))
                .setAccountId( rs.getInt( "accountId"))
                .setProductSpecId( rs.getInt( "productSpecId"))
                .setProductId( rs.getInt( "productId"))
                .setActivationTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "activationTime")))
                .setTimeFrom( TimeUtils.convertTimestampToDate( rs.getTimestamp( "timeFrom")))
                .setTimeTo( TimeUtils.convertTimestampToDate( rs.getTimestamp( "timeTo")))
                .setProlongationTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("prolongationTime")))
                .setFlags(rs.getInt("flags"))
                .build();
    }

    @Override
    protected ProductPeriod getFromRS( ResultSet rs) throws SQLException
    {
        return getFromRS( rs, false);
    }

    @Override
    public void update(ProductPeriod productPeriod)
            throws BGException
    {
        try
        {
            // An SQLException from the insert or update goes to the inherited processException
            // instead of propagating as is.
            updateImpl(productPeriod);
        }
        catch(SQLException e)
        {
            processException(e);
        }
    }

    @Override
    protected void updateImpl(ProductPeriod productPeriod) throws BGException, SQLException
    {
        if( productPeriod.getId() <= 0)
        {
            // version is not listed in this INSERT, so a new row takes the column's default.
            final String query = "INSERT INTO " + tableName + " SET contractId=?, accountId=?, productSpecId=?, productId=?, activationTime=?, timeFrom=?, timeTo=?, prolongationTime=?, flags=?";
            try( final PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS))
            {
                // The same timestamp fills both timeFrom and prolongationTime, so a new period
                // starts with its prolongation point at its start.
                final Timestamp timeFrom = TimeUtils.convertDateToTimestampSeconds(productPeriod.getTimeFrom());

                int index = 1;
                ps.setInt( index++, productPeriod.getContractId());
                ps.setInt( index++, productPeriod.getAccountId());
                ps.setInt( index++, productPeriod.getProductSpecId());
                ps.setInt( index++, productPeriod.getProductId());
                ps.setTimestamp( index++, TimeUtils.convertDateToTimestampSeconds(productPeriod.getActivationTime()));
                ps.setTimestamp( index++, timeFrom);
                ps.setTimestamp( index++, TimeUtils.convertDateToTimestampSeconds(productPeriod.getTimeTo()));
                ps.setTimestamp( index++, timeFrom);
                ps.setInt( index++, productPeriod.getFlags());

                ps.executeUpdate();
                productPeriod.setId( ServerUtils.lastInsertId(ps));
            }
        }
        else
        {
            // The WHERE term assigns the row's current version to @vrsn as a side effect; the only
            // rows it excludes are those whose version is null.
            final String query = "UPDATE " + tableName + " SET timeFrom=?, timeTo=?, flags=?, version=version+1 WHERE id=? AND (@vrsn:=version) IS NOT NULL";
            try( final PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestampSeconds(productPeriod.getTimeFrom()));
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestampSeconds(productPeriod.getTimeTo()));
                ps.setInt(index++, productPeriod.getFlags());
                ps.setInt(index++, productPeriod.getId());

                ps.executeUpdate();
                // This must follow executeUpdate on this connection. If no row has this id, @vrsn
                // keeps its earlier value and the version stored here is stale.
                productPeriod.setVersion(getVersion());
            }
        }
    }

    public int addFlag(final int id, final int flag)
        throws SQLException
    {
        // The given bits are ORed into flags: with flags 5 (binary 101) and flag 2, the stored
        // value becomes 7. Bits already set stay set, so repeating the call changes only version.
        final String query = "UPDATE " + tableName + " SET flags=flags|(?), version=version+1 WHERE id=? AND (@vrsn:=version) IS NOT NULL";
        try (final PreparedStatement updateFlagsPS = con.prepareStatement(query))
        {
            int index = 1;
            updateFlagsPS.setInt(index++, flag);
            updateFlagsPS.setInt(index++, id);

            updateFlagsPS.executeUpdate();
        }

        return getVersion();
    }

    /**
     * This moves the period end to time, records prolongationTime and returns the new version, as
     * addFlag does.
     */
    public int updatePeriod(final int id, final Date time, final Date prolongationTime)
        throws SQLException
    {
        // flags&~(1<<0) clears bit 0 and keeps the rest: flags 5 becomes 4, and flags 4 stays 4.
        final String query = "UPDATE " + tableName + " SET timeTo=?, prolongationTime=?, flags=flags&~(1<<0), version=version+1 WHERE id=? AND (@vrsn:=version) IS NOT NULL";
        try (final PreparedStatement updatePeriodPS = con.prepareStatement(query))
        {
            updatePeriodPS.setTimestamp(1, TimeUtils.convertDateToTimestampSeconds(time));
            updatePeriodPS.setTimestamp(2, TimeUtils.convertDateToTimestampSeconds(prolongationTime));
            updatePeriodPS.setInt(3, id);

            updatePeriodPS.executeUpdate();
        }

        return getVersion();
    }

    public List<ProductPeriod> list(final int moduleId, final int contractId, final int accountId, final boolean kernel, final Date time)
        throws SQLException
    {
        // time is passed as both bounds, so only periods covering that instant are returned,
        // including inactive ones.
        return list(moduleId, contractId, accountId, kernel, time, time, true);
    }

    public Map<Integer, List<ProductPeriod>> contractProductPeriodListMap(Date timeTo)
        throws SQLException
    {
        final Map<Integer, List<ProductPeriod>> result = new HashMap<>();
        // This spans every contract: a null timeTo selects all periods, otherwise those with no
        // end or ending at or after timeTo. Ordering by contractId keeps each contract's rows
        // adjacent, which the grouping loop depends on.
        final String query = "SELECT product_period.* FROM " + tableName
            + " AS product_period LEFT JOIN inv_product_spec as spec ON product_period.productSpecId=spec.id  "
            + " WHERE ? OR product_period.timeTo IS NULL OR product_period.timeTo>=? ORDER BY product_period.contractId, product_period.timeFrom";
        try(final PreparedStatement ps = con.prepareStatement(query))
        {
            {
                int index = 1;
                ps.setBoolean( index++, timeTo == null);
                ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( timeTo));
            }

            int curContractId = 0;
            List<ProductPeriod> productPeriods = new ArrayList<>();
            try(final ResultSet rs = ps.executeQuery())
            {
                while( rs.next())
                {
                    final int contractId = rs.getInt("contractId");
                    // A new list starts whenever the contract id changes; with sorted rows, each
                    // contract gets one list ordered by timeFrom.
                    if(curContractId != contractId)
                    {
                        result.put(curContractId = contractId, productPeriods = new ArrayList<>());
                    }

                    productPeriods.add(getFromRS(rs, true));
                }
            }
        }

        return result;
    }

    public List<ProductPeriod> list(final int moduleId, final int contractId, final int accountId, final boolean kernel, final Date timeFrom, final Date timeTo, final boolean needNonActive)
        throws SQLException
    {
        final List<ProductPeriod> result = new ArrayList<>();

        // Here the kernel branch bypasses the account filter as well, so a spec with moduleId 0
        // passes for any account when kernel is true. A moduleId of zero or below means any
        // module.
        final StringBuilder sb = new StringBuilder()
            .append("SELECT product_period.* FROM ")
            .append( tableName)
            .append( " AS product_period")
            .append(" LEFT JOIN inv_product_spec as spec ON product_period.productSpecId=spec.id ")
            .append( " WHERE product_period.contractId=? AND (((? OR product_period.accountId=?) AND (? OR spec.moduleId=?)) OR (? AND spec.moduleId=0))")
            .append( " AND (? OR product_period.timeFrom IS NULL OR product_period.timeFrom<=?)")
            .append( " AND (? OR product_period.timeTo IS NULL OR product_period.timeTo>=?)");

        // Without needNonActive, rows whose end is not after their start are dropped, as in the
        // product query.
        if(!needNonActive)
        {
            sb.append( " AND (product_period.timeTo IS NULL OR product_period.timeFrom<product_period.timeTo)");
        }

        sb.append( " ORDER BY product_period.timeFrom");

        try(final PreparedStatement ps = con.prepareStatement(sb.toString());)
        {
            int index = 1;

            ps.setInt( index++, contractId);
            ps.setBoolean( index++, accountId <= 0);
            ps.setInt( index++, accountId);
            ps.setBoolean( index++, moduleId <= 0);
            ps.setInt( index++, moduleId);
            ps.setBoolean( index++, kernel);
            // timeFrom feeds the period's timeFrom<=? test and timeTo feeds its timeTo>=?, so a
            // period must span the whole window. For a window from day 5 to day 10, a period from
            // day 1 to day 20 matches, but one from day 6 to day 20 does not.
            ps.setBoolean( index++, timeFrom == null);
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( timeFrom));
            ps.setBoolean( index++, timeTo==null);
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( timeTo));

            try(final ResultSet rs = ps.executeQuery())
            {
                while( rs.next())
                {
                    result.add(getFromRS( rs, true));
                }
            }
        }

        return result;
    }

    public int deleteByProductId(int contractId, int id) throws Exception
    {
        // Every period of the product within the contract is removed, not just one.
        return delete("contractId=? AND productId=?", contractId, id);
    }

    public List<ProductPeriod> list(int contractId, int productId)
            throws BGException
    {
        // This delegates to the inherited list, with the where clause bound to contractId and
        // productId and "id" as the second argument.
        return list("contractId=? AND productId=?", "id", contractId, productId);
    }
}
