package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Городской элемент адреса: улица.
 */
public class Street
	extends CityItem
{
	public Street()
	{
	}

	public Street( int id, String title )
	{
		super( id, title );
	}

	public static Street from( Street item )
	{
		if( item == null )
		{
			return null;
		}
		Street result = new Street();
		result.copyFrom( item );
		return result;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final Street result = new Street();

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

		public Builder setCityId( int cityId )
		{
			result.setCityId( cityId );
			return this;
		}

		public Builder setCity( City city )
		{
			result.setCity( city );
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

		public Street build()
		{
			return result;
		}
	}
}
