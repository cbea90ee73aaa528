/*
 * Reads and writes subscriptions that tie a subscriber to an address range of an IP resource for a
 * date period. list and listRuntime return subscriptions overlapping a date window, with NULL
 * dates treated as open ends; updateImpl and the inherited helpers write rows. find joins the
 * module's resources with overlapping subscriptions and reduces the rows to one resource that is
 * free for, or already held by, the given subscriber. When nothing free remains, it reports a
 * conflict with another subscriber.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;

public class IpResourceSubscriptionDao extends AbstractIdDao<IpResourceSubscription> {

	public IpResourceSubscriptionDao(Connection con, int moduleId) {
		this(con, moduleId, "inv_ip_resource_subscription");
	}

	protected IpResourceSubscriptionDao(Connection con, int moduleId, String tableName) {
		super(con, moduleId, tableName);
	}

	@Override
	protected IpResourceSubscription getFromRS(ResultSet rs) throws SQLException {
		return getSubscriptionFromRS("", rs);
	}
	
	/**
	 * Reads each column as prefix plus name, so the same mapping serves plain rows and the aliased
	 * columns of find's join.
	 */
	protected IpResourceSubscription getSubscriptionFromRS(String prefix, ResultSet rs) throws SQLException {
		return IpResourceSubscription.builder()
			.setId(rs.getInt(prefix+"id"))
			.setIpResourseId(rs.getInt(prefix+"ipResourceId"))
			.setAddressFrom(rs.getBytes(prefix+"addressFrom"))
			.setAddressTo(rs.getBytes(prefix+"addressTo"))
			.setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate(prefix+"dateFrom")))
			.setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate(prefix+"dateTo")))
			.setSubscriberId(rs.getInt(prefix+"subscriberId"))
			.setSubscriberTitle(rs.getString(prefix+"subscriberTitle"))
			.build();
	}
	
	/**
	 * Returns subscriptions of one resource whose period overlaps [dateFrom, dateTo]; a NULL
	 * column date or a null argument disables that side of the test. Example: a row for days 5..20
	 * matches a query for days 10..30 because 20>=10 and 5<=30, but a query for days 21..30
	 * excludes it.
	 */
	public List<IpResourceSubscription> list(int ipResourceId, Date dateFrom, Date dateTo) throws SQLException {
		java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
		java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);
		return list("ipResourceId=? AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?) AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)",
			"addressFrom", ipResourceId, sqlDateFrom, sqlDateFrom, sqlDateTo, sqlDateTo);
	}

	//полегче чем листание IpResourceSubscription
	public List<IpResourceSubscriptionRuntime> listRuntime(int ipResourceId, Date dateFrom, Date dateTo) throws SQLException {
		// Uses the same overlap filter as list but reads only id and the address bounds, ordered
		// by addressFrom.
		String query = "SELECT id, addressFrom, addressTo FROM " + tableName
				+ " WHERE ipResourceId=? "
				+ " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?) "
				+ " AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) ORDER BY addressFrom";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			List<IpResourceSubscriptionRuntime> result = new ArrayList<>(100);
			java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
			java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);
			ps.setInt(1, ipResourceId);
			// Each date is bound twice because the SQL both tests it for NULL and compares with
			// it.
			ps.setDate(2, dateFromSql);
			ps.setDate(3, dateFromSql);
			ps.setDate(4, dateToSql);
			ps.setDate(5, dateToSql);
			try (ResultSet rs = ps.executeQuery()) {
				while(rs.next()) {
					IpResourceSubscriptionRuntime runtime = new IpResourceSubscriptionRuntime(rs.getInt(1), rs.getBytes(2), rs.getBytes(3));
					result.add(runtime);
				}
			}

			return result;
		}
	}

	public Result<IpResourceSubscription> list(int ipResourceId, Date dateFrom, Date dateTo, Page page) throws SQLException {
		java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
		java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);
		return list(page, "ipResourceId=? AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?) AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)",
			"addressFrom", ipResourceId, sqlDateFrom, sqlDateFrom, sqlDateTo, sqlDateTo);
	}

	@Override
	protected void updateImpl(IpResourceSubscription ipResourceSubscription) throws SQLException {
		// The column order in querySet must match the binding order below. Addresses are sent as
		// blobs, so both address arrays must be non-null or the ByteArrayInputStream constructor
		// throws NullPointerException.
		String querySet = "ipResourceId=?, addressFrom=?, addressTo=?, dateFrom=?, dateTo=?, subscriberId=?, subscriberTitle=?";
		try (PreparedStatement ps = prepareStatement(ipResourceSubscription, querySet)) {
			int index = 1;

			ps.setInt(index++, ipResourceSubscription.getIpResourseId());
			ps.setBlob(index++, new ByteArrayInputStream(ipResourceSubscription.getAddressFrom()));
			ps.setBlob(index++, new ByteArrayInputStream(ipResourceSubscription.getAddressTo()));
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(ipResourceSubscription.getDateFrom()));
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(ipResourceSubscription.getDateTo()));
			ps.setInt(index++, ipResourceSubscription.getSubscriberId());
			ps.setString(index++, ipResourceSubscription.getSubscriberTitle());

			// index is 8 here, the next free parameter position, and is handed to the inherited
			// helper with the entity.
			executeUpdate(ipResourceSubscription, index, ps);
		}
	}

	/**
	 * Deletes every subscription of the subscriber and returns what the inherited delete returns;
	 * any failure is wrapped in BGException.
	 */
	public int deleteBySubsciberId(int subscriberId) throws BGException {
		try {
			return delete("subscriberId=?", new Object[]{subscriberId});
		} catch (Exception ex) {
			throw new BGException(ex);
		}
	}

	public IpResourceSubscription findSubscribed(int subscriberId) throws SQLException {
		return get("subscriberId=?", subscriberId);
	}

	/**
	 * Free mode: a resource qualifies when it covers the range and dates and no other subscriber's
	 * subscription overlaps them.
	 */
	public Object[] findFree(Collection<Integer> ipResourceCategoryIds, int ipResourceId, byte addressFrom[], byte addressTo[], Date dateFrom, Date dateTo, int subscriberId) throws SQLException {
		return find(ipResourceCategoryIds, ipResourceId, addressFrom, addressTo, dateFrom, dateTo, subscriberId, true);
	}

	/**
	 * Subscribed mode looks for a subscription with exactly this address range, limited to
	 * subscriberId when that is positive.
	 */
	public Object[] findSubscribed(Set<Integer> ipResourceCategoryIds, int ipResourceId, byte addressFrom[], byte addressTo[], Date dateFrom, Date dateTo, int subscriberId) throws SQLException {
		return find(ipResourceCategoryIds, ipResourceId, addressFrom, addressTo, dateFrom, dateTo, subscriberId, false);
	}

	/**
	 * Returns {resource, own subscription or null}, or null when nothing qualifies. The LEFT JOIN
	 * keeps each resource row; a joined subscription must overlap the period and, in free mode,
	 * overlap the address range, otherwise match it exactly.
	 */
	private Object[] find(Collection<Integer> ipResourceCategoryIds, int ipResourceId, byte addressFrom[], byte addressTo[], Date dateFrom, Date dateTo, int subscriberId, boolean free) throws SQLException {
		StringBuilder sb = new StringBuilder(100);
		sb.append("SELECT resource.*, subscription.* FROM inv_ip_resource_"+moduleId+" as resource LEFT JOIN "+tableName+" as subscription ON subscription.ipResourceId=resource.id AND (subscription.dateFrom IS NULL OR ? IS NULL OR subscription.dateFrom<=?) AND (subscription.dateTo IS NULL OR subscription.dateTo>=?)");
		if (free) {
			// Ranges overlap when storedFrom<=to and storedTo>=from, so parameter 4 gets addressTo
			// and 5 gets addressFrom here. Example: stored 10..20 and request 15..30 give 10<=30
			// and 20>=15.
			sb.append(" AND (subscription.addressFrom IS NULL OR subscription.addressFrom<=?) AND (subscription.addressTo IS NULL OR subscription.addressTo>=?)");
		} else {
			sb.append(" AND (subscription.addressFrom=?) AND (subscription.addressTo=?)");
		}

		sb.append(" WHERE 1=1");
		if (ipResourceCategoryIds != null && ipResourceCategoryIds.size() > 0) {
			sb.append(" AND resource.categoryId IN (").append(Utils.toString(ipResourceCategoryIds)).append(")");
		}
		// In subscribed mode this WHERE test drops resource rows that have no joined subscription.
		if (!free && subscriberId > 0) {
			sb.append(" AND subscription.subscriberId=").append(subscriberId);
		}
		if (ipResourceId > 0) {
			sb.append(" AND resource.id=").append(ipResourceId);
		}
		// The resource must start no later than dateFrom, either have no end or last to dateTo,
		// and cover the whole requested address range; with a null dateTo only resources without
		// an end date pass. Ordering by resource.id keeps each resource's rows together for the
		// loop below.
		sb.append(" AND (resource.dateFrom IS NULL OR resource.dateFrom<=?) AND (resource.dateTo IS NULL OR (? IS NOT NULL AND resource.dateTo>=?)) AND (resource.addressFrom IS NULL OR resource.addressFrom<=?) AND (resource.addressTo IS NULL OR resource.addressTo>=?) ORDER BY resource.id");
		try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
			java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
			java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);
			// Parameters 1 and 2 compare dateTo with subscription.dateFrom and 3 compares dateFrom
			// with subscription.dateTo, the same overlap test as list.
			ps.setDate(1, dateToSql);
			ps.setDate(2, dateToSql);
			ps.setDate(3, dateFromSql);
			if (free) {
				ps.setBlob(4, new ByteArrayInputStream(addressTo));
				ps.setBlob(5, new ByteArrayInputStream(addressFrom));
			} else {
				ps.setBlob(4, new ByteArrayInputStream(addressFrom));
				ps.setBlob(5, new ByteArrayInputStream(addressTo));
			}
			ps.setDate(6, dateFromSql);
			ps.setDate(7, dateToSql);
			ps.setDate(8, dateToSql);
			ps.setBlob(9, new ByteArrayInputStream(addressFrom));
			ps.setBlob(10, new ByteArrayInputStream(addressTo));
			
			int currentIpResourceId = -1, oldIpResourceId;
			boolean skip = false;
	
			IpResourceDao ipResourceDao = new IpResourceDao(con, moduleId);
			Map<IpResource, List<IpResourceSubscription>> map = new HashMap<>();
			Iterator<Map.Entry<IpResource, List<IpResourceSubscription>>> iterator;
			String conflictsubscriberTitle = null;
			try (ResultSet rs = ps.executeQuery()) {
				while(rs.next()) {
					// skip marks a resource already rejected, so its remaining rows are ignored
					// until the id changes.
					oldIpResourceId = rs.getInt("resource.id");
					if (currentIpResourceId != oldIpResourceId) {
						// новый ip-ресурс
						skip = false;
						currentIpResourceId = oldIpResourceId;
					} else if (skip) {
						continue;
					}
					
					// в любом случае надо вернуть  resource
					IpResource resource = ipResourceDao.getIpResourceFromRS("resource.", rs);
					List<IpResourceSubscription> list = map.get(resource);
					if (list == null) {
						map.put(resource, list = new ArrayList<>());
					}
					
					// A join row without a subscription reads id 0 and only keeps the resource as
					// a candidate.
					if (rs.getInt("subscription.id") != 0) {
						if (subscriberId == rs.getInt("subscription.subscriberId")) {
							// наш subscription найден - отправить
							list.add(getSubscriptionFromRS("subscription.", rs));
						} else {
				            // запомним и не отправляем
							conflictsubscriberTitle = rs.getString("subscription.subscriberTitle");
							// Another subscriber's subscription removes the resource even if own
							// subscriptions were collected from earlier rows; only the last such
							// title is kept for the error.
							map.remove(resource);
				            skip = true;
						}
					}
				}
			}
			
			// Returns the first entry the HashMap iterator yields, which follows hash order rather
			// than resource id, with only the first own subscription of that resource.
			iterator = map.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<IpResource, List<IpResourceSubscription>> e = iterator.next();
				List<IpResourceSubscription> list = e.getValue();
				return new Object[] {e.getKey(), list.size() > 0 ? list.get(0) : null};
			} else if (free && conflictsubscriberTitle != null) {
				throw new BGRuntimeException("Данный диапазон ip пересекается с подписчиком: " + conflictsubscriberTitle);
			}
		}
		return null;
	}
	
	/**
	 * Same mapping as the prefixed method, with the prefix fixed to subscription.
	 */
	protected static IpResourceSubscription getSubscriptionFromRS(ResultSet rs) throws SQLException {
		return IpResourceSubscription.builder()
			.setId(rs.getInt("subscription.id"))
			.setIpResourseId(rs.getInt("subscription.ipResourceId"))
			.setAddressFrom(rs.getBytes("subscription.addressFrom"))
			.setAddressTo(rs.getBytes("subscription.addressTo"))
			.setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("subscription.dateFrom")))
			.setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("subscription.dateTo")))
			.setSubscriberId(rs.getInt("subscription.subscriberId"))
			.setSubscriberTitle(rs.getString("subscription.subscriberTitle"))
			.build();
	}
}
