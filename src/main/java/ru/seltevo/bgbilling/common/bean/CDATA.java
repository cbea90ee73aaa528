package ru.seltevo.bgbilling.common.bean;

/**
 * Текстовое значение, которое при выводе в XML записывается секцией CDATA.
 */
public class CDATA
{
	private final String text;

	public CDATA( String text )
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return text != null ? text : "";
	}
}
