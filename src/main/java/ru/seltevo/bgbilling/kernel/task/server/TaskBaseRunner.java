/*
 * Adapts a stored scheduler task record to RunTask. It keeps the class name, parameters, module
 * and dependent tasks. At execution time it builds each TaskBase by reflection, sets its planned
 * time and module, initializes it and runs it. A record may hold a main task, a package of
 * dependent tasks, or both; the main class runs first, then each dependent task in list order.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTask;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class TaskBaseRunner extends RunTask
{
    private int taskId = 0;
    /**
     * Planned execution time handed to each task that is created.
     */
    private Date dt = null;
    private String className = null;
    private String params = null;
    /**
     * -2 marks a package whose module comes from its first dependent task; executeTask skips the
     * main class for any negative value.
     */
    private int moduleId;
    private String comment = null;
    private List<DependentTask> dependentTasks;
    private boolean isPackageTask;
    
    
    public TaskBaseRunner(
            LightweightTaskData task
            , Date dt
            , boolean isPackageTask
    )throws Exception
    {
        this.taskId = task.getId();
        this.dt = dt;

        this.className = task.getClassName();
        this.params = task.getParams();
        this.moduleId = task.getModuleId();
        this.comment = task.getComment();
        
        dependentTasks = task.getDependentTasks();
        this.isPackageTask = isPackageTask;
        
    }

    @Override
    public String getDescription() 
    {
        
        try
        {
            // A temporary instance is built and initialized only to ask for its text; nothing is
            // executed.
            TaskBase task = (TaskBase)Class.forName(className).getConstructor().newInstance();

            if( task == null )
                return null;

            Calendar time = new GregorianCalendar();
            time.setTime(dt);
            
            task.setExecutingTime( time );
            
            // For example, moduleId -2 with a first dependent task in module 7 gives 7.
            task.setModuleId(moduleId == -2 ? dependentTasks.get(0).getModuleId() : moduleId );
            
            task.initTask( Setup.getSetup(), taskId, params );

            return task.getDescription();
        }catch(Exception ex){
            // Any failure, including a null or unknown class name, falls back to the stored
            // comment, and otherwise to a text with the dependent-task count.
            return Utils.notBlankString(comment) ? comment : "Пакетное задание (Задач: "+dependentTasks.size()+")";
        }
    }
    
    @Override
    public void executeTask() 
    {
        try
        {
            // A blank class or a negative module, as in a package record, means there is no main
            // task to run.
            if(Utils.notBlankString(className) && moduleId > -1){
                // создаем объект задачи
                TaskBase task = (TaskBase)Class.forName(className).getConstructor().newInstance();
                
                if(task != null){
                    Calendar time = new GregorianCalendar();
                    time.setTime(dt);
                    // Set before initTask so initModuleId keeps it instead of reading mid.
                    task.setModuleId(moduleId);
                    task.setExecutingTime( time );
                    task.initTask(setup, taskId, params);

                    long start = System.currentTimeMillis();
                    getLogger().info("Start task [ID# " + taskId + "] at time " + TimeUtils.format(dt, "dd.MM.yyyy HH:mm:ss"));

                    task.startTask();

                    long end = System.currentTimeMillis();
                    // Elapsed milliseconds divided by 1000 with integer division, so 1999 ms is
                    // shown as 1 second.
                    getLogger().info("Task time: " + TimeUtils.formatDeltaTime((end - start) / 1000));
                }
            }
            
            if(Utils.notEmptyCollection(dependentTasks))
            {
                for(DependentTask dependentTask : dependentTasks)
                {
                    // создаем объект задачи
                    TaskBase task = (TaskBase)Class.forName(dependentTask.getClassName()).getConstructor().newInstance();

                    // Disabled members are skipped only in a package run; otherwise every
                    // dependent task runs.
                    if(
                            task == null 
                            || (
                                isPackageTask == true 
                                && TaskStatus.DISABLE.equals(dependentTask.getTaskStatus())
                            )
                    )
                        continue;

                    Calendar time = new GregorianCalendar();
                    time.setTime(dt);
                    task.setExecutingTime( time );

                    task.setModuleId( dependentTask.getModuleId());
                    // Every dependent task runs under the runner's task id, so its counter and log
                    // are recorded against that id.
                    task.initTask(setup, taskId, dependentTask.getParams() );

                    long start = System.currentTimeMillis();
                    getLogger().info("start task id => "+taskId+" at time "+ TimeUtils.format(dt, "dd.MM.yyyy HH"));

                    task.startTask();

                    long end = System.currentTimeMillis();
                    getLogger().info("task time : " + TimeUtils.formatDeltaTime((end - start) / 1000));
                }
            }
        }catch(Exception ex){
            // Any exception, including one from a dependent task, stops the remaining dependent
            // tasks and is only logged.
            logError(ex);
        }
    }

    @Override
    public String toString()
    {
        return className;
    }
}
