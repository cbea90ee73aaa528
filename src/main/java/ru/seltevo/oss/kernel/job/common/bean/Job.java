package ru.seltevo.oss.kernel.job.common.bean;

/**
 * Задача планировщика: класс (Callable), параметры и флаги хранения и параллельного запуска.
 */
public class Job
{
	private long id;
	private String group;
	private String name;
	private String className;
	private boolean concurrent;
	private boolean persistent;
	private String params;
	private long version;

	public Job()
	{
	}

	public Job( long id, String group, String name, String className, boolean concurrent, boolean persistent, String params, long version )
	{
		this.id = id;
		this.group = group;
		this.name = name;
		this.className = className;
		this.concurrent = concurrent;
		this.persistent = persistent;
		this.params = params;
		this.version = version;
	}

	public long getId()
	{
		return id;
	}

	public String getGroup()
	{
		return group;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public boolean isConcurrent()
	{
		return concurrent;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public String getParams()
	{
		return params;
	}

	public long getVersion()
	{
		return version;
	}
}
