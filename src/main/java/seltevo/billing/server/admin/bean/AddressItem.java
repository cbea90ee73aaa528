package seltevo.billing.server.admin.bean;

import ru.seltevo.oss.kernel.directories.address.common.bean.City;

/**
 * Элемент адресного справочника внутри города (улица, район, квартал): код, название и город
 * со страной.
 */
public class AddressItem
{
	private int id;
	private String title;
	private City city;

	public AddressItem( int id, String title, City city )
	{
		this.id = id;
		this.title = title;
		this.city = city;
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public City getCity()
	{
		return city;
	}
}
