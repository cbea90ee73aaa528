package ru.seltevo.oss.kernel.directories.address.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;

/**
 * Сведения о доме для карточки адреса: город, улица, индекс, район, квартал, число квартир,
 * диапазоны этажей и подъездов и дополнительные параметры (заголовок - значение).
 */
public class HouseData
{
	private int houseId;
	private String cityTitle;
	private String streetTitle;
	private String house;
	private String postIndex;
	private String areaTitle;
	private String quarterTitle;
	private int flatCount;
	private String floorRange = "";
	private String entranceRange = "";
	private List<KeyValue> params = new ArrayList<>();

	public HouseData()
	{
	}

	public HouseData( House house )
	{
		if( house != null )
		{
			this.houseId = house.getId();
			this.cityTitle = house.optCity().map( c -> c.getTitle() ).orElse( "" );
			this.streetTitle = house.optStreet().map( s -> s.getTitle() ).orElse( "" );
			this.house = house.getHouseFrac();
			this.postIndex = house.getPostIndex();
			this.areaTitle = house.optArea().map( a -> a.getTitle() ).orElse( "" );
			this.quarterTitle = house.optQuarter().map( q -> q.getTitle() ).orElse( "" );
			this.flatCount = house.getAmount();
		}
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
	public String getCityTitle()
	{
		return cityTitle;
	}

	public void setCityTitle( String cityTitle )
	{
		this.cityTitle = cityTitle;
	}

	@XmlAttribute
	public String getStreetTitle()
	{
		return streetTitle;
	}

	public void setStreetTitle( String streetTitle )
	{
		this.streetTitle = streetTitle;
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
	public String getPostIndex()
	{
		return postIndex;
	}

	public void setPostIndex( String postIndex )
	{
		this.postIndex = postIndex;
	}

	@XmlAttribute
	public String getAreaTitle()
	{
		return areaTitle;
	}

	public void setAreaTitle( String areaTitle )
	{
		this.areaTitle = areaTitle;
	}

	@XmlAttribute
	public String getQuarterTitle()
	{
		return quarterTitle;
	}

	public void setQuarterTitle( String quarterTitle )
	{
		this.quarterTitle = quarterTitle;
	}

	@XmlAttribute
	public int getFlatCount()
	{
		return flatCount;
	}

	public void setFlatCount( int flatCount )
	{
		this.flatCount = flatCount;
	}

	@XmlAttribute
	public String getFloorRange()
	{
		return floorRange;
	}

	public void setFloorRange( String floorRange )
	{
		this.floorRange = floorRange;
	}

	@XmlAttribute
	public String getEntranceRange()
	{
		return entranceRange;
	}

	public void setEntranceRange( String entranceRange )
	{
		this.entranceRange = entranceRange;
	}

	@XmlElement( name = "param" )
	public List<KeyValue> getParams()
	{
		return params;
	}

	public void setParams( List<KeyValue> params )
	{
		this.params = params;
	}
}
