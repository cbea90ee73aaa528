/*
 * Reads and writes rows of the contract_tariff_option table, where each row ties a tariff option
 * to a contract for the period from time_from to time_to. The list methods build full
 * ContractTariffOption objects through getFromRS and can join in the option title. The realtime
 * methods build lightweight ContractTariffOptionList period sets, either for one contract, grouped
 * per contract, or with hour-rounded bounds. updateImpl inserts a full row for a new entity, or
 * changes only the closing fields of an existing one. That update carries a state guard, so a
 * repeated deactivation or a reactivation the guard does not allow throws instead of silently
 * doing nothing.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Дао для 'ContractTariffOption'.
 *
 */
public class ContractTariffOptionDao extends AbstractIdDao<ContractTariffOption> {

    public ContractTariffOptionDao(Connection con) {
        super(con, 0, "contract_tariff_option");
    }

    /**
     * Возвращает список подключённых на момент 'timeFor' опций
     * для договора с id 'cid'.
     *
     * @param cid     идентификатор договора
     * @param timeFor время в которое еще активна
     * @return список подключённых на момент timeFor опций
     *         для договора с id cid
     */
    public List<ContractTariffOption> list(int cid, Date timeFor) throws SQLException {
        // Defaults to current, not historical, rows and keeps rows whose period has zero length.
        return list(cid, timeFor, false, true);
    }

