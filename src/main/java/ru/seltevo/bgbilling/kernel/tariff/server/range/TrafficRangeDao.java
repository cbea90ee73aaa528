/*
 * Keeps per-contract traffic range totals in MySQL: a monthly summary table with counter, amount
 * and maxAmount per contract, tree node and range key, plus a per-month detail table holding one
 * amount per day. tableName and detailTableNamePrefix are never set here and must be filled in
 * before setCurrentMonth, which prepares the month-bound statements that add and addDetail reuse,
 * so it must run before add. add updates the summary row or inserts it, retrying on key clashes,
 * then does the same for the day row. get reads the newest summary row, report merges a month's
 * summary rows with their day rows, and clear deletes day rows.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.inet.common.bean.TrafficRangeDetail;
import ru.seltevo.bgbilling.modules.inet.common.bean.TrafficRangeDetailReport;
import ru.seltevo.bgbilling.modules.inet.common.bean.TrafficRangeDetailValue;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public abstract class TrafficRangeDao implements AutoCloseable {

    /**
     * Used for every statement, but close does not pass it to recycle, so the caller keeps
     * ownership of the connection.
     */
    private final Connection con;
    private final int moduleId;

    /**
     * Summary table name, concatenated unquoted into the SQL built by setCurrentMonth, get and
     * report, so it must be set before any of them.
     */
    protected String tableName;
    /**
     * Combined with a month and moduleId by ServerUtils.getModuleMonthTableName to name that
     * month's day-detail table.
     */
    protected String detailTableNamePrefix;

    /**
     * Reads the session variables that the update statement fills; it names no table, so it is
     * prepared once and stays valid across month changes.
     */
    private final PreparedStatement selectCounterAndAmountPS;
    private PreparedStatement updateAndSelectAmountPS;
    private PreparedStatement insertPS;
    private PreparedStatement updateDetailPS;
    private PreparedStatement insertDetailPS;

    /**
     * yy and mm are the year and 1-based month of month; nextYy and nextMm are read after the
     * calendar is moved to midnight on the first day of that month, and add matches summary rows
     * against either pair.
     */
    private java.util.Date month;
    private int yy, mm;
    private int nextYy, nextMm;

    public TrafficRangeDao(final Connection con, final int moduleId) throws BGException {
        this.con = con;
        this.moduleId = moduleId;

        try {
            selectCounterAndAmountPS = con.prepareStatement("SELECT @counter, @amount");
        }
        catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Switches the DAO to a month by recomputing the year/month fields and re-preparing the
     * month-bound statements, closing earlier ones first so repeated calls do not leave them open;
     * add uses these statements without a null check.
     */
    public void setCurrentMonth(final java.util.Date month) throws BGException {
        this.month = month;

        Calendar date = TimeUtils.convertDateToCalendar(this.month);
        yy = date.get(GregorianCalendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1: March reads as 2 and is stored as 3.
        mm = date.get(GregorianCalendar.MONTH) + 1;

        TimeUtils.clear_HOUR_MIN_MIL_SEC(date);

        date.set(Calendar.DAY_OF_MONTH, 1);

        nextYy = date.get(GregorianCalendar.YEAR);
        nextMm = date.get(GregorianCalendar.MONTH) + 1;

        try {
            if (insertPS != null) {
                insertPS.close();
            }
            if (updateDetailPS != null) {
                updateDetailPS.close();
            }
            if (insertDetailPS != null) {
                insertDetailPS.close();
            }
            if (updateAndSelectAmountPS != null) {
                updateAndSelectAmountPS.close();
            }

            // the updated row's counter and amount are stored in @counter and @amount, read back by selectCounterAndAmountPS
            updateAndSelectAmountPS = con.prepareStatement("UPDATE " + tableName + " SET counter=counter+1, amount=amount+?, maxAmount=? WHERE" +
                    " contractId=? AND treeNodeId=? AND rangeKey=? AND ((yy=? AND mm=?) OR (yy=? AND mm=?)) AND (@counter:=counter) IS NOT NULL AND (@amount:=amount) IS NOT NULL " +
                    " ORDER BY yy, mm" +
                    "");
            insertPS = con.prepareStatement("INSERT INTO " + tableName
                    + " (contractId, treeNodeId, rangeKey, counter, amount, maxAmount, yy, mm ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

            // The detail table is fixed here from month and moduleId, so every day row written by
            // addDetail goes to this month's table.
            String detailTableName = ServerUtils.getModuleMonthTableName(detailTableNamePrefix, month, moduleId);

            updateDetailPS = con.prepareStatement("UPDATE " + detailTableName
                    + " SET amount=amount+? WHERE contractId=? AND treeNodeId=? AND rangeKey=? AND day=?");
            insertDetailPS = con.prepareStatement(
                    "INSERT INTO " + detailTableName + " (contractId, treeNodeId, rangeKey, day, amount) VALUES (?, ?, ?, ?, ?)");
        }
        catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Adds delta to the current month's summary row for contractId and rangeKey and returns the
     * new counter, with the new amount written to to[0]. When no row matches, a row is inserted
     * with counter+1 and the caller's amount as its starting total. Example: a row with counter 4
     * and amount 100 plus delta 20 is stored as 5 and 120; the method returns 5 and sets to[0] to
     * 120.
     */
    public int add(final int contractId, final TrafficRangeKey rangeKey,
                   final int day,
                   final long delta,
                   final long[] to,
                   final long amount,
                   int counter,
                   final long maxAmount) throws BGException {
        boolean updated = false;
        int errors = 0;

        try {
            final PreparedStatement updatePS = this.updateAndSelectAmountPS;

            // Parameters are bound once, outside the loop, because each retry re-runs the same
            // update with identical values.
            updatePS.setLong(1, delta);
            updatePS.setLong(2, maxAmount);

            updatePS.setInt(3, contractId);
            updatePS.setLong(4, rangeKey.treeNodeId);
            updatePS.setLong(5, rangeKey.key);
            updatePS.setInt(6, yy);
            updatePS.setInt(7, mm);
            updatePS.setInt(8, nextYy);
            updatePS.setInt(9, nextMm);

            do {
                final int number = updatePS.executeUpdate();
                if (number > 0) {
                    updated = true;
                    // @counter and @amount are assigned while the WHERE is evaluated, before SET
                    // runs, so they hold the old values; adding 1 and delta here reproduces what
                    // was stored.
                    final ResultSet rs = selectCounterAndAmountPS.executeQuery();
                    if (rs.next()) {
                        counter = rs.getInt(1) + 1;
                        to[0] = rs.getLong(2) + delta;
                    } else {
                        // Fallback when the variables return no row: counter 0 and the delta as
                        // the amount.
                        counter = 0;
                        to[0] = delta;
                    }
                    rs.close();
                }

                if (!updated) {
                    try {
                        final PreparedStatement ps = this.insertPS;

                        ps.setInt(1, contractId);
                        ps.setLong(2, rangeKey.treeNodeId);
                        ps.setLong(3, rangeKey.key);
                        // The stored counter is counter+1, matching the counter++ below, so the
                        // row and the returned value agree.
                        ps.setLong(4, counter + 1);
                        ps.setLong(5, amount);
                        ps.setLong(6, maxAmount);
                        ps.setInt(7, yy);
                        ps.setInt(8, mm);

                        ps.executeUpdate();

                        counter++;
                        to[0] = amount;

                        updated = true;
                    } catch (final SQLException e) {
                        // integrity violation (row inserted concurrently): retry the update
                        if (e.getSQLState() != null && e.getSQLState().startsWith("23")) {
                            // SQLState class 23 is the standard integrity-constraint class, such
                            // as a duplicate primary key. errors goes from 0 to 11 over eleven
                            // clashes, each followed by another update attempt; the twelfth clash
                            // is rethrown and surfaces as BGException.
                            if (errors <= 10) {
                                errors++;
                            } else {
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    }
                }
            } while (!updated);

            // Runs only after the summary row was updated or inserted, and adds the same delta to
            // the day row.
            addDetail(contractId, rangeKey, day, delta);

            return counter;
        }
        catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Adds delta to the day row in the current month's detail table, or inserts delta as its first
     * amount when the row is missing. It applies the same retry rule as add: eleven integrity
     * clashes are retried and the twelfth is thrown to the caller.
     */
    private void addDetail(final int contractId,
                           final TrafficRangeKey rangeKey,
                           final int day,
                           final long delta) throws SQLException {
        boolean updated = false;
        int errors = 0;

        final PreparedStatement updatePS = this.updateDetailPS;
        updatePS.setLong(1, delta);
        updatePS.setInt(2, contractId);
        updatePS.setLong(3, rangeKey.treeNodeId);
        updatePS.setLong(4, rangeKey.key);
        updatePS.setLong(5, day);

        do {
            final int number = updatePS.executeUpdate();
            if (number > 0) {
                updated = true;
            }

            if (!updated) {
                try {
                    final PreparedStatement ps = this.insertDetailPS;
                    ps.setInt(1, contractId);
                    ps.setLong(2, rangeKey.treeNodeId);
                    ps.setLong(3, rangeKey.key);
                    ps.setLong(4, day);
                    ps.setLong(5, delta);

                    ps.executeUpdate();

                    updated = true;
                } catch (final SQLException e) {
                    if (e.getSQLState() != null && e.getSQLState().startsWith("23")) {
                        if (errors <= 10) {
                            errors++;
                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
            }
        } while (!updated);
    }

    /**
     * Creates the summary table and the day-detail table for date and mid when they are missing,
     * using the caller's con and stmt rather than this DAO's connection. The detail table name
     * comes from date and mid, not from the current month.
     */
    public void checkTables(final Connection con, final Statement stmt, final java.util.Date date, final int mid) throws SQLException {
        if (!ServerUtils.tableExists(con, tableName)) {
            // The primary key on contractId, treeNodeId, rangeKey, yy and mm makes a concurrent
            // second insert in add fail with SQLState 23, which triggers the retry. maxAmount
            // defaults to -1, and the table is hash-partitioned on contractId into 8 parts inside
            // a MySQL versioned comment.
            stmt.executeUpdate(
                    "CREATE TABLE `" + tableName + "` ( `contractId` INT NOT NULL, `treeNodeId` bigint(20) NOT NULL, `rangeKey` bigint(20) NOT NULL, `amount` bigint(20) NOT NULL, `counter` INT NOT NULL, `maxAmount` bigint(20) NOT NULL DEFAULT '-1', `yy` int(11) NOT NULL, `mm` int(11) NOT NULL," +
                            "PRIMARY KEY (`contractId`,`treeNodeId`,`rangeKey`,`yy`,`mm`) ) /*!50100 PARTITION BY HASH( contractId ) PARTITIONS 8*/"
            );
        }

        final String trafficRangeDetailTableName = ServerUtils.getModuleMonthTableName(detailTableNamePrefix, date, mid);
        if (!ServerUtils.tableExists(con, trafficRangeDetailTableName)) {
            stmt.executeUpdate(
                    "CREATE TABLE `" + trafficRangeDetailTableName + "` ( `contractId` INT NOT NULL, `treeNodeId` bigint(20) NOT NULL, `rangeKey` bigint(20) NOT NULL, `day` INT NOT NULL, `amount` bigint(20) NOT NULL, PRIMARY KEY `key`(`contractId`, `treeNodeId`, `rangeKey`, `day`) ) /*!50100 PARTITION BY HASH( contractId ) PARTITIONS 8*/"
            );
        }
    }

    /**
     * Deletes day-detail rows from dateFrom to dateTo inclusive, for the given contracts or for
     * all contracts when ctids is null; the summary table is not changed. Both dates are required
     * and must fall in one month, since only that month's table is addressed, by day number.
     * Example: 5 to 12 March deletes days 5 through 12 from March's table.
     */
    public void clear(final Set<Integer> ctids, final Date dateFrom, final Date dateTo) throws BGException {
        if (dateFrom == null || dateTo == null) {
            throw new BGIllegalArgumentException();
        }

        Calendar from = new GregorianCalendar();
        from.setTime(dateFrom);
        TimeUtils.clear_HOUR_MIN_MIL_SEC(from);

        Calendar to = new GregorianCalendar();
        to.setTime(dateTo);
        TimeUtils.clear_HOUR_MIN_MIL_SEC(to);

        // The dates are compared at month precision, so 31 January and 1 February differ and throw
        // BGIllegalArgumentException.
        if (TimeUtils.compare(from, to, Calendar.MONTH) != 0) {
            throw new BGIllegalArgumentException();
        }

        String detailTableName = ServerUtils.getModuleMonthTableName(detailTableNamePrefix, from.getTime(), moduleId);
        // One condition serves both statements, so each binds the same two day parameters at the
        // same positions.
        StringBuilder condition = new StringBuilder(32);
        condition.append(detailTableName).append(" WHERE");
        if (ctids != null) {
            condition.append(" contractId IN (").append(Utils.toString(ctids)).append(") AND");
        }
        condition.append(" day>=? AND day<=?");
        String querySelect = "SELECT contractId, treeNodeId, rangeKey, SUM(amount) FROM " + condition.toString();
        String queryDelete = "DELETE FROM " + condition.toString();

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psDelete = con.prepareStatement(queryDelete);) {

            psSelect.setInt(1, from.get(Calendar.DAY_OF_MONTH));
            psSelect.setInt(2, to.get(Calendar.DAY_OF_MONTH));

            psDelete.setInt(1, from.get(Calendar.DAY_OF_MONTH));
            psDelete.setInt(2, to.get(Calendar.DAY_OF_MONTH));

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    // rows are read but not processed
                }
            }

            psDelete.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    private PreparedStatement selectAmountPS = null;

    /**
     * Fills range from the newest summary row for the contract and key, ordered by yy and mm
     * descending, whatever the current month; range.delta is added to the stored amount. With no
     * row, counter and amount become 0 and maxAmount keeps its previous value.
     */
    public void get(final int contractId, final TrafficRangeKey rangeKey, final TrafficRange range) throws BGException {
        try {
            PreparedStatement ps = this.selectAmountPS;

            // Prepared lazily on the first call and then reused, so tableName is read only at that
            // moment.
            if (ps == null) {
                ps = this.selectAmountPS = this.con.prepareStatement(
                        "SELECT counter, amount, maxAmount FROM " + tableName +
                                " WHERE contractId=? AND treeNodeId=? AND rangeKey=? ORDER BY yy DESC, mm DESC LIMIT 1");
            }

            ps.setInt(1, contractId);
            ps.setLong(2, rangeKey.treeNodeId);
            ps.setLong(3, rangeKey.key);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                range.counter = rs.getInt(1);
                range.amount = rs.getLong(2) + range.delta;
                range.maxAmount = rs.getLong(3);
            } else {
                range.counter = 0;
                range.amount = 0;
            }
            rs.close();
        }
        catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Fills report's detail list for one contract and tree node with the summary rows of
     * dateFrom's year and month, ordered by rangeKey, each carrying its day entries from
     * dateFrom's to dateTo's day of month. treeNodeId is unboxed when bound, so null throws
     * NullPointerException.
     */
    public void report(int contractId, Long treeNodeId, Date dateFrom, Date dateTo, TrafficRangeDetailReport report) throws BGException {
        try {
            // The LinkedHashMap keeps the query's rangeKey order, which becomes the order of the
            // final list, and lets listDetail find entries by key.
            LinkedHashMap<Long, TrafficRangeDetailValue> valueMap = new LinkedHashMap<Long, TrafficRangeDetailValue>();

            PreparedStatement ps = con.prepareStatement("SELECT rangeKey, amount, counter, maxAmount FROM " + tableName
                    + " WHERE contractId=? AND treeNodeId=? AND yy=? AND mm=? ORDER BY rangeKey");

            Calendar calendar = new GregorianCalendar();
            calendar.setTime(dateFrom);
            int yy = calendar.get(GregorianCalendar.YEAR);
            int mm = calendar.get(GregorianCalendar.MONTH) + 1;
            int dayFrom = calendar.get(GregorianCalendar.DAY_OF_MONTH);

            // From here on calendar holds dateTo, and listDetail passes this calendar to
            // getHourOfDay.
            calendar.setTime(dateTo);
            int dayTo = calendar.get(GregorianCalendar.DAY_OF_MONTH);

            ps.setInt(1, contractId);
            ps.setLong(2, treeNodeId);
            ps.setLong(3, yy);
            ps.setLong(4, mm);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                long rangeKey = rs.getLong(1);
                long amount = rs.getLong(2);
                long maxAmount = rs.getLong(4);

                TrafficRangeDetailValue detailValue = new TrafficRangeDetailValue();
                detailValue.setRangeKey(rangeKey);
                detailValue.setAmount(amount);
                detailValue.setMaxAmount(maxAmount);

                valueMap.put(Long.valueOf(rangeKey), detailValue);
            }
            rs.close();
            ps.close();

            listDetail(contractId, treeNodeId, dateFrom, dayFrom, dayTo, calendar, valueMap);

            report.setDetailValueList(new ArrayList<TrafficRangeDetailValue>(valueMap.values()));
        }
        catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Attaches day entries to the map's values and returns without changes when the month's detail
     * table does not exist. Rows arrive sorted by rangeKey and then day, so each key's rows are
     * contiguous: on a key change a fresh list is set on the matching value, and rows whose key
     * has no summary entry are skipped.
     */
    private void listDetail(final int contractId, final long treeNodeId, final Date dateFrom, final int dayFrom, final int dayTo, final Calendar calendar,
            final LinkedHashMap<Long, TrafficRangeDetailValue> valueMap) throws BGException, SQLException {
        String tableName = ServerUtils.getModuleMonthTableName(detailTableNamePrefix, dateFrom, moduleId);
        if (!ServerUtils.tableExists(con, tableName)) {
            return;
        }

        PreparedStatement ps = con.prepareStatement("SELECT rangeKey, day, amount FROM " + tableName
                + " WHERE contractId=? AND treeNodeId=? AND day>=? AND day<=? ORDER BY rangeKey, day");
        ps.setInt(1, contractId);
        ps.setLong(2, treeNodeId);
        ps.setLong(3, dayFrom);
        ps.setLong(4, dayTo);

        // -1 marks that no key has been seen yet, so the first row starts a group.
        long currentRangeKey = -1;
        List<TrafficRangeDetail> currentValueList = null;

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            long rangeKey = rs.getLong(1);
            int day = rs.getInt(2);
            long amount = rs.getLong(3);

            if (currentRangeKey != rangeKey) {
                currentValueList = null;
                TrafficRangeDetailValue currentValue = valueMap.get(Long.valueOf(rangeKey));
                if (currentValue != null) {
                    currentValueList = new ArrayList<TrafficRangeDetail>();
                    currentValue.setDetailList(currentValueList);
                }
                currentRangeKey = rangeKey;
            }
            if (currentValueList == null) {
                continue;
            }

            TrafficRangeDetail detail = new TrafficRangeDetail();
            detail.setAmount(amount);
            detail.setDay(day);
            // The hour is derived from the range key together with the calendar by
            // TrafficRangeKey.getHourOfDay.
            detail.setHour(TrafficRangeKey.getHourOfDay(rangeKey, calendar));
            currentValueList.add(detail);
        }
        rs.close();
        ps.close();
    }

    /**
     * Passes the statements prepared by the constructor and setCurrentMonth to
     * ServerUtils.recycle; the month-bound ones are still null if setCurrentMonth never ran.
     */
    @Override
    public void close() {
        ServerUtils.recycle(selectCounterAndAmountPS, updateAndSelectAmountPS, insertPS, updateDetailPS, insertDetailPS);
    }
}
