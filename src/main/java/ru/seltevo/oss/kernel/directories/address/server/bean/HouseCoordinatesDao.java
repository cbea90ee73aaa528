package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseCoordinates;

/**
 * Координаты домов (таблица address_house_coordinates, одна строка на дом).
 */
public class HouseCoordinatesDao
{
	private final Connection con;

	public HouseCoordinatesDao( Connection con )
	{
		this.con = con;
	}

	public void save( HouseCoordinates coordinates )
		throws BGException
	{
		final String query = "INSERT INTO address_house_coordinates (house_id, latitude, longitude) VALUES (?, ?, ?)"
			+ " ON DUPLICATE KEY UPDATE latitude=VALUES(latitude), longitude=VALUES(longitude)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, coordinates.getHouseId() );
			ps.setDouble( 2, coordinates.getLatitude() );
			ps.setDouble( 3, coordinates.getLongitude() );
			ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Координаты дома или null, если они не сохранены.
	 */
	public HouseCoordinates getCoordinatesByHouseId( int houseId )
		throws BGException
	{
		final String query = "SELECT latitude, longitude FROM address_house_coordinates WHERE house_id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, houseId );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					return new HouseCoordinates( houseId, rs.getDouble( 1 ), rs.getDouble( 2 ) );
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return null;
	}
}
