package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;

/**
 * Адресный справочник: поиск домов и адрес договора (параметр типа "адрес",
 * таблица contract_parameter_type_2).
 */
public class AddressManager
	extends BGLogger
{
	private final Connection con;

	public AddressManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Поиск домов по району, кварталу, улице (значения меньше 1 - без отбора) и номеру дома
	 * (начало номера с дробью); с loadArea, loadQuarter, loadStreet дом получает соответствующий
	 * элемент справочника с городом и страной.
	 */
	public void searchHouseList( SearchResult<AddressHouse> searchResult, int areaId, int quarterId, int streetId, String houseMask,
		boolean loadArea, boolean loadQuarter, boolean loadStreet )
	{
		Page page = searchResult.getPage();
		List<Object> params = new ArrayList<>();
		StringBuilder query = new StringBuilder( "SELECT SQL_CALC_FOUND_ROWS house.*,"
			+ " area.title AS area_title, area.cityid AS area_city,"
			+ " quarter.title AS quarter_title, quarter.cityid AS quarter_city,"
			+ " street.title AS street_title, street.cityid AS street_city"
			+ " FROM address_house AS house"
			+ " LEFT JOIN address_area AS area ON area.id=house.areaid"
			+ " LEFT JOIN address_quarter AS quarter ON quarter.id=house.quarterid"
			+ " LEFT JOIN address_street AS street ON street.id=house.streetid"
			+ " WHERE 1=1" );
		if( areaId > 0 )
		{
			query.append( " AND house.areaid=?" );
			params.add( areaId );
		}
		if( quarterId > 0 )
		{
			query.append( " AND house.quarterid=?" );
			params.add( quarterId );
		}
		if( streetId > 0 )
		{
			query.append( " AND house.streetid=?" );
			params.add( streetId );
		}
		if( Utils.notBlankString( houseMask ) )
		{
			query.append( " AND CONCAT(house.house, IFNULL(house.frac, '')) LIKE ?" );
			params.add( houseMask.trim() + "%" );
		}
		query.append( " ORDER BY house.house, house.frac" );
		if( page != null )
		{
			query.append( page.sqlLimit() );
		}

		try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
		{
			for( int i = 0; i < params.size(); i++ )
			{
				ps.setObject( i + 1, params.get( i ) );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				// The count is read before the per-row city queries, which would reset FOUND_ROWS().
				if( page != null )
				{
					page.setRecordCount( ServerUtils.foundRows( con ) );
				}
				while( rs.next() )
				{
					AddressHouse house = new AddressHouse();
					house.setId( rs.getInt( "id" ) );
					house.setAreaId( rs.getInt( "areaid" ) );
					house.setQuarterId( rs.getInt( "quarterid" ) );
					house.setStreetId( rs.getInt( "streetid" ) );
					house.setHouse( rs.getInt( "house" ) );
					house.setFrac( rs.getString( "frac" ) );
					house.setComment( rs.getString( "comment" ) );
					if( loadArea && house.getAreaId() > 0 )
					{
						house.setAddressArea( new AddressItem( house.getAreaId(), rs.getString( "area_title" ), getCity( rs.getInt( "area_city" ) ) ) );
					}
					if( loadQuarter && house.getQuarterId() > 0 )
					{
						house.setAddressQuarter( new AddressItem( house.getQuarterId(), rs.getString( "quarter_title" ), getCity( rs.getInt( "quarter_city" ) ) ) );
					}
					if( loadStreet && house.getStreetId() > 0 )
					{
						house.setAddressStreet( new AddressItem( house.getStreetId(), rs.getString( "street_title" ), getCity( rs.getInt( "street_city" ) ) ) );
					}
					searchResult.getList().add( house );
				}
			}
		}
		catch( Exception ex )
		{
			logError( ex );
		}
	}

	/**
	 * Город со страной или null.
	 */
	private City getCity( int cityId )
	{
		if( cityId <= 0 )
		{
			return null;
		}
		String query = "SELECT city.id, city.title, country.id, country.title FROM address_city AS city"
			+ " LEFT JOIN address_country AS country ON country.id=city.country_id WHERE city.id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cityId );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					City city = new City( rs.getInt( 1 ), rs.getString( 2 ) );
					if( rs.getInt( 3 ) > 0 )
					{
						city.setCountry( new Country( rs.getInt( 3 ), rs.getString( 4 ) ) );
					}
					return city;
				}
			}
		}
		catch( Exception ex )
		{
			logError( ex );
		}
		return null;
	}

	/**
	 * Адрес договора в параметре pid или null, если параметр не задан.
	 */
	public AddressStruct getAddress( int contractId, int pid )
	{
		String query = "SELECT a.flat, a.room, a.pod, a.floor, a.comment, house.house, house.frac, house.box_index,"
			+ " street.title, area.title, quarter.title, city.title, country.title"
			+ " FROM contract_parameter_type_2 AS a"
			+ " LEFT JOIN address_house AS house ON house.id=a.hid"
			+ " LEFT JOIN address_street AS street ON street.id=house.streetid"
			+ " LEFT JOIN address_area AS area ON area.id=house.areaid"
			+ " LEFT JOIN address_quarter AS quarter ON quarter.id=house.quarterid"
			+ " LEFT JOIN address_city AS city ON city.id=street.cityid"
			+ " LEFT JOIN address_country AS country ON country.id=city.country_id"
			+ " WHERE a.cid=? AND a.pid=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, pid );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					AddressStruct address = new AddressStruct();
					address.setFlat( rs.getString( 1 ) );
					address.setRoom( rs.getString( 2 ) );
					int pod = rs.getInt( 3 );
					address.setPod( pod > 0 ? String.valueOf( pod ) : "" );
					int floor = rs.getInt( 4 );
					address.setFloor( floor != 0 ? String.valueOf( floor ) : "" );
					address.setComment( rs.getString( 5 ) );
					int house = rs.getInt( 6 );
					address.setHouse( house > 0 ? String.valueOf( house ) : "" );
					address.setFrac( rs.getString( 7 ) );
					address.setIndex( rs.getString( 8 ) );
					address.setStreet( rs.getString( 9 ) );
					address.setArea( rs.getString( 10 ) );
					address.setQuarter( rs.getString( 11 ) );
					address.setCity( rs.getString( 12 ) );
					address.setCountry( rs.getString( 13 ) );
					return address;
				}
			}
		}
		catch( Exception ex )
		{
			logError( ex );
		}
		return null;
	}
}
