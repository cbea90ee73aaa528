/*
 * Records dynamic IP address subscriptions for one module in a per-module table. occupie inserts
 * an open row with timeTo NULL, free stamps timeTo on the matching open row, and listRuntime reads
 * the rows still open for a resource. checkTables creates and seeds the table on first use. free
 * also queues a background move onto a single static worker thread; move copies each closed row
 * into a monthly table chosen by its timeFrom and then deletes it from the main table.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.inet.IpAddress;

public class IpResourceDynSubscriptionDao extends BGLogger {
    /**
     * Caller's connection, used by occupie, free and listRuntime; the background move takes its
     * own pooled connection instead.
     */
    private final Connection con;
    private final int moduleId;
    /**
     * Module-specific name of the main table, built once in the constructor from the base name and
     * moduleId; the queries and free's background task all use it.
     */
    private String tableName;

    public IpResourceDynSubscriptionDao(Connection con, int moduleId) {
        this.con = con;
        this.moduleId = moduleId;
        tableName = ServerUtils.getModuleTableName("inv_ip_resource_subscription_dyn", moduleId);
    }

    /**
     * Creates a monthly archive table with the main table's columns except connectionId, which
     * matches the column list move copies; IF NOT EXISTS makes a repeated call harmless.
     */
    private static void createTable(Connection con, String tableName) throws SQLException {
        try (Statement stmt = con.createStatement()) {
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
                    "\t\t  `id` bigint NOT NULL AUTO_INCREMENT," +
                    "\t\t  `ipResourceId` int(11) NOT NULL," +
                    "\t\t  `address` varbinary(24) NOT NULL," +
                    "\t\t  `timeFrom` datetime NOT NULL," +
                    "\t\t  `timeTo` datetime," +
                    "\t\t  `subscriberId` int(11) NOT NULL," +
                    "\t\t  `subscriberType` int(11) NOT NULL," +
                    "\t\t  `subscriberTitle` varchar(150) NOT NULL," +
                    "\t\t  PRIMARY KEY (`id`)," +
                    "\t\t  KEY `ip` (`ipResourceId`,`address`) ," +
                    "\t\t  KEY `period` (`timeFrom`,`timeTo`) ," +
                    "\t\t  KEY `subscriber` (`subscriberId`)" +
                    ")");
        }
    }

    /**
     * Opens a subscription. If the main table is absent it is created and seeded first, then one
     * row is inserted with timeTo left NULL, and the generated id of that row is returned.
     */
    public long occupie(int ipResourceId, long connectionId, byte address[], Date timeFrom, int subscriberType, int subscriberId, String subscriberTitle) throws BGException {

        try {
            if (!ServerUtils.tableExists(con, tableName)) {
                checkTables(con, moduleId);
            }

            String query = "INSERT INTO " + tableName +
                    " (ipResourceId, connectionId, address, timeFrom, subscriberType, subscriberId, subscriberTitle) VALUES (?, ?, ?, ?, ?, ?, ?)";

            PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, ipResourceId);
            ps.setLong(2, connectionId);
            ps.setBytes(3, address);
            ps.setTimestamp(4, TimeUtils.convertDateToTimestamp(timeFrom));
            ps.setInt(5, subscriberType);
            ps.setInt(6, subscriberId);
            ps.setString(7, subscriberTitle);
            ps.executeUpdate();
            long id = ServerUtils.lastInsertLongId(ps);
            ps.close();
            return id;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Static single-thread pool, so moves queued by every instance and module run one at a time,
     * never in parallel.
     */
    private static final ExecutorService SERVICE = Executors.newFixedThreadPool(1);

    /**
     * Sets timeTo on the open row that matches all five key values and returns that row's id. It
     * returns 0, logged at info level, when no open row matches. A connectionId divisible by 100
     * also queues a background move of closed rows.
     */
    public long free(int ipResourceId, long connectionId, byte address[], Date timeTo, int subscriberType, int subscriberId) throws BGException {
        if(getLogger().isDebugEnabled()) {
            getLogger().debug("free: connectionId= " + connectionId + "; address=" + IpAddress.toString(address));
        }

        //переносим закрытые записи в помесячные таблицы, когда connectionId кратен 100
        if(connectionId % 100 == 0) {
            // Example: connectionId 300 queues a move and 301 does not; the move runs later on the
            // worker thread and does not delay this call.
            SERVICE.execute(new Runnable() {
                @Override
                public void run() {
                    // The task runs off the caller's thread, so it takes its own pooled connection
                    // and returns it in finally; with autocommit off, move's commits decide what
                    // is persisted.
                    Connection con = Setup.getSetup().getDBConnectionFromPool();
                    try {
                        con.setAutoCommit(false);
                        getLogger().debug("Move old from inv_ip_resource_subscription_dyn_" + moduleId);
                        move(con, moduleId, tableName);
                        con.commit();
                        getLogger().debug("End move old from inv_ip_resource_subscription_dyn_" + moduleId);
                    } catch (SQLException ex) {
                        // Failures are only logged, because free has already returned by the time
                        // the task runs.
                        error(ex);
                    } finally {
                        ServerUtils.closeConnection(con);
                    }
                }
            });
        }

        String querySelect = "SELECT id FROM " + tableName +
                " WHERE connectionId=? AND subscriberId=? AND subscriberType=? AND ipResourceId=? AND timeTo IS NULL AND address=?";

        String queryUpdate = "UPDATE " + tableName + " SET timeTo=? WHERE id=?";
        long subscriptionId = 0;
        try (PreparedStatement psSelect = con.prepareStatement(querySelect); PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {

            int index = 1;

            psSelect.setLong(index++, connectionId);
            psSelect.setInt(index++, subscriberId);
            psSelect.setInt(index++, subscriberType);
            psSelect.setInt(index++, ipResourceId);
            psSelect.setBytes(index++, address);
            // If several open rows match, each is read and the last one the database returns wins;
            // only that row is closed.
            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    subscriptionId = rs.getLong(1);
                }
            }

            if (subscriptionId > 0) {
                psUpdate.setTimestamp(1, TimeUtils.convertDateToTimestamp(timeTo));
                psUpdate.setLong(2, subscriptionId);
                psUpdate.executeUpdate();
            } else {
                getLogger().info("Records not found for connectionId: " + connectionId + " and ipResourceId: " + ipResourceId);
            }

            if(getLogger().isDebugEnabled()) {
                getLogger().debug("free: return subscriptionId=" + subscriptionId);
            }
            return subscriptionId;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Lists the rows still open (timeTo NULL) for one resource. Each row holds a single address,
     * so the runtime object gets it as its start and null as its end.
     */
    public List<IpResourceSubscriptionRuntime> listRuntime(int ipResourceId) throws BGException {
        List<IpResourceSubscriptionRuntime> result = new ArrayList<>(100);
        String query = "SELECT id, address FROM " + tableName + " WHERE ipResourceId=? AND timeTo IS NULL";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, ipResourceId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    IpResourceSubscriptionRuntime subscription = new IpResourceSubscriptionRuntime(rs.getInt(1), rs.getBytes(2), null);
                    result.add(subscription);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Creates the main table when absent and fills it from the module's inet_connection and
     * inet_serv tables. Any error is logged and not thrown, so callers continue even if creation
     * failed.
     */
    public static void checkTables(Connection con, int moduleId) {
        try {
            String tableName = ServerUtils.getModuleTableName("inv_ip_resource_subscription_dyn", moduleId);

            if (ServerUtils.tableExists(con, tableName)) {
                return;
            }
            Statement stmt = con.createStatement();
            stmt.executeUpdate("CREATE TABLE `" + tableName + "` ( `id` bigint(11) NOT NULL AUTO_INCREMENT, `ipResourceId` int(11) NOT NULL, `connectionId` bigint NOT NULL, `address` varbinary(24) NOT NULL, `timeFrom` datetime NOT NULL, `timeTo` datetime DEFAULT NULL, `subscriberId` int(11) NOT NULL, `subscriberType` int(11) NOT NULL, `subscriberTitle` varchar(150) NOT NULL, PRIMARY KEY (`id`), KEY `connectionId` (`connectionId`), KEY `ip` (`ipResourceId`,`address`), KEY `period` (`timeFrom`,`timeTo`), KEY `subscriber` (`subscriberId`) ) AUTO_INCREMENT=2");

            // Seeds one open row per connection with status 1 or 2 whose service exists and whose
            // address lies outside the service's own resource. That means no resource, a different
            // resource, or an address outside the service range. Example: service range 10..20 and
            // connection address 25 give 10!=25 and 20<25, so the row is copied. subscriberType is
            // -1, and the contract id fills both subscriberId and subscriberTitle.
            stmt.executeUpdate("INSERT INTO " + tableName + " (ipResourceId, connectionId, address, timeFrom, timeTo, subscriberId, subscriberType, subscriberTitle) SELECT c.ipResourceId, c.id, c.ipAddress, c.connectionStart, NULL, s.contractId, -1, s.contractId FROM inet_connection_" + moduleId + " as c LEFT JOIN inet_serv_" + moduleId + " as s ON s.id=c.servId WHERE c.status IN (1,2) AND s.id IS NOT NULL AND ( s.ipResourceId<=0 OR s.ipResourceId!=c.ipResourceId OR (s.addressFrom!=c.ipAddress AND (s.addressTo IS NULL OR (s.addressFrom>c.ipAddress OR s.addressTo<c.ipAddress)) ) )");
        } catch (Exception ex) {
            error(ex);
        }
    }

    /**
     * Walks closed rows from the highest id down. Each row is copied into the monthly table named
     * from its timeFrom and deleted from the main table only when the copy inserted a row. Every
     * row is committed on its own, so an interruption leaves moved rows moved and the rest
     * untouched.
     */
    private void move(final Connection con, final int moduleId, final String coreTableName) throws SQLException {
        int num = 0;
        int count = 0;

        Map<String, PreparedStatement> map = new HashMap<>();
        PreparedStatement deletePs = con.prepareStatement("DELETE FROM " + coreTableName + " WHERE id=?");
        Statement stmt = con.createStatement();

        ResultSet rs = stmt.executeQuery("SELECT id, timeFrom FROM " + coreTableName + " WHERE timeTo IS NOT NULL ORDER BY id DESC");
        while (rs.next()) {
            // The first row read, the closed row with the highest id, always stays in the main
            // table.
            if (num++ == 0) {
                continue;
            }

            long id = rs.getLong(1);
            java.util.Date timeFrom = TimeUtils.convertTimestampToDate(rs.getTimestamp(2));

            final String tableName = ServerUtils.getModuleMonthTableName("inv_ip_resource_subscription_dyn", timeFrom, moduleId);

            if (!ServerUtils.tableExists(con, tableName)) {
                createTable(con, tableName);
                con.commit();
            }

            // One INSERT ... SELECT is prepared per monthly table and reused for later rows of the
            // same month; all of them are closed after the loop.
            PreparedStatement ps = map.get(tableName);
            if (ps == null) {
                ps = con.prepareStatement("INSERT INTO " + tableName + " (ipResourceId, address, timeFrom, timeTo, subscriberId, subscriberType, subscriberTitle) SELECT ipResourceId, address, timeFrom, timeTo, subscriberId, subscriberType, subscriberTitle FROM " + coreTableName + " WHERE id=?");
                map.put(tableName, ps);
            }

            ps.setLong(1, id);
            if (ps.executeUpdate() > 0) {
                deletePs.setLong(1, id);
                deletePs.executeUpdate();
            }

            con.commit();
            count++;
            Thread.yield();
        }
        rs.close();
        getLogger().info("Moved " + count + " old IP-resource subscription records");
        stmt.close();
        deletePs.close();

        for (PreparedStatement ps : map.values()) {
            ps.close();
        }
    }

}
