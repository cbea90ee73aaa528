package ru.seltevo.oss.kernel.job.server;

import java.util.concurrent.Callable;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.ParameterMap;

/**
 * Загруженная задача: класс задачи (Callable или Runnable) и её параметры; call() создаёт
 * экземпляр класса и выполняет его.
 */
public class JobRuntime
	extends BGLogger
{
	final JobScheduler jobScheduler;
	public final long id;

	private volatile Class<?> jobClass;
	private volatile boolean persistent;
	private volatile boolean concurrent;
	private volatile ParameterMap params;
	private volatile String paramsString;
	private volatile long version;

	public JobRuntime( JobScheduler jobScheduler, long id )
	{
		this.jobScheduler = jobScheduler;
		this.id = id;
	}

	public void setJob( Class<?> jobClass, boolean persistent, boolean concurrent, ParameterMap params, String paramsString, long version )
	{
		this.jobClass = jobClass;
		this.persistent = persistent;
		this.concurrent = concurrent;
		this.params = params;
		this.paramsString = paramsString;
		this.version = version;
	}

	public Object call()
		throws Exception
	{
		final Object job = jobClass.getDeclaredConstructor().newInstance();
		if( job instanceof Callable )
		{
			return ( (Callable<?>)job ).call();
		}
		if( job instanceof Runnable )
		{
			( (Runnable)job ).run();
			return null;
		}
		getLogger().error( "Job class " + jobClass.getName() + " is neither Callable nor Runnable" );
		return null;
	}

	public Class<?> getJobClass()
	{
		return jobClass;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public boolean isConcurrent()
	{
		return concurrent;
	}

	public ParameterMap getParams()
	{
		return params;
	}

	public String getParamsString()
	{
		return paramsString;
	}

	public long getVersion()
	{
		return version;
	}
}
