/*
 * Stores contract reserves, which are amounts set aside against a contract, in contract_reserve
 * and keeps a per-contract total in contract_reserve_total. updateImpl inserts and commits new
 * reserves and schedules a ReserveJob for the reserve's end date, and closeReserve stamps
 * dateClose. recalculationSumReserve rebuilds the stored total from reserves open now. For a super
 * contract it adds open reserves of sub-contracts with sub_mode 0, and for a dependent sub it
 * recurses into the super contract. getBalanceWithReserve subtracts that stored total only when
 * flagReserve is on and the date falls in the current month.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.oss.kernel.job.server.JobScheduler;

public class ReserveDao extends AbstractIdDao<Reserve> {
    private static final String TABLE_RESERVE_TOTAL = " contract_reserve_total ";
    private static final Logger logger = LogManager.getLogger();
    /**
     * Read once at class load from the setting contract.balance.reserve.influenceToBalance. It
     * defaults to false and stays false if reading the setup throws, in which case the error is
     * only logged.
     */
    public static final boolean flagReserve;

    static {
        boolean _flagReserve = false;
        try {
            _flagReserve = Setup.getSetup().getBoolean("contract.balance.reserve.influenceToBalance", false);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }

        flagReserve = _flagReserve;
    }

    public ReserveDao(Connection con) {
        // The table name carries spaces on both sides, so queries can concatenate it straight
        // after keywords, as the UPDATE in updateImpl does.
        super(con, -1, " contract_reserve ");
    }

    /**
     * Returns true if at least one reserve of the given type exists. The initial true is replaced
     * by false as soon as the query runs, so a failing query ends in an SQLException, not in that
     * initial value.
     */
    public boolean isUseReserveType(int reserveTypeId) throws SQLException {
        boolean result = true;
        final String query = "SELECT * FROM " + tableName + " WHERE typeId=" + reserveTypeId;
        try (PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery()) {
            result = false;
            if (rs.next()) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void updateImpl(Reserve reserve) throws SQLException {
        PreparedStatement ps;
        // An id below 1 marks a new reserve. It is inserted with id 0 for a generated key,
        // dateCreate NOW(), dateTo from the period end and a null dateClose. For an existing
        // reserve only type, comment and sum change; contract and dates stay.
        if (reserve.getId() < 1) {
            ps = con.prepareStatement("INSERT INTO " + tableName + " VALUES(0,?,?,?,NOW(),?,?,?)", Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, reserve.getContractId());
            ps.setInt(2, reserve.getTypeId());
            ps.setBigDecimal(3, reserve.getSum());
            ps.setTimestamp(4, reserve.getPeriod() != null ? TimeUtils.convertDateToTimestamp(reserve.getPeriod().getDateTo()) : null);
            ps.setTimestamp(5, null);
            ps.setString(6, reserve.getComment());
            ps.executeUpdate();
            // The commit comes before scheduling, so the new row persists even if addReservJob
            // throws.
            con.commit();
            if (reserve.getPeriod() != null && reserve.getPeriod().getDateTo() != null) {
                // A job is scheduled only when the period has an end date; it fires at dateTo with
                // the new reserve's id.
                addReservJob(reserve.getPeriod().getDateTo(), ServerUtils.lastInsertId(ps));
            }
            reserve.setId(ServerUtils.lastInsertId(ps));
        } else {
            ps = con.prepareStatement("UPDATE"
                    + tableName
                    + "SET typeId=?, comment=?, sum=? WHERE id="
                    + reserve.getId());
            ps.setInt(1, reserve.getTypeId());
            ps.setString(2, reserve.getComment());
            ps.setBigDecimal(3, reserve.getSum());
            ps.executeUpdate();
        }
        ps.close();
    }


    /**
     * ContractUtils turns cid and reserveMembers into an id list for the IN clause; a null list
     * means no contracts, so an empty list is returned. Results are ordered by dateCreate.
     */
    public List<Reserve> getReserveList(int cid, Period period, int reserveMembers) throws SQLException {
        String cids = ContractUtils.getCidsStringForQuery(cid, reserveMembers, con);
        if (cids == null) {
            return new ArrayList<>();
        }
        StringBuilder query = new StringBuilder();
        query.append("SELECT cr.id,cr.cid,cr.typeId,cr.sum,cr.dateCreate,cr.dateTo,cr.dateClose,cr.comment FROM "
                + " "
                + tableName
                + " cr WHERE cid IN("
                + cids + ")");
        // A reserve overlaps the period if it was created by dateTo and its dateClose or dateTo is
        // not before dateFrom, or it has neither date. A null bound disables its side through "?
        // IS NULL". Example: for March, a reserve created in February with dateTo on the 5th of
        // March is kept, but one with dateClose in February and no dateTo is dropped.
        if (period != null) {
            query.append(" AND (? IS NULL OR"
                    + "(cr.dateClose IS NOT NULL AND cr.dateClose>=?) OR"
                    + "(cr.dateTo IS NOT NULL AND cr.dateTo>=?) OR"
                    + "(cr.dateClose IS NULL AND cr.dateTo IS NULL)"
                    + " )"
                    + " AND (? IS NULL OR cr.dateCreate<=?)");
        }
        query.append(" ORDER BY cr.dateCreate");
        try (PreparedStatement ps = con.prepareStatement(query.toString())) {
            if (period != null) {
                // Placeholders 1–3 take dateFrom and 4–5 take dateTo, in the order they appear in
                // the SQL.
                ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
                ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
                ps.setTimestamp(3, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
                ps.setTimestamp(4, TimeUtils.convertDateToTimestamp(period.getDateTo()));
                ps.setTimestamp(5, TimeUtils.convertDateToTimestamp(period.getDateTo()));
            }
            return getListFromRS(ps.executeQuery());
        }
    }

    /**
     * Закрытие резерва
     *
     * @param reserveId id резерва
     * @return true - резерв закрыт,
     * false - резерв был закрыт ранее или не найден.
     */
    public boolean closeReserve(int reserveId) throws SQLException {
        boolean result = false;
        // One query checks both existence and openness. It is true only when exactly one row has
        // this id and its dateClose is null, so an unknown id yields false.
        String query = "SELECT IF(cr.dateClose IS NULL AND COUNT(*)=1, TRUE, FALSE ) as result FROM " + tableName + " cr WHERE id=" + reserveId;
        try (PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                result = rs.getBoolean("result");
            }
        }
        // The update and commit run only for an open reserve, so an earlier close date is never
        // overwritten.
        if (result) {
            query = "UPDATE " + tableName + " SET dateClose=NOW() WHERE id=" + reserveId;
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.executeUpdate();
            }
            con.commit();
        }
        return result;
    }

    /**
     * Reads the stored total kept by recalculationSumReserve instead of summing reserves. With no
     * row the result is 0; with several rows the last one read wins.
     */
    public BigDecimal getReserveSum(int contractId) throws SQLException {
        BigDecimal sum = new BigDecimal(0);
        String query = "SELECT sum FROM " + TABLE_RESERVE_TOTAL + " WHERE cid=" + contractId;
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                sum = rs.getBigDecimal("sum");
            }
            rs.close();
        }
        return sum;
    }

    /**
     * Sums reserves active at the date, meaning created by then and not closed before it; a
     * reserve closed exactly at the date still counts. SQL SUM over no rows is NULL, which is
     * returned as zero.
     */
    public BigDecimal getReserveSumByDate(int cid, Date date) throws SQLException {
        BigDecimal sum = new BigDecimal(0);
        String cids = ContractUtils.getCidsStringForQuery(cid, 2, con);
        if (cids == null) {
            return sum;
        }
        try (PreparedStatement ps = con.prepareStatement("SELECT SUM(sum) as sum FROM "
                + tableName
                + " WHERE cid IN ("
                + cids
                + ") AND dateCreate<=? AND (dateClose IS NULL OR dateClose>=?)")) {

            ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(date));
            ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(date));
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                sum = rs.getBigDecimal("sum");
            }
        }
        return sum == null ? BigDecimal.ZERO : sum;
    }

    /**
     * Counts reserves active now; dateClose must be strictly after NOW(). Example: own open
     * reserves 100 plus sub-contract reserves 50 give a stored total of 150.
     */
    public void recalculationSumReserve(int contractId) throws Exception {
        try (ContractDao dao = new ContractDao(con, 0)) {
            Contract contract = dao.get(contractId);
            BigDecimal sum = BigDecimal.ZERO;
            PreparedStatement ps = con.prepareStatement("SELECT SUM(sum) as sum FROM"
                    + tableName
                    + "WHERE cid="
                    + contractId
                    + " AND dateCreate<=NOW() AND (dateClose IS NULL OR dateClose>NOW() )");
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                sum = rs.getBigDecimal("sum") == null ? BigDecimal.ZERO : rs.getBigDecimal("sum");
            }
            rs.close();
            ps.close();

            // Only for a super contract, reserves of sub-contracts with sub_mode 0 are added to
            // its own sum.
            if (contract.isSuper()) {
                ps = con.prepareStatement("SELECT SUM(cr.sum) as subSum FROM"
                        + tableName
                        + "cr LEFT JOIN contract c ON c.id=cr.cid WHERE c.scid="
                        + contractId
                        + " AND c.sub_mode=? AND dateCreate<=NOW() AND (dateClose IS NULL OR dateClose>NOW())");
                ps.setInt(1, 0);
                rs = ps.executeQuery();
                if (rs.next()) {
                    sum = sum.add(rs.getBigDecimal("subSum") == null ? BigDecimal.ZERO : rs.getBigDecimal("subSum"));
                }
                ps.close();
                rs.close();
            }

            // The upsert replaces the total rather than adding a row, provided cid is a unique key
            // of the table.
            ps = con.prepareStatement("INSERT INTO " + TABLE_RESERVE_TOTAL + " SET cid=" + contractId
                    + ", sum=? ON DUPLICATE KEY UPDATE sum=?");
            ps.setBigDecimal(1, sum);
            ps.setBigDecimal(2, sum);
            ps.executeUpdate();
            ps.close();

            // For a dependent sub, the super contract's total is rebuilt so it reflects this
            // change.
            if (contract.isDependSub()) {
                recalculationSumReserve(contract.getSuperCid());
            }
        }
    }

    @Deprecated
    public BigDecimal getBalanceWithReserve(Contract contract, BigDecimal balance, Calendar calendar) throws SQLException {
        // Converts the Calendar's time to a LocalDate and delegates.
        return getBalanceWithReserve(contract, balance, TimeUtils.convertDateToLocalDate(calendar.getTime()));
    }

    /**
     * Example: balance 500 and stored total 150 give 350 for a date in the current year and month,
     * but 500 for a date last month. A dependent sub uses its super contract's total.
     */
    public BigDecimal getBalanceWithReserve(Contract contract, BigDecimal balance, LocalDate localDate) throws SQLException {
        if (flagReserve) {
            LocalDate now = LocalDate.now();
            if (now.getYear() == localDate.getYear()
                    && now.getMonthValue() == localDate.getMonthValue()) {
                if (contract.isDependSub()) {
                    return balance.subtract(getReserveSum(contract.getSuperCid()));
                }
                return balance.subtract(getReserveSum(contract.getId()));
            }
        }
        return balance;
    }

    @Override
    protected Reserve getFromRS(ResultSet rs) throws SQLException {
        // The period runs from dateCreate to dateTo; dateClose is kept apart from it.
        return Reserve.builder()
                .setId(rs.getInt("id"))
                .setContractId(rs.getInt("cid"))
                .setTypeId(rs.getInt("typeId"))
                .setPeriod(new PeriodWithTime(rs.getTimestamp("dateCreate"), rs.getTimestamp("dateTo")))
                .setDateClose(rs.getTimestamp("dateClose"))
                .setSum(rs.getBigDecimal("sum"))
                .setComment(rs.getString("comment"))
                .build();
    }

    /**
     * Schedules ReserveJob in the "reserve" scheduler at the given date, passing reserveId as a
     * string parameter. Any exception is rethrown as BGRuntimeException, which escapes updateImpl
     * after the commit.
     */
    private void addReservJob(final Date date, int reserveId) {
        JobScheduler jobExecutor = JobScheduler.getInstance("reserve", 0);
        HashMap<String, String> map = new HashMap<>();
        map.put("reserveId", Integer.toString(reserveId));
        try {
            jobExecutor.schedule(ReserveJob.class, new ParameterMap.DefaultParameterMap(map), date);
        } catch (Exception ex) {
            throw new BGRuntimeException(ex);
        }
    }
}
