package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Страна справочника адресов.
 */
public class Country
	extends IdTitle
{
	public Country()
	{
	}

	public Country( int id, String title )
	{
		super( id, title );
	}

	public static Country from( Country country )
	{
		return country == null ? null : new Country( country.getId(), country.getTitle() );
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final Country result = new Country();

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

		public Country build()
		{
			return result;
		}
	}
}
