package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;

/**
 * Коды записей справочника адресов, к которым относится дом (таблица - код записи), для выборки
 * их дополнительных параметров из address_config.
 */
public class ParameterIds
{
	private final Map<String, Integer> ids;

	private ParameterIds( Map<String, Integer> ids )
	{
		this.ids = ids;
	}

	public Map<String, Integer> getIds()
	{
		return ids;
	}

	public int getCount()
	{
		return ids.size();
	}

	public static Builder builder( House house )
	{
		return new Builder( house );
	}

	public static class Builder
	{
		private final Map<String, Integer> ids = new LinkedHashMap<>();

		private Builder( House house )
		{
			if( house == null )
			{
				return;
			}
			house.optCountry().filter( c -> c.getId() > 0 ).ifPresent( c -> ids.put( AddressEntityType.COUNTRY.getTableName(), c.getId() ) );
			house.optCity().filter( c -> c.getId() > 0 ).ifPresent( c -> ids.put( AddressEntityType.CITY.getTableName(), c.getId() ) );
			house.optArea().ifPresent( a -> ids.put( AddressEntityType.AREA.getTableName(), a.getId() ) );
			house.optQuarter().ifPresent( q -> ids.put( AddressEntityType.QUARTER.getTableName(), q.getId() ) );
			house.optStreet().filter( s -> s.getId() > 0 ).ifPresent( s -> ids.put( AddressEntityType.STREET.getTableName(), s.getId() ) );
			if( house.getId() > 0 )
			{
				ids.put( AddressEntityType.HOUSE.getTableName(), house.getId() );
			}
		}

		public ParameterIds build()
		{
			return new ParameterIds( ids );
		}
	}
}
