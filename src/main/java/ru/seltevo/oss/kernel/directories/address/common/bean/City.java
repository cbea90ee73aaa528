package ru.seltevo.oss.kernel.directories.address.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import ru.seltevo.common.model.IdTitle;

/**
 * Город справочника адресов.
 */
public class City
	extends IdTitle
	implements AddressPrefixSuffix
{
	private int countryId;
	private Country country;
	private String titlePrefix = "";
	private String titleSuffix = "";
	private int positionIndex;

	public City()
	{
	}

	public City( int id, String title )
	{
		super( id, title );
	}

	public static City from( City city )
	{
		if( city == null )
		{
			return null;
		}
		City result = new City( city.getId(), city.getTitle() );
		result.countryId = city.countryId;
		result.country = city.country;
		result.titlePrefix = city.titlePrefix;
		result.titleSuffix = city.titleSuffix;
		result.positionIndex = city.positionIndex;
		return result;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	@XmlAttribute
	public int getCountryId()
	{
		return countryId;
	}

	public void setCountryId( int countryId )
	{
		this.countryId = countryId;
	}

	@XmlElement
	public Country getCountry()
	{
		return country;
	}

	public void setCountry( Country country )
	{
		this.country = country;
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

	@XmlAttribute
	public int getPositionIndex()
	{
		return positionIndex;
	}

	public void setPositionIndex( int positionIndex )
	{
		this.positionIndex = positionIndex;
	}

	public static class Builder
	{
		private final City result = new City();

		public Builder setId( int id )
		{
			result.setId( id );
			return this;
		}

		public Builder setTitle( String title )
		{
			result.setTitle( title );
			return this;
		}

		public Builder setCountryId( int countryId )
		{
			result.setCountryId( countryId );
			return this;
		}

		public Builder setCountry( Country country )
		{
			result.setCountry( country );
			return this;
		}

		public Builder setTitlePrefix( String titlePrefix )
		{
			result.setTitlePrefix( titlePrefix );
			return this;
		}

		public Builder setTitleSuffix( String titleSuffix )
		{
			result.setTitleSuffix( titleSuffix );
			return this;
		}

		public Builder setPositionIndex( int positionIndex )
		{
			result.setPositionIndex( positionIndex );
			return this;
		}

		public City build()
		{
			return result;
		}
	}
}
