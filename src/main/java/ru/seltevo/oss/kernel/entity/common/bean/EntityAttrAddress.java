package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Значение адресного атрибута: дом из справочника адресов, квартира, комната, подъезд, этаж,
 * комментарий, ключ формата и готовая строка адреса (title).
 */
public class EntityAttrAddress
	extends EntityAttr
{
	private int houseId;
	private String flat;
	private String room = "";
	private int pod;
	private int floor;
	private String comment;
	private String formatKey;
	private String title;

	public EntityAttrAddress()
	{
	}

	public EntityAttrAddress( int entityId, int entitySpecAttrId )
	{
		super( entityId, entitySpecAttrId );
	}

	/**
	 * Адрес, заданный только строкой (без дома из справочника).
	 */
	public EntityAttrAddress( int entityId, int entitySpecAttrId, String title )
	{
		super( entityId, entitySpecAttrId );
		this.houseId = -1;
		this.title = title;
	}

	public static Builder builder( int entityId, int entitySpecAttrId )
	{
		return new Builder( entityId, entitySpecAttrId );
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
	public int getFloor()
	{
		return floor;
	}

	public void setFloor( int floor )
	{
		this.floor = floor;
	}

	@XmlAttribute
	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	@XmlAttribute
	public String getFormatKey()
	{
		return formatKey;
	}

	public void setFormatKey( String formatKey )
	{
		this.formatKey = formatKey;
	}

	@XmlAttribute
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	@Override
	public String toString()
	{
		return title != null ? title : "";
	}

	public static class Builder
	{
		private final EntityAttrAddress result;

		private Builder( int entityId, int entitySpecAttrId )
		{
			result = new EntityAttrAddress( entityId, entitySpecAttrId );
		}

		public Builder setHouseId( int houseId )
		{
			result.setHouseId( houseId );
			return this;
		}

		public Builder setFlat( String flat )
		{
			result.setFlat( flat );
			return this;
		}

		public Builder setRoom( String room )
		{
			result.setRoom( room );
			return this;
		}

		public Builder setPod( int pod )
		{
			result.setPod( pod );
			return this;
		}

		public Builder setFloor( int floor )
		{
			result.setFloor( floor );
			return this;
		}

		public Builder setComment( String comment )
		{
			result.setComment( comment );
			return this;
		}

		public Builder setFormatKey( String formatKey )
		{
			result.setFormatKey( formatKey );
			return this;
		}

		public Builder setTitle( String title )
		{
			result.setTitle( title );
			return this;
		}

		public EntityAttrAddress build()
		{
			return result;
		}
	}
}
