/*
 * A scheduled task definition that can also run itself. init builds the TaskBase instances for one
 * run: the main task first, then the enabled dependent tasks. canWork tests the schedule fields
 * against a given time, and run executes the prepared instances one after another in the calling
 * thread. init must be called before run, and each init call replaces the previous set.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Данные задачи
 */
public class TaskData extends LightweightTaskData implements Runnable {

    /**
     * Filled by init and consumed by run; starts empty, so run does nothing until init has
     * succeeded.
     */
    private List<TaskBase> tasksForRun = new LinkedList<>();

    public TaskData(int month, int day, int dayOfWeek, int hour, long min) {
        super(month, day, dayOfWeek, hour, min);
    }

    /**
     * Any exception while creating or initialising an instance is logged and stops the build.
     * Instances added before the failure stay in the list, so run executes only that partial set.
     */
    public void init(Calendar time, Setup setup) {
        try {
            tasksForRun.clear();
            if (Utils.notBlankString(getClassName())) {
                // The class must have a public no-argument constructor and be a TaskBase, or
                // reflection or the cast throws and is caught below.
                TaskBase task = (TaskBase) Class.forName(getClassName()).getConstructor().newInstance();
                // The main task is added only when its status is ENABLE, but dependent tasks are
                // still built when it is disabled.
                if (task != null && getTaskStatus().equals(TaskStatus.ENABLE)) {
                    task.setExecutingTime(time);
                    task.setModuleId(getModuleId());
                    task.setPriority(getPriority());
                    task.initTask(setup, getId(), getParams());
                    tasksForRun.add(task);
                }
            }
            if (dependentTasks != null) {
                for (DependentTask dependentTask : dependentTasks) {
                    // Only an explicit DISABLE skips a dependent task; any other status, including
                    // null, lets it run.
                    if (TaskStatus.DISABLE.equals(dependentTask.getTaskStatus())) {
                        continue;
                    }
                    TaskBase task = (TaskBase) Class.forName(dependentTask.getClassName()).getConstructor().newInstance();
                    if (task != null) {
                        task.setExecutingTime(time);
                        task.setModuleId(dependentTask.getModuleId());
                        // A dependent priority of 0 inherits the parent task's priority.
                        task.setPriority(dependentTask.getPriority() == 0 ? getPriority() : dependentTask.getPriority());
                        task.initTask(setup, getId(), dependentTask.getParams());
                        tasksForRun.add(task);
                    }
                }
            }
        } catch (Exception ex) {
            new BGLogger().getLogger().error("Error init task #" + getId() + " (" + className + ")", ex);
        }
    }

    @Override
    public void run() {
        for (TaskBase task : tasksForRun) {
            int priority = task.getPriority();
            // Thread.setPriority rejects values outside 1..10, so a priority of 0 or 15 falls back
            // to NORM_PRIORITY (5).
            if (priority < 1 || priority > 10) {
                priority = Thread.NORM_PRIORITY;
            }
            // The calling thread keeps the last priority that was set after run returns.
            Thread.currentThread().setPriority(priority);
            task.run();
        }
    }

    /**
     * Проверяет, наступило ли уже время запускать задачу
     *
     * @param time текущие дата и время
     */
    public boolean canWork(Calendar time) {
        // min is a bit mask of minutes, and 0 means any minute. For example, min = 1L << 30
        // matches only minute 30; minutes 0..59 always fit in the long.
        return
                TimeUtils.checkMasks(time, hour, dayOfWeek, month, day)
                        && (this.min == 0 || (this.min & (1L << time.get(Calendar.MINUTE))) > 0);
    }

    @Override
    public void setDependentTasks(List<DependentTask> dependentTasks) {
        // A null or empty list leaves the current dependent tasks unchanged instead of clearing
        // them.
        if (Utils.notEmptyCollection(dependentTasks)) {
            this.dependentTasks.clear();
            this.dependentTasks.addAll(dependentTasks);
        }
    }
}
