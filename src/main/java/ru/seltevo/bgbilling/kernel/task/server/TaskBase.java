/*
 * Runs one scheduler task: subclasses supply init, the work and a description, while this base
 * class handles parameter parsing, module id, timing, status and database bookkeeping. Callers
 * call initTask first, which records whether subclass init succeeded, then run (or startTask) or
 * runLocal. run wraps the work with a running-instance counter in scheduled_periodic_run and
 * afterwards writes a log row through SchedulerManager; runLocal only executes. The work runs
 * inside the thread's ServerContext, and a new one is created and committed when the thread has
 * none.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.server.bean.SchedulerManager;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;
import ru.seltevo.bgbilling.kernel.task.server.emun.TaskStatus;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * базовый класс для исполнения произвольной задачи.
 */
public abstract class TaskBase extends BGLogger {
    /**
     * Goes from NOTSTARTED to WORKING to FINISHED inside runImpl, and stays WORKING if the work
     * throws.
     */
    private TaskStatus status = TaskStatus.STATUS_NOTSTARTED;
    private Date startTime;
    private Date finishTime;
    /**
     * Copy of the planned execution time set by the runner, not the real start time.
     */
    private Calendar operating_time;
    protected int taskId;
    /**
     * Result of the subclass initTask; false makes run raise an alarm instead of executing, and
     * makes runLocal throw.
     */
    private boolean initOk = true;

    protected Setup setup;
    protected Preferences taskSetup;
    /**
     * -1 means not set; a value set through setModuleId before initTask is kept, otherwise the mid
     * parameter is used.
     */
    protected int moduleId = -1;
    private int priority;
    protected Exception error = null;

    public TaskBase initTask(Setup setup, int taskId, String params) {
        this.taskId = taskId;
        this.setup = setup;

        // The parameter text is split on line breaks into Preferences entries, such as mid=5.
        taskSetup = new Preferences(params,"\r\n");

        // Runs before the subclass initTask so that subclasses can already read moduleId.
        initModuleId();
        
        initOk = initTask();

        return this;
    }
    

    public void run() {
        if(initOk)
        {
            putMyselfIntoTable();
            try {
                runImpl();
            } catch (RuntimeException | Error e) {
                // Undoes the counter increment so a crashing task is not left counted as running;
                // the exception is then rethrown unchanged.
                removeMyselfFromTable();
                throw e;
            }

            // The log is written for every non-zero id, and for id 0 only while
            // task.log.for.task.id.0 is true, which is its default.
            if( taskId != 0 || taskId == 0 && setup.getBoolean("task.log.for.task.id.0", true)){
                try (Connection con = setup.getDBConnectionFromPool()){
                    // пишем в БД лог о выполнении задачи, для последующего отображения
                    SchedulerTaskLog taskLog = new SchedulerTaskLog();
                    taskLog.setTaskId(taskId);
                    taskLog.setTaskTitle(getDescription());
                    // Both times were set by runImpl, which returned normally to get here.
                    taskLog.setStartTime(startTime.getTime());
                    taskLog.setFinishTime(finishTime.getTime());
                    
                    SchedulerManager schedManager = new SchedulerManager(con);
                    schedManager.updateTaskLog(taskLog);
                } catch (SQLException | BGException ex) {
                    logError(ex);
                }
            }

            // Matches the increment from putMyselfIntoTable on the normal path.
            removeMyselfFromTable();
        }else{
            String key = "scheduler.task.init.error";
            StringBuilder message = new StringBuilder();
            message.append("Ошибка инициализации задачи планировщика с кодом ");
            message.append(taskId);
            message.append(".\n");
            message.append("Детали ошибки вы можете найти в логах планировщика.\n");
            message.append("Найдите задачу с указанным кодом в таблице задач планировщика и скорректируйте ее конфигурацию.");
            // The alarm uses one fixed key for every task; the task id appears only in the message
            // text.
            AlarmSender.sendAlarm(key, 0L, "Ошибка инициализации задачи планировщика", message.toString());
            getLogger().error("[taskId#" + taskId + "] Task init error!");
        }
    }

    /**
     * Executes without the running counter, the alarm and the database log; a failed init reaches
     * the caller as BGException.
     */
    public void runLocal() throws BGException {
        if (!initOk) {
            throw new BGException("Ошибка инициализации задачи");
        }
        
        runImpl();
    }

