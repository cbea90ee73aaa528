/*
 * Builds one formatted address string from a house and an entity's address attribute. The
 * constructor fetches the country, city, area, street and quarter directories once. getAddress
 * picks a pattern from the setup and resolves the house's ids through those directories. It then
 * collects the parts and the address parameters into an AddressStruct and passes it with the
 * pattern to the entity-layer formatter of the same class name.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressPrefixSuffix;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

public class AddressUtils
{
	private final Directory<Country> countryDirectory;
	private final Directory<City> cityDirectory;
	private final Directory<Area> areaDirectory;
	private final Directory<Street> streetDirectory;
	private final Directory<Quarter> quarterDirectory;

	public AddressUtils( ServerContext context )
		throws BGException
	{
		countryDirectory = context.getDirectory(Country.class, 0);
		cityDirectory = context.getDirectory(City.class, 0);
		areaDirectory = context.getDirectory(Area.class, 0);
		streetDirectory = context.getDirectory(Street.class, 0);
		quarterDirectory = context.getDirectory(Quarter.class, 0);
	}

	public String getAddress(ParameterMap setup, House house, EntityAttrAddress attrAddress)
		throws BGException
	{
		final String formatKey = attrAddress.getFormatKey();
		// Lookup order is addrs.format.pattern.<key>, then addrs.format.<key>, then addrs.format,
		// then the built-in pattern; for the key short, the first of addrs.format.pattern.short,
		// addrs.format.short and addrs.format that is set wins.
		final String addressFormat = setup.get(
			"addrs.format.pattern." + formatKey,
			setup.get(
				"addrs.format." + formatKey,
				setup.get(
					"addrs.format",
					"(${index}, )(${city})(, ${area})(, ${quarter})(, ${street})(, д. ${house})(${frac})(, кв. ${flat})( ${room})(, ${pod} под.)(, ${floor} эт.)")));
		return getAddress(addressFormat, house, attrAddress);
	}

	@SuppressWarnings("deprecation")
	private <D extends IdTitle> String getDirectoryItem( int id, Directory<D> directory )
		throws BGException
	{
		// An id of 0 or less, or one missing from the directory, gives null; items with a prefix
		// and suffix use toTitle, and others use the plain title.
		if( id > 0 )
		{
			final D d = directory.get( id );
			if( d != null )
			{
				if( d instanceof AddressPrefixSuffix )
				{
					final AddressPrefixSuffix address = (AddressPrefixSuffix)d;
					return address.toTitle();
				}
				return d.getTitle();
			}
		}
		return null;
	}

	private String getAddress( final String pattern, House house, EntityAttrAddress attrAddress )
		throws BGException
	{
		// With no house or no attribute the result is an empty string.
		if( house != null && attrAddress != null )
		{
			String area = getDirectoryItem( house.getArea().getId(), areaDirectory );
			// These two placeholder titles count as no area, and the quarter below gets the same
			// treatment.
			if( "Не указано".equals(area) ||
				"Не указан".equals(area) )
				area = null;
			String quarter = getDirectoryItem( house.getQuarter().getId(), quarterDirectory );
			if( "Не указано".equals(quarter) ||
				"Не указан".equals(quarter) )
				quarter = null;
			// House and entrance numbers of 0 or less and floors of -100 or less become null,
			// while floors such as 0 or -1 are kept as text.
			final AddressStruct addressStruct = AddressStruct.builder()
				.setIndex( house.getPostIndex() )
				.setCountry( getDirectoryItem( house.getCountry().getId(), countryDirectory ) )
				.setCity( getDirectoryItem( house.getCity().getId(), cityDirectory ) )
				.setArea( area )
				.setQuarter( quarter )
				.setStreet( getDirectoryItem( house.getStreet().getId(), streetDirectory ) )
				.setHouse( house.getHouse() > 0 ? String.valueOf( house.getHouse() ) : null )
				.setFrac( house.getFrac() )
				.setPod( attrAddress.getPod() > 0 ? String.valueOf( attrAddress.getPod() ) : null )
				.setFloor( attrAddress.getFloor() > -100 ? String.valueOf( attrAddress.getFloor() ) : null )
				.setFlat( attrAddress.getFlat() )
				.setRoom( attrAddress.getRoom() )
				.setComment( attrAddress.getComment() )
				.build();

			final ParameterIds parameterIds = ParameterIds.builder( house ).build();
			// The pooled connection is closed by try-with-resources; if loading the parameters
			// fails, the error is logged and the address is formatted without them.
			try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
			{
				addressStruct.setParamMap( new ParameterDao( con ).getAddressParams( parameterIds ) );
			}
			catch( Exception ex )
			{
				BGLogger.error(ex);
			}

			// Fully qualified because this class shares its simple name with the formatter.
			return ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.getAddress( pattern, addressStruct );
		}
		return "";
	}
}
