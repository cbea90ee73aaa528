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
		return from( item, Quarter::new );
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
		extends CityItem.Builder<Quarter>
	{
		public Builder()
		{
			super( new Quarter() );
		}
	}
}
