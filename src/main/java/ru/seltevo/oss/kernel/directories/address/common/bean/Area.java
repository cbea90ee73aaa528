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
		return from( item, Area::new );
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
		extends CityItem.Builder<Area>
	{
		public Builder()
		{
			super( new Area() );
		}
	}
}
