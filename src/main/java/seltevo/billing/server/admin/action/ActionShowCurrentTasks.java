/*
 * Builds two XML tables from one RunTaskDataManager on the action's connection. queue_table lists
 * the manager's tasks with their run state and start time. periodic_table lists the current
 * periodic system tasks with their amounts.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.common.TimeUtils;

/**
 * Экшен отображает процессы которые могут быть запущены сервером.
 * Выводятся планировщики и задачи в очереди.
 */
public class ActionShowCurrentTasks extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
		// задачи
		Element queue_table = createElement(rootNode, "queue_table");
		Element queue_data = createElement(queue_table, "data");

		RunTaskDataManager rtdm = new RunTaskDataManager(con);

		for (RunningTask entry : rtdm.getTasks())
		{
			Element row = createElement(queue_data, "row");
			row.setAttribute("id", String.valueOf(entry.getId()));
			row.setAttribute("description", entry.getDescription());
			// Executed tasks get the running label and all others the queued label. Only running
			// tasks get a start time formatted as day.month.year and time; the rest show a dash.
			row.setAttribute("status", entry.isExecuted() ? "Выполняется" : "В очереди");
			row.setAttribute("startTime", entry.isExecuted() ? TimeUtils.format(entry.getStartTime(), "dd.MM.yyyy HH:mm:ss") : "-");
		}
		
		// периодические системные задачи
		Element periodic_table = createElement(rootNode, "periodic_table");
		Element periodic_data = createElement(periodic_table, "data");

		List<RunTaskDataManager.PeriodicTaskRun> periodicDescs = rtdm.getCurrentPeriodic();
		
		for (RunTaskDataManager.PeriodicTaskRun entry : periodicDescs)
		{
			Element row = createElement(periodic_data, "row");
			// PeriodicTaskRun is read through its public fields, not through getters.
			row.setAttribute("id", String.valueOf(entry.id));
			row.setAttribute("description", entry.description);
			row.setAttribute("amount", String.valueOf(entry.amount));
		}
	}
}
