package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Городской элемент адреса: район.
 */
public class Area
	extends CityItem
{
	public Area()
	{
	}

	public Area( int id, String title )
	{
		super( id, title );
	}

	public static Area from( Area item )
	{
		if( item == null )
		{
			return null;
		}
		Area result = new Area();
		result.copyFrom( item );
		return result;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final Area result = new Area();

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

		public Area build()
		{
			return result;
		}
	}
}
