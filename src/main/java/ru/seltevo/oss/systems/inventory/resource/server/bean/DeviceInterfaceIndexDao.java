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
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterfaceIndex;

/**
 * Индексы интерфейсов устройств по периодам.
 */
public class DeviceInterfaceIndexDao
	extends AbstractDao<DeviceInterfaceIndex>
{
	public DeviceInterfaceIndexDao( Connection con, int moduleId )
	{
		super( con, moduleId, "inv_device_port_index" );
	}

	@Override
	protected DeviceInterfaceIndex getFromRS( ResultSet rs )
		throws SQLException
	{
		DeviceInterfaceIndex result = new DeviceInterfaceIndex();
		result.setId( rs.getInt( "id" ) );
		result.setDeviceId( rs.getInt( "deviceId" ) );
		result.setPort( rs.getInt( "port" ) );
		result.setIndex( rs.getInt( "index" ) );
		result.setTimeFrom( TimeUtils.convertTimestampToDate( rs.getTimestamp( "timeFrom" ) ) );
		result.setTimeTo( TimeUtils.convertTimestampToDate( rs.getTimestamp( "timeTo" ) ) );
		return result;
	}

	@Override
	protected void updateImpl( DeviceInterfaceIndex index )
		throws BGException, SQLException
	{
		final String query = "INSERT INTO " + tableName + " SET deviceId=?, port=?, `index`=?, timeFrom=?, timeTo=?";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int i = 1;
			ps.setInt( i++, index.getDeviceId() );
			ps.setInt( i++, index.getPort() );
			ps.setInt( i++, index.getIndex() );
			ps.setTimestamp( i++, TimeUtils.convertDateToTimestamp( index.getTimeFrom() ) );
			ps.setTimestamp( i++, TimeUtils.convertDateToTimestamp( index.getTimeTo() ) );
			ps.executeUpdate();
			index.setId( ServerUtils.lastInsertId( ps ) );
		}
	}

	/**
	 * Индексы интерфейса; если время указано - только действующие в этот момент.
	 */
	public List<DeviceInterfaceIndex> list( int deviceId, int port, Date time )
		throws BGException
	{
		java.sql.Timestamp timestamp = TimeUtils.convertDateToTimestamp( time );
		return list( "deviceId=? AND port=? AND (? OR ((timeFrom IS NULL OR timeFrom<=?) AND (timeTo IS NULL OR ?<=timeTo)))", "timeFrom, id",
			deviceId, port, timestamp == null, timestamp, timestamp );
	}

	/**
	 * Заменяет индексы интерфейса переданным списком.
	 */
	public void update( int deviceId, int port, List<DeviceInterfaceIndex> indexList )
		throws BGException
	{
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE deviceId=? AND port=?" ) )
			{
				ps.setInt( 1, deviceId );
				ps.setInt( 2, port );
				ps.executeUpdate();
			}
			if( indexList != null )
			{
				for( DeviceInterfaceIndex index : indexList )
				{
					index.setDeviceId( deviceId );
					index.setPort( port );
					updateImpl( index );
				}
			}
		}
		catch( SQLException e )
		{
			processException( e );
		}
	}
}
