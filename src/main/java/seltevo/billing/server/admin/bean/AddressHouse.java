package seltevo.billing.server.admin.bean;

import java.util.Date;

/**
 * Дом адресного справочника (таблица address_house) с районом, кварталом и улицей.
 */
public class AddressHouse
{
	private int id;
	private int areaId;
	private int quarterId;
	private int streetId;
	private int house;
	private String frac;
	private Date date;
	private String comment;
	private AddressItem addressArea;
	private AddressItem addressQuarter;
	private AddressItem addressStreet;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getAreaId()
	{
		return areaId;
	}

	public void setAreaId( int areaId )
	{
		this.areaId = areaId;
	}

	public int getQuarterId()
	{
		return quarterId;
	}

	public void setQuarterId( int quarterId )
	{
		this.quarterId = quarterId;
	}

	public int getStreetId()
	{
		return streetId;
	}

	public void setStreetId( int streetId )
	{
		this.streetId = streetId;
	}

	public int getHouse()
	{
		return house;
	}

	public void setHouse( int house )
	{
		this.house = house;
	}

	public String getFrac()
	{
		return frac;
	}

	public void setFrac( String frac )
	{
		this.frac = frac;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public AddressItem getAddressArea()
	{
		return addressArea;
	}

	public void setAddressArea( AddressItem addressArea )
	{
		this.addressArea = addressArea;
	}

	public AddressItem getAddressQuarter()
	{
		return addressQuarter;
	}

	public void setAddressQuarter( AddressItem addressQuarter )
	{
		this.addressQuarter = addressQuarter;
	}

	public AddressItem getAddressStreet()
	{
		return addressStreet;
	}

	public void setAddressStreet( AddressItem addressStreet )
	{
		this.addressStreet = addressStreet;
	}

	/**
	 * Номер дома с дробью, например "12/1" или "12а".
	 */
	public String getHouseFrac()
	{
		return (house > 0 ? String.valueOf( house ) : "") + (frac != null ? frac : "");
	}
}
