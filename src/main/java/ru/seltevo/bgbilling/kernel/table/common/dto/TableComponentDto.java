package ru.seltevo.bgbilling.kernel.table.common.dto;

/**
 * A component (the kernel or an installed module) that has tables.
 */
public class TableComponentDto
{
	private String componentName;
	private String title;

	public TableComponentDto()
	{
	}

	public TableComponentDto( String componentName, String title )
	{
		this.componentName = componentName;
		this.title = title;
	}

	public String getComponentName()
	{
		return componentName;
	}

	public void setComponentName( String componentName )
	{
		this.componentName = componentName;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	@Override
	public String toString()
	{
		return title != null ? title : componentName;
	}
}
