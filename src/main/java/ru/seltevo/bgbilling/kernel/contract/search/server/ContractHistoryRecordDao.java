/*
 * Reads and writes each user's log of opened contracts. Reads join the contract table for title
 * and comment, and append up to the 100 newest rows to a caller-supplied SearchResult. Writes
 * upsert one user-and-contract row and sometimes prune that user's old rows.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractHistoryRecord;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.SearchResult;

public class ContractHistoryRecordDao extends AbstractDao<ContractHistoryRecord> {
    public ContractHistoryRecordDao(Connection con) {
        super(con, 0, "contract_history_open_log");
    }

    public void searchContractHistoryRecord(SearchResult<ContractHistoryRecord> searchResult, int userId) throws SQLException {
        // The caller owns the result object and its list. Rows are appended to whatever the list
        // already holds, and a null searchResult fails here before any query runs.
        List<ContractHistoryRecord> list = Objects.requireNonNull(searchResult).getList();


        // The title filter makes the left join act as an inner one: log rows whose contract is
        // missing or has a null title are dropped. Rows come newest first, capped at 100.
        final String query = "SELECT log.*, c.title AS contract_title, c.comment AS contract_comment" +
                " FROM " + tableName + " AS log" +
                " LEFT JOIN contract AS c ON c.id=log.contract_id" +
                " WHERE user_id=?" +
                " AND c.title IS NOT NULL" +
                " ORDER BY last_open DESC" +
                " LIMIT 100";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, userId);

            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    list.add(getFromRS(resultSet));
                }
            }
        }
    }

    @Override
    protected ContractHistoryRecord getFromRS(ResultSet rs) throws SQLException {
        return new ContractHistoryRecord()
                .setUserId(rs.getInt("user_id"))
                .setContractId(rs.getInt("contract_id"))
                .setLastOpen(rs.getTimestamp("last_open"))
                .setContractTitle(rs.getString("contract_title"))
                .setContractComment(rs.getString("contract_comment"));
    }

    @Override
    protected void updateImpl(ContractHistoryRecord contractHistoryRecord) throws SQLException {
        int index = 1;

        // MySQL upsert. A new user-and-contract pair is inserted, while a row that hits a
        // duplicate key only has last_open refreshed, which is why the same timestamp is bound
        // twice.
        final String query = "INSERT INTO `" + tableName + "` SET" +
                " user_id=?, contract_id=?, last_open=?" +
                " ON DUPLICATE KEY UPDATE last_open=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(index++, contractHistoryRecord.getUserId());
            ps.setInt(index++, contractHistoryRecord.getContractId());
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestampSeconds(contractHistoryRecord.getLastOpen()));
            ps.setTimestamp(index, TimeUtils.convertDateToTimestampSeconds(contractHistoryRecord.getLastOpen()));

            ps.executeUpdate();
        }

        // nextInt(9) yields 0 to 8, so about one write in nine also deletes this user's entries
        // older than two months. This keeps the table bounded without a cleanup on every call.
        if (ThreadLocalRandom.current().nextInt(9) == 0) {
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM `" + tableName + "` WHERE user_id=? AND last_open < NOW() - INTERVAL 2 MONTH")) {
                ps.setInt(1, contractHistoryRecord.getUserId());

                ps.executeUpdate();
            }
        }
    }
}
