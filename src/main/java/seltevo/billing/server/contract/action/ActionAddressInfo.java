/*
 * Returns one contract address parameter, resolved through the address directory, as attributes of
 * an address element. It also adds configured extra house parameters and a formatted address
 * table. If an id is missing or no row matches, only the address element with its create flag is
 * returned. The attributes, the house id and the AddressStruct are all read from the same single
 * row.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;

public class ActionAddressInfo
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		// These ids are read from the request, not from ActionBase's cid. A value of -1 marks a
		// missing id.
		final int contractId = getIntParameter( "cid", -1 );
		final int parameterId = getIntParameter( "pid", -1 );
		Element address = createElement( rootNode, "address" );
		if( contractId > -1 && parameterId > -1 )
		{
			String selectedKey = "";
			
			StringBuffer query = new StringBuffer();
			query.append( "SELECT param.hid, country.id AS countryid, country.title AS country, street.cityid AS cityid, city.title AS city, " );
			query.append( "area.title AS area, quarter.title AS quarter, " );
			query.append( "house.streetid AS streetid, street.title AS street, house.frac, house.box_index, " );
			query.append( "house.id, house.house, param.pod, param.floor, param.flat, param.room, param.comment, param.format_key, param.address " );
			// The LEFT JOINs keep a parameter that has no linked house. In that case every
			// directory column is null.
			query.append( "FROM contract_parameter_type_2 AS param " );
			query.append( "LEFT JOIN address_house AS house ON param.hid=house.id " );
			query.append( "LEFT JOIN address_street AS street ON house.streetid=street.id " );
			query.append( "LEFT JOIN address_city AS city ON street.cityid=city.id " );
			query.append( "LEFT JOIN address_area AS area ON house.areaid=area.id " );
			query.append( "LEFT JOIN address_quarter AS quarter ON house.quarterid=quarter.id " );
			query.append( "LEFT JOIN address_country AS country ON city.country_id=country.id " );
			query.append( "WHERE param.cid=? AND param.pid=?" );
			
			try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
			{
				ps.setInt( 1, contractId );
				ps.setInt( 2, parameterId );
				try( ResultSet rs = ps.executeQuery() )
				{
					if( rs.next() )
					{
						address.setAttribute( "hid", rs.getString( "hid" ) );
						address.setAttribute( "index", rs.getString( "box_index" ) );
						address.setAttribute( "cityid", rs.getString( "cityid" ) );
						address.setAttribute( "city", rs.getString( "city" ) );
						// getInt gives 0 for a null house id, and the houseid > 0 check below
						// relies on this to skip formatting.
						int houseid = rs.getInt( "house.id" );
						String temp = rs.getString( "area" );
						// areaValue keeps the raw value, which may be null, while area falls back
						// to placeholder text. quarter follows the same pattern.
						address.setAttribute( "areaValue", temp );
						if( temp == null )
						{
							temp = "Не указано";
						}
						address.setAttribute( "area", temp );
						temp = rs.getString( "quarter" );
						address.setAttribute( "quarterValue", temp );
						if( temp == null )
						{
							temp = "Не указано";
						}
						address.setAttribute( "quarter", temp );
						address.setAttribute( "streetid", rs.getString( "streetid" ) );
						address.setAttribute( "street", rs.getString( "street" ) );
						address.setAttribute( "comment", rs.getString( "comment" ) );
						// A house number of 0 is blanked before the fraction is appended: house 12
						// with frac "A" gives "12A", and house 0 with frac "/1" gives "/1".
						address.setAttribute( "house", (rs.getInt( "house" ) == 0 ? "" : rs.getString( "house" )) + rs.getString( "frac" ) );
						address.setAttribute( "flat", rs.getString( "flat" ) );
						address.setAttribute( "room", rs.getString( "room" ) );
						address.setAttribute( "pod", rs.getInt( "pod" ) == 0 ? "" : rs.getString( "pod" ) );
						address.setAttribute( "floor", rs.getInt( "floor" ) == 0 ? "" : rs.getString( "floor" ) );
						address.setAttribute( "address", rs.getString( "address" ) );
						
						String paramString = "address.house";
						// address.house lists extra parameter ids. Each id found in the house's
						// parameters becomes a param element titled by address.house.<id>.title.
						List<String> paramList = Utils.toList( setup.get( paramString, null ) );
						Map<String, String> paramMap = new ParameterDao( con ).getAddressParams( "address_house", houseid );
						
						// This element hangs under rootNode, not under address, and is created
						// even when nothing matches.
						Element extraParams = createElement( rootNode, "extraParams" );
						
						for( String paramId : paramList )
						{
							if( paramMap.get( paramId ) != null )
							{
								Element param = createElement( extraParams, "param" );
								param.setAttribute( "param_title", setup.get( paramString + "." + paramId + ".title", null ) );
								param.setAttribute( "param_value", paramMap.get( paramId ) );
								param.setAttribute( "param_id", paramId );
							}
						}
						selectedKey = rs.getString( "format_key" );
						if( houseid > 0 )
						{
							// Formatting runs only for a real house and receives the row's stored
							// format_key.
							getFormatAddressTable( getAddressStruct( rs ), parameterId, selectedKey, false );
						}
					}
				}
			}
		}
		// The create flag is added on every call, whether or not an address was found.
		Element canCreate = createElement( address, "create" );
		canCreate.setAttribute( "value", setup.get( "address.create", "no" ) );
	}
	
	private AddressStruct getAddressStruct( ResultSet rs )
		throws BGException
	{
		try
		{
			// Unlike the house attribute, the house number here is the plain integer as text, so 0
			// becomes "0".
			return AddressStruct.builder().
				setIndex( rs.getString( "box_index" ) ).
				setCountry( rs.getString( "country" ) ).
				setCity( rs.getString( "city" ) ).
				setArea( rs.getString( "area" ) ).
				setQuarter( rs.getString( "quarter" ) ).
				setStreet( rs.getString( "street" ) ).
				setHouse( String.valueOf( rs.getInt( "house" ) ) ).
				setFrac( rs.getString( "frac" ) ).
				setFlat( rs.getString( "flat" ) ).
				setRoom( rs.getString( "room" ) ).
				setPod( rs.getInt( "pod" ) == 0 ? "" : rs.getString( "pod" ) ).
				setFloor( rs.getInt( "floor" ) == 0 ? "" : rs.getString( "floor" ) ).
				setComment( rs.getString( "comment" ) ).
				build();
		}
		catch( SQLException ex )
		{
			// SQL errors are rethrown wrapped in BGException, the only exception this method
			// declares.
			throw new BGException( ex );
		}
	}
}
