package ru.seltevo.bgbilling.kernel.update.common.dto;

import java.util.Date;

/**
 * Строка списка обновлений: единица обновления (UUID, название, класс), её компонент и время
 * последнего запуска.
 */
public class UpdaterUnitItem
{
	private String uuid;
	private String title;
	private String className;
	private String componentName;
	private String unitId;
	private Date lastRunTime;

	public String getUuid()
	{
		return uuid;
	}

	public void setUuid( String uuid )
	{
		this.uuid = uuid;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName( String className )
	{
		this.className = className;
	}

	public String getComponentName()
	{
		return componentName;
	}

	public void setComponentName( String componentName )
	{
		this.componentName = componentName;
	}

	public String getUnitId()
	{
		return unitId;
	}

	public void setUnitId( String unitId )
	{
		this.unitId = unitId;
	}

	public Date getLastRunTime()
	{
		return lastRunTime;
	}

	public void setLastRunTime( Date lastRunTime )
	{
		this.lastRunTime = lastRunTime;
	}
}
