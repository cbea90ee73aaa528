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
		return from( item, Street::new );
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
		extends CityItem.Builder<Street>
	{
		public Builder()
		{
			super( new Street() );
		}
	}
}
