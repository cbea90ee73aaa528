package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Городской элемент адреса: квартал.
 */
public class Quarter
	extends CityItem
{
	public Quarter()
	{
	}

	public Quarter( int id, String title )
	{
		super( id, title );
	}

	public static Quarter from( Quarter item )
	{
		if( item == null )
		{
			return null;
		}
		Quarter result = new Quarter();
		result.copyFrom( item );
		return result;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final Quarter result = new Quarter();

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

		public Quarter build()
		{
			return result;
		}
	}
}
