/*
 * JAX-WS contract for managing scheduler tasks: it lists configured and available tasks by module,
 * updates, deletes and starts tasks immediately, shows running and periodic tasks, and reads paged
 * task logs. Module ids arrive as strings. @XmlSeeAlso registers SchedulerTaskLog and KeyValue
 * with the JAXB context, so both are known when they appear only inside generic types such as
 * SearchResult and List. Every operation declares Exception.
 */
package ru.seltevo.bgbilling.kernel.task.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.PeriodicTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService
@XmlSeeAlso({ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog.class, ru.seltevo.bgbilling.common.model.KeyValue.class})
public interface SchedulerService {

	@WebMethod
	List<LightweightTaskData> getSchedulerTasks( @WebParam(name = "moduleId") String moduleId )
			throws Exception;

	@WebMethod
	List<KeyValue> getAvailableSchedulerTasks( @WebParam(name = "moduleId") String moduleId )
			throws Exception;

	@WebMethod
	List<KeyValue> getModuleAndPluginList() throws Exception;

	@WebMethod
	int getActiveTaskCount() throws Exception;

	@WebMethod
	void updateTask( @WebParam(name = "task") LightweightTaskData task )
			throws Exception;

	@WebMethod
	void deleteTask( @WebParam(name = "taskId") int taskId )
			throws Exception;

	@WebMethod
	void immediateRun( @WebParam(name = "task") LightweightTaskData task )
			throws Exception;

	@WebMethod
	void immediateRunOneTask( @WebParam(name = "task") LightweightTaskData task )
			throws Exception;

	@WebMethod
	List<RunningTask> getRunningTaskList()
			throws Exception;

	@WebMethod
	List<PeriodicTask> getPeriodicTaskList()
			throws Exception;

	@WebMethod
	void deleteCurrentRunTask( @WebParam(name = "taskId") int taskId )
			throws Exception;

	// Without @WebParam, these parameters take the JAX-WS default names arg0, arg1 and arg2 in the
	// SOAP message, so renaming them in Java does not change the wire format.
	@WebMethod
	SearchResult<SchedulerTaskLog> getTaskLog( int taskId, Period period, Page page )
			throws Exception;

	// className has no @WebParam either, so on the wire it appears as arg0.
	@WebMethod
	String getTaskParameters( String className )
			throws Exception;
}
