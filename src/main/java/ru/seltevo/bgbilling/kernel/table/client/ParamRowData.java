package ru.seltevo.bgbilling.kernel.table.client;

/**
 * A row of a parameter table: parameter name (key), its title shown to the user and its value.
 */
public class ParamRowData
{
	private String name;
	private String title;
	private String value;

	public ParamRowData( String name, String title, String value )
	{
		this.name = name;
		this.title = title;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getTitle()
	{
		return title;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}
}
