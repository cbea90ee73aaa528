package ru.seltevo.bgbilling.kernel.log.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.log.common.bean.ConnectionLogEntry;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Operations with {@link ConnectionLogEntry}.
 */
public class ConnectionLogEntryDao extends BGLogger implements AutoCloseable {

    private final ConnectionSet connectionSet;
    private final int mid;
    private Connection con;
    private String updateLastTableName;
    private PreparedStatement updatePS;

    /**
     * @param connectionSet connection set.
     * @param mid module id.
     */
    public ConnectionLogEntryDao(ConnectionSet connectionSet, int mid) {
        this.connectionSet = connectionSet;
        this.mid = mid;
    }

    /**
     * Get from {@link java.sql.ResultSet}.
     *
     * @param rs result.
     * @return requested object
     * @throws SQLException if an error occurs while working with the SQL database
     */
    protected ConnectionLogEntry getFromRS(ResultSet rs) throws SQLException, BGException {
        ConnectionLogEntry result = new ConnectionLogEntry();

        result.setId(rs.getInt("id"));
        result.setApplicationId(rs.getInt("applicationId"));
        result.setDeviceId(rs.getInt("deviceId"));
        result.setDevicePort(rs.getInt("devicePort"));
        result.setConnectionId(rs.getInt("connectionId"));
        result.setTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("time")));
        result.setAcctSessId(rs.getString("acctSessId"));
        result.setLogType(rs.getInt("type"));
        result.setRequestDataLogId(rs.getInt("requestDataLogId"));
        result.setRequestChunkId(rs.getInt("requestChunkId"));
        result.setRequestPosition(rs.getInt("requestPosition"));
        result.setResponseDataLogId(rs.getInt("responseDataLogId"));
        result.setResponseChunkId(rs.getInt("responseChunkId"));
        result.setResponsePosition(rs.getInt("responsePosition"));
        result.setIdentifier(rs.getString("identifier"));

        return result;
    }

    /**
     * Update ConnectionLogEntry.
     *
     * @param entry state.
     * @throws BGException if an error occurs while working with the SQL database
     */
    public void update(ConnectionLogEntry entry) throws BGException {
        // Inserts a new row; it never modifies an existing one. Does not commit.
        try {
            updateImpl(entry, false);
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Update ConnectionLogEntry.
     *
     * @param entry  state.
     * @param commit after update call commit.
     * @throws BGException if an error occurs while working with the SQL database
     */
    public void update(ConnectionLogEntry entry, boolean commit) throws BGException {
        try {
            updateImpl(entry, commit);
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Update ConnectionLogEntry.
     *
     * @param entry  state.
     * @param commit after update call commit.
     * @throws BGException if an error occurs while working with the SQL database
     */
    protected void updateImpl(ConnectionLogEntry entry, boolean commit) throws BGException, SQLException {
        Date time = entry.getTime();
        String tableName = ServerUtils.getModuleMonthTableName("connection_log_entry", time, mid);

        PreparedStatement ps;
        // The insert statement is cached per month table. It is only re-prepared when an entry's
        // time falls in a different month than the previous insert, so entries alternating between
        // months re-prepare it every call.
        if (tableName.equals(updateLastTableName)) {
            ps = updatePS;
        } else {
            updateLastTableName = null;
            if (updatePS != null)
                updatePS.close();
            updatePS = null;

            // The connection is taken once and reused for every later month table until close()
            // clears it.
            if (con == null) {
                con = connectionSet.getTrashConnection(tableName, 1);
            }

            // Creates the month table the first time it is written. Tables that exist but lack the
            // identifier column are migrated in place, and the index is rebuilt so that it
            // includes identifier.
            if (!ServerUtils.tableExists(con, tableName)) {
                Statement stmt = con.createStatement();

                stmt.executeUpdate("CREATE TABLE " + tableName + " ( " + //
                        "`id` int(11) NOT NULL auto_increment, " + //
                        " `applicationId` INT  NOT NULL, " + //
                        " `deviceId` INT  NOT NULL, " + //
                        " `devicePort` INT  NOT NULL, " + //
                        " `connectionId` BIGINT  NOT NULL, " + //
                        " `time` DATETIME  NOT NULL, " + //
                        " `acctSessId` VARCHAR(50)  NOT NULL, " + //
                        " `type` INT  NOT NULL, " + //
                        " `requestDataLogId` INT  NOT NULL, " + //
                        " `requestChunkId` INT  NOT NULL, " + //
                        " `requestPosition` INT  NOT NULL, " + //
                        " `responseDataLogId` INT  NOT NULL, " + //
                        " `responseChunkId` INT  NOT NULL, " + //
                        " `responsePosition` INT  NOT NULL, " + //
                        "`identifier` VARCHAR(50) NULL, " + //
                        "PRIMARY KEY `id` " + //
                        " (`id`, `deviceId`), " + //
                        "KEY `app-dev-con`" + //
                        "(`deviceId`, `time`, `connectionId`, `acctSessId`, `identifier`)" + //
                        ")" + //
                        "/*!50100 PARTITION BY HASH( deviceId ) PARTITIONS 8*/");

                stmt.close();
            } else if (!ServerUtils.columnExist(con, tableName, "identifier")) {
                Statement stmt = con.createStatement();

                stmt.executeUpdate("ALTER TABLE " + tableName +
                        " ADD COLUMN `identifier` VARCHAR(50) NULL " +
                        ", DROP INDEX `app-dev-con`" +
                        ", ADD INDEX `app-dev-con` (`deviceId`, `time`, `connectionId`, `acctSessId`, `identifier`)");
                stmt.close();
            }

            ps = updatePS = con.prepareStatement("INSERT INTO " + tableName +
                    " (applicationId, deviceId, devicePort, connectionId, time, acctSessId, type, requestDataLogId, requestChunkId, "
                    + "requestPosition, responseDataLogId, responseChunkId, responsePosition, identifier)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 1);

            updateLastTableName = tableName;
        }

        ps.setInt(1, entry.getApplicationId());
        ps.setInt(2, entry.getDeviceId());
        ps.setInt(3, entry.getDevicePort());
        ps.setLong(4, entry.getConnectionId());
        ps.setTimestamp(5, TimeUtils.convertDateToTimestamp(entry.getTime()));
        ps.setString(6, entry.getAcctSessId());
        ps.setInt(7, entry.getLogType());
        ps.setInt(8, entry.getRequestDataLogId());
        ps.setInt(9, entry.getRequestChunkId());
        ps.setInt(10, entry.getRequestPosition());
        ps.setInt(11, entry.getResponseDataLogId());
        ps.setInt(12, entry.getResponseChunkId());
        ps.setInt(13, entry.getResponsePosition());
        ps.setString(14, entry.getIdentifier());
        ps.executeUpdate();

        // Writes the generated id back into the caller's entry, so the entry can later be
        // addressed by deviceId + id.
        entry.setId(ServerUtils.lastInsertId(ps));

        // Commits only on request and only when auto-commit is off; otherwise the insert stays in
        // the open transaction on the shared connection.
        if (commit && !con.getAutoCommit()) {
            con.commit();
        }
    }

    /**
     * Update ConnectionLogEntry response coords.
     *
     * @param time     time.
     * @param deviceId entry device id.
     * @param id       entry id.
     * @param coords   response coords.
     * @throws BGException if an error occurs while working with the SQL database
     */
    public void updateResponseCoords(Date time, int deviceId, int id, int[] coords) throws BGException, SQLException {
        // Looks up the table from time, so time must fall in the same month as the original entry.
        // If that month's table is missing, the call does nothing.
        String tableName = ServerUtils.getModuleMonthTableName("connection_log_entry", time, mid);
        Connection con = connectionSet.getTrashConnection(tableName, 1);
        if (!ServerUtils.tableExists(con, tableName))
            return;

        PreparedStatement ps = con.prepareStatement("UPDATE " + tableName
                + " SET responseDataLogId=?, responseChunkId=?, responsePosition=? WHERE deviceId=? AND id=?");
        // coords must hold at least three values: data log id, chunk id, position.
        ps.setInt(1, coords[0]);
        ps.setInt(2, coords[1]);
        ps.setInt(3, coords[2]);
        ps.setInt(4, deviceId);
        ps.setInt(5, id);
        ps.executeUpdate();

        ps.close();
    }

    /**
     * Returns all ConnectionLogEntry.
     *
     * @param timeFrom    this is the start time of the time period.
     * @param timeTo      this is the end time of the time period.
     * @param deviceId    device id.
     * @param devicePort  port.
     * @param acctSessId  acct sess id.
     * @param connectionId connection id.
     * @param identifier  identifier.
     * @return List of the entry with the exception of their DataLog and Chunk
     * @throws BGException if an error occurs while working with the SQL database
     */
    public List<ConnectionLogEntry> list(Date timeFrom, Date timeTo, int deviceId, int devicePort, String acctSessId, long connectionId, String identifier)
            throws BGException {
        List<ConnectionLogEntry> result = new ArrayList<>();

        try {
            Calendar calendar = new GregorianCalendar();

            // A null timeTo means "up to now", and it is not shifted by the extra 3 s. timeFrom
            // has no such fallback and must not be null.
            if (timeTo == null) {
                timeTo = new Date();
            } else {
                calendar.setTime(timeTo);
                calendar.add(Calendar.SECOND, 3);
                timeTo = calendar.getTime();
            }

            // Window edges: timeTo (if given) is moved 3 s later, then timeToExt adds another 15
            // s; timeFromExt is timeFrom minus 3 s. So for timeFrom 12:00:00 and timeTo 12:10:00,
            // the session match covers 11:59:57 to 12:00:00 and the connectionId match covers
            // 11:59:57 to 12:10:18.
            calendar.setTime(timeTo);
            calendar.add(Calendar.SECOND, 15);
            Date timeToExt = calendar.getTime();
            calendar.setTime(timeFrom);
            calendar.add(Calendar.SECOND, -3);
            Date timeFromExt = calendar.getTime();

            TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            // Walks month by month from the first day of timeFrom's month (after the 3 s shift) up
            // to timeTo, so a range crossing a month boundary reads every monthly table, e.g. from
            // the 30th of one month to the 2nd of the next reads two tables. Months whose table
            // does not exist are skipped.
            while (!calendar.getTime().after(timeTo)) {
                String tableName = ServerUtils.getModuleMonthTableName("connection_log_entry", calendar.getTime(), mid);
                Connection con = connectionSet.getTrashConnection(tableName, 2);

                if (ServerUtils.tableExists(con, tableName)) {
                    // First branch: entries near timeFrom of type 1 that match by acctSessId, or
                    // by devicePort when the stored session id is empty, or by identifier. Second
                    // branch: any entry in the wider window with this connectionId. Both branches
                    // are limited to the one deviceId.
                    PreparedStatement ps = con.prepareStatement("SELECT * FROM " + tableName + " WHERE deviceId=? AND (" + //
                            "(time>=? AND time<=? AND (acctSessId=? OR ((acctSessId IS NULL OR acctSessId='') AND devicePort=?) OR (identifier IS NOT NULL && identifier=?) ) AND type=?) OR " + //
                            "(time>=? AND time<=? AND connectionId=?))");

                    ps.setInt(1, deviceId);
                    ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(timeFromExt));
                    ps.setTimestamp(3, TimeUtils.convertDateToTimestamp(timeFrom));
                    ps.setString(4, acctSessId);
                    ps.setInt(5, devicePort);
                    ps.setString(6, identifier);
                    // The second branch is not filtered by type, so it can return entries of other
                    // types.
                    ps.setInt(7, 1);
                    ps.setTimestamp(8, TimeUtils.convertDateToTimestamp(timeFromExt));
                    ps.setTimestamp(9, TimeUtils.convertDateToTimestamp(timeToExt));
                    ps.setLong(10, connectionId);

                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        result.add(getFromRS(rs));
                    }

                    rs.close();
                    ps.close();
                }

                calendar.add(Calendar.MONTH, 1);
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }

        return result;
    }

    /**
     * Get ConnectionLogEntry.
     *
     * @param deviceId entry device id.
     * @param date     entry date.
     * @param id       entry id.
     * @throws BGException if an error occurs while working with the SQL database
     */
    public ConnectionLogEntry get(int deviceId, Date date, int id) throws BGException {
        ConnectionLogEntry result = null;
        try {
            // Unlike list, this does not check that the table exists, so a month with no table
            // makes the query fail with BGException.
            String tableName = ServerUtils.getModuleMonthTableName("connection_log_entry", date, mid);
            Connection con = connectionSet.getTrashConnection(tableName, 2);

            PreparedStatement ps = con.prepareStatement("SELECT * FROM " + tableName + " WHERE deviceId=? AND id=?");
            ps.setInt(1, deviceId);
            ps.setInt(2, id);

            ResultSet rs = ps.executeQuery();
            // deviceId + id is the primary key, so at most one row matches. null means not found.
            while (rs.next()) {
                result = getFromRS(rs);
            }

            rs.close();
            ps.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }

        return result;
    }

    /**
     * Returns all ConnectionLogEntry with the given connection id.
     *
     * @param date         date of the month table.
     * @param connectionId connection id.
     * @return list of the entries
     * @throws BGException if an error occurs while working with the SQL database
     */
    public List<ConnectionLogEntry> getByConnectionId(Date date, int connectionId) throws BGException {
        List<ConnectionLogEntry> result = new ArrayList<>();

        try {
            String tableName = ServerUtils.getModuleMonthTableName("connection_log_entry", date, mid);
            Connection con = connectionSet.getTrashConnection(tableName, 2);

            // Reads only the single month table for date, so entries of the same connection stored
            // in other months are not returned.
            PreparedStatement ps = con.prepareStatement("SELECT * FROM " + tableName + " WHERE connectionId=?");
            ps.setLong(1, connectionId);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ConnectionLogEntry entry = getFromRS(rs);
                result.add(entry);
            }

            rs.close();
            ps.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    @Override
    public void close() {
        // Resets the cache so the next insert prepares a new statement. The connection itself is
        // only dropped, not closed, because it comes from the connection set.
        updateLastTableName = null;
        if (updatePS != null) {
            try {
                updatePS.close();
            } catch (SQLException e) {
                getLogger().error("error close ConnectionLogEntryDao", e);
            }
            updatePS = null;
        }
        con = null;
    }
}
