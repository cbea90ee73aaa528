package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Значение параметра объекта типа "адрес".
 */
public class ParamAddressValue extends ParamValue
{
	private int houseId;

	private String flat;

	private String room;

	private int pod;

	private int floor;

	private String address;

	private String comment;

	private String formatKey;

	public int getHouseId()
	{
		return houseId;
	}

	public void setHouseId( int houseId )
	{
		this.houseId = houseId;
	}

	public String getFlat()
	{
		return flat;
	}

	public void setFlat( String flat )
	{
		this.flat = flat;
	}

	public String getRoom()
	{
		return room;
	}

	public void setRoom( String room )
	{
		this.room = room;
	}

	public int getPod()
	{
		return pod;
	}

	public void setPod( int pod )
	{
		this.pod = pod;
	}

	public int getFloor()
	{
		return floor;
	}

	public void setFloor( int floor )
	{
		this.floor = floor;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress( String address )
	{
		this.address = address;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public String getFormatKey()
	{
		return formatKey;
	}

	public void setFormatKey( String formatKey )
	{
		this.formatKey = formatKey;
	}
}
