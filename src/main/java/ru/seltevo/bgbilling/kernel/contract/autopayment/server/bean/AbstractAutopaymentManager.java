/*
 * Stores and reads autopayment records in a table named from a prefix plus "_autopayment", with
 * each row mapped to an Autopayment by getFromRS. A record is current while its date2 column is
 * NULL. updateAutopayment inserts or updates depending on the id. The registration flows close the
 * current record when the mode changes, fill a new or reused record, and save it last. Subclasses
 * hook in through autopaymentOff and invokeAutopayment. The search methods add rows to the list of
 * a caller-supplied SearchResult instead of returning one.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.bean.BGAbstractTransaction;
import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.function.ThrowingFunction;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

public abstract class AbstractAutopaymentManager extends AbstractDao<Autopayment> {
    /**
     * The table name is built once here, so a prefix "pay" makes every query in this class target
     * "pay_autopayment".
     */
    public AbstractAutopaymentManager(Connection con, String tableNamePrefix, int moduleId) {
        super(con, moduleId, tableNamePrefix + "_autopayment");
    }

    public Autopayment getAutopayment(int id) throws SQLException {
        Autopayment autopayment = null;

        // The int id is written into the SQL text directly. The loop keeps the last matching row,
        // and the method returns null when no row matches.
        StringBuilder query = new StringBuilder().append("SELECT * FROM ").append(tableName).append(" WHERE id = ").append(id);
        try (PreparedStatement ps = con.prepareStatement(query.toString());
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                autopayment = getFromRS(rs);
            }
        }
        return autopayment;
    }

    public Autopayment getCurrentAutopayment(int contractId) throws SQLException {
        Autopayment autopayment = null;
        // A NULL date2 marks the open record. If several rows for the contract are open, the last
        // one read wins.
        String query = "SELECT * FROM " + tableName + " WHERE contract_id=? AND ISNULL( date2 )";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    autopayment = getFromRS(rs);
                }
            }
        }
        return autopayment;
    }

    @Override
    protected void updateImpl(Autopayment autopayment) throws SQLException {
        // Routes the base DAO's update through the same insert-or-update logic, so both paths bind
        // columns identically.
        updateAutopayment(autopayment);
    }

    public Autopayment updateAutopayment(Autopayment autopayment) throws SQLException {
        Objects.requireNonNull(autopayment);
        // A positive id selects UPDATE with a trailing "WHERE id=?" and a ninth parameter.
        // Otherwise it uses INSERT with the same SET list, which is MySQL syntax. For example, id
        // 0 binds 8 parameters and inserts, while id 5 binds 9 and updates row 5.
        boolean update = autopayment.getId() > 0;

        StringBuilder query = new StringBuilder()
                .append(autopayment.getId() > 0 ? "UPDATE " : "INSERT INTO ").append(tableName)
                .append(" SET contract_id=?, date1=?, date2=?, sum=?, mode=?, mode_data=?, data=?, access_token=?")
                .append(update ? " WHERE id=?" : "");
        try (PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setInt(index++, autopayment.getContractId());
            if (autopayment.getPeriod() != null) {
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(autopayment.getPeriod().getDateFrom()));
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(autopayment.getPeriod().getDateTo()));
            } else {
                // With no period both dates are stored as NULL, which makes the row look current
                // to getCurrentAutopayment.
                ps.setNull(index++, Types.TIMESTAMP);
                ps.setNull(index++, Types.TIMESTAMP);
            }
            ps.setBigDecimal(index++, autopayment.getSum());
            // The mode must be non-null here, because its code is read without a check.
            ps.setInt(index++, autopayment.getMode().getCode());
            ps.setString(index++, autopayment.getModeData());
            ps.setString(index++, autopayment.getData());
            ps.setString(index++, autopayment.getAccessToken());

            if (update) {
                ps.setInt(index++, autopayment.getId());
            }
            ps.executeUpdate();
            if (!update) {
                // After an insert, the generated key is written back into the same object that the
                // method returns, so callers see the new id.
                autopayment.setId(ServerUtils.lastInsertId(ps));
            }
        }
        return autopayment;
    }

    public void searchAutopayment(SearchResult<Autopayment> searchResult, int contractId) throws SQLException {
        Objects.requireNonNull(searchResult);

        // A contractId of zero or less leaves the SearchResult untouched, including the page's
        // record count.
        if (contractId > 0) {
            Page page = searchResult.getPage();
            List<Autopayment> list = searchResult.getList();

            String queryWhere = " WHERE contract_id = ?";

            String query = "SELECT * FROM " + tableName + queryWhere + sqlLimit(page);
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setInt(index++, contractId);

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        list.add(getFromRS(rs));
                    }
                }
            }

            // The count query uses the same WHERE clause but no limit, so the page receives the
            // total number of matching rows, not the size of the current page.
            try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + tableName + queryWhere)) {
                int index = 1;
                ps.setInt(index++, contractId);

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (page != null) {
                            page.setRecordCount(rs.getInt(1));
                        }
                    }
                }
            }
        }
    }

    public void searchActivateAutopayment(SearchResult<Autopayment> searchResult, Date date, int mode) throws SQLException {
        Objects.requireNonNull(searchResult);
        Objects.requireNonNull(date);

        List<Autopayment> list = searchResult.getList();

        // Selects records of the given mode that started strictly before the date and have not
        // ended before it. For example, a record that began a day earlier with no end matches,
        // while one whose date2 is earlier than the date does not.
        String query = "SELECT * FROM " + tableName
                + " WHERE mode=? AND NOT ISNULL( date1 ) AND date1 < ? AND ( ISNULL( date2 ) OR date2 >= ? )";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, mode);
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(date));
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(date));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(getFromRS(rs));
                }
            }
        }
    }

    public void searchCurrentAutopayment(SearchResult<Autopayment> searchResult, Date date, int mode) throws SQLException {
        Objects.requireNonNull(searchResult);
        Objects.requireNonNull(date);

        // The calendar uses the default time zone. DAY_OF_WEEK counts Sunday as 1, so the week-day
        // value in mode_data follows that numbering, where Monday is 2.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int autopaymentWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
        int autopaymentMonthDay = calendar.get(Calendar.DAY_OF_MONTH);

        List<Autopayment> list = searchResult.getList();

        // This is the same period filter as searchActivateAutopayment. The schedule day is then
        // checked in Java, because it lives inside the mode_data text.
        String query = "SELECT * FROM " + tableName
                + " WHERE mode=? AND NOT ISNULL( date1 ) AND date1 < ? AND ( ISNULL( date2 ) OR date2 >= ? )";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, mode);
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(date));
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(date));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Autopayment autopayment = getFromRS(rs);
                    // A NULL mode_data gives empty preferences, so both day keys fall back to 1. A
                    // WEEK record then fires on Sundays and a MONTH record on the first of the
                    // month.
                    Preferences modeDataMap = autopayment.getModeData() != null ?
                            new Preferences(autopayment.getModeData(), "\n") : new Preferences();
                    // Only WEEK and MONTH can pass this test, so for any other mode code the list
                    // stays empty. A month day of 31 never matches in shorter months.
                    if ((mode == AutopaymentMode.WEEK.getCode()
                                && autopaymentWeekDay == modeDataMap.getInt("autopayment.mode.week.day", 1))
                            || (mode == AutopaymentMode.MONTH.getCode()
                                && autopaymentMonthDay == modeDataMap.getInt("autopayment.mode.month.day", 1))) {
                        list.add(autopayment);
                    }
                }
            }
        }
    }

    @Override
    protected Autopayment getFromRS(ResultSet rs) throws SQLException {
        // Both date columns always end up in a PeriodWithTime object, so records loaded here never
        // have a null period, which the registration methods rely on. The stored integer mode is
        // turned back into an AutopaymentMode through its code lookup.
        return Autopayment.builder()
                .setId(rs.getInt("id"))
                .setContractId(rs.getInt("contract_id"))
                .setPeriod(new PeriodWithTime(rs.getTimestamp("date1"), rs.getTimestamp("date2")))
                .setSum(rs.getBigDecimal("sum"))
                .setMode(AutopaymentMode.getAutopaymentModeByCode(rs.getInt("mode")))
                .setModeData(rs.getString("mode_data"))
                .setData(rs.getString("data"))
                .setAccessToken(rs.getString("access_token"))
                .build();
    }

    /**
     * An existing current record gets the autopaymentOff hook unless it is already OFF, even when
     * the same mode is requested again. A different mode closes that record and starts a new one,
     * while the same mode reuses and overwrites it. For non-OFF modes, registerOrder receives the
     * sum filled in by mode.toAutopayment, and its result is returned; for OFF the method returns
     * null.
     */
    public <T extends BGAbstractTransaction> T registerAutopayment(int contractId, ContractAutopaymentMode mode, Function<BigDecimal, T> registerOrder)
            throws Exception {

        Autopayment autopayment = getCurrentAutopayment(contractId);

        if (autopayment != null) {
            if (autopayment.getMode() != AutopaymentMode.OFF) {
                autopaymentOff(autopayment);
            }

            if (mode.getMode() != autopayment.getMode()) {
                // The old record is closed and saved right away, so it stays closed even if
                // registerOrder later throws.
                autopayment.getPeriod().setLocalDateTimeTo(LocalDateTime.now());
                updateAutopayment(autopayment);
                autopayment = null;
            }
        } else if (mode.getMode() == AutopaymentMode.OFF) {
            // Turning off is refused when the contract has no open record at all.
            throw new BGMessageException("Автоплатеж не подключен.", "autopayment.notFound");
        }

        if (autopayment == null) {
            autopayment = Autopayment.builder()
                .setContractId(contractId)
                .build();
        }

        T result = null;
        if (mode.getMode() == AutopaymentMode.OFF) {
            autopayment.setMode(AutopaymentMode.OFF);
            autopayment.setModeData("");
            autopayment.setSum(BigDecimal.ZERO);
            // OFF is stored as its own open record starting now. A later OFF request therefore
            // finds it, skips the hook because its mode is OFF, and overwrites it because the
            // modes are equal.
            autopayment.setPeriod(new PeriodWithTime(LocalDateTime.now(), null));
            autopayment.setAccessToken(null);
        } else {
            mode.toAutopayment(autopayment);
            try {
                result = registerOrder.apply(autopayment.getSum());
            } catch (Exception e) {
                // A BGRuntimeException carrying a BGException is unwrapped so the caller sees the
                // checked cause. Other runtime and checked failures are wrapped in a new
                // BGException.
                if (e instanceof BGRuntimeException) {
                    if (e.getCause() instanceof BGException) {
                        throw (BGException) e.getCause();
                    } else {
                        throw new BGException(e);
                    }
                } else if (e instanceof BGException) {
                    throw (BGException) e.getCause();
                } else {
                    throw new BGException(e);
                }
            }
        }

        // The record is written only after registerOrder succeeds, so a failed registration saves
        // no new or updated record.
        updateAutopayment(autopayment);

        return result;
    }

    /**
     * Выполняется при отключении автоплатежа. По умолчанию ничего не делает.
     * @param autopayment
     * @throws BGException
     */
    public void autopaymentOff(Autopayment autopayment) throws BGException {
    }

    /**
     * Вызывается в процессе обработки автоплатежа.
     * @param contractId
     * @param amount
     * @throws Exception
     */
    public void invokeAutopayment(int contractId, BigDecimal amount) throws Exception {
        // This default rejects the operation; managers that can charge a contract must override
        // it.
        throw new BGMessageException("Операция не поддерживается");
    }

    /**
     * This static form follows the same steps as the instance registerAutopayment but does not
     * translate exceptions. Its function receives the whole filled Autopayment, and it returns the
     * saved record, with the id it was given on insert, instead of a transaction.
     */
    public static <T> Autopayment registerAutopayment(final Connection con, final int moduleId, final AbstractAutopaymentManager autopaymentManager,
            final int contractId, final ContractAutopaymentMode mode, final ThrowingFunction<Autopayment, T> registerFunction)
            throws Exception {

        Autopayment autopayment = autopaymentManager.getCurrentAutopayment(contractId);

        if (autopayment != null) {
            if (autopayment.getMode() != AutopaymentMode.OFF) {
                autopaymentManager.autopaymentOff(autopayment);
            }

            if (mode.getMode() != autopayment.getMode()) {
                autopayment.getPeriod().setLocalDateTimeTo(LocalDateTime.now());
                autopaymentManager.updateAutopayment(autopayment);
                autopayment = null;
            }
        } else if (mode.getMode() == AutopaymentMode.OFF) {
            throw new BGMessageException("Автоплатеж не подключен.", "autopayment.notFound");
        }

        if (autopayment == null) {
            autopayment = Autopayment.builder()
                .setContractId(contractId)
                .build();
        }

        if (mode.getMode() == AutopaymentMode.OFF) {
            autopayment.setMode(AutopaymentMode.OFF);
            autopayment.setModeData("");
            autopayment.setSum(BigDecimal.ZERO);
            autopayment.setPeriod(new PeriodWithTime(LocalDateTime.now(), null));
            autopayment.setAccessToken(null);
        } else {
            mode.toAutopayment(autopayment);
            // A null function skips the external registration, so the record is only stored
            // locally.
            if (registerFunction != null) {
                // регистрация в платежной системе
                registerFunction.applyThrows(autopayment);
            }
        }

        autopaymentManager.updateAutopayment(autopayment);

        return autopayment;
    }

    /**
     * Closes the open record with the current time and calls autopaymentOff whatever its mode.
     * Unlike registering OFF, no new OFF record is written, so afterwards the contract has no
     * current record. A contract without an open record is left as it is.
     */
    public static void unregisterAutopayment(final Connection con, final int moduleId, final AbstractAutopaymentManager autopaymentManager,
            final int contractId) throws Exception {

        Autopayment autopayment = autopaymentManager.getCurrentAutopayment(contractId);

        if (autopayment != null) {
            autopaymentManager.autopaymentOff(autopayment);

            autopayment.getPeriod().setLocalDateTimeTo(LocalDateTime.now());
            autopaymentManager.updateAutopayment(autopayment);
        }
    }
}
