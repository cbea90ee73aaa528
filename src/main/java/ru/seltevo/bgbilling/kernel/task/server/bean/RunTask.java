package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Базовый класс для выполняемых задач.
 *
 */
public abstract class RunTask
    extends BGLogger
    implements Runnable, Serializable {

    // id в локальной очереди задач
    private int queueId = 0;

    protected transient Setup setup;

    /**
     * Устанавливает номер этой задачи в очереди задач
     */
    public void setQueueId(int id) {
        queueId = id;
    }

    /**
     * Возвращает номер этой задачи в очереди задач
     */
    public int getQueueId() {
        return queueId;
    }

    /**
     * Возвращает описание задачи
     */
    public abstract String getDescription();

    public void init(Setup setup) {
        this.setup = setup;
    }

    @Override
    public final void run() {
        Date startTime = new Date();
        // If executeTask throws, the queue row is still removed and the time is still logged.
        try {
            executeTask();
        } finally {
            Date finishTime = new Date();
            removeMyselfFromTable();
            getLogger().info("RunTask finished time = " + (finishTime.getTime() - startTime.getTime()) + " ms.");
        }
    }

    /**
     * Удаляет себя из таблицы выполняемых задач
     */
    protected void removeMyselfFromTable() {
        // Zero or below means the task never got a queue row, so there is nothing to delete.
        if (queueId <= 0) {
            return;
        }

        Connection con = setup.getDBConnectionFromPool();
        try {
            new SchedulerManager(con).deleteCurrentRunTask(queueId);
        } catch (Exception e) {
            // An error here is printed and not thrown, so a task that has already run is never
            // reported as failed because of cleanup.
            e.printStackTrace();
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Основной метод задачи
     */
    protected abstract void executeTask();

    /**
     * Возвращает уникальный ключ для исключения из очереди таких же задач
     */
    public String getUniqueKeyQueue() {
        // null turns off de-duplication in the queue; equal non-null keys make getNextTasks keep
        // only the first new task.
        return null;
    }

    /**
     * Возвращает уникальный ключ для того чтобы не запускать такие задачи параллельно
     */
    public String getUniqueKeyParallel() {
        // null allows parallel runs; a new task whose key matches a task already running waits in
        // the queue.
        return null;
    }
}
