/*
 * Writes and pages through the log_contract_pswd table, whose rows hold a dt timestamp, a user id
 * and a contract id. addContractPasswordLogItem inserts one row.
 * searchContractPasswordLogItemByContractId fills a SearchResult with one page of a contract's
 * rows joined to the user table, sorted through the fields map set in the constructor, and then
 * stores the total count in the page. updateImpl does nothing.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ContractPasswordLogDao
        extends AbstractDao<ContractPasswordLogItem> {

    private static final String TABLE_LOG_CONTRACT_PSWD = "log_contract_pswd";

    /**
     * fields maps sort keys to columns for getSQLOrder: lastUpdate sorts by dt, and userName sorts
     * by uid.
     */
    public ContractPasswordLogDao(Connection con) {
        super(con, 0, TABLE_LOG_CONTRACT_PSWD);
        this.fields = new HashMap<>();
        this.fields.put("lastUpdate", "dt");
        this.fields.put("userName", "uid");
    }

    public void addContractPasswordLogItem(ContractPasswordLogItem item) throws SQLException {
        // A null item throws NullPointerException before any SQL runs.
        Objects.requireNonNull(item);
        String query = "INSERT INTO " + this.tableName + " SET " +
                "dt=?, " +
                "uid=?, " +
                "cid=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(item.getDatetime()));
            ps.setInt(index++, item.getUserId());
            ps.setInt(index++, item.getContractId());
            ps.executeUpdate();
        }
    }

    public void searchContractPasswordLogItemByContractId(SearchResult<ContractPasswordLogItem> searchResult, int contractId)
            throws SQLException {
        Objects.requireNonNull(searchResult);
        Page page = searchResult.getPage();
        List<ContractPasswordLogItem> list = searchResult.getList();

        // SQL_CALC_FOUND_ROWS makes the server count every matching row even though a limit is
        // applied. contractId is concatenated as an int, and the order and limit clauses come from
        // the search's sort and page.
        String query = "SELECT SQL_CALC_FOUND_ROWS log.*, user.name AS userName FROM " + this.tableName + " AS log LEFT JOIN user ON user.id=log.uid  WHERE cid=" + contractId + getSQLOrder(searchResult.getSort(), this.fields) + sqlLimit(page);
        try (Statement st = con.createStatement()) {
            try (ResultSet rs = st.executeQuery(query.toString())) {
                while (rs.next()) {
                    // Rows are appended to the result's existing list, so entries already in it
                    // are kept.
                    list.add(getFromRS(rs));
                }
            }
            // The count is read on the same connection right after the query, so it belongs to
            // this query.
            page.setRecordCount(ServerUtils.foundRows(con));
        }
    }

    @Override
    protected ContractPasswordLogItem getFromRS(ResultSet rs) throws SQLException {
        // Only dt, cid and uid are mapped, and the joined userName column is not read.
        return new ContractPasswordLogItem()
                .setDatetime(rs.getTimestamp("dt"))
                .setContractId(rs.getInt("cid"))
                .setUserId(rs.getInt("uid"));
    }

    @Override
    protected void updateImpl(ContractPasswordLogItem b) throws SQLException {

    }
}
