/*
 * Scheduled task that restores contract limits at the task's operating time through LimitManager.
 * It first prepares the restore tasks, then executes them under a description tagged with the
 * current thread id. On failure it logs the error and stores it in the task's error field.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.task;

import java.sql.Connection;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;

public class LimitRestorer
    extends TaskBase
{
    public String getDescription()
    {
        return defaultDescription + "Задача восстановления лимитов";
    }

    @Override
    protected boolean initTask()
    {
        return true;
    }

    @Override
    protected void executeTask()
    {
        try (Connection con = setup.getDBConnectionFromPool())
        {
            LimitManager limitManager = new LimitManager(con);
            limitManager.initRestoreLimitTask(getOperatingTime());
            // A clone of the operating time is passed, so anything the manager does to that
            // Calendar leaves the task's own time unchanged.
            limitManager.executeRestoreLimitTask((Calendar) getOperatingTime().clone(), getDescription() + " [threadId:" + Thread.currentThread().getId() +"]");
        }
        catch(Exception ex)
        {
            logError(ex);
            this.error = ex;
        }
    }
}
