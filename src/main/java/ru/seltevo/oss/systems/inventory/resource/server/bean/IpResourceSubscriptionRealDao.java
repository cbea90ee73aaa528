/*
 * Maps rows of the inv_ip_resource_subscription_real table to IpResourceSubscriptionReal objects
 * and back. It relies on the AbstractIdDao base for the connection, the table name and the
 * prepareStatement/executeUpdate pair used by updateImpl. getFromRS builds each object through the
 * builder and converts SQL dates. findFromDate finds a subscription of one subscriber whose stored
 * address range covers the requested range and which has not ended before a given date. Addresses
 * are bound as raw bytes and compared with <= and >= in SQL.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscriptionReal;

public class IpResourceSubscriptionRealDao extends AbstractIdDao<IpResourceSubscriptionReal> {

    public IpResourceSubscriptionRealDao(Connection con, int mid) {
        super(con, mid, "inv_ip_resource_subscription_real");
    }

    @Override
    protected IpResourceSubscriptionReal getFromRS(ResultSet rs) throws SQLException {
        return IpResourceSubscriptionReal.builder()
                .setId(rs.getInt("id"))
                .setAddressFrom(rs.getBytes("addressFrom"))
                .setAddressTo(rs.getBytes("addressTo"))
                .setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("dateFrom")))
                .setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("dateTo")))
                .setSubscriberId(rs.getInt("subscriberId"))
                .setSubscriberTitle(rs.getString("subscriberTitle"))
                .build();
    }

    @Override
    protected void updateImpl(IpResourceSubscriptionReal ipResourceSubscriptionReal) throws SQLException {
        // The placeholder order here must match the six setX calls below. After the sixth bind
        // paramIndex is 7, and that value is what executeUpdate receives.
        String querySet = "addressFrom=?, addressTo=?, dateFrom=?, dateTo=?, subscriberId=?, subscriberTitle=?";

        try (PreparedStatement ps = prepareStatement(ipResourceSubscriptionReal, querySet)) {
            int paramIndex = 1;

            ps.setBytes(paramIndex++, ipResourceSubscriptionReal.getAddressFrom());
            ps.setBytes(paramIndex++, ipResourceSubscriptionReal.getAddressTo());
            ps.setDate(paramIndex++, TimeUtils.convertDateToSqlDate(ipResourceSubscriptionReal.getDateFrom()));
            ps.setDate(paramIndex++, TimeUtils.convertDateToSqlDate(ipResourceSubscriptionReal.getDateTo()));
            ps.setInt(paramIndex++, ipResourceSubscriptionReal.getSubscriberId());
            ps.setString(paramIndex++, ipResourceSubscriptionReal.getSubscriberTitle());

            executeUpdate(ipResourceSubscriptionReal, paramIndex, ps);
        }
    }

    /**
     * Returns the first matching row, or null when none matches. There is no ORDER BY, so when
     * several rows match, the database's row order decides which one is returned.
     */
    public IpResourceSubscriptionReal findFromDate(int subscriberId, byte[] addressFrom, byte[] addressTo, Date dateFrom) throws SQLException {
        // A null addressTo turns the call into a single-address lookup: the row must then start at
        // or below addressFrom and end at or above it.
        if (addressTo == null) {
            addressTo = addressFrom;
        }

        StringBuilder sb = new StringBuilder(100);
        sb.append("SELECT ");
        sb.append(" * ");
        sb.append(" FROM ");
        sb.append(tableName);
        sb.append(" as subscription ");
        sb.append(" WHERE 1=1");
        // A row with a null dateTo is open-ended and always passes this test. Otherwise it must
        // end on or after dateFrom. Only the row's end date is compared with the given date.
        sb.append(" AND (subscription.dateTo IS NULL OR subscription.dateTo>=?)");
        sb.append(" AND (subscription.addressFrom<=?)");
        sb.append(" AND (subscription.addressTo>=?)");
        // subscriberId is an int written straight into the SQL text, so only the date and the two
        // addresses are placeholders, numbered 1 to 3.
        sb.append(" AND subscription.subscriberId = ");
        sb.append(subscriberId);

        IpResourceSubscriptionReal result = null;

        try (PreparedStatement ps = con.prepareStatement(sb.toString())) {

            ps.setDate(1, TimeUtils.convertDateToSqlDate(dateFrom));
            // The row must start at or below the requested start and end at or above the
            // requested end.
            ps.setBytes(2, addressFrom);
            ps.setBytes(3, addressTo);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result = getFromRS(rs);
                }
            }
        }

        return result;
    }

}
