/*
 * Reads and writes contract subscriptions in the inv_subscription table. Rows are mapped to
 * Subscription beans by a single private mapper, which can optionally read the joined type title.
 * updateImpl picks one of three statements from the bean: an insert for a new id, closing when
 * timeTo is set, and restoring when it is not. The closing and restoring updates throw
 * BGRuntimeException when no row matches. list builds its WHERE clause from flags, and its
 * placeholder positions depend on whether a date was given.
 */
package ru.seltevo.oss.systems.inventory.subscription.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.Subscription;

/**
 * Работа с таблицей базы данных для подключенных пакетов услуг для договора.
 *
 */
public class SubscriptionDao extends AbstractIdDao<Subscription>
{

	/**
	 * The userId argument is not passed on; only the connection and moduleId reach the parent,
	 * along with the fixed table name.
	 */
	public SubscriptionDao(Connection con, int moduleId, int userId)
	{
		super(con, moduleId, "inv_subscription");
	}

	/**
	 * titleLoad is true only for list, whose query joins the subscription type and so supplies a
	 * title column.
	 */
	private Subscription getFromRS(ResultSet rs, boolean titleLoad) throws SQLException
	{
		Subscription result = new Subscription();
		result.setId(rs.getInt("id"));
		result.setContractId(rs.getInt("contractId"));
		result.setServId(rs.getInt("servId"));
		result.setTypeId(rs.getInt("typeId"));
		result.setTimeFrom(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeFrom")));
		result.setTimeTo(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeTo")));

		result.setSubscribeMode(rs.getInt("subscriptionModeId"));
		result.setSubscribeTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("subscriptionTime")));
		result.setUnsubscribeTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("unsubscriptionTime")));

		result.setUserId(rs.getInt("userId"));

		if(titleLoad)
			result.setTypeTitle(rs.getString("type.title"));

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Subscription getFromRS(ResultSet rs) throws SQLException
	{
		return getFromRS(rs, false);
	}

	/**
	 * Обновление в базе данных информации о подключённой услуге.
	 *
	 * @param subscription обновляемая услуга
	 */
	public void update(Subscription subscription, boolean checkDeactivated) throws SQLException
	{
		// With checkDeactivated false, closing ignores whether timeTo is already set, so an
		// already closed subscription can have its end moved.
		updateImpl(subscription, checkDeactivated);
	}

	@Override
	protected void updateImpl(Subscription subscription) throws SQLException
	{
		// The inherited entry point always uses the strict close, which refuses to close a
		// subscription twice.
		updateImpl(subscription, true);
	}

	protected void updateImpl(Subscription subscription, boolean checkDeactivated) throws SQLException
	{
		// A non-positive id means the subscription is new and is inserted.
		if(subscription.getId()<=0)
		{
			String query =
				"INSERT INTO "+tableName+" (contractId, servId, typeId, subscribeMode, timeFrom, timeTo, subscriptionTime, unsubscriptionTime, userId) VALUES (?,?,?,?,?,?,?,?,?)";

			try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
			{
				int index = 1;
				ps.setInt(index++, subscription.getContractId());
				ps.setInt(index++, subscription.getServId());
				ps.setInt(index++, subscription.getTypeId());
				ps.setInt(index++, subscription.getSubscribeMode());
				ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(subscription.getTimeFrom()));
				ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(subscription.getTimeTo()));
				ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(subscription.getSubscribeTime()));
				ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(subscription.getUnsubscribeTime()));
				ps.setInt(index++, subscription.getUserId());

				// index is 10 here, one past the last bound parameter, and is handed to the
				// inherited executeUpdate together with the bean.
				executeUpdate(subscription, index, ps);
			}
		}
		else if(subscription.getTimeTo() != null ) // закрываем подписку
		{
				String query="";
				if (checkDeactivated)
					query = "UPDATE "+tableName+" SET timeTo=?, unsubscriptionTime=? WHERE id=? AND timeTo IS NULL";
				else
					query = "UPDATE "+tableName+" SET timeTo=?, unsubscriptionTime=? WHERE id=?";
				try(PreparedStatement ps = con.prepareStatement( query))
				{
					ps.setTimestamp( 1, TimeUtils.convertDateToTimestamp(subscription.getTimeTo()) );
					// Both columns are bound from timeTo, so the unsubscription time is the same
					// as the end time.
					ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp(subscription.getTimeTo()) );
					ps.setInt(3, subscription.getId());

					// Under the strict query, zero rows means the row is already closed or does
					// not exist. Under the relaxed query, it means only that no row has that id.
					if(ps.executeUpdate()==0 )
						throw new BGRuntimeException("Подписка уже отменена.");
				}
		}
		else
		{
			// восстановление отменённой подписки
			String query = "UPDATE "+tableName+" SET timeTo=?, unsubscriptionTime=? WHERE id=? AND (timeTo IS NOT NULL AND unsubscriptionTime IS NOT NULL)";
			try(PreparedStatement ps = con.prepareStatement( query))
			{
				// This branch is reached only when timeTo is null, so the end time is cleared
				// while unsubscriptionTime takes the bean's value.
				ps.setTimestamp( 1, TimeUtils.convertDateToTimestamp(subscription.getTimeTo()) );
				ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp(subscription.getUnsubscribeTime()) );
				ps.setInt(3, subscription.getId());

				// The restore only succeeds on a row whose timeTo and unsubscriptionTime are both
				// set, that is, one that was previously closed.
				if(ps.executeUpdate()==0 )
					throw new BGRuntimeException("Эту подписку нельзя восстановить!");
			}
		}
	}

	/**
	 * Список услуг на дату.
	 *
	 */
	public List<Subscription> list(int contractId, Date time) throws SQLException
	{
		// Returns current subscriptions (history false) and includes zero-length ones
		// (needNonActive true).
		return list( contractId, time, false, true);
	}

	/**
	 * Список услуг на дату.
	 *
	 */
	public List<Subscription> list(int contractId, Date date, boolean history, boolean needNonActive) throws SQLException
	{
		List<Subscription> result = new ArrayList<>();

		StringBuilder sb = new StringBuilder();

		// The select reads all subscription columns plus the joined type title; the LEFT JOIN
		// keeps subscriptions whose type row is missing.
		sb.append( "SELECT subscription.*, subscription_type.title FROM " ).append( tableName ).append(" AS subscription" );
		sb.append(" LEFT JOIN inv_subscription_type as subscription_type ON subscription.typeId=subscription_type.id ");

		sb.append(" WHERE subscription.contractId=?");

		if( date != null ) {
			// In history mode the list holds only subscriptions that ended strictly before date.
			// Otherwise it holds open ones plus those ending at or after date. Example: timeTo
			// equal to date counts as current, not history.
			if (history)
				sb.append("\n AND (subscription.timeTo IS NOT NULL AND ?>subscription.timeTo)");
			else
				sb.append("\n AND (subscription.timeTo IS NULL OR ?<=subscription.timeTo)");
		}

		// Drops subscriptions whose end is not after their start, such as one closed at the same
		// instant it began.
		if (!needNonActive)
			sb.append("\n AND (subscription.timeTo IS NULL OR subscription.timeFrom<subscription.timeTo)");

		sb.append("\n ORDER BY subscription.timeFrom");

		try(PreparedStatement ps = con.prepareStatement( sb.toString() ))
		{
			ps.setInt( 1, contractId );

			// The second placeholder exists only when the date condition was appended, so it is
			// bound under the same test.
			if( date != null )
				ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(date));

			try(ResultSet rs = ps.executeQuery()) {
				while( rs.next() ) {
					result.add(getFromRS(rs, true));
				}
			}
		}

		return result;
	}
}
