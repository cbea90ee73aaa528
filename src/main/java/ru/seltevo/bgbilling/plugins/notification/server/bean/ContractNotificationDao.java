package ru.seltevo.bgbilling.plugins.notification.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.plugins.notification.common.bean.ContractNotification;

/**
 * Уведомления договоров (таблица contract_notification).
 */
public class ContractNotificationDao
	extends AbstractIdDao<ContractNotification>
{
	public ContractNotificationDao( Connection con )
	{
		super( con, 0, "contract_notification" );
	}

	@Override
	protected ContractNotification getFromRS( ResultSet rs )
		throws SQLException
	{
		ContractNotification result = new ContractNotification();
		result.setId( rs.getInt( "id" ) );
		result.setContractId( rs.getInt( "cid" ) );
		Timestamp dt = rs.getTimestamp( "dt" );
		result.setDateTime( dt != null ? new Date( dt.getTime() ) : null );
		result.setTitle( rs.getString( "title" ) );
		result.setText( rs.getString( "text" ) );
		result.setRead( rs.getBoolean( "is_read" ) );
		return result;
	}

	@Override
	protected void updateImpl( ContractNotification notification )
		throws SQLException
	{
		try( PreparedStatement ps = prepareStatement( notification, "cid=?, dt=?, title=?, text=?, is_read=?" ) )
		{
			int index = 1;
			ps.setInt( index++, notification.getContractId() );
			ps.setTimestamp( index++, new Timestamp( ( notification.getDateTime() != null ? notification.getDateTime() : new Date() ).getTime() ) );
			ps.setString( index++, notification.getTitle() );
			ps.setString( index++, notification.getText() );
			ps.setBoolean( index++, notification.isRead() );
			executeUpdate( notification, index, ps );
		}
	}

	/**
	 * Уведомления договора, новые первыми.
	 */
	public List<ContractNotification> list( int contractId )
		throws SQLException
	{
		return list( "cid=?", "dt DESC", contractId );
	}

	/**
	 * Число непрочитанных уведомлений договора (WebExecuter выводит его в кабинете).
	 */
	public int getUnreadNotificationsCount( int contractId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + tableName + " WHERE cid=? AND is_read=0" ) )
		{
			ps.setInt( 1, contractId );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? rs.getInt( 1 ) : 0;
			}
		}
	}
}
