package ru.seltevo.oss.kernel.directories.address.common.bean;

import java.util.function.Supplier;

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

	/**
	 * Копия item в новом элементе от factory; null, если item - null.
	 */
	protected static <T extends CityItem> T from( T item, Supplier<T> factory )
	{
		if( item == null )
		{
			return null;
		}
		T result = factory.get();
		result.copyFrom( item );
		return result;
	}

	/**
	 * Построитель элемента: заполняет элемент, переданный подклассом.
	 */
	public static class Builder<T extends CityItem>
	{
		private final T result;

		protected Builder( T result )
		{
			this.result = result;
		}

		public Builder<T> setId( int id )
		{
			result.setId( id );
			return this;
		}

		public Builder<T> setTitle( String title )
		{
			result.setTitle( title );
			return this;
		}

		public Builder<T> setCityId( int cityId )
		{
			result.setCityId( cityId );
			return this;
		}

		public Builder<T> setCity( City city )
		{
			result.setCity( city );
			return this;
		}

		public Builder<T> setTitlePrefix( String titlePrefix )
		{
			result.setTitlePrefix( titlePrefix );
			return this;
		}

		public Builder<T> setTitleSuffix( String titleSuffix )
		{
			result.setTitleSuffix( titleSuffix );
			return this;
		}

		public T build()
		{
			return result;
		}
	}
}