    private void runImpl() {
        startTime = new Date();
        status = TaskStatus.STATUS_WORKING;

        // Reads mid from the parameters rather than from the moduleId field, so a module set
        // through setModuleId is not what the new context receives.
        int moduleId = taskSetup.getInt("mid", -1);
        ServerContext context = (ServerContext) ThreadContext.get();
        
        // With no context on this thread, a fresh one with its own connection set is pushed for
        // the task and popped in finally, even if executeTask throws.
        if (context == null) {
            
            context = new ServerContext(setup, ConnectionSet.newInstance(setup, true), moduleId, 0);
            ThreadContext parent = ThreadContext.push(context);
            
            try {
                executeTask();
                
                // Commit happens only when executeTask returns; a runtime exception skips it and
                // propagates to run.
                context.commit();
            } catch (BGException e) {
                this.getLogger().error(e.getMessage(), e);
            } finally {
                ThreadContext.pop(context, parent);
            }
        } else {
            
            // An outer context is reused, and it is committed here after the task.
            executeTask();
            
            try {
                context.commit();
            } catch (BGException e) {
                this.getLogger().error(e.getMessage(), e);
            }
        }
        
        // Reached only when nothing propagated, so after a failure finishTime stays unset and
        // status stays WORKING.
        finishTime = new Date();
        status = TaskStatus.STATUS_FINISHED;
        
        this.getLogger().info("Task finished time=" + (finishTime.getTime() - startTime.getTime()) + " ms.");
    }

    public TaskBase setExecutingTime(Calendar working_time) {
        // Cloned so later changes to the caller's calendar do not move this task's time.
        operating_time = (Calendar) working_time.clone();
        return this;
    }

    public void startTask() {
        run();
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public long getWorkingTime() {
        // Milliseconds; 0 until both times exist, for example before the first finished run.
        return (finishTime != null && startTime != null) ? ((finishTime.getTime() - startTime.getTime())) : (0);
    }

    public TaskStatus getTaskStatus() {
        return status;
    }

    protected Calendar getOperatingTime() {
        return operating_time;
    }

    public Preferences getTaskSetup() {
        return taskSetup;
    }

    protected void initModuleId(){
        // Only fills an unset id, so it never overrides a value from setModuleId.
        if( moduleId == -1)
            moduleId = taskSetup.getInt("mid", -1);
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * убирает себя из списка выполняемых задач
     */
    protected void removeMyselfFromTable() {
        // Tasks with id zero or below are never counted, in either direction.
        if (taskId <= 0) {
            return;
        }

        // amount counts running instances of the task; this removes one.
        String sql = "UPDATE scheduled_periodic_run SET amount=amount-1 WHERE id=?";
            
        try (Connection con = setup.getDBConnectionFromPool(); PreparedStatement ps = con.prepareStatement(sql)){
            ps.setInt(1, taskId);
            ps.executeUpdate();
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * устанавливает себя в список выполняемых задач
     */
    protected void putMyselfIntoTable() {
        if (taskId <= 0) {
            return;
        }

        // The connection is taken outside try and returned in finally; SQL errors are only logged,
        // so the task still runs.
        Connection con = setup.getDBConnectionFromPool();
        try {
            String sql = "UPDATE scheduled_periodic_run SET amount=amount+1, description=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setString(1, getDescription());
            ps.setInt(2, taskId);

            // No updated row means the task has no counter row yet, so one is created with amount
            // 1.
            if (ps.executeUpdate() == 0) {
                ps.close();

                sql = "INSERT INTO scheduled_periodic_run(id,description,amount) VALUES(?,?,1)";

                ps = con.prepareStatement(sql);
                ps.setInt(1, taskId);
                ps.setString(2, getDescription());
                ps.executeUpdate();
            }
            // Closes whichever statement was used last.
            ps.close();
        }catch (Exception ex) {
            logError(ex);
        }finally{
            ServerUtils.closeConnection(con);
        }
    }
    
    public Exception getError() {
        return error;
    }

    protected abstract boolean initTask();

    protected abstract void executeTask();
    

    public abstract String getDescription();

    protected final String defaultDescription = (taskId > 0) ? ("Код задачи планировщика: " + taskId + ". ") : ("");

    public List<TaskParameter> taskParameters() {
        return new ArrayList<>();
    }
    
    /**
     * An unchecked cast with no runtime check; a wrong class fails with ClassCastException where
     * the result is assigned.
     */
    public <T extends TaskBase> T to(Class<T> clazz){
        return (T)this;
    }
    
}
