/*
 * Polls for urgent, non-periodic tasks every 5 seconds and runs them on its own fixed pool, sized
 * by scheduler.nonperiodic.thread.count (5 by default). The constructor removes scheduled_task_run
 * rows with executed=1 and then starts the thread, so creating the object begins polling. Each
 * pass borrows a pooled connection and asks RunTaskDataManager for the next tasks. It calls init
 * on each task with the Setup, hands the task to the pool, and then returns the connection.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.kernel.task.server.bean.RunTask;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.jmx.MBeanAttribute;

public class TaskRunProcessor extends Thread
{
    private static final Logger log = LoggerFactory.getLogger( TaskRunProcessor.class );

    private Setup setup;

    private static final String THREAD_COUNT_KEY = "scheduler.nonperiodic.thread.count";

    /**
     * Пул потоков для запуска срочных задач
     */
    private ThreadPoolExecutor pool;

    public TaskRunProcessor(Setup setup)
    {
        this.setup = setup;

        int schedulerThreadCount = setup.getInt( THREAD_COUNT_KEY, 5 );
        // Equal core and maximum sizes with an unbounded queue, so tasks fetched while every
        // thread is busy wait in the queue instead of being rejected.
        pool = new ThreadPoolExecutor(schedulerThreadCount, schedulerThreadCount, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        // Runs before start(), so the executed rows are removed before the first getNextTasks
        // call.
        clearExecutingHardTasks();

        // start() is the last step, after the pool exists, so run never sees a null pool.
        start();
    }

    @Override
    public void run()
    {
        while( true )
        {
            Connection con = setup.getDBConnectionFromPool();
            RunTaskDataManager rtm = new RunTaskDataManager( con );

            List<RunTask> tasks = null;
            try
            {
                // If fetching or starting fails, the error is logged, tasks already handed to the
                // pool keep running, and the loop tries again after the wait.
                tasks = rtm.getNextTasks();

                for( RunTask task : tasks )
                {
                    task.init( setup );
                    log.info( "Запуск задачи: #" + task.getQueueId() + " " + task.getDescription() );
                    pool.execute( task );
                }
            }
            catch( Exception e )
            {
                log.error( e.getMessage(), e );
            }
            finally
            {

                // The connection is returned on every pass, so none is held during the 5 second
                // sleep.
                ServerUtils.closeConnection( con );
            }

            // ждем 5 секунд
            try
            {
                // An interrupted sleep is logged and the loop goes on, since the thread has no
                // exit path.
                sleep( 5000 );
            }
            catch( Exception e )
            {
                log.error( e.getMessage(), e );
            }
        }
    }

    private void clearExecutingHardTasks()
    {
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            // Runs once at construction; the connection is returned in finally even when the
            // delete fails.
            PreparedStatement ps = con.prepareStatement( "DELETE FROM scheduled_task_run WHERE executed=1" );
            ps.executeUpdate();
            ps.close();

        }
        catch( Exception ex )
        {
            log.error( "error clear executing hard tasks", ex );
            return;
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    public String getStatusString()
    {
        StringBuffer result = new StringBuffer( 50 );
        result.append( "Urgent tasks executed: " + pool.getCompletedTaskCount() + "; " ).append( "active: " + pool.getActiveCount() ).append( "\n" );

        return result.toString();
    }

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
