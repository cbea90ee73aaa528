package ru.seltevo.oss.kernel.job.server;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Контекст потока планировщика: на время запуска задачи содержит плановое время срабатывания
 * триггера и параметры задачи.
 */
public class JobContext
	extends ServerContext
{
	Date jobTriggerTime;
	String jobParamsString;
	ParameterMap jobParams;

	public JobContext( Setup setup, int moduleId )
	{
		super( setup, moduleId, 0 );
	}

	/**
	 * Контекст задачи текущего потока.
	 */
	public static JobContext get()
	{
		return ThreadContext.get( JobContext.class );
	}

	public Date getJobTriggerTime()
	{
		return jobTriggerTime;
	}

	public String getJobParamsString()
	{
		return jobParamsString;
	}

	public ParameterMap getJobParams()
	{
		return jobParams;
	}
}
