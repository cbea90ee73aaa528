package ru.seltevo.bgbilling.kernel.admin.plugincfg.common;

/**
 * Установленный плагин: код, имя (GUID), название, включён ли и его конфигурация.
 */
public class PluginItem
{
	private int id = -1;
	private String name;
	private String title;
	private boolean enabled;
	private String config;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}

	public String getConfig()
	{
		return config;
	}

	public void setConfig( String config )
	{
		this.config = config;
	}
}
