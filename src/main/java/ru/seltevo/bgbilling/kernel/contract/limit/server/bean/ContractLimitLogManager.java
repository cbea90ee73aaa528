/*
 * Reads and writes rows of the log_contract_limit table as ContractLimitLog beans over the
 * connection passed in. A search runs two queries that share one FROM/WHERE tail. The first counts
 * the matching rows to size the page, and the second fetches the requested page in the requested
 * order and appends the beans to the caller's SearchResult.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class ContractLimitLogManager
    extends AbstractIdDao<ContractLimitLog>
{
    /**
     * Maps sort keys used by clients to column names for getSQLOrder, so the key date sorts by
     * column dt.
     */
    public Map<String, String> fields = new HashMap<>();

    public ContractLimitLogManager(Connection con)
    {
        super(con, 0, "log_contract_limit");
        fields.put("date", "dt");
    }

    public void searchContractLimitLog(SearchResult<ContractLimitLog> searchResult, int contractId) throws SQLException
    {
        Objects.requireNonNull(searchResult);
        Page page = searchResult.getPage();
        // Without a page, every matching row is returned in a single page.
        if (page == null)
        {
            page = new Page(1, Integer.MAX_VALUE);
            searchResult.setPage(page);
        }

        String[] sort = searchResult.getSort();
        Period period = searchResult.getPeriod();
        List<ContractLimitLog> list = searchResult.getList();

        // WHERE true lets each later condition be appended with a leading AND, whether or not a
        // period filter was added.
        StringBuilder query = new StringBuilder(" FROM ").append(tableName).append(" WHERE true").append(queryPeriod(period, "dt"));

        // A contract id of zero or less searches across all contracts. A positive id is inlined as
        // a literal, so both queries bind only the period parameters, starting at index 1.
        if (contractId > 0)
        {
            query.append(" AND cid=").append(contractId);
        }

        try(PreparedStatement ps = con.prepareStatement("SELECT COUNT(*)" + query.toString()))
        {
            psSetPeriod(ps, 1, period);

            try(ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    page.setRecordCount(rs.getInt(1));
                }
            }
        }

        // Clamps a requested page past the end: for example, a request for page 5 when the count
        // gives 3 pages is reset to page 3, so the second query still returns rows.
        if (page.getPageIndex() > page.getPageCount())
            page.setPageIndex(page.getPageCount());

        try(PreparedStatement ps = con.prepareStatement("SELECT *" + query.toString() + getSQLOrder(sort, fields) + sqlLimit(page)))
        {
            psSetPeriod(ps, 1, period);

            try(ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    // Rows are added to the existing list, which is not cleared first.
                    list.add(getFromRS(rs));
                }
            }
        }
    }

    public void addContractLimitLog(ContractLimitLog contractLimitLog) throws SQLException
    {
        // The timestamp comes from the database clock through NOW(), so any date or id set on the
        // bean is ignored.
        String query = "INSERT INTO " + tableName + " SET dt=NOW(), uid=?, nvalue=?, cid=?, comment=?, days=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractLimitLog.getUserId());
            ps.setBigDecimal(2, contractLimitLog.getLimitValue());
            ps.setInt(3, contractLimitLog.getContractId());
            // A null comment is stored as an empty string.
            ps.setString(4, contractLimitLog.getComment() != null ? contractLimitLog.getComment() : "");
            ps.setInt(5, contractLimitLog.getDays());
            ps.executeUpdate();
        }
    }

    public void deleteContractLimitLog(int contractId, int userId) throws SQLException
    {
        // Removes every entry that one user made for the contract, not a single row.
        String query = "DELETE FROM " + tableName + " WHERE cid=? AND uid=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);
            ps.setInt(2, userId);
            ps.executeUpdate();
        }
    }

    @Override
    protected ContractLimitLog getFromRS(ResultSet rs) throws SQLException
    {
        int userId = rs.getInt("uid");

        // The user name comes from UserMap and falls back to a placeholder holding the id, so an
        // unknown user 7 gives ??? [#7]. The days column is read as a string and parsed with
        // Utils.parseInt.
        return ContractLimitLog.builder()
            .setContractId(rs.getInt("cid"))
            .setDate(rs.getTimestamp("dt"))
            .setUserId(userId)
            .setUserName(
                Optional.ofNullable(UserMap.getUser(userId))
                    .map(User::getName)
                    .orElse("??? [#" + userId + "]")
                )
            .setLimitValue(rs.getBigDecimal("nvalue"))
            .setComment(rs.getString("comment"))
            .setDays(Utils.parseInt(rs.getString("days")))
            .build();
    }

    @Override
    protected void updateImpl(ContractLimitLog contractLimitLog)
            throws SQLException
    {
    }
}
