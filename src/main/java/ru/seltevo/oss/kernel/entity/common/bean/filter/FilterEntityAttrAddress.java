package ru.seltevo.oss.kernel.entity.common.bean.filter;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Set;

/**
 * Поиск по адресному атрибуту; пустые (нулевые) части адреса не ограничивают поиск.
 */
public class FilterEntityAttrAddress
	extends FilterEntityAttr
{
	private int cityId;
	private int streetId;
	private int houseId;
	private String house;
	private String frac;
	private int pod;
	private String flat;
	private String room;

	public FilterEntityAttrAddress()
	{
	}

	public FilterEntityAttrAddress( Set<Integer> entitySpecAttrIds, int cityId, int streetId, int houseId, String house, String frac, int pod,
									String flat, String room )
	{
		super( entitySpecAttrIds );
		this.cityId = cityId;
		this.streetId = streetId;
		this.houseId = houseId;
		this.house = house;
		this.frac = frac;
		this.pod = pod;
		this.flat = flat;
		this.room = room;
	}

	@XmlAttribute
	public int getCityId()
	{
		return cityId;
	}

	public void setCityId( int cityId )
	{
		this.cityId = cityId;
	}

	@XmlAttribute
	public int getStreetId()
	{
		return streetId;
	}

	public void setStreetId( int streetId )
	{
		this.streetId = streetId;
	}

	@XmlAttribute
	public int getHouseId()
	{
		return houseId;
	}

	public void setHouseId( int houseId )
	{
		this.houseId = houseId;
	}

	@XmlAttribute
	public String getHouse()
	{
		return house;
	}

	public void setHouse( String house )
	{
		this.house = house;
	}

	@XmlAttribute
	public String getFrac()
	{
		return frac;
	}

	public void setFrac( String frac )
	{
		this.frac = frac;
	}

	@XmlAttribute
	public int getPod()
	{
		return pod;
	}

	public void setPod( int pod )
	{
		this.pod = pod;
	}

	@XmlAttribute
	public String getFlat()
	{
		return flat;
	}

	public void setFlat( String flat )
	{
		this.flat = flat;
	}

	@XmlAttribute
	public String getRoom()
	{
		return room;
	}

	public void setRoom( String room )
	{
		this.room = room;
	}
}
