/*
 * Keeps the local run queue in scheduled_task_run as Java-serialized RunTask objects, and reads
 * schedule definitions for reload. addTask writes the serialized task; getNextTask and
 * getNextTasks read rows back, give each object its row id as queue id, and mark the chosen rows
 * executed=1 with a start time. RunTask.run later uses that queue id to remove its own row. Rows
 * that cannot be deserialized are deleted, and getNextTasks also deletes duplicates. Every method
 * shares the single connection passed to the constructor, and none of them closes it.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.server.SchedulerUtils;
import ru.seltevo.common.Utils;

/**
 * Класс RunTaskDataManager - работа с базой данных задач на выполнение
 */
public class RunTaskDataManager
    extends BGLogger
{
    private static final String QUEUE_TABLE = "scheduled_task_run";
    private static final String PERIODIC_RUN_TABLE = "scheduled_periodic_run";
 
    /**
     * Owned by the caller. It is used for every statement and Blob created here.
     */
    private Connection con;

    public RunTaskDataManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Serializes the whole task object into a Blob. Because setup is transient in RunTask, a task
     * read back has no Setup until init is called again. All errors are logged and not rethrown,
     * so the caller cannot tell whether the insert happened.
     */
    public void addTask( RunTask task )
    {
        final String query = "INSERT INTO " + QUEUE_TABLE + " SET data=?, description=?";

        try( final PreparedStatement ps = con.prepareStatement( query ) )
        {          
            Blob blob = con.createBlob();
            ObjectOutputStream oos = new ObjectOutputStream( blob.setBinaryStream( 1 ) );
            oos.writeObject( task );
            // The stream is closed before setBlob so that all serialized bytes are flushed into
            // the Blob first.
            oos.close();

            ps.setBlob( 1, blob );

            String description = "";
            // A failing getDescription is logged and does not stop the insert; the row is then
            // stored with an empty description.
            try
            {
                description = task.getDescription();
            }
            catch( Throwable t )
            {
                getLogger().error( t.getMessage(), t );
            }
            ps.setString( 2, description );
            ps.executeUpdate();
        }
        catch( Exception ex )
        {
            logError( ex );
        }
    }

    @Deprecated
    public void removeTask( int id )
        throws SQLException
    {
        // Used internally to drop unreadable and duplicate queue rows.
        PreparedStatement ps = con.prepareStatement( "DELETE FROM " + QUEUE_TABLE + " WHERE id=?" );
        ps.setInt( 1, id );
        ps.executeUpdate();
        ps.close();
    }

    @Deprecated
    public List<PeriodicTaskRun> getCurrentPeriodic()
    {
        List<PeriodicTaskRun> result = new ArrayList<>();

        // Only rows with a positive amount are returned. If an error occurs, it is logged and the
        // rows read so far are returned.
        final String query = "SELECT id, description, amount FROM " + PERIODIC_RUN_TABLE + " WHERE amount>0";

        try( final PreparedStatement ps = con.prepareStatement( query ) )   
        {
            try( ResultSet rs = ps.executeQuery() )
            {
                PeriodicTaskRun ptr;
                while( rs.next() )
                {
                    ptr = new PeriodicTaskRun();
                    ptr.id = rs.getInt( 1 );
                    ptr.description = rs.getString( 2 );
                    ptr.amount = rs.getInt( 3 );
                    result.add( ptr );
                }
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }

        return result;
    }

    public int getTaskCount()
    {
        int result = 0;

        // Counts every queue row, running or waiting. The result is 0 both for an empty table and
        // after a logged error.
        final String query = "SELECT COUNT(*) FROM " + QUEUE_TABLE;
        
        try( final PreparedStatement ps = con.prepareStatement( query ) )   
        {
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    result = rs.getInt( 1 );
                }
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }

        return result;
    }

    @Deprecated
    public List<RunningTask> getTasks()
    {
        List<RunningTask> result = new ArrayList<>();

        // Ordering by executed and then id lists waiting rows before running ones, each group in
        // insertion order.
        try( final PreparedStatement ps = con.prepareStatement( "SELECT id, description, executed, start_time FROM " + QUEUE_TABLE + " ORDER BY executed, id" ) )
        {
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                RunningTask rtb = new RunningTask();
                rtb.setId( rs.getInt( 1 ) );
                rtb.setDescription( rs.getString( 2 ) );
                // The executed column is read as text and is true only when it equals "1".
                rtb.setExecuted( "1".equals( rs.getString( 3 ) ) );
                rtb.setStartTime( rs.getTimestamp( 4 ) );
                result.add( rtb );
            }
            rs.close();
        }
        catch( Exception ex )
        {
            logError( ex );
        }

        return result;
    }

    /**
     * Takes the single waiting row with the highest id, so the newest task comes first. If that
     * row cannot be deserialized, it is deleted and null is returned. If no row is waiting, null
     * is also returned.
     */
    public RunTask getNextTask()
        throws Exception
    {
        RunTask result = null;

        int id = -1;
        final String query = "SELECT * FROM " + QUEUE_TABLE + " WHERE executed=0 ORDER BY id DESC LIMIT 1";

        try( final PreparedStatement ps = con.prepareStatement( query ) )   
        {
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                id = rs.getInt( "id" );

                try
                {
                    ObjectInputStream inputStream = new ObjectInputStream( rs.getBinaryStream( "data" ) );
                    result = (RunTask)inputStream.readObject();

                    result.setQueueId( id );
                }
                catch( Exception ex )
                {
                    getLogger().error( "error read task id=" + id + " from DB", ex );
                }
            }
            rs.close();
        }

        // The row is marked executed only after its task was read successfully, so a waiting row
        // is never flagged without an object to run.
        if( result != null )
        {
            final String queryUpdate = "UPDATE " + QUEUE_TABLE + " SET executed=1, start_time=NOW() WHERE id=?";

            try( final PreparedStatement ps = con.prepareStatement( queryUpdate ) )   
            {
                ps.setInt( 1, result.getQueueId() );
                ps.executeUpdate();
            }
        }
        else if( id > 0 )
        {
            removeTask( id );
            return null;
        }

        return result;
    }

    /**
     * Makes one pass over the whole queue in ascending id order and decides which waiting tasks
     * start now. Running rows (executed) and waiting rows are split first, and unreadable rows are
     * queued for deletion. Waiting rows are then checked in id order. For example, with waiting
     * ids 5 and 6 sharing queue key "A", id 5 is accepted and id 6 is deleted. With waiting id 7
     * having parallel key "P" while a running task also has "P", id 7 is skipped, stays waiting,
     * and is considered again on the next call.
     */
    public List<RunTask> getNextTasks()
        throws SQLException
    {
        List<RunTask> taskNew = new ArrayList<>();
        List<RunTask> taskActive = new ArrayList<>();
        List<Integer> taskQueueIdToDelete = new ArrayList<>();
        List<RunTask> taskToExecute = new ArrayList<>();

        PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + QUEUE_TABLE + " ORDER BY id ASC" );
        ResultSet rs = ps.executeQuery();

        while(rs.next())
        {
            int id = rs.getInt( "id" );

            RunTask result = null;
            try
            {
                ObjectInputStream inputStream = new ObjectInputStream( rs.getBinaryStream( "data" ) );
                result = (RunTask)inputStream.readObject();
            }
            catch( Exception ex )
            {
                getLogger().error( "get next tasks: error read task id=" + id + " from DB", ex );

                taskQueueIdToDelete.add( id ); // проблемное задание сразу пометить на удаление
                continue;
            }
            result.setQueueId( id );

            // The executed flag, not the read order, decides whether a task counts as already
            // running for the parallel-key check.
            boolean executed = rs.getBoolean( "executed" );
            if (executed)
            {
                taskActive.add( result );
            }
            else
            {
                taskNew.add( result );
            }
        }
        rs.close();
        ps.close();

        NEXT:
        for(RunTask nextTask : taskNew)
        {
            String nextTaskUniqKeyQueue = nextTask.getUniqueKeyQueue(); // уникальность в очереди
            String nextTaskUniqKeyParallel = nextTask.getUniqueKeyParallel(); // исключение параллельного запуска

            getLogger().info( "get next tasks: new task id=" + nextTask.getQueueId() + " " + nextTask.getDescription() +
                (nextTaskUniqKeyQueue != null ? ", UniqKeyQueue: " + nextTaskUniqKeyQueue : "") +
                (nextTaskUniqKeyParallel != null ? ", UniqKeyParallel: " + nextTaskUniqKeyParallel : "") );

            // The queue key is compared only against tasks accepted earlier in this pass. A task
            // skipped for its parallel key is not in that list, so a later task with the same
            // queue key is not removed because of it.
            if( nextTaskUniqKeyQueue != null )
            {
                for(RunTask t : taskToExecute)
                {
                    if( nextTaskUniqKeyQueue.equals( t.getUniqueKeyQueue() ) )
                    {
                        getLogger().info( "get next tasks: the task id=" + nextTask.getQueueId() + " is duplicated" + " in the task queue (" + nextTaskUniqKeyQueue + ")" +
                            ", a duplicate will be remove"
                        );
                        taskQueueIdToDelete.add( nextTask.getQueueId() ); // под дедупликацию
                        continue NEXT;
                    }
                }
            }

            // Tasks already running and tasks accepted earlier in this pass are compared, so only
            // one task with a given parallel key can start.
            if( nextTaskUniqKeyParallel != null )
            {
                for(RunTask t : taskActive)
                {
                    if( nextTaskUniqKeyParallel.equals( t.getUniqueKeyParallel() ) )
                    {
                        getLogger().info( "get next tasks: the task id=" + nextTask.getQueueId() + " is already active/running" + " (" + nextTaskUniqKeyParallel + ")" +
                            ", a duplicate will be ignored"
                        );
                        continue NEXT; // пропускаем такую задачу до исполнения её текущего дубля
                    }
                }
                for(RunTask t : taskToExecute)
                {
                    if( nextTaskUniqKeyParallel.equals( t.getUniqueKeyParallel() ) )
                    {
                        getLogger().info( "get next tasks: the task id=" + nextTask.getQueueId() + " is already selected to run" + " (" + nextTaskUniqKeyParallel + ")" +
                            ", a duplicate will be ignored"
                        );
                        continue NEXT;
                    }
                }
            }

            taskToExecute.add( nextTask );
        }

        // Each accepted row gets executed=1 and a database start time through its own statement,
        // so the next call sees these tasks as running.
        for(RunTask result : taskToExecute)
        {
            ps = con.prepareStatement( "UPDATE " + QUEUE_TABLE + " SET executed=1, start_time=NOW() WHERE id=?" );
            ps.setInt( 1, result.getQueueId() );
            ps.executeUpdate();
            ps.close();
        }

        // Deletion happens after marking, and covers both unreadable rows and queue-key
        // duplicates.
        if( !taskQueueIdToDelete.isEmpty() )
        {
            getLogger().info( "get next tasks: delete tasks id=" + Utils.toString( taskQueueIdToDelete ) );
            for(Integer id : taskQueueIdToDelete)
            {
                removeTask( id );
            }
        }

        return taskToExecute;
    }

    public void clearCurrentPeriodic()
        throws SQLException
    {
        // Removes every row of the periodic-run table, with no filter.
        PreparedStatement ps = con.prepareStatement( "DELETE FROM " + PERIODIC_RUN_TABLE );
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Метод загружает данные запланированных задач
     */
    public List<TaskData> getTaskDataForReload()
        throws Exception
    {
        List<TaskData> list = new ArrayList<>();
        Date now = new Date();

        // A schedule row qualifies when status=1 and today lies within date1..date2, both bounds
        // inclusive. A null bound leaves that side open. Both placeholders get today's date.
        final String query = "SELECT st.*, sc.class FROM scheduled_tasks AS st LEFT JOIN scheduled_class AS sc"
            + " ON st.class_id=sc.id"
            + " WHERE ( date1 is null or date1 <= ? ) && ( date2 is null or date2 >= ? ) AND status=1";

        try( final PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setDate(1, new java.sql.Date(now.getTime()));
            ps.setDate(2, new java.sql.Date(now.getTime()));

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // The class name stored on the task row wins. The class joined through
                    // class_id is used only when the task row has none.
                    String className = rs.getString( "st.class" ) != null ? rs.getString( "st.class" ) : rs.getString( "sc.class" );
                    String moduleId = rs.getString( "st.module_id" );
                    String taskParams = rs.getString( "st.params" );
                    String dependentTasks = rs.getString( "st.dependent_tasks" );

                    // A "p" prefix marks a plugin: "p12" gives plugin id 12, and "7" gives module
                    // 7. Text that does not parse yields -1, and a null module_id throws.
                    boolean isPlugin = moduleId.startsWith( "p" );
                    int id = Utils.parseInt( isPlugin ? moduleId.substring( 1 ) : moduleId, -1 );

                    // Rows that fail this check are skipped silently and are not reloaded.
                    if( SchedulerUtils.checkExistModule( isPlugin, id, className, taskParams ) )
                    {
                        // The five schedule fields are passed straight through in column order mm,
                        // dm, dw, hh, min.
                        TaskData td = new TaskData( rs.getInt( "st.mm" ), rs.getInt( "st.dm" ),
                            rs.getInt( "st.dw" ), rs.getInt( "st.hh" ), rs.getLong( "st.min" ) );
                        td.setClassName( className );
                        td.setPlugin( isPlugin );
                        td.setModuleId( id );
                        td.setPriority( rs.getInt( "st.prior" ) );
                        td.setId( rs.getInt( "st.id" ) );
                        td.setParams( taskParams );

                        // Dependent tasks are parsed only when the column has non-blank text.
                        // Malformed JSON throws out of the method and aborts the whole reload.
                        if( Utils.notBlankString( dependentTasks ) )
                        {
                            td.setDependentTasks( DependentTask.fromJSONArray( new JSONArray( dependentTasks ) ) );
                        }

                        list.add( td );
                    }
                }
            }
        }
        return list;
    }

    /**
     * A non-static inner class, so each instance belongs to a manager object. getCurrentPeriodic
     * fills its public fields directly from query columns.
     */
    @Deprecated
    public class PeriodicTaskRun {
        public int id;
        public String description;
        public int amount;
    }
}
