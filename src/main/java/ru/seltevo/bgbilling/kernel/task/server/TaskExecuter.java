/*
 * Runs the scheduler process. The constructor sets up logging, the user map and the plug-ins, then
 * starts the script and kernel event processors and the TaskRunProcessor for urgent tasks. It also
 * clears periodic run state, registers alarms and builds a fixed thread pool, and it starts this
 * thread unless scheduler.only.run is non-zero. The run loop wakes every 5 seconds. While the
 * status is working, it reloads the task list on a new day or on request, and each time the minute
 * value changes it hands every TaskData whose canWork accepts the current time to the pool.
 * executeCommand and a ScheduledTaskReloadEvent listener steer the loop through the shared status
 * and needReloadTasks fields, which the loop reads on its next pass.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.AlarmErrorMessage;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.alarmtask.DatabaseCheckTask;
import ru.seltevo.bgbilling.kernel.application.server.Application;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;
import ru.seltevo.bgbilling.kernel.event.processors.CommonKernelEventProcessor;
import ru.seltevo.bgbilling.kernel.event.processors.ScriptEventProcessor;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskData;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.jmx.MBeanAttribute;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.logging.Log4j2;
import ru.seltevo.common.logging.LoggingPrintStream;

public class TaskExecuter
    extends Thread
{
    /**
     * Static but assigned in every constructor call, so all instances log through the logger of
     * the most recently constructed one.
     */
    private static BGLogger logger;

    /**
     * Status values: the run loop scans tasks only in STATUS_WORK, just sleeps in
     * STATUS_SUSPENDED, and ends the process in STATUS_FINISHED.
     */
    public static int STATUS_WORK = 0;
    public static int STATUS_SUSPENDED = 1;
    public static int STATUS_FINISHED = 2;

    /**
     * Time of the last task scan. It stays null until the first pass, so that pass both reloads
     * and scans. Only its DAY_OF_YEAR and MINUTE fields are compared with the current time.
     */
    private Calendar last_start_date = null;
    private Setup setup;

    /**
     * Periodic tasks keyed by task id. The scan and reloadTasks both run inside the run loop, one
     * after the other, so iterating this map never overlaps a reload.
     */
    private Map<Integer, TaskData> tasks = new HashMap<Integer, TaskData>();

    /**
     * Written by setStatus and read by the run loop on each pass, so a change takes effect within
     * about one 5 second sleep.
     */
    private int status = STATUS_WORK;

    private static final String THREAD_COUNT_KEY = "scheduler.periodic.thread.count";
    /**
     * Пул потоков для запуска периодических задач
     */
    private ThreadPoolExecutor pool;
    private TaskRunProcessor proccesor = null;

    /**
     * Set by the ScheduledTaskReloadEvent listener and by the reload command. The loop checks it
     * only while working, so a request made while suspended waits until work resumes.
     */
    private boolean needReloadTasks = false;

    public TaskExecuter() throws BGException
    {
        // Logging is initialized and the scheduler context pushed before the BGLogger is created,
        // so every later log line, including those from init, comes after that setup.
        Log4j2.init( "data" );
        BGNestedContext.push( "scheduler" );
        logger = new BGLogger( this );
        LoggingPrintStream.assignToOutput();

        setup = Setup.getSetup();
        Application.getInstance().getCommandPortListener().setApplicationBean( this );
        System.setProperty( "java.protocol.handler.pkgs", "seltevo.billing.common.protocol" );

        logger.getLogger().info( "Start TaskExecuter" );

        // init runs before the event processors, the TaskRunProcessor and this thread start, so
        // the user map and plug-in manager are loaded first. A failure in init is only logged, and
        // construction continues.
        init();

        new ScriptEventProcessor( setup ).start();
        new CommonKernelEventProcessor( setup );

        // Constructing the TaskRunProcessor starts its polling thread at once, even when
        // scheduler.only.run later keeps this thread from starting.
        proccesor = new TaskRunProcessor( setup );

        // Runs before start(), so the clearing is finished before the first scan of periodic
        // tasks.
        clearCurrentPeriodic();

        AlarmSender.initSender( setup );
        AlarmSender.registerAlarmTask( new DatabaseCheckTask() );

        try
        {
            // A failed Java check does not stop startup; it is sent as an alarm instead.
            Utils.checkJava();
        }
        catch( BGException e )
        {
            AlarmSender.sendAlarm( new AlarmErrorMessage( "bad.java", "Планировщик: неправильная Java", e.getMessage() ), System.currentTimeMillis() );
        }

        int schedulerThreadCount = setup.getInt( THREAD_COUNT_KEY, 5 );
        // Core and maximum sizes are equal and the queue is unbounded, so the pool grows to at
        // most scheduler.periodic.thread.count threads (5 by default) and does not reject tasks
        // for lack of room. The scan compares getActiveCount with this size to skip tasks when
        // every thread is busy.
        pool = new ThreadPoolExecutor( schedulerThreadCount, schedulerThreadCount, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>() );

        // With a non-zero scheduler.only.run the periodic loop never starts, while urgent tasks
        // still run through the TaskRunProcessor.
        if( setup.getInt( "scheduler.only.run", 0 ) == 0 )
        {
            start();
        }

        try
        {
            // The listener only raises the flag, and the reload happens on the run loop's thread
            // during its next working pass. If registration fails, the error is logged and reloads
            // happen only on a day change or through the reload command.
            EventProcessor.getInstance().addListener( new EventListener<ScheduledTaskReloadEvent>()
            {
                @Override
                public void notify(ScheduledTaskReloadEvent e, EventListenerContext ctx)
                {
                    needReloadTasks = true;
                }
            }, ScheduledTaskReloadEvent.class );
        }
        catch( BGException ex )
        {
            logger.logError( ex );
        }
    }

    private void init()
    {
        // The pooled connection is returned in finally whether or not the user map and plug-in
        // setup succeed.
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            UserMap.initUserMap( con );
            // Initialize plug-in manager
            BGPluginManagerServer.getManager().init( con, "scheduler" );
        }
        catch( Exception ex )
        {
            logger.logError( ex );
            return;
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    @Override
    public void run()
    {
        // The outer loop keeps the thread alive: an exception that escapes the inner loop is
        // logged, and the inner loop starts again at once, without the 5 second wait.
        while( true )
        {
            try
            {
                while( true )
                {
                    // если статус системы FINISHED – выходим
                    if( status == STATUS_FINISHED )
                    {
                        finishTE();
                    }

                    if( status == STATUS_WORK )
                    {
                        Calendar now = new GregorianCalendar();

                        // A reload happens on request, on the first pass, or when the day of year
                        // differs from the last scan. For example, a scan at 23:59:58 followed by
                        // a pass at 00:00:03 the next day differs in DAY_OF_YEAR, so the list is
                        // reloaded before scanning.
                        if( needReloadTasks || last_start_date == null || now.get( Calendar.DAY_OF_YEAR ) != last_start_date.get( Calendar.DAY_OF_YEAR ) )
                        {
                            reloadTasks();
                        }

                        // Only the minute field is compared, so with 5 second sleeps the scan runs
                        // once per minute change. A last scan at 10:05:58 and a pass at 10:06:03
                        // compare 5 with 6, so the scan runs; at 10:06:08 both are 6, so it is
                        // skipped.
                        if( last_start_date == null || now.get( Calendar.MINUTE ) != last_start_date.get( Calendar.MINUTE ) )
                        {
                            logger.getLogger().debug( "Looking tasks" );
                            for( Iterator<Integer> iter = tasks.keySet().iterator(); iter.hasNext(); )
                            {
                                try
                                {
                                    Integer key = iter.next();

                                    TaskData taskData = tasks.get( key );

                                    if( taskData.canWork( now ) )
                                    {
                                        // When every pool thread is busy, the due task is skipped
                                        // for this minute rather than queued. The warning and the
                                        // alarm go out only when needAlarmSend allows it for this
                                        // key with 30000 ms, so a skip it declines leaves no log
                                        // line.
                                        if( pool.getActiveCount() == pool.getMaximumPoolSize() )
                                        {
                                            String alarmKey = "scheduler.periodic.task.run.skip";
                                            long alarmTime = System.currentTimeMillis();
                                            if( AlarmSender.needAlarmSend( alarmKey, alarmTime, 30000L ) )
                                            {
                                                String message =
                                                        "В рамках отведенного переменной scheduler.periodic.thread.count максимального числа одновременно запущенных потоков ("
                                                                + pool.getMaximumPoolSize() + ") планировщик не смог запустить периодическую задачу с кодом #"
                                                                + taskData.getId() + ".\n"
                                                                + "Необходимо выяснить причину медленного завершения периодических задач, запущенных ранее.";
                                                logger.getLogger().warn( "task #" + taskData.getId() + " was skipped! for details see alarms." );
                                                AlarmSender.sendAlarm( new AlarmErrorMessage( alarmKey, "Не удалось запустить периодическую задачу",
                                                        message ), alarmTime );
                                            }
                                        }
                                        else
                                        {
                                            logger.getLogger().info( "Starting periodic task #" + taskData.getId() + ": " + taskData.getClassName() );
                                            // init gets the same Calendar that canWork checked,
                                            // before the pool runs the task.
                                            taskData.init( now, setup );
                                            pool.execute( taskData );
                                        }
                                    }
                                }
                                catch( Exception ex )
                                {
                                    // A failure with one task is logged, and the scan moves on to
                                    // the remaining tasks.
                                    logger.logError( ex );
                                }
                            }

                            // Recorded after every task has been checked, including when some of
                            // them failed, so the next pass compares against this scan.
                            last_start_date = now;
                        }
                    }

                    // ждем 5 секунд
                    sleep( 5000 );
                }
            }
            catch( Exception ex )
            {
                logger.logError( ex );
            }
        }
    }

    private void reloadTasks()
    {
        logger.getLogger().info( "TaskExecuter => reloadTasks()" );

        // запрашиваем список задач для запуска
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            // The old list is cleared first. If loading fails part-way, tasks holds only the
            // entries added before the failure until a later reload.
            tasks.clear();
            for( TaskData taskData : new RunTaskDataManager( con ).getTaskDataForReload() )
            {
                Integer task_id = taskData.getId();
                tasks.put( task_id, taskData );
                String info = taskData.getClassName();

                List<DependentTask> list = taskData.getDependentTasks();

                // Log text for a task with no class name: one dependent task gives that task's
                // class name. Any other count gives a batch header with the count and one
                // tab-indented class per line; three dependents, for example, give a header
                // showing 3 followed by three lines. A blank name with a null list is logged as it
                // is.
                if( Utils.isBlankString( info ) && list != null )
                {
                    if( list.size() == 1 )
                    {
                        info = list.get( 0 ).getClassName();
                    }
                    else
                    {
                        info = "Пакетная задача (задач " + list.size() + "):";
                        for( DependentTask dependentTask : list )
                        {
                            info += "\n\t" + dependentTask.getClassName();
                        }
                    }
                }
                logger.getLogger().info( "Task #" + task_id + ": " + info );
            }
        }
        catch( Exception ex )
        {
            logger.logError( "error reload tasks", ex );
            return;
        }
        finally
        {
            // Cleared even when loading fails, so a failed reload is not retried until the next
            // request or day change.
            needReloadTasks = false;
            ServerUtils.closeConnection( con );
        }
    }

    private void clearCurrentPeriodic()
    {
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            // A failure here is logged and startup carries on; the connection is returned in every
            // case.
            new RunTaskDataManager( con ).clearCurrentPeriodic();
        }
        catch( Exception ex )
        {
            logger.logError( "error clear current periodic", ex );
            return;
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    /**
     * Метод завершает работу TaskExecuter
     */
    private void finishTE()
    {
        logger.getLogger().info( "Finishing TaskExecuter" );

        // Ends the whole JVM, stopping running pool tasks and the TaskRunProcessor with it, so
        // this method never returns to the run loop.
        System.exit( 0 );

    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int value)
    {
        // Any int is stored unchecked; a value that matches no constant makes the loop neither
        // scan nor exit.
        status = value;
        logger.getLogger().info( "TaskExecuter => setStatus() : " + status );

    }

    /**
     * Возвращает статус системы в виде связанной строки информации
     */
    public String getStatusString()
    {
        StringBuffer result = new StringBuffer();
        // Any status other than working or suspended, including STATUS_FINISHED, is shown as
        // undef.
        result.append( "TaskExecuter" )
            .append( ( status == STATUS_WORK ? " working" : ( status == STATUS_SUSPENDED ? " suspend" : " undef" ) ) )
            .append( "\n" );

        // The counts come from the periodic pool; the urgent-task line from the TaskRunProcessor
        // is appended after them.
        result.append( "Periodic tasks executed: " + pool.getCompletedTaskCount() + "; " ).append( "active: " + pool.getActiveCount() ).append( "\n" );

        if( proccesor != null )
            result.append( proccesor.getStatusString() );

        return result.toString();
    }

    /**
     * Формирование дампов потоков
     */
    public String getPoolStackTrace()
    {
        return this.setup.getPoolStackTrace();
    }

    public String executeCommand(String command, String param)
    {
        String result = "";

        // command must not be null, since equals is called on it. The commands are matched exactly
        // and are case-sensitive.
        if( command.equals( "status" ) )
        {
            result = getStatusString();
        }
        else
        {
            if( command.equals( "resume" ) )
            {
                setStatus( STATUS_WORK );
                result = "ok";
            }
            else
            {
                if( command.equals( "pause" ) )
                {
                    setStatus( STATUS_SUSPENDED );
                    result = "ok";
                }
                else
                {
                    if( command.equals( "stop" ) )
                    {
                        setStatus( STATUS_FINISHED );
                        result = "ok";
                    }
                    else
                    {
                        if( command.equals( "reload" ) )
                        {
                            // This local variable shadows the field. The saved value is restored
                            // after the flag is set, so reload leaves the status unchanged and the
                            // loop picks up the flag on its next working pass; setStatus logs both
                            // changes.
                            int status = getStatus();
                            setStatus( STATUS_SUSPENDED );
                            needReloadTasks = true;
                            result = "ok";
                            setStatus( status );
                        }
                        else
                        {
                            if( command.equals( "gc" ) )
                            {
                                // System.gc only requests a collection from the JVM; the reply
                                // confirms the calls were made, not that memory was freed.
                                System.gc();
                                System.gc();
                                System.gc();
                                System.gc();
                                result = " System.gc() was invoked";
                            }
                            else
                            {
                                if( command.equals( "debug=on" ) )
                                {
                                    setDebug( true );
                                    result = "ok";
                                }
                                else
                                {
                                    if( command.equals( "debug=off" ) )
                                    {
                                        setDebug( false );
                                        result = "ok";
                                    }
                                    else if( command.equals( "sysvar" ) )
                                    {
                                        result = Utils.getSystemVariables();
                                    }
                                    else if( command.equals( "javavar" ) )
                                    {
                                        result = Utils.getJavaProperties();
                                    }
                                    else if( command.equals( "conpool" ) )
                                    {
                                        result = getPoolStackTrace();
                                    }
                                    else
                                    {
                                        // Any other text returns this message rather than
                                        // throwing.
                                        result = "TEProccessManager => Unknown command : " + command;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public static void setDebug(boolean mode)
    {

    }

    /**
     * Management attributes: the number of periodic pool threads running tasks right now, and the
     * configured pool size.
     */
    @MBeanAttribute
    public int getActiveTaskCount()
    {
        return pool.getActiveCount();
    }

    @MBeanAttribute
    public int getMaxActiveTaskCount()
    {
        return pool.getMaximumPoolSize();
    }

}
