package ru.seltevo.bgbilling.kernel.table.common.dto;

/**
 * A table of a component: its key (the class name without the "Table" prefix) and the class that
 * builds it.
 */
public class TableDto
{
	private String name;
	private String className;

	public TableDto()
	{
	}

	public TableDto( String name, String className )
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName( String className )
	{
		this.className = className;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
