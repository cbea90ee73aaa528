/*
 * Keeps the history of whether autopayment is switched on for a contract within one module, in the
 * contract_autopayment table. Each row is an interval from date_from to date_to, with the users
 * who opened and closed it, and a row with no date_to is an open switch-on. isEnabled checks
 * whether any interval covers a moment. setEnabled opens a new interval or closes the latest one,
 * and the search and clean methods list or delete the rows. close does nothing, so
 * try-with-resources leaves the caller's connection open.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstarctDaoConstant;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

public class ContractAutopaymentManager extends AbstarctDaoConstant implements AutoCloseable {
    /**
     * Every query is filtered by this module id, so managers built for different modules see
     * separate histories for the same contract.
     */
    private int moduleId = 0;

    private final String tableName = "contract_autopayment";

    private Connection con = null;

    /**
     * Maps the sort keys accepted in searches to column names. Only id, dateFrom and dateTo can be
     * sorted on.
     */
    private Map<String, String> fields;

    public ContractAutopaymentManager(Connection con, int moduleId) {
        this.con = con;
        this.moduleId = moduleId;

        fields = new HashMap<>();
        fields.put("id", "id");
        fields.put("dateFrom", "date_from");
        fields.put("dateTo", "date_to");
    }

    public boolean isEnabled(int contractId) throws BGException {
        return isEnabled(contractId, new Date());
    }

    /**
     * Counts intervals that contain onDate, with a NULL bound treated as open on that side. For
     * example, a row with date_from an hour earlier and no date_to makes the contract enabled now.
     */
    public boolean isEnabled(int contractId, Date onDate) throws BGException {
        boolean result = false;

        try {
            String sql = new StringBuilder()
                    .append("SELECT ")
                    .append("COUNT(*)")
                    .append(" FROM ")
                    .append(tableName)
                    .append(" WHERE ")
                    .append("contract_id=? AND module_id=? AND ( ISNULL(date_from) OR date_from<=? ) AND ( ISNULL(date_to) OR date_to>=? )")
                    .toString();

            int parameterIndex = 1;
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(parameterIndex++, contractId);
            ps.setInt(parameterIndex++, moduleId);
            ps.setTimestamp(parameterIndex++, TimeUtils.convertDateToTimestamp(onDate));
            ps.setTimestamp(parameterIndex++, TimeUtils.convertDateToTimestamp(onDate));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result = rs.getInt(1) > 0;
            }
            rs.close();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    public boolean setEnabled(int contractId, boolean enabled, int userId) throws BGException {
        boolean result = false;

        try {
            int id = -1;
            Date dateNow = new Date();
            Date dateFrom = null;
            Date dateTo = null;

            // Reads only the newest interval by date_from. When there are no rows, id stays -1 and
            // both dates stay null, which counts as "nothing yet".
            String sql = new StringBuilder().append("SELECT ").append("id, date_from, date_to").append(" FROM ").append(tableName)
                    .append(" WHERE ").append("contract_id=? AND module_id=?").append(" ORDER BY ").append("date_from DESC")
                    .append(" LIMIT 1").toString();
            int parameterIndex = 1;
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(parameterIndex++, contractId);
            ps.setInt(parameterIndex++, moduleId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                id = rs.getInt(1);
                dateFrom = rs.getTimestamp(2);
                dateTo = rs.getTimestamp(3);
            }
            rs.close();
            ps.close();

            // Enabling inserts a new open row only when there is no history or the last interval
            // is closed; if it is already open, nothing changes and the result is false. Disabling
            // only closes an open last row. A last row with no date_from but a date_to matches
            // neither branch. The result is true only when a row was written.
            if ((dateFrom == null && dateTo == null) || (dateFrom != null && dateTo != null)) { // ранее ничего не было или была отключена
                // подключить
                if (enabled) {
                    sql = new StringBuilder().append("INSERT INTO ").append(tableName).append(" SET ")
                            .append("contract_id=?, module_id=?, date_from=?, user_from=?").toString();

                    parameterIndex = 1;
                    PreparedStatement psInsert = con.prepareStatement(sql);
                    psInsert.setInt(parameterIndex++, contractId);
                    psInsert.setInt(parameterIndex++, moduleId);
                    psInsert.setTimestamp(parameterIndex++, TimeUtils.convertDateToTimestamp(dateNow));
                    psInsert.setInt(parameterIndex++, userId);
                    psInsert.executeUpdate();
                    psInsert.close();

                    result = true;
                }
            } else if (dateFrom != null && dateTo == null) { // ранее была включена
                if (!enabled) { // отключить в контракте
                    sql = new StringBuilder().append("UPDATE ").append(tableName).append(" SET ")
                            .append("date_to=?, user_to=?").append(" WHERE ").append("id=?").toString();

                    parameterIndex = 1;
                    PreparedStatement psUpdate = con.prepareStatement(sql);
                    psUpdate.setTimestamp(parameterIndex++, TimeUtils.convertDateToTimestamp(dateNow));
                    psUpdate.setInt(parameterIndex++, userId);
                    psUpdate.setInt(parameterIndex++, id);
                    psUpdate.executeUpdate();
                    psUpdate.close();

                    result = true;
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    public void searchContractAutopayment(SearchResult<ContractAutopayment> searchResult, int contractId) throws BGException {
        // A null searchResult is ignored.
        if (searchResult != null) {
            try {
                Page page = searchResult.getPage();
                String[] sort = searchResult.getSort();

                List<ContractAutopayment> list = searchResult.getList();

                String sqlWhere = " WHERE contract_id = ? AND module_id=?";

                // Sorting comes from getSQLOrder through the fields map, and the following count
                // query ignores the limit, so the page gets the total row count for the contract
                // in this module.
                String sql = "SELECT * FROM " + tableName + sqlWhere + getSQLOrder(sort, fields) + sqlLimit(page);
                int parameterIndex = 1;
                PreparedStatement ps = con.prepareStatement(sql);
                ps.setInt(parameterIndex++, contractId);
                ps.setInt(parameterIndex++, moduleId);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    list.add(getFromResultSet(rs));
                }
                rs.close();
                ps.close();

                parameterIndex = 1;
                ps = con.prepareStatement("SELECT COUNT(*) FROM " + tableName + sqlWhere);
                ps.setInt(parameterIndex++, contractId);
                ps.setInt(parameterIndex++, moduleId);
                rs = ps.executeQuery();
                while (rs.next()) {
                    if (page != null) {
                        page.setRecordCount(rs.getInt(1));
                    }
                }
                rs.close();
                ps.close();
            } catch (SQLException ex) {
                throw new BGException(ex);
            }
        }
    }

    public void cleanForContract(int contractId) throws BGException {
        try {
            // Removes every interval of the contract for this module, not only the open one.
            String sql = "DELETE  FROM " + tableName + " WHERE contract_id=? AND module_id=?";
            int parameterIndex = 1;
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(parameterIndex++, contractId);
            ps.setInt(parameterIndex++, moduleId);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

    }

    /**
     * getInt returns 0 for a NULL user_to, so an open interval looks up user id 0. A name is
     * copied only when the returned user's id is greater than -2; otherwise the name is left
     * empty.
     */
    protected ContractAutopayment getFromResultSet(ResultSet resultSet) throws SQLException {
        ContractAutopayment contractAutopayment = new ContractAutopayment();
        contractAutopayment.setId(resultSet.getInt("id"));
        contractAutopayment.setContractId(resultSet.getInt("contract_id"));
        contractAutopayment.setModuleId(resultSet.getInt("module_id"));
        contractAutopayment.setPeriod(new PeriodWithTime(resultSet.getTimestamp("date_from"), resultSet.getTimestamp("date_to")));
        contractAutopayment.setUserFromId(resultSet.getInt("user_from"));
        // TODO Перенести в бин логику
        User userFrom = UserMap.getUser(contractAutopayment.getUserFromId());
        contractAutopayment.setUserFromName(userFrom.getId() > -2 ? userFrom.getName() : "");
        contractAutopayment.setUserToId(resultSet.getInt("user_to"));
        // TODO Перенести в бин логику
        User userTo = UserMap.getUser(contractAutopayment.getUserToId());
        contractAutopayment.setUserToName(userTo.getId() > -2 ? userTo.getName() : "");

        return contractAutopayment;
    }

    @Override
    public void close() throws BGException {
    }

    /**
     * Uses a throwaway manager to check the contract's state at the current time.
     */
    public static boolean isContractAutopaymentEnabled(Connection con, int moduleId, int contractId) throws BGException {
        try (ContractAutopaymentManager contractAutopaymentManager = new ContractAutopaymentManager(con, moduleId)) {
            return contractAutopaymentManager.isEnabled(contractId);
        }
    }
}
