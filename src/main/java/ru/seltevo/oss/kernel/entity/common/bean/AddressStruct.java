package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Части адреса в виде строк для подстановки в формат адреса (${index}, ${city}, ${street}...);
 * paramMap - дополнительные макросы.
 */
public class AddressStruct
{
	private int houseId;
	private String index;
	private String country;
	private String city;
	private String area;
	private String quarter;
	private String street;
	private String house;
	private String frac;
	private String flat;
	private String room;
	private String pod;
	private String floor;
	private String fullAddress;
	private String comment;
	private Map<String, String> paramMap = new LinkedHashMap<>();

	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * Заголовок элемента адреса с префиксом и суффиксом, например "ул. Ленина" или "Ленина пр-т".
	 */
	public static String toTitle( String prefix, String title, String suffix )
	{
		StringBuilder result = new StringBuilder();
		if( prefix != null && prefix.trim().length() > 0 )
		{
			result.append( prefix.trim() ).append( ' ' );
		}
		if( title != null )
		{
			result.append( title );
		}
		if( suffix != null && suffix.trim().length() > 0 )
		{
			result.append( ' ' ).append( suffix.trim() );
		}
		return result.toString();
	}

	public int getHouseId()
	{
		return houseId;
	}

	public void setHouseId( int houseId )
	{
		this.houseId = houseId;
	}

	public String getIndex()
	{
		return index;
	}

	public void setIndex( String index )
	{
		this.index = index;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry( String country )
	{
		this.country = country;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity( String city )
	{
		this.city = city;
	}

	public String getArea()
	{
		return area;
	}

	public void setArea( String area )
	{
		this.area = area;
	}

	public String getQuarter()
	{
		return quarter;
	}

	public void setQuarter( String quarter )
	{
		this.quarter = quarter;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet( String street )
	{
		this.street = street;
	}

	public String getHouse()
	{
		return house;
	}

	public void setHouse( String house )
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

	public String getPod()
	{
		return pod;
	}

	public void setPod( String pod )
	{
		this.pod = pod;
	}

	public String getFloor()
	{
		return floor;
	}

	public void setFloor( String floor )
	{
		this.floor = floor;
	}

	public String getFullAddress()
	{
		return fullAddress;
	}

	public void setFullAddress( String fullAddress )
	{
		this.fullAddress = fullAddress;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public Map<String, String> getParamMap()
	{
		return paramMap;
	}

	public void setParamMap( Map<String, String> paramMap )
	{
		this.paramMap = paramMap;
	}

	public static class Builder
	{
		private final AddressStruct result = new AddressStruct();

		public Builder setHouseId( int houseId )
		{
			result.setHouseId( houseId );
			return this;
		}

		public Builder setIndex( String index )
		{
			result.setIndex( index );
			return this;
		}

		public Builder setCountry( String country )
		{
			result.setCountry( country );
			return this;
		}

		public Builder setCity( String city )
		{
			result.setCity( city );
			return this;
		}

		public Builder setArea( String area )
		{
			result.setArea( area );
			return this;
		}

		public Builder setQuarter( String quarter )
		{
			result.setQuarter( quarter );
			return this;
		}

		public Builder setStreet( String street )
		{
			result.setStreet( street );
			return this;
		}

		public Builder setHouse( String house )
		{
			result.setHouse( house );
			return this;
		}

		public Builder setFrac( String frac )
		{
			result.setFrac( frac );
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

		public Builder setPod( String pod )
		{
			result.setPod( pod );
			return this;
		}

		public Builder setFloor( String floor )
		{
			result.setFloor( floor );
			return this;
		}

		public Builder setFullAddress( String fullAddress )
		{
			result.setFullAddress( fullAddress );
			return this;
		}

		public Builder setComment( String comment )
		{
			result.setComment( comment );
			return this;
		}

		public AddressStruct build()
		{
			return result;
		}
	}
}