    /**
     * With history false it keeps rows still open or ending at or after timeFor. With history true
     * it keeps only rows closed before timeFor. If timeFor is null, no time filter and no second
     * parameter are added. If inactivated is false, rows whose time_to is not after time_from are
     * dropped. Example: with timeFor at 12:00, a row ending at 11:00 appears only in history mode,
     * and a row ending at 12:00 appears only in current mode.
     */
    public List<ContractTariffOption> list(int cid, Date timeFor, boolean history, boolean inactivated) throws SQLException {
        List<ContractTariffOption> result = new ArrayList<>();
        String condition = "SELECT cto.*, `to`.title FROM contract_tariff_option AS cto "
        + "LEFT JOIN tariff_option AS `to` ON cto.option_id=`to`.id "
        + "WHERE cto.cid=? ";
        if (timeFor != null) {
            // Both branches use a single placeholder, so parameter 2 means the same thing
            // whichever branch is chosen.
            condition += "AND (cto.time_to IS " + (history ? "NOT NULL AND ?>cto.time_to) " : "NULL OR ?<=cto.time_to) ");
        }
        if (!inactivated) {
            // A closed row whose time_to is not later than its time_from never had an active
            // period, and this clause drops it.
            condition += "AND (cto.time_to IS NULL OR cto.time_from<cto.time_to) ";
        }
        condition += "ORDER BY time_from";

        try (PreparedStatement ps = con.prepareStatement(condition)) {
            ps.setInt(1, cid);
            if (timeFor != null) {
                // Parameter 2 is bound only when the time clause added its placeholder. Binding it
                // without that placeholder would make the statement fail.
                ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(timeFor));
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The title is loaded because only this query selects `to`.title. Because the
                    // join is LEFT, the title can be null when no tariff_option row matches.
                    result.add(getFromRS(rs, true));
                }
            }
        }
        return result;
    }

    /**
     * Возвращает список подключённых услуг ASAP, для обнавления/загрузки тарифного плана
     * для абонента для договора cid
     *
     * @param contractId идентификатор договора
     * @param fromTime   время с которого загружать услуги ASAP
     * @throws SQLException
     * @return список время - действующих услуг ASAP
     */
    public ContractTariffOptionList getContractRealtimeTariffOptionList(final int contractId, final Date fromTime) throws SQLException {
        return getContractRealtimeTariffOptionList(con, contractId, fromTime);
    }

    /**
     * The method is static so code that holds only a connection can build the set. It keeps open
     * rows, and closed rows of positive length that end at or after fromTime, ordered by start
     * time.
     */
    public static ContractTariffOptionList getContractRealtimeTariffOptionList(final java.sql.Connection con, final int contractId, final Date fromTime) throws SQLException {

        final List<ContractTariffOptionList.OptionItem> result = new ArrayList<ContractTariffOptionList.OptionItem>();

        final String query = "SELECT time_from, time_to, option_id, id FROM contract_tariff_option WHERE cid=? AND (time_to IS NULL OR (?<=time_to AND time_from<time_to)) ORDER BY time_from";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(fromTime));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Column indexes follow the SELECT order: option_id is 3, row id is 4, and
                    // time_from and time_to are 1 and 2.
                    result.add(new ContractTariffOptionList.OptionItem(rs.getInt(3), rs.getInt(4), rs.getTimestamp(1), rs.getTimestamp(2)));
                }
            }
        }
        return new ContractTariffOptionList(result);
    }

    /**
     * Возвращает map услуг ASAP, для обнавления/загрузки тарифного плана
     * для абонента для договора cid
     *
     * @param fromTime время с которого загружать услуги ASAP
     * @throws SQLException
     * @return список время - действующих услуг ASAP
     */
    public Map<Integer, ContractTariffOptionList> getContractRealtimeTariffOptionListMap(final Date fromTime) throws SQLException {

        final Map<Integer, ContractTariffOptionList> result = new HashMap<Integer, ContractTariffOptionList>();

        // The period filter is the same as in the single-contract version, but it covers all
        // contracts. Ordering by cid first keeps each contract's rows next to each other, which
        // the grouping loop relies on.
        final String query = "SELECT time_from, time_to, option_id, id, cid FROM contract_tariff_option WHERE time_to IS NULL OR (?<=time_to AND time_from<time_to) ORDER BY cid, time_from";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(fromTime));
            // A value of 0 means no group has started yet. Only positive contract ids are ever
            // stored in the map.
            int curContractId = 0;
            List<ContractTariffOptionList.OptionItem> optionItems = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int contractId = rs.getInt("cid");
                    // When cid changes, the finished group is stored and a fresh list is started.
                    // Example: for rows with cid 5, 5, 7, the change at the third row stores 5
                    // with two items.
                    if (curContractId != contractId) {
                        if (curContractId > 0) {
                            result.put(curContractId, new ContractTariffOptionList(optionItems));
                        }

                        optionItems = new ArrayList<>();
                        curContractId = contractId;
                    }

                    optionItems.add(new ContractTariffOptionList.OptionItem(rs.getInt(3), rs.getInt(4), rs.getTimestamp(1), rs.getTimestamp(2)));
                }

                // The loop stores a group only when cid changes, so the last group is stored here.
                // An empty result set leaves the map empty.
                if (curContractId > 0) {
                    result.put(curContractId, new ContractTariffOptionList(optionItems));
                }
            }
        }

        return result;
    }

    /**
     * Возвращает список подключённых услуг ASAP, для обнавления/загрузки тарифного плана
     * для абонента для договора cid
     *
     * @param cid      идентификатор договора
     * @param fromTime время с которого загружать услуги ASAP
     * @throws SQLException
     * @return список время - действующих услуг ASAP
     */
    public ContractTariffOptionList getRoundContractRealtimeTariffOptionList(final int cid, final Date fromTime) throws SQLException {
        return getRoundContractRealtimeTariffOptionList(con, cid, fromTime);
    }

    /**
     * The query matches getContractRealtimeTariffOptionList, but bounds become millis here: the
     * start is rounded down to a whole hour and the end is pulled back by 1 ms. Example: a start
     * of 10:25:13 becomes 10:00:00.000, and an end of 12:00:00.000 becomes 11:59:59.999.
     */
    public static ContractTariffOptionList getRoundContractRealtimeTariffOptionList(final java.sql.Connection con, final int cid, final Date fromTime) throws SQLException {

        final List<ContractTariffOptionList.OptionItem> result = new ArrayList<ContractTariffOptionList.OptionItem>();

        final StringBuilder query = new StringBuilder();
        query.append("SELECT time_from, time_to, option_id, id FROM ").append("contract_tariff_option");
        query.append(" WHERE cid=? AND (time_to IS NULL OR (?<=time_to AND time_from<time_to)) ORDER BY time_from");

        try (PreparedStatement ps = con.prepareStatement(query.toString())) {
            ps.setInt(1, cid);
            ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(fromTime));
            try (ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    final Timestamp from = rs.getTimestamp(1);
                    final Timestamp to = rs.getTimestamp(2);

                    // The rounding is done on epoch millis, so it snaps to hour boundaries counted
                    // from the epoch. A null start becomes 0.
                    final long timeFrom = from != null ? (from.getTime() - from.getTime() % 3600000L) : 0;
                    // A null end becomes 0, which containsMillis treats as having no end.
                    final long timeTo = to != null ? to.getTime() - 1 : 0; // без вычитания, следующий час тоже попадёт в выборку

                    result.add(new ContractTariffOptionList.OptionItem(rs.getInt(3), rs.getInt(4), timeFrom, timeTo));
                }
            }
        }
        return new ContractTariffOptionList(result);
    }

    /**
     * The user title comes from UserMap and is an empty string when the user is unknown. The
     * option title is read from to.title only when titleLoad is set, because only the joined query
     * returns that column.
     */
    private ContractTariffOption getFromRS(ResultSet rs, boolean titleLoad) throws SQLException {
        int userId = rs.getInt("uid");
        return ContractTariffOption.builder()
            .setId(rs.getInt("id"))
            .setContractId(rs.getInt("cid"))
            .setTimeFrom(TimeUtils.convertTimestampToDate(rs.getTimestamp("time_from")))
            .setTimeTo(TimeUtils.convertTimestampToDate(rs.getTimestamp("time_to")))
            .setOptionId(rs.getInt("option_id"))
            .setOptionComment(rs.getString("option_comment"))
            .setActivatedMode(rs.getInt("activated_mode"))
            .setActivatedTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("activated_time")))
            .setDeactivatedTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("deactivated_time")))
            .setChargeId(rs.getInt("charge_id"))
            .setSum(rs.getBigDecimal("summa"))
            .setUserId(userId)
            .setUserTitle(Optional.ofNullable(UserMap.getUser(userId))
                                           .map(IdTitle::getTitle)
                                           .orElse(""))
            .setOptionTitle(titleLoad ? rs.getString("to.title") : "")
            .build();
    }

    @Override
    protected ContractTariffOption getFromRS(ResultSet rs) throws SQLException {
        // Generic base-class queries do not join tariff_option, so no title is read here.
        return getFromRS(rs, false);
    }

    @Override
    public void update(ContractTariffOption ito) throws SQLException {
        super.update(ito);
    }

    /**
     * This calls updateImpl directly with the caller's guard choice instead of going through the
     * base update.
     */
    public void update(ContractTariffOption ito, boolean updateDeactivated) throws SQLException {
        updateImpl(ito, updateDeactivated);
    }

    @Override
    protected void updateImpl(final ContractTariffOption ito) throws SQLException {
        // The default guards against closing an option that is already closed.
        updateImpl(ito, true);
    }

    /**
     * A positive id means update; otherwise the entity is inserted. A non-null timeTo means the
     * option is being closed. When closing with updateDeactivated set, only open rows match. When
     * closing without it, no guard is added. When reopening (timeTo null), only rows that are both
     * closed and carry a deactivated_time match.
     */
    protected void updateImpl(final ContractTariffOption ito, boolean updateDeactivated) throws SQLException {
        boolean isUpdate = ito.getId() > 0;
        boolean isDeactivated = ito.getTimeTo() != null;
        final String WHERE =
                isDeactivated ? (updateDeactivated ? " AND time_to IS NULL" : "")
                              : " AND (time_to IS NOT NULL AND deactivated_time IS NOT NULL)";

        // An update touches only the closing fields, uid and comment. An insert writes every
        // column.
        final String fields = (isUpdate ? "time_to=?, deactivated_time=?, uid=?, option_comment=?" : "cid=?, time_from=?, time_to=?, option_id=?, activated_mode=?,"
                                                                                                     + " activated_time=?, deactivated_time=?, charge_id=?, summa=?, uid=?, option_comment=?");
        final String condtion = (isUpdate ? " WHERE id=?" + WHERE : "");
        final String query = (isUpdate ? "UPDATE " : "INSERT INTO ") + "contract_tariff_option" + " SET " + fields + condtion;
        // Generated keys are requested so that lastInsertId can read the new id after an insert.
        try (PreparedStatement ps = con.prepareStatement(query, java.sql.Statement.RETURN_GENERATED_KEYS)) {
            int num = 1;
            // Если опция уже деактивирована/неактивирована, и мы пытаемся сделать это еще раз, ps не сделает ни чего.
            if (isUpdate) {
                ps.setTimestamp(num++, TimeUtils.convertDateToTimestamp(ito.getTimeTo()));
                // When closing, deactivated_time is set to the same moment as time_to. When
                // reopening, time_to is written as null and the entity's own deactivated time is
                // kept.
                ps.setTimestamp(num++, TimeUtils.convertDateToTimestamp(isDeactivated ? ito.getTimeTo() : ito.getDeactivatedTime()));
                ps.setInt(num++, ito.getUserId());
                ps.setString(num++, ito.getOptionComment());
                // The id is bound last because WHERE id=? follows the four SET placeholders.
                ps.setInt(num++, ito.getId());

                // Zero affected rows means the guard or the id did not match. A missing id gives
                // the same message as a guard failure.
                if (ps.executeUpdate() == 0) {
                    throw new BGRuntimeException(
                        (isDeactivated ? "Опция уже деактивирована!" : "Эту опцию нельзя реактивировать!")
                    );
                }
            } else {
                num = 1;
                ps.setInt(num++, ito.getContractId());
                ps.setTimestamp(num++, TimeUtils.convertDateToTimestamp(ito.getTimeFrom()));
                ps.setTimestamp(num++, TimeUtils.convertDateToTimestamp(ito.getTimeTo()));
                ps.setInt(num++, ito.getOptionId());
                ps.setInt(num++, ito.getActivatedMode());
                ps.setTimestamp(num++, TimeUtils.convertDateToTimestamp(ito.getActivatedTime()));
                ps.setTimestamp(num++, TimeUtils.convertDateToTimestamp(ito.getDeactivatedTime()));
                ps.setInt(num++, ito.getChargeId());
                ps.setBigDecimal(num++, ito.getSum());
                ps.setInt(num++, ito.getUserId());
                ps.setString(num++, ito.getOptionComment());

                ps.executeUpdate();
                // The generated id is written back into the caller's entity.
                ito.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }
}
