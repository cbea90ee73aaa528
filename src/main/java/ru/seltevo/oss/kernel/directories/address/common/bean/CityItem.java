package ru.seltevo.oss.kernel.directories.address.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import ru.seltevo.common.model.IdTitle;

/**
 * Элемент адреса внутри города: район, квартал, улица.
 */
public abstract class CityItem
	extends IdTitle
	implements AddressPrefixSuffix
{
	protected int cityId;
	protected City city;
	protected String titlePrefix = "";
	protected String titleSuffix = "";

	protected CityItem()
	{
	}

	protected CityItem( int id, String title )
	{
		super( id, title );
	}

	protected void copyFrom( CityItem item )
	{
		setId( item.getId() );
		setTitle( item.getTitle() );
		this.cityId = item.cityId;
		this.city = item.city;
		this.titlePrefix = item.titlePrefix;
		this.titleSuffix = item.titleSuffix;
	}

	@XmlAttribute
	public int getCityId()
	{
		return city != null && cityId <= 0 ? city.getId() : cityId;
	}

	public void setCityId( int cityId )
	{
		this.cityId = cityId;
	}

	@XmlElement
	public City getCity()
	{
		return city;
	}

	public void setCity( City city )
	{
		this.city = city;
	}

	@Override
	@XmlAttribute
	public String getTitlePrefix()
	{
		return titlePrefix;
	}

	@Override
	public void setTitlePrefix( String titlePrefix )
	{
		this.titlePrefix = titlePrefix;
	}

	@Override
	@XmlAttribute
	public String getTitleSuffix()
	{
		return titleSuffix;
	}

	@Override
	public void setTitleSuffix( String titleSuffix )
	{
		this.titleSuffix = titleSuffix;
	}
}
