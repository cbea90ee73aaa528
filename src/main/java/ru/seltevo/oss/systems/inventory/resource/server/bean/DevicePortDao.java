/*
 * Reads and writes the device port rows of inv_device_port and keeps each port's interface index
 * list in step through a DeviceInterfaceIndexDao built on the same connection. Rows are mapped
 * either fully or with only the key, status and category columns, and the index list can be loaded
 * per row on demand. Saving a port replaces its row and then rewrites its index list. One list
 * variant joins today's port subscriptions, the inet service and the contract, so each port
 * carries its subscriber and that contract's status title.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDao;
import ru.seltevo.common.util.StringCache;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;

public class DevicePortDao extends AbstractDao<DeviceInterface> {
    /**
     * Shared by all instances; every title read during a full load goes through intern on this
     * cache, sized 512.
     */
    private static final StringCache TITLE_CACHE = new StringCache(512);

    /**
     * Created in the constructor with the same connection and module id, so index reads and
     * rewrites run on con alongside this DAO's own statements.
     */
    private DeviceInterfaceIndexDao interfaceIndexDao;

    public DevicePortDao(Connection con, int moduleId) {
        super(con, moduleId, "inv_device_port");

        interfaceIndexDao = new DeviceInterfaceIndexDao(con, moduleId);
    }

    @Override
    protected DeviceInterface getFromRS(final ResultSet rs) throws SQLException, BGException {
        return getFromRS(rs, true, true);
    }

    /**
     * The narrow column list used by list when fullLoad is false has no title or comment, so
     * fullLoad must be false exactly when those columns are absent from the result set.
     */
    protected DeviceInterface getFromRS(final ResultSet rs, final boolean fullLoad, final boolean includeIndex)
            throws SQLException, BGException {
        DeviceInterface result = new DeviceInterface();
        result.setDeviceId(rs.getInt("deviceId"));
        result.setPort(rs.getInt("port"));
        result.setStatus(rs.getInt("status"));
        result.setIpCategoryId(rs.getInt("ipCategoryId"));
        if (fullLoad) {
            result.setTitle(TITLE_CACHE.intern(rs.getString("title")));
            result.setComment(rs.getString("comment"));
        }
        if (includeIndex) {
            // Runs one extra index query per mapped row, so a list of N ports with includeIndex
            // issues N further queries.
            result.setIndexList(interfaceIndexDao.list(result.getDeviceId(), result.getPort(), null));
        }
        return result;
    }

    /**
     * Changes only the comment column of the row matching deviceId and port; when no row matches,
     * the update affects nothing and no error is raised.
     */
    public void updateDevicePortComment(int deviceId, int port, String comment) throws BGException {
        try (PreparedStatement psUpdate = con
                .prepareStatement("UPDATE " + tableName + " SET comment=? WHERE deviceId=? AND port=?")) {
            psUpdate.setString(1, comment);
            psUpdate.setInt(2, deviceId);
            psUpdate.setInt(3, port);

            psUpdate.executeUpdate();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    @Override
    protected void updateImpl(final DeviceInterface deviceInterface) throws BGException, SQLException {
        try (PreparedStatement psDelete = con.prepareStatement("DELETE FROM " + tableName + " WHERE deviceId=? AND port=?");
                PreparedStatement psInsert = con.prepareStatement("INSERT INTO " + tableName
                        + " SET deviceId=?, port=?, title=?, status=?, ipCategoryId=?, comment=?", Statement.RETURN_GENERATED_KEYS)) {
            // A blank title is replaced with the port number, e.g. port 5 is stored with title
            // "5"; the passed object is changed too, so the caller sees the defaulted title.
            if (Utils.isBlankString(deviceInterface.getTitle())) {
                deviceInterface.setTitle(String.valueOf(deviceInterface.getPort()));
            }

            psDelete.setInt(1, deviceInterface.getDeviceId());
            psDelete.setInt(2, deviceInterface.getPort());
            // The delete must run before the insert so the pair deviceId and port never has two
            // rows after a save.
            psDelete.executeUpdate();

            psInsert.setInt(1, deviceInterface.getDeviceId());
            psInsert.setInt(2, deviceInterface.getPort());
            psInsert.setString(3, deviceInterface.getTitle());
            psInsert.setInt(4, deviceInterface.getStatus());
            psInsert.setInt(5, deviceInterface.getIpCategoryId());
            // The comment goes through Utils.maskNull before binding, while the title was already
            // defaulted above.
            psInsert.setString(6, Utils.maskNull(deviceInterface.getComment()));
            psInsert.executeUpdate();

            // Runs after the port row is written, handing the whole index list of the object to
            // the index DAO for this device and port.
            interfaceIndexDao.update(deviceInterface.getDeviceId(), deviceInterface.getPort(), deviceInterface.getIndexList());
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Lists one device's ports with optional status and title filters; fullLoad picks all columns
     * or only deviceId, port, status and ipCategoryId, and includeIndex adds each port's index
     * list.
     */
    public List<DeviceInterface> list(int deviceId, int status, boolean fullLoad,
            boolean includeIndex, String interfaceTitle) throws BGException {
        try {
            List<DeviceInterface> result = new java.util.ArrayList<DeviceInterface>();
            // negative status or null title disables the corresponding filter
            PreparedStatement ps = listImplPS(fullLoad ? "*" : "deviceId, port, status, ipCategoryId",
                    "deviceId=? AND (? OR status=?) AND (? OR title like ?)", "port", 0, 0);
            // Placeholders follow the condition: deviceId, the status-off flag, status, the
            // title-off flag, the title pattern. Example: status -1 and title "ge" keep every
            // status and only titles containing "ge".
            int index = 1;
            ps.setInt(index++, deviceId);
            ps.setBoolean(index++, status < 0);
            ps.setInt(index++, status);
            ps.setBoolean(index++, interfaceTitle == null);
            // With a null title the pattern text is bound anyway, but it is never consulted
            // because placeholder 4 is true.
            ps.setString(index++, "%" + interfaceTitle + "%");

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getFromRS(rs, fullLoad, includeIndex));
            }
            rs.close();
            ps.close();

            return result;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * With includeSubscription false this is the plain listing with no title filter; otherwise
     * each port is joined to a subscription valid today, its inet service and that service's
     * contract.
     */
    public List<DeviceInterface> list(int deviceId, int status, boolean fullLoad, boolean includeIndex, boolean includeSubscription)
            throws BGException {
        if (!includeSubscription) {
            // The cast selects the String overload, since a bare null would be ambiguous between
            // the two five-argument list methods.
            return list(deviceId, status, fullLoad, includeIndex, (String) null);
        }
        try {
            List<DeviceInterface> result = new ArrayList<>();
            // Both column lists qualify the port columns with tableName because the joined
            // subscription table also has deviceId and port columns.
            PreparedStatement ps = listImplPS(
                    fullLoad
                            ? tableName + ".*, s.subscriberId, s.subscriberTitle, c.status as contractStatus"
                            : tableName + ".deviceId, " + tableName + ".port, " + tableName
                                    + ".status, " + tableName + ".ipCategoryId, s.subscriberId, s.subscriberTitle, c.status as contractStatus",
                    "LEFT JOIN inv_device_port_subscription_" + moduleId + " as s ON s.deviceId=" + tableName + ".deviceId AND s.port="
                            + tableName + ".port AND (s.dateFrom IS NULL OR s.dateFrom<=?) AND (s.dateTo IS NULL OR s.dateTo>=?)"
                            + "LEFT JOIN  inet_serv_" + moduleId + " as ise ON ise.id = s.subscriberId LEFT JOIN contract as c ON c.id = ise.contractId",
                    tableName + ".deviceId=? AND (? OR " + tableName + ".status=?)",
                    "port", null);
            // The same current date is bound to both subscription bounds, so only subscriptions
            // whose period contains today join; a port with several such subscriptions yields one
            // row each.
            java.sql.Date now = TimeUtils.convertDateToSqlDate(new java.util.Date());
            // The two date placeholders sit in the join clause, which comes before the where
            // clause, so they take indexes 1 and 2 and deviceId and status follow at 3 to 5.
            ps.setDate(1, now);
            ps.setDate(2, now);
            ps.setInt(3, deviceId);
            // A negative status makes this flag true and disables the status comparison, as in the
            // title-filtered list.
            ps.setBoolean(4, status < 0);
            ps.setInt(5, status);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                DeviceInterface devPort = getFromRS(rs, fullLoad, includeIndex);
                int contractStatus = rs.getInt("contractStatus");
                String statusTitle = "";
                String subscriberTitle = null;
                // wasNull refers to the contractStatus read just above; a port with no
                // subscription, service or contract keeps an empty status suffix.
                if (!rs.wasNull()) {
                    statusTitle = " (" + StatusCache.getInstance().getStatusTitle(contractStatus) + ")";
                }
                // getInt returns 0 for a missing subscription, so subscriberId is 0 on
                // unsubscribed ports.
                devPort.setSubscriberId(rs.getInt("subscriberId"));
                subscriberTitle = rs.getString("subscriberTitle");
                if (subscriberTitle != null) {
                    // The contract status title is appended in parentheses, e.g. subscriber title
                    // "Office" with status title "Active" becomes "Office (Active)".
                    devPort.setSubscriberTitle(rs.getString("subscriberTitle") + statusTitle);
                }
                result.add(devPort);
            }
            rs.close();
            ps.close();
            return result;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Removes the port row only; this method does not touch the index list.
     */
    public void delete(int deviceId, int port) throws Exception {
        delete("deviceId=? AND port=?", deviceId, port);
    }

    public DeviceInterface get(int deviceId, int port) throws BGException {
        return get("deviceId=? AND port=?", deviceId, port);
    }
}
