/*
 * Runs configured global scripts on a timer, one id after another. Type 1, the default, runs them
 * through GlobalScriptService. Any other type runs them through a GlobalScriptManager bound to the
 * server's shared connection set. initTask fills the ids, type and autocommit fields. executeTask
 * reads those fields, switches the connection set's auto-commit mode for the run and puts the
 * previous mode back afterwards.
 */
package ru.seltevo.bgbilling.kernel.script.server.task;

import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceFactory;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Задача выполнения глобальных скриптов по таймеру.
 */
public class GlobalScriptTimer extends TaskBase
{
    /**
     * Values of task.type. The switch matches only TYPE_JAVA, so 0 or any other number takes the
     * BSH path.
     */
    private static final int TYPE_BSH = 0;
    private static final int TYPE_JAVA = 1;

    /**
     * Comma-separated ids exactly as configured; they are parsed to integers on each run.
     */
    private String taskIds;
    private int type;
    /**
     * When false, the whole run shares one transaction, which is committed in executeTask's
     * finally block.
     */
    private boolean autoCommit = true;

	@Override
	public String getDescription()
	{
		return defaultDescription + "\u0417\u0430\u0434\u0430\u0447\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0433\u043b\u043e\u0431\u0430\u043b\u044c\u043d\u044b\u0445 \u0441\u043a\u0440\u0438\u043f\u0442\u043e\u0432 \u043f\u043e \u0442\u0430\u0439\u043c\u0435\u0440\u0443.";
	}

	/**
	 * Параметры:<br/>
	 * "task.ids" - список идентификаторов выполняемых глобальных скриптов;<br/>
	 * "task.type" - тип задачи, 1 - Java-скрипт, что-либо другое - BSH (по умолчанию - 1);<br/>
     * "autocommit" - false, если коммит нужно выполнить один раз после выполнения задачи (по умолчанию - true);
	 */
	@Override
	protected boolean initTask()
	{
		// Falls back to key "tids" when "task.ids" is absent. Likewise, "type" below is read only
		// when "task.type" is missing, with 1 as the final default.
		taskIds = taskSetup.get("task.ids", taskSetup.get("tids", null));
		type = taskSetup.getInt("task.type", 
		        taskSetup.getInt("type", TYPE_JAVA));
		autoCommit = taskSetup.getBoolean("autocommit", true);
		// A blank id list makes init return false.
		return Utils.notBlankString(taskIds);
	}

	@Override
	protected void executeTask()
	{
        final ServerContext context = ServerContext.get(ServerContext.class);
        final ConnectionSet connectionSet = context.getConnectionSet();

        // Remembered so the shared connection set gets its prior mode back in finally, whatever
        // mode this task set.
        final boolean oldAutoCommit = connectionSet.getAutoCommit();

        try {
            connectionSet.setAutoCommit(autoCommit);

            switch(type) {
                case TYPE_JAVA:
                    executeJava(context, taskSetup);
                    break;
                default:
                    executeBsh(connectionSet);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // With autocommit off, the single commit happens here after the scripts, including
            // when one of them threw. A failed commit is only printed.
            if (!autoCommit) {
                try {
                    connectionSet.commit();
                } catch (BGException e) {
                    e.printStackTrace();
                }
            }

            connectionSet.setAutoCommit(oldAutoCommit);
        }
	}

	private void executeBsh(ConnectionSet connectionSet) {
	    GlobalScriptManager globalScriptManager = new GlobalScriptManager(connectionSet);

	    // A failure for one id is logged and the loop goes on to the next id, unlike executeJava.
	    List<Integer> taskIds = Utils.toIntegerList(this.taskIds);
        for (Integer id : taskIds) {
            try {
                globalScriptManager.executeGlobalScript(id);
            } catch (Exception ex) {
                logError(ex);
            }
        }
    }

    /**
     * Passes the whole task setup as script parameters. An exception from any id ends the loop,
     * skips the remaining ids and lands in executeTask's catch.
     */
    private void executeJava(ServerContext context, ParameterMap params) throws Exception {
        GlobalScriptService globalScriptService = ServiceFactory.newService(context, GlobalScriptService.class, 0);

        List<Integer> taskIds = Utils.toIntegerList(this.taskIds);
        for (Integer id : taskIds) {
            globalScriptService.executeGlobalScriptParams(id, params);
        }
    }

    @Override
    public List<TaskParameter> taskParameters()
    {
        // Adds the three keys initTask reads, with defaults matching it: empty ids, type 1 and
        // autocommit true.
        List<TaskParameter> taskParameters = super.taskParameters();
        taskParameters.add(new TaskParameter().setKey("task.ids").setTitle("task.ids").setDefaultValue(""));
        taskParameters.add(new TaskParameter().setKey("task.type").setTitle("task.type").setDefaultValue(String.valueOf(TYPE_JAVA)));
        taskParameters.add(new TaskParameter().setKey("autocommit").setTitle("autocommit").setDefaultValue("true"));
        return taskParameters;
    }
}
