/*
 * Records which single phone numbers from a phone resource are given to which subscriber, and for
 * which period, in inv_phone_resource_subscription. Unlike the other DAOs it extends AbstractDao
 * and writes its own INSERT or UPDATE. All queries share one overlap filter on phoneResId and an
 * optional period, and each binds the requested end before the requested start. subscribedPnones
 * returns only the numbers, while the list overloads return whole records, optionally narrowed to
 * one phone or paged. deleteBySubscriberId removes all records of one subscriber.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;

/**
 * Запись в таблице - это единица номера телефона предоставленная абоненту.
 * <p>Полей dateFrom и dateTo может не быть
 */
public class PhoneResourceSubscriptionDao
        extends AbstractDao<PhoneResourceSubscription> {

    public PhoneResourceSubscriptionDao(Connection con, int moduleId) {
        super(con, moduleId, "inv_phone_resource_subscription");
    }

    @Override
    protected PhoneResourceSubscription getFromRS(ResultSet rs)
            throws SQLException, BGException {
        PhoneResourceSubscription result = new PhoneResourceSubscription();
        result.setId(rs.getInt("id"));
        result.setPhoneResourseId(rs.getInt("phoneResId"));
        result.setPhone(rs.getLong("phone"));
        result.setDateFrom(rs.getDate("dateFrom"));
        result.setDateTo(rs.getDate("dateTo"));
        result.setSubscriberId(rs.getInt("subscriberId"));
        result.setSubscriberTitle(rs.getString("subscriberTitle"));
        return result;
    }

    @Override
    protected void updateImpl(PhoneResourceSubscription phoneResourceSubscription)
            throws BGException, SQLException {
        PreparedStatement ps;
        // An id of 0 or below marks a new record, which gets an INSERT that asks for generated
        // keys. Any other id gets an UPDATE, with the id in the seventh placeholder.
        if (phoneResourceSubscription.getId() <= 0) {
            ps = con.prepareStatement(
                    "INSERT INTO " + tableName
                            + " (phoneResId, phone, dateFrom, dateTo,  subscriberId, subscriberTitle) "
                            + "VALUES (?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS
            );
        } else {
            ps = con.prepareStatement(
                    "UPDATE " + tableName
                            + " SET phoneResId=?, phone=?, dateFrom=?, dateTo=?,  subscriberId=?, subscriberTitle=? "
                            + "WHERE id=?"
            );
            ps.setInt(7, phoneResourceSubscription.getId());
        }
        // Placeholders 1 to 6 name the same columns in the same order in both statements, so one
        // set of binds serves either case.
        ps.setLong(1, phoneResourceSubscription.getPhoneResourseId());
        ps.setLong(2, phoneResourceSubscription.getPhone());
        ps.setDate(3, TimeUtils.convertDateToSqlDate(phoneResourceSubscription.getDateFrom()));
        ps.setDate(4, TimeUtils.convertDateToSqlDate(phoneResourceSubscription.getDateTo()));
        ps.setInt(5, phoneResourceSubscription.getSubscriberId());
        ps.setString(6, phoneResourceSubscription.getSubscriberTitle());
        ps.executeUpdate();
        // For an insert, the generated id is read from the statement and written back into the
        // object, so the caller sees the new id. This has to happen before the statement is
        // closed.
        if (phoneResourceSubscription.getId() <= 0) {
            phoneResourceSubscription.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }

    /**
     * Returns the distinct numbers of the resource that have a record overlapping the period. The
     * HashSet collapses a number with several records into one entry. A null bound leaves that
     * side open: a record from 01.03 to 31.03 matches a request of 15.03 to null, because the null
     * end passes and 31.03 >= 15.03.
     */
    public Set<Long> subscribedPnones(int phoneResourceId, Date dateFrom, Date dateTo) throws BGException {
        try {
            Set<Long> result = new HashSet<>(128);
            PreparedStatement ps = con.prepareStatement(
                    "SELECT phone FROM " + tableName + " WHERE phoneResId=? "
                            + "AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) "
                            + "AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)");
            int idx = 1;
            ps.setInt(idx++, phoneResourceId);
            // The requested end fills the "? IS NULL" test and the comparison against the row's
            // dateFrom. The requested start then does the same against the row's dateTo.
            ps.setDate(idx++, TimeUtils.convertDateToSqlDate(dateTo));
            ps.setDate(idx++, TimeUtils.convertDateToSqlDate(dateTo));
            ps.setDate(idx++, TimeUtils.convertDateToSqlDate(dateFrom));
            ps.setDate(idx++, TimeUtils.convertDateToSqlDate(dateFrom));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
            rs.close();
            ps.close();
            return result;
        } catch (SQLException e) {
            // Every SQLException from preparing, binding or reading is rethrown wrapped in a
            // BGException.
            throw new BGException(e);
        }
    }

    /**
     * Same overlap filter as the other lists, plus an exact match on phone, which is bound last to
     * fill the sixth placeholder.
     */
    public List<PhoneResourceSubscription> list(int phoneResourceId, Date dateFrom, Date dateTo, long phone) throws BGException {
        return list(
                "phoneResId=? "
                        + "AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) "
                        + "AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?) AND phone = ? ",
                "id",
                phoneResourceId,
                dateTo,
                dateTo,
                dateFrom,
                dateFrom,
                phone);
    }

    public List<PhoneResourceSubscription> list(int phoneResourceId, Date dateFrom, Date dateTo) throws BGException {
        return list(
                "phoneResId=? "
                        + "AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) "
                        + "AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)",
                "id",
                phoneResourceId,
                dateTo,
                dateTo,
                dateFrom,
                dateFrom);
    }

    /**
     * Paged variant of the overlap query. It is ordered by phone rather than id and returns the
     * page's rows as a Result.
     */
    public Result<PhoneResourceSubscription> list(int phoneResourceId, Date dateFrom, Date dateTo,
                                                  Page page) throws BGException {
        return list(
                page,
                "phoneResId=? "
                        + "AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) "
                        + "AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)",
                "phone",
                phoneResourceId,
                dateTo,
                dateTo,
                dateFrom,
                dateFrom);
    }

    /**
     * Removes every subscription of the subscriber, whatever the resource or period, and returns
     * the int that delete reports.
     */
    public int deleteBySubscriberId(int subscriberId) throws Exception {
        return delete("subscriberId=?", subscriberId);
    }
}
