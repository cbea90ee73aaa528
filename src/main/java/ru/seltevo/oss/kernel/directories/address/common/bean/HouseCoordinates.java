package ru.seltevo.oss.kernel.directories.address.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Географические координаты дома.
 */
public class HouseCoordinates
{
	private int houseId;
	private double latitude;
	private double longitude;

	public HouseCoordinates()
	{
	}

	public HouseCoordinates( int houseId, double latitude, double longitude )
	{
		this.houseId = houseId;
		this.latitude = latitude;
		this.longitude = longitude;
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
	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude( double latitude )
	{
		this.latitude = latitude;
	}

	@XmlAttribute
	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude( double longitude )
	{
		this.longitude = longitude;
	}
}
