/*
 * Stores time-bounded subscriptions of device ports in a per-module table whose name ends in the
 * module id. A record is inserted when its id is zero or less and updated by id otherwise; a fresh
 * insert writes the generated key back into the object. Lookups treat a null dateFrom or dateTo as
 * an open end, list a device's subscriptions that overlap a date range, with port -1 meaning all
 * ports, and find the one subscription valid on a given date. Removal works by subscriber id.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DevicePortSubscription;

public class DevicePortSubscriptionDao extends AbstractDao<DevicePortSubscription> {

    public DevicePortSubscriptionDao(Connection con, int mid) {
        // The module id is folded into the table name, and 0 is passed to the base constructor as
        // its module id.
        super(con, 0, "inv_device_port_subscription_" + mid);
    }

    @Override
    protected DevicePortSubscription getFromRS(ResultSet rs) throws SQLException, BGException {
        DevicePortSubscription result = new DevicePortSubscription();
        result.setId(rs.getInt("id"));
        result.setDeviceId(rs.getInt("deviceId"));
        result.setPortId(rs.getInt("port"));
        result.setDateFrom(rs.getDate("dateFrom"));
        result.setDateTo(rs.getDate("dateTo"));
        result.setSubscriberId(rs.getInt("subscriberId"));
        result.setSubscriberTitle(rs.getString("subscriberTitle"));

        return result;
    }

    @Override
    protected void updateImpl(DevicePortSubscription subscription) throws BGException, SQLException {
        PreparedStatement ps;
        // An id of zero or less means a new record; on update the id is bound at placeholder 7,
        // after the six shared column values.
        if (subscription.getId() <= 0) {
            ps = con.prepareStatement(
                    "INSERT INTO " + tableName + " (deviceId, port, dateFrom, dateTo,  subscriberId, subscriberTitle) VALUES (?,?,?,?,?,? )",
                    Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement(
                    "UPDATE " + tableName + " SET deviceId=?, port=?, dateFrom=?, dateTo=?, subscriberId=?, subscriberTitle=? WHERE id=?");
            ps.setInt(7, subscription.getId());
        }
        ps.setInt(1, subscription.getDeviceId());
        ps.setInt(2, subscription.getPortId());
        // Both dates are converted to java.sql.Date before binding.
        ps.setDate(3, TimeUtils.convertDateToSqlDate(subscription.getDateFrom()));
        ps.setDate(4, TimeUtils.convertDateToSqlDate(subscription.getDateTo()));
        ps.setInt(5, subscription.getSubscriberId());
        ps.setString(6, subscription.getSubscriberTitle());
        ps.executeUpdate();

        if (subscription.getId() <= 0) {
            // Only after an insert is the generated key read back, so the caller's object carries
            // its new id.
            subscription.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }

    /**
     * A subscription is kept when it overlaps the range: it starts no later than dateTo and ends
     * no earlier than dateFrom, which is why dateTo is bound to the dateFrom test and dateFrom to
     * the dateTo test. Example: range 10 to 20 keeps a subscription from 15 with no end. Port -1
     * or a null bound drops that test.
     */
    public List<DevicePortSubscription> list(int deviceId, int port, Date dateFrom, Date dateTo) throws BGException {
        return list("deviceId=? AND (?=-1 OR port=?) AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)",
                "port", deviceId, port, port, dateTo, dateTo, dateFrom, dateFrom);
    }

    /**
     * Same filter and parameter order as the unpaged list, but paged through page and returned as
     * a Result.
     */
    public Result<DevicePortSubscription> list(int deviceId, int port, Date dateFrom, Date dateTo, Page page) throws BGException {
        return list(page,
                "deviceId=? AND (?=-1 OR port=?) AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)",
                "port", deviceId, port, port, dateTo, dateTo, dateFrom, dateFrom);

    }

    public int deleteBySubscriberId(int subscriberId) throws Exception {
        return delete("subscriberId=?", subscriberId);
    }

    public DevicePortSubscription get(int deviceId, int port, Date now) throws BGException {

        // Matches the subscription of this device and port whose period contains now, with null
        // bounds open-ended.
        return get("deviceId=? AND port=? AND (dateFrom IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR dateTo>=?)", deviceId, port, now, now);
    }

}
