/*
 * Reads and writes contract_period rows on a caller-supplied JDBC connection, mapping rows in
 * getFromRS and writing rows in updateImpl, both overrides of AbstractIdDao. The generate_event
 * column ties it to the close-event job: 1 marks a pending event, setSentCloseEventFlag moves it
 * to 2 once, and getContractPeriodList selects pending periods ending before a given moment.
 * Search fills a SearchResult's list and sets its page's total count.
 */
package ru.seltevo.bgbilling.kernel.contract.period.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

public class ContractPeriodDao extends AbstractIdDao<ContractPeriod> {

    public ContractPeriodDao(Connection con) {
        super(con, 0, "contract_period");
    }

    public void searchContractPeriod(SearchResult<ContractPeriod> searchResult, int contractId) throws SQLException {
        List<ContractPeriod> list = searchResult.getList();
        Page page = searchResult.getPage();
        // Without a page, a local default Page is built for the limit clause; it is not attached
        // to searchResult.
        if (page == null) {
            page = new Page(1, -1);
        }

        // SQL_CALC_FOUND_ROWS lets ServerUtils.foundRows report the match count ignoring the
        // limit, and WHERE true lets the optional filter start with AND.
        String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + " WHERE true";

        if (contractId > 0) {
            query += " AND contract_id=?";
        }

        query += sqlLimit(page);

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int parameterIndex = 1;

            if (contractId > 0) {
                ps.setInt(parameterIndex++, contractId);
            }

            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    list.add(getFromRS(resultSet));
                }
            }
        }
        // Must follow the query on the same connection for the found-rows count to refer to it.
        page.setRecordCount(ServerUtils.foundRows(con));
    }

    public boolean setSentCloseEventFlag(int id) throws SQLException {

        // Acts as a compare-and-set: only a row still at 1 changes, so true goes to at most one
        // caller per pending event.
        String query = "UPDATE " + tableName + " SET generate_event=2 WHERE  id=? AND generate_event=1";

        try (PreparedStatement psUpdateSet = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {

            psUpdateSet.setInt(1, id);

            return psUpdateSet.executeUpdate() > 0;
        }
    }

    @Override
    protected ContractPeriod getFromRS(ResultSet rs) throws SQLException {
        // generate_event: 0 - no close event, 1 - close event pending, 2 - close event sent
        int generateEvent = rs.getInt("generate_event");
        return new ContractPeriod(rs.getInt("id"))
                .setContractId(rs.getInt("contract_id"))
                .setUserId(rs.getInt("user_id"))
                .setPeriod(new PeriodWithTime(rs.getTimestamp("date_from"), rs.getTimestamp("date_to")))
                .setLastUpdate(TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("lm")))
                .setGenerateCloseEvent(generateEvent > 0)
                .setSentCloseEvent(generateEvent > 1)
                .setJobId(rs.getLong("job_id"));
    }

    @Override
    protected void updateImpl(ContractPeriod contractPeriod) throws SQLException {
        Objects.requireNonNull(contractPeriod);

        // An id above zero updates that row; otherwise a new row is inserted with the same SET
        // list.
        boolean update = contractPeriod.getId() > 0;

        String query = (update ? "UPDATE " : "INSERT INTO ")
                + tableName + " SET contract_id =?, date_from=?, date_to=?, generate_event=?, user_id=?, job_id=?"
                + (update ? " WHERE id=?" : "");

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;

            ps.setInt(index++, contractPeriod.getContractId());
            // getPeriod() must be non-null here, or this throws NullPointerException.
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(contractPeriod.getPeriod().getDateFrom()));
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(contractPeriod.getPeriod().getDateTo()));
            // Encodes the flags: sent without generate is stored as 0, so a period is pending only
            // with generate set and sent clear.
            ps.setInt(index++, contractPeriod.isGenerateCloseEvent() ? (contractPeriod.isSentCloseEvent() ? 2 : 1) : 0);
            ps.setInt(index++, contractPeriod.getUserId());
            ps.setLong(index++, contractPeriod.getJobId());

            // index is 7 here, the position of the WHERE id placeholder in the update form.
            executeUpdate(contractPeriod, index, ps);
        }
    }

    /**
     * period is an offset in seconds from now: 3600 returns pending rows whose end is before one
     * hour from now, already-ended ones included.
     */
    public List<ContractPeriod> getContractPeriodList(long period) throws SQLException {
        List<ContractPeriod> list = new ArrayList<>();

        String query = "SELECT * FROM " + tableName + " WHERE date_to < ? AND generate_event=1";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            LocalDateTime date = LocalDateTime.now().plusSeconds(period);

            ps.setTimestamp(1, TimeUtils.convertLocalDateTimeToTimestamp(date));

            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    list.add(getFromRS(resultSet));
                }
            }
        }

        return list;
    }

    /**
     * Removes every period of the contract without cancelling jobs or publishing events.
     */
    public void deleteForContract(int contractId) throws SQLException {
        String query = "DELETE  FROM " + tableName + " WHERE contract_id=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);

            ps.executeUpdate();
        }
    }
}
