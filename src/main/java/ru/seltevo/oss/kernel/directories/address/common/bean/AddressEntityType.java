package ru.seltevo.oss.kernel.directories.address.common.bean;

import java.util.Optional;

/**
 * Уровень справочника адресов: код (режим), имя ("country", "city"...) и таблица.
 */
public enum AddressEntityType
{
	COUNTRY( 1, "country", "address_country", "Страна" ),
	CITY( 2, "city", "address_city", "Город" ),
	AREA( 3, "area", "address_area", "Район" ),
	QUARTER( 4, "quarter", "address_quarter", "Квартал" ),
	STREET( 5, "street", "address_street", "Улица" ),
	HOUSE( 6, "house", "address_house", "Дом" );

	private final int code;
	private final String type;
	private final String tableName;
	private final String title;

	private AddressEntityType( int code, String type, String tableName, String title )
	{
		this.code = code;
		this.type = type;
		this.tableName = tableName;
		this.title = title;
	}

	public int getCode()
	{
		return code;
	}

	public String getType()
	{
		return type;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getTitle()
	{
		return title;
	}

	public static Optional<AddressEntityType> getAddressEntityTypeByCode( int code )
	{
		for( AddressEntityType type : values() )
		{
			if( type.code == code )
			{
				return Optional.of( type );
			}
		}
		return Optional.empty();
	}
}
