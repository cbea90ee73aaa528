/*
 * Data access for VLAN subscriptions stored in table inv_vlan_resource_subscription, built on
 * AbstractDao, which is given the connection, module id and table name. getFromRS turns one row
 * into a VlanResourceSubscription, and updateImpl either inserts or updates a row depending on the
 * bean's id. subscribedVlans and both list overloads select rows of one VLAN pool whose validity
 * period overlaps a requested period, treating NULL dates as open-ended. The deleteBySubscriberId
 * overloads remove a subscriber's rows.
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
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResourceSubscription;

public class VlanResourceSubscriptionDao extends AbstractDao<VlanResourceSubscription>
{

	
	public VlanResourceSubscriptionDao(Connection con, int moduleId)
	{
		// Every hand-written query below concatenates this.tableName, so this name must match the
		// real table.
		super(con, moduleId, "inv_vlan_resource_subscription");
	}

	@Override
	protected VlanResourceSubscription getFromRS(ResultSet rs) throws SQLException, BGException
	{
		// Column labels must match the selected columns; getInt and getShort give 0 for a NULL
		// column, while getDate and getString give null.
		VlanResourceSubscription result = new VlanResourceSubscription();
		result.setId(rs.getInt("id"));
		result.setVlanResourseId(rs.getInt("vlanResId"));
		result.setVlan(rs.getInt("vlan"));
		result.setDateFrom(rs.getDate("dateFrom"));
		result.setDateTo(rs.getDate("dateTo"));
		result.setSubscriberType(rs.getShort("subscriberType"));
		result.setSubscriberId(rs.getInt("subscriberId"));
		result.setSubscriberTitle(rs.getString("subscriberTitle"));

		return result;
	}

	@Override
	protected void updateImpl(VlanResourceSubscription b) throws BGException, SQLException
	{
		PreparedStatement ps;
		// An id of zero or less marks a new bean, which gets an INSERT with generated keys; any
		// other id is bound as the eighth parameter of the UPDATE.
		if (b.getId() <= 0)
		{
			ps = con.prepareStatement("INSERT INTO " + this.tableName + " (vlanResId, vlan, dateFrom, dateTo,  subscriberType, subscriberId, subscriberTitle)"
					+ " VALUES (?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
		}
		else
		{
			ps = con.prepareStatement("UPDATE " + this.tableName + " SET vlanResId=?, vlan=?, dateFrom=?, dateTo=?,  subscriberType=?, subscriberId=?, subscriberTitle=? WHERE id=?");
			ps.setInt(8, b.getId());
		}
		// Parameters 1 to 7 are in the same column order for both statements, so this shared
		// binding serves both.
		ps.setInt(1, b.getVlanResourseId());
		ps.setInt(2, b.getVlan());
		ps.setDate(3, TimeUtils.convertDateToSqlDate(b.getDateFrom()));
		ps.setDate(4, TimeUtils.convertDateToSqlDate(b.getDateTo()));
		ps.setShort(5, b.getSubscriberType());
		ps.setInt(6, b.getSubscriberId());
		ps.setString(7, b.getSubscriberTitle());
		ps.executeUpdate();

		if (b.getId() <= 0)
		{
			// Only after an insert is the new key written back into the bean, so callers can use
			// b.getId() afterwards.
			b.setId(ServerUtils.lastInsertId(ps));
		}
		ps.close();
	}
	
	/**
	 * Получить занятые VLAN для vlan-pool
	 * @param vlanResourceId идентификатор vlan-pool
	 * @param dateFrom дата с
	 * @param dateTo дата по
	 * @return список занятых vlan в пуле в указанный период
	 * @throws BGException
	 */
	public Set<Integer> subscribedVlans( int vlanResourceId, Date dateFrom, Date dateTo) throws BGException
	{
		try
		{
			// A set is used so that several rows sharing one vlan number give it only once.
			Set<Integer> result = new HashSet<Integer>(128);
			// Periods overlap when the row starts no later than the requested end and ends no
			// earlier than the requested start, with NULL on either side meaning unbounded. For
			// example, a request for days 1 to 10 matches a row from day 5 with a NULL end, but
			// not one ending on day 0.
			PreparedStatement ps = con.prepareStatement("SELECT vlan FROM " + this.tableName
					+ " WHERE vlanResId=? AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
					+ " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)");
			int idx = 1;
			ps.setInt(idx++, vlanResourceId);
			// dateTo fills both placeholders of the dateFrom test and dateFrom fills both
			// placeholders of the dateTo test, matching the order of the question marks.
			ps.setDate(idx++, TimeUtils.convertDateToSqlDate(dateTo));
			ps.setDate(idx++, TimeUtils.convertDateToSqlDate(dateTo));
			ps.setDate(idx++, TimeUtils.convertDateToSqlDate(dateFrom));
			ps.setDate(idx++, TimeUtils.convertDateToSqlDate(dateFrom));
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				result.add(rs.getInt(1));
			}
			rs.close();
			ps.close();

			return result;
		}
		catch (SQLException e)
		{
			throw new BGException(e);
		}
	}

	
	public List<VlanResourceSubscription> list(int vlanResourceId, Date dateFrom, Date dateTo) throws BGException
	{
		// Same overlap condition as subscribedVlans, ordered by id, with the parameter array in
		// the same order as the placeholders.
		return list("vlanResId=? AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
				+ " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)", "id",
				new Object[] { vlanResourceId, dateTo, dateTo, dateFrom, dateFrom });
	}

	public Result<VlanResourceSubscription> list(int vlanResourceId, Date dateFrom, Date dateTo, Page page) throws BGException
	{
		// Paged variant of the previous query; the base class applies the page to the same
		// condition.
		return list(page, "vlanResId=? AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
				+ " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)", "id",
				new Object[] { vlanResourceId, dateTo, dateTo, dateFrom, dateFrom });
	}

	@Deprecated
	public int deleteBySubscriberId(int subscriberId) throws Exception
	{
		// Subscriber type is fixed to 1 here, so only rows of that type are deleted.
		return delete("subscriberId=? AND subscriberType=1", new Object[] { subscriberId });
	}

	public int deleteBySubscriberId(short subscriberType, int subscriberId) throws Exception
	{
		// The parameter order is subscriberId first and then the type, matching the placeholders.
		return delete("subscriberId=? AND subscriberType=?", new Object[] { subscriberId, subscriberType });
	}
}
