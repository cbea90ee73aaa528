/*
 * Reads a contract's function log rows from one named table and returns either the distinct log
 * titles or the full entries. Both queries first check that the table exists, so an absent table
 * gives an empty list rather than an SQL error. The entry query filters by day range and optional
 * title, sorts newest first, and can page its results, reporting the total row count back through
 * the given Page. Each row becomes a ContractScriptLog through getFromRS.
 */
package ru.seltevo.bgbilling.kernel.contract.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Дао для взаимодействия с логом функции на договоре.
 *
 */
public class ContractScriptLogDao extends AbstractDao<ContractScriptLog> {

    /**
     * Конструктор.
     *
     * @param con подключение к базе данных.
     * @param tableName название таблицы.
     */
    public ContractScriptLogDao(Connection con, String tableName) {
        super(con, -1, tableName);
    }

    /**
     * Получить список уникальных названий логов.
     *
     * @param contractId идентификатор договора.
     * @param period период запроса.
     * @return список названий логов.
     * @throws SQLException
     */
    public List<String> getScriptLogTitleList(int contractId, Period period) throws SQLException {
        List<String> result = new ArrayList<>();

        // Skipping the query when the table is missing is what turns an absent table into an empty
        // result.
        if (ServerUtils.tableExists(con, tableName)) {
            // Both ends are compared with TO_DAYS, so only the calendar day counts: a row at 23:59
            // on the end day still matches. A null end date leaves the range open.
            String query = "SELECT DISTINCT title FROM " + tableName
                    + " WHERE cid=" + contractId
                    + " AND TO_DAYS(time)>=TO_DAYS('" + TimeUtils.formatSQLDate(period.getDateFrom()) + "')"
                    + (period.getDateTo() != null ? " AND TO_DAYS(time)<=TO_DAYS('" + TimeUtils.formatSQLDate(period.getDateTo()) + "')" : "")
                    + " ORDER BY time ";

            try (PreparedStatement ps = con.prepareStatement(query);
                    ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
        }

        return result;
    }

    /**
     * Получить список логов.
     *
     * @param contractId идентификатор договора.
     * @param period период запроса.
     * @return список логов.
     * @throws SQLException
     */
    public List<ContractScriptLog> getScriptLogList(int contractId, Period period)
            throws SQLException {
        return getScriptLogList(contractId, period, null, null);
    }

    /**
     * Получить список логов.
     *
     * @param contractId идентификатор договора
     * @param period период запроса.
     * @param title название лога.
     * @param page параметры страницы.
     * @return список логов.
     * @throws SQLException
     */
    public List<ContractScriptLog> getScriptLogList(int contractId, Period period, String title, Page page)
            throws SQLException {
        List<ContractScriptLog> result = new ArrayList<>();

        // Without a start date there is no lower bound to build, so the method returns an empty
        // list without touching the database.
        if (period == null || period.getDateFrom() == null) {
            return result;
        }

        if (ServerUtils.tableExists(con, tableName)) {
            // SQL_CALC_FOUND_ROWS makes MySQL remember how many rows matched before the LIMIT,
            // which the page count below reads back.
            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName
                    + " WHERE cid=" + contractId
                    + " AND TO_DAYS(time)>=TO_DAYS('" + TimeUtils.formatSQLDate(period.getDateFrom()) + "')";

            if (period.getDateTo() != null) {
                query += " AND TO_DAYS(time)<=TO_DAYS('" + TimeUtils.formatSQLDate(period.getDateTo()) + "')";
            }

            // The title is the only bound parameter, so it is always at index 1. Contract id and
            // dates are put into the text directly.
            if (title != null) {
                query += " AND title=?";
            }

            query += " ORDER BY time DESC ";
            // The paging clause comes from sqlLimit and is applied to the newest-first order, so
            // page one holds the latest entries.
            query += sqlLimit(page);

            try (PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS)) {
                if (title != null) {
                    ps.setString(1, title);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(getFromRS(rs));
                    }
                }
                // FOUND_ROWS reports on the last query run on the same connection, so this must
                // run on con right after the select. The count is only set when a positive page
                // size asks for paging.
                if (page != null && page.getPageSize() > 0) {
                    page.setRecordCount(ServerUtils.foundRows(con));
                }
            }
        }

        return result;
    }

    @Override
    protected void updateImpl(ContractScriptLog b) throws SQLException {
    }

    @Override
    protected ContractScriptLog getFromRS(ResultSet rs) throws SQLException {
        // Maps only the cid, time, title and data columns; other columns picked by the SELECT *
        // are ignored.
        return ContractScriptLog.builder()
                .setContractId(rs.getInt("cid"))
                .setDate(rs.getTimestamp("time"))
                .setTitle(rs.getString("title"))
                .setData(rs.getString("data"))
                .build();
    }

}
