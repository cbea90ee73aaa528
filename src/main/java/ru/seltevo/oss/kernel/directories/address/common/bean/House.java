package ru.seltevo.oss.kernel.directories.address.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Optional;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

/**
 * Дом справочника адресов: улица, номер и дробь, район, квартал, индекс, число квартир.
 * Страна и город заполняются при чтении по улице.
 */
public class House
	extends Id
{
	private IdTitle country;
	private IdTitle city;
	private IdTitle area = new IdTitle();
	private IdTitle quarter = new IdTitle();
	private IdTitle street = new IdTitle();
	private int house;
	private String frac = "";
	private String postIndex;
	private int amount;
	private String comment;

	public House()
	{
	}

	public static House from( House h )
	{
		if( h == null )
		{
			return null;
		}
		House result = new House();
		result.setId( h.getId() );
		result.country = h.country;
		result.city = h.city;
		result.area = h.area;
		result.quarter = h.quarter;
		result.street = h.street;
		result.house = h.house;
		result.frac = h.frac;
		result.postIndex = h.postIndex;
		result.amount = h.amount;
		result.comment = h.comment;
		return result;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * Разбор строки дома: ведущие цифры - номер, остальное - дробь. "12/3" даёт {12, "/3"}, пустая
	 * строка - {0, ""}.
	 */
	public static Object[] getHouseAndFrac( String houseAndFrac )
	{
		int house = 0;
		String frac = "";
		if( houseAndFrac != null )
		{
			String value = houseAndFrac.trim();
			int index = 0;
			while( index < value.length() && Character.isDigit( value.charAt( index ) ) )
			{
				index++;
			}
			if( index > 0 )
			{
				try
				{
					house = Integer.parseInt( value.substring( 0, index ) );
				}
				catch( NumberFormatException ex )
				{
					house = 0;
				}
			}
			frac = value.substring( index ).trim();
		}
		return new Object[] { house, frac };
	}

	public House setHouseAndFrac( String houseAndFrac )
	{
		Object[] hf = getHouseAndFrac( houseAndFrac );
		this.house = (Integer)hf[0];
		this.frac = (String)hf[1];
		return this;
	}

	/**
	 * Номер дома с дробью, например "12/3".
	 */
	public String getHouseFrac()
	{
		return ( house > 0 ? String.valueOf( house ) : "" ) + ( frac != null ? frac : "" );
	}

	@XmlElement
	public IdTitle getCountry()
	{
		return country;
	}

	public House setCountry( IdTitle country )
	{
		this.country = country;
		return this;
	}

	public Optional<IdTitle> optCountry()
	{
		return Optional.ofNullable( country );
	}

	@XmlElement
	public IdTitle getCity()
	{
		return city;
	}

	public House setCity( IdTitle city )
	{
		this.city = city;
		return this;
	}

	public Optional<IdTitle> optCity()
	{
		return Optional.ofNullable( city );
	}

	/**
	 * Код города (город дома определяется улицей; значение используется при сохранении из
	 * справочника).
	 */
	public House setCityId( int cityId )
	{
		if( city == null )
		{
			city = new IdTitle();
		}
		city.setId( cityId );
		return this;
	}

	@XmlElement
	public IdTitle getArea()
	{
		return area;
	}

	public House setArea( IdTitle area )
	{
		this.area = area;
		return this;
	}

	public Optional<IdTitle> optArea()
	{
		return Optional.ofNullable( area ).filter( a -> a.getId() > 0 );
	}

	@XmlElement
	public IdTitle getQuarter()
	{
		return quarter;
	}

	public House setQuarter( IdTitle quarter )
	{
		this.quarter = quarter;
		return this;
	}

	public Optional<IdTitle> optQuarter()
	{
		return Optional.ofNullable( quarter ).filter( q -> q.getId() > 0 );
	}

	@XmlElement
	public IdTitle getStreet()
	{
		return street;
	}

	public House setStreet( IdTitle street )
	{
		this.street = street;
		return this;
	}

	public House setStreetId( int streetId )
	{
		if( street == null )
		{
			street = new IdTitle();
		}
		street.setId( streetId );
		return this;
	}

	public Optional<IdTitle> optStreet()
	{
		return Optional.ofNullable( street );
	}

	@XmlAttribute
	public int getHouse()
	{
		return house;
	}

	public House setHouse( int house )
	{
		this.house = house;
		return this;
	}

	@XmlAttribute
	public String getFrac()
	{
		return frac;
	}

	public House setFrac( String frac )
	{
		this.frac = frac;
		return this;
	}

	@XmlAttribute
	public String getPostIndex()
	{
		return postIndex;
	}

	public House setPostIndex( String postIndex )
	{
		this.postIndex = postIndex;
		return this;
	}

	@XmlAttribute
	public int getAmount()
	{
		return amount;
	}

	public House setAmount( int amount )
	{
		this.amount = amount;
		return this;
	}

	@XmlAttribute
	public String getComment()
	{
		return comment;
	}

	public House setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	@Override
	public String toString()
	{
		return getHouseFrac();
	}

	public static class Builder
	{
		private final House result = new House();

		public Builder setId( int id )
		{
			result.setId( id );
			return this;
		}

		public Builder setCountry( IdTitle country )
		{
			result.setCountry( country );
			return this;
		}

		public Builder setCity( IdTitle city )
		{
			result.setCity( city );
			return this;
		}

		public Builder setArea( IdTitle area )
		{
			result.setArea( area );
			return this;
		}

		public Builder setAreaId( int areaId )
		{
			result.setArea( new IdTitle( areaId, null ) );
			return this;
		}

		public Builder setQuarter( IdTitle quarter )
		{
			result.setQuarter( quarter );
			return this;
		}

		public Builder setQuarterId( int quarterId )
		{
			result.setQuarter( new IdTitle( quarterId, null ) );
			return this;
		}

		public Builder setStreet( IdTitle street )
		{
			result.setStreet( street );
			return this;
		}

		public Builder setStreetId( int streetId )
		{
			result.setStreet( new IdTitle( streetId, null ) );
			return this;
		}

		public Builder setHouse( int house )
		{
			result.setHouse( house );
			return this;
		}

		public Builder setFrac( String frac )
		{
			result.setFrac( frac );
			return this;
		}

		public Builder setPostIndex( String postIndex )
		{
			result.setPostIndex( postIndex );
			return this;
		}

		public Builder setAmount( int amount )
		{
			result.setAmount( amount );
			return this;
		}

		public Builder setComment( String comment )
		{
			result.setComment( comment );
			return this;
		}

		public House build()
		{
			return result;
		}
	}
}
