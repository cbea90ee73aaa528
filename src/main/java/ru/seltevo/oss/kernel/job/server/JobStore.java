/*
 * Keeps scheduled jobs and their triggers in per-module MySQL tables, and mirrors the rows that
 * are currently relevant as JobRuntime and JobTriggerRuntime objects in two concurrent maps keyed
 * by database id. Construction creates the tables when they are absent, archives finished triggers
 * once, and schedules the same archive pass to repeat every ten minutes on the scheduler's
 * executor. load() rebuilds the maps from triggers due within the next three days and prunes
 * entries that no longer qualify. schedule() writes a job row and a trigger row and then registers
 * their runtimes; fire() advances a trigger under row locks so that only one server runs it. init,
 * run and load take the write lock, while schedule, cancel and deferred registrations share the
 * read lock.
 */
package ru.seltevo.oss.kernel.job.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.Commitable;
import ru.seltevo.oss.kernel.job.common.bean.Job;
import ru.seltevo.oss.kernel.job.common.bean.JobTrigger;

/**
 * Хранилище для {@link JobRuntime} и {@link JobTriggerRuntime}
 * <ul>
 * <li>{@link #run()} - архивирует {@link JobRuntime} и {@link JobTriggerRuntime}</li>
 * <li>{@link #load()} - загружает {@link JobRuntime} и {@link JobTriggerRuntime}</li>
 * </ul>
 */
public class JobStore
    extends BGLogger
    implements Runnable
{
    /**
     * Supplies the executor for the periodic archive pass and is handed to every runtime created
     * here.
     */
    private final JobScheduler jobScheduler;
    
    /**
     * Prefix for the job, trigger and monthly log table names; a moduleId above zero adds a
     * numeric suffix.
     */
    final String name;
    final int moduleId;
    private final String jobTableName;
    private final String jobTriggerTableName;
    
    private final DefaultServerSetup setup;
    
    /**
     * Shared by schedule(), cancel() and deferred runtime registration, so these can overlap each
     * other but not a table-creation, archive or load pass that holds writeLock.
     */
    private final Lock readLock;
    private final Lock writeLock;
    
    /**
     * Runtimes keyed by job id. updateJobRuntime creates or refreshes entries, and only the
     * pruning at the end of loadImpl removes them.
     */
    private final ConcurrentMap<Long, JobRuntime> jobMap = new ConcurrentHashMap<>();
    /**
     * Trigger runtimes keyed by trigger id. loadImpl cancels and removes the ones whose trigger or
     * job was not found in its pass.
     */
    private final ConcurrentMap<Long, JobTriggerRuntime> jobTriggerMap = new ConcurrentHashMap<>();
    
    public JobStore(final DefaultServerSetup setup, final JobScheduler jobScheduler, final String name, final int moduleId)
    {
        this.jobScheduler = jobScheduler;
        this.setup = setup;
        this.name = name;
        this.moduleId = moduleId;
        // Example: name "oss" with moduleId 3 gives oss_job_3 and oss_job_trigger_3, while a
        // moduleId of 0 or below drops the suffix and gives oss_job.
        this.jobTableName = name + "_job" + (moduleId > 0 ? "_" + moduleId : "");
        this.jobTriggerTableName = name + "_job_trigger" + (moduleId > 0 ? "_" + moduleId : "");
        
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
        
        // The tables must exist before the run() below queries them.
        init();
        
        // архивирование каждые 10 минут
        this.jobScheduler.scheduledExecutorService.scheduleWithFixedDelay(this, 10, 10, TimeUnit.MINUTES);
        // Archives once, synchronously, on the constructing thread, because the scheduled task
        // first runs only after its ten-minute initial delay.
        run();
    }
    
    /**
     * Создает таблицы при первом запуске
     */
    private void init()
    {
        writeLock.lock();
        try
        {
            Connection con = setup.getDBConnectionFromPool();
            try
            {
                // job
                if (!ServerUtils.tableExists(con, jobTableName))
                {
                    try (Statement stmt = con.createStatement())
                    {
                        // Jobs table: version starts at 1 and updateJob increments it; persistent
                        // and concurrent are stored as 0/1 flags.
                        stmt.executeUpdate("CREATE TABLE " + jobTableName + " ( "
                                + "`id` bigint(20) NOT NULL AUTO_INCREMENT, "
                                + "`group` varchar(255) DEFAULT NULL, "
                                + "`name` varchar(255) DEFAULT NULL, "
                                + "`className` varchar(255) NOT NULL, "
                                + "`persistent` tinyint(4) NOT NULL DEFAULT '0', "
                                + "`concurrent` tinyint(4) NOT NULL DEFAULT '0', "
                                + "`params` text, "
                                + "`version` bigint(20) NOT NULL DEFAULT '1', "
                                + "PRIMARY KEY (`id`), KEY `name` (`group`,`name`) "
                                + ")");
                    }
                }
                
                // job trigger
                if (!ServerUtils.tableExists(con, jobTriggerTableName))
                {
                    try (Statement stmt = con.createStatement())
                    {
                        // Trigger table: persistent is nullable here, and loadImpl then falls back
                        // to the job's flag. A value of 0 in timeFromMillis or timeToMillis means
                        // no bound to the load and archive queries.
                        stmt.executeUpdate("CREATE TABLE " + jobTriggerTableName + " ( "
                                + "id bigint(20) NOT NULL AUTO_INCREMENT, "
                                + "job_id bigint(20) NOT NULL, "
                                + "`timeFromMillis` bigint(20) NOT NULL, "
                                + "`timeToMillis` bigint(20) NOT NULL, "
                                + "`persistent` tinyint(4) DEFAULT NULL, "
                                + "`type` int(11) NOT NULL, "
                                + "`data` blob, "
                                + "`fireTimePrevMillis` bigint(20) NOT NULL DEFAULT '0', "
                                + "`fireTimeNextMillis` bigint(20) NOT NULL DEFAULT '0', "
                                + "`fireCount` bigint(20) NOT NULL DEFAULT '0', "
                                + "`version` bigint(20) NOT NULL DEFAULT '0', "
                                + "PRIMARY KEY (id,job_id), "
                                + "KEY job_id (job_id), "
                                + "KEY `time` (`timeFromMillis`,`timeToMillis`) "
                                + ")");
                    }
                }
            }
            finally
            {
                ServerUtils.closeConnection(con);
            }
        }
        catch (Exception ex)
        {
            // Failures are only logged, so construction continues even if the tables could not be
            // created.
            error(ex);
        }
        finally
        {
            writeLock.unlock();
        }
    }
    
    /**
     * Выполняет архивирование завершенных заданий по триггерам
     */
    @Override
    public void run()
    {
        // The exclusive lock keeps load() from rebuilding the maps while finished triggers are
        // being moved out of the tables.
        writeLock.lock();
        try
        {
            Connection con = setup.getDBConnectionFromPool();
            try
            {
                // Auto-commit is off because moveHistory commits the copies, trigger deletes and
                // job cleanup together at its end.
                con.setAutoCommit(false);
                moveHistory(con);
            }
            finally
            {
                ServerUtils.closeConnection(con);
            }
        }
        catch (Exception ex)
        {
            error(ex);
        }
        finally
        {
            writeLock.unlock();
        }
    }
    
    /**
     * Archives every finished trigger together with its job's columns into the current month's log
     * table. It then removes the trigger row and finally deletes jobs left with no trigger at all.
     */
    private void moveHistory(Connection con) throws SQLException
    {
        // This instant picks the monthly log table and is also the cutoff for non-persistent
        // triggers in the selection query.
        Date date = new Date();
        
        // помесячная таблица истории заданий
        String jobLogTableName = ServerUtils.getMonthTableName(name + "_job_log"  + (moduleId > 0 ? "_" + moduleId : ""), date);
        // Each month's log table is created by the first archive pass that runs in that month.
        if (!ServerUtils.tableExists(con, jobLogTableName))
        {
            try (Statement stmt = con.createStatement())
            {
                stmt.executeUpdate(" CREATE TABLE " + jobLogTableName + " ( " 
                        + "id bigint(20) NOT NULL AUTO_INCREMENT, " 
                        + "job_id bigint(20) NOT NULL, " 
                        + "`group` varchar(255) DEFAULT NULL, " 
                        + "`name` varchar(255) DEFAULT NULL, " 
                        + "`className` varchar(255) NOT NULL, " 
                        + "`concurrent` tinyint(4) NOT NULL, " 
                        + "`params` text, " 
                        + "`jobTriggerId` bigint(20) NOT NULL, " 
                        + "`timeFromMillis` bigint(20) NOT NULL, " 
                        + "`timeToMillis` bigint(20) NOT NULL, " 
                        + "`persistent` tinyint(4) NOT NULL, " 
                        + "`type` tinyint(4) NOT NULL, " 
                        + "`data` varchar(255) DEFAULT NULL, " 
                        + "`fireTimePrevMillis` bigint(20) NOT NULL, " 
                        + "`fireTimeNextMillis` bigint(20) NOT NULL, " 
                        + "`fireCount` bigint(20) NOT NULL, " 
                        + "PRIMARY KEY (id), " 
                        + "KEY job_id (job_id), KEY `trigger` (`jobTriggerId`), " 
                        + "KEY `jobName` (`group`,`name`) " 
                        + ")");
            }
        }
        
        // Переносим данные в архив
        PreparedStatement insertPS = con.prepareStatement("INSERT INTO " + jobLogTableName + " (job_id, `group`, `name`"
                + ", className, concurrent, params, jobTriggerId, timeFromMillis"
                + ", timeToMillis, persistent, type, data, fireTimePrevMillis"
                + ", fireTimeNextMillis, fireCount) SELECT job.id, job.`group`"
                + ", job.`name`, job.className, job.concurrent, job.params"
                + ", trggr.id, trggr.timeFromMillis, trggr.timeToMillis"
                + ", trggr.persistent, trggr.type, trggr.data"
                + ", trggr.fireTimePrevMillis, trggr.fireTimeNextMillis"
                + ", trggr.fireCount"
                + " FROM " + jobTriggerTableName + " as trggr LEFT JOIN " + jobTableName + " as job ON trggr.job_id=job.id WHERE trggr.id=?");
        // Both statements are prepared once and reused for each selected id. The INSERT…SELECT
        // copies the trigger joined with its job, and this DELETE then removes the trigger row.
        PreparedStatement deletePS = con.prepareStatement("DELETE FROM " + jobTriggerTableName + " WHERE id=?");
        
        // A trigger counts as finished when an end time is set and either it is persistent and has
        // fired at or past that end, or it is non-persistent and its end lies before now. Example:
        // persistent with timeToMillis 5000 and fireTimePrevMillis 5000 is archived;
        // non-persistent with timeToMillis 5000 at now 4000 is kept. A NULL persistent matches
        // neither branch. FOR UPDATE holds the rows until the commit.
        String query = "SELECT id FROM " + jobTriggerTableName 
                + " WHERE timeToMillis!=0 AND ((persistent>0 AND timeToMillis<=fireTimePrevMillis) OR (persistent=0 AND timeToMillis<?)) FOR UPDATE";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setLong(1, date.getTime());
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    // The copy runs before the delete so that the log row is built from the
                    // trigger row while it still exists.
                    long id = rs.getLong(1);
                    insertPS.setLong(1, id);
                    insertPS.executeUpdate();
                    
                    deletePS.setLong(1, id);
                    deletePS.executeUpdate();
                }
            }
        }
        insertPS.close();
        deletePS.close();
        
        // удаляем из таблицы job у которых нет связаных job_trigger
        try (Statement st = con.createStatement())
        {            
            // Ids of jobs with no trigger are first collected into a temporary table, because
            // MySQL rejects a DELETE whose subquery reads the table being deleted from.
            String tmpTableName = jobTableName + "_ids";
            st.executeUpdate("CREATE TEMPORARY TABLE " + tmpTableName
                + " AS SELECT job.id AS id FROM " +  jobTableName 
                + " as job LEFT JOIN " + jobTriggerTableName 
                + " as trggr ON trggr.job_id=job.id WHERE trggr.id IS NULL"
            );
            st.executeUpdate("DELETE FROM " + jobTableName + " WHERE id IN ( SELECT id FROM " + tmpTableName + " )");
            // Dropped explicitly because a temporary table otherwise lives as long as the pooled
            // session, and the next pass must be able to create it again.
            st.executeUpdate("DROP TABLE IF EXISTS " + tmpTableName);
        }
        
        // One commit covers all archive copies, trigger deletes and orphan-job deletes; an
        // exception before this point leaves them all uncommitted.
        con.commit();
    }
    
    /**
     * Creates or refreshes the runtime for jobId. The class is resolved before the map is touched,
     * so a class that cannot be found throws and leaves the map unchanged. Refreshing in place
     * keeps the same JobRuntime instance that existing trigger runtimes already hold. load passes
     * only the params string, while scheduleImpl passes only the ParameterMap.
     */
    public JobRuntime updateJobRuntime(final Long jobId, final String className, final boolean persistent,
            final boolean concurrent, final ParameterMap params, final String paramsString, final long version)
            throws Exception
    {
        JobRuntime jobRuntime = jobMap.get(jobId);
        Class<?> jobClass = loadJobClass(className);
        if (jobRuntime == null)
        {
            jobRuntime = new JobRuntime(jobScheduler, jobId);
            jobRuntime.setJob(jobClass, persistent, concurrent, params, paramsString, version);
            jobMap.put(jobId, jobRuntime);
        }
        else
        {
            jobRuntime.setJob(jobClass, persistent, concurrent, params, paramsString, version);
        }
        return jobRuntime;
    }
    
    /**
     * Статическая или динамическая загрузка
     * 
     * @param className
     * @return
     * @throws Exception
     */
    private Class<?> loadJobClass(String className) throws Exception
    {
        // Tries Class.forName first and asks DynamicClassManager only after a
        // ClassNotFoundException; an error from that second lookup reaches the caller.
        Class<?> result = null;
        try
        {
            result = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            result = DynamicClassManager.getInstance().loadClass(className);
        }
        return result;
    }
    
    /**
     * Same create-or-refresh pattern as updateJobRuntime. jobStore and jobRuntime are used only
     * when a new runtime is built, so an existing trigger runtime keeps the job runtime it was
     * created with.
     */
    public JobTriggerRuntime updateJobTriggerRuntime(final JobStore jobStore, final JobRuntime jobRuntime,
            final Long jobTriggerId, final long timeFromMillis, final long timeToMillis, boolean persistent,
            final short type, final String data, final long fireTimePrevMillis, final long fireTimeNextMillis,
            final long fireCount, final long version)
            throws ClassNotFoundException
    {
        JobTriggerRuntime jobTriggerRuntime = jobTriggerMap.get(jobTriggerId);
        
        if (jobTriggerRuntime == null)
        {
            jobTriggerRuntime = new JobTriggerRuntime(jobScheduler, jobStore, jobTriggerId, jobRuntime);
            jobTriggerRuntime.setTrigger(timeFromMillis, timeToMillis, persistent, type, data, 
                    fireTimePrevMillis, fireTimeNextMillis, fireCount, version);
            jobTriggerMap.put(jobTriggerId, jobTriggerRuntime);
        }
        else
        {
            jobTriggerRuntime.setTrigger(timeFromMillis, timeToMillis, persistent, type, data,
                    fireTimePrevMillis, fireTimeNextMillis, fireCount, version);
        }
        
        return jobTriggerRuntime;
    }
    
    /**
     * Загружает jobTrigger
     */
    public void load()
    {
        // The exclusive lock keeps schedule(), cancel() and the archive pass from running during
        // the rebuild and the pruning that follows it.
        writeLock.lock();
        try
        {
            Connection con = setup.getDBConnectionFromPool();
            try
            {
                // No commit follows, because the connection is only read from.
                con.setAutoCommit(false);
                loadImpl(con);
            }
            finally
            {
                ServerUtils.closeConnection(con);
            }
            
        }
        catch (Exception ex)
        {
            error(ex);
        }
        finally
        {
            writeLock.unlock();
        }
    }
    
    // период, на который вперед загружаются триггеры
    private long fetchPeriodMillis()
    {
        // Three days, or 259,200,000 ms. load() fetches triggers that start before now plus this
        // window, and scheduleImpl skips building runtimes for one-shot triggers that start after
        // it.
        return TimeUnit.DAYS.toMillis(3);
    }
    
    /**
     * Читает из БД {@link JobRuntime} {@link JobTriggerRuntime} и создает экземпляры в памяти
     */
    private void loadImpl(Connection con) throws SQLException, ClassNotFoundException
    {
        // Ids seen in this pass. Any map entry whose id is missing from these sets is dropped
        // after the scan.
        Set<Long> existsJobIds = new HashSet<>();
        Set<Long> existsTriggerIds = new HashSet<>();
        
        long millis = System.currentTimeMillis();
        
        // Selects triggers whose start is unset or inside the fetch window, and that are either
        // open-ended or still short of their end while persistent (by job or trigger) or not yet
        // expired. The conditions on trggr columns are false for NULL, so jobs without a trigger
        // are not returned despite the LEFT JOIN. Example: now 1000 and end 900 with both flags
        // off is skipped; the same trigger marked persistent with fireTimePrevMillis 800 is
        // loaded.
        PreparedStatement ps = con.prepareStatement("SELECT job.id, job.className, job.persistent, job.concurrent, "
            + "job.params, job.version, trggr.id, trggr.timeFromMillis, trggr.timeToMillis, trggr.persistent, "
            + "trggr.type, trggr.data, trggr.fireTimePrevMillis, trggr.fireTimeNextMillis, "
            + "trggr.fireCount, trggr.version FROM " + jobTableName + " as job LEFT JOIN " + jobTriggerTableName
            + " as trggr ON trggr.job_id=job.id WHERE (trggr.timeFromMillis=0 OR trggr.timeFromMillis<?) AND (trggr.timeToMillis=0 OR "
            + "((job.persistent>0 OR trggr.persistent>0 OR trggr.timeToMillis>?) AND trggr.timeToMillis>trggr.fireTimePrevMillis))");
        
        // The first bound is the window end (now plus three days); the second is now, used for the
        // expiry test.
        ps.setLong(1, millis + fetchPeriodMillis());
        ps.setLong(2, millis);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            // Each row is handled on its own. A failure such as an unloadable job class is logged,
            // and the row's ids can then be missing from the seen sets, so the pruning below drops
            // their runtimes.
            try
            {
                Long jobId = rs.getLong(1);
                String className = rs.getString(2);
                boolean persistent = rs.getBoolean(3);
                boolean concurrent = rs.getBoolean(4);
                String params = rs.getString(5);
                long version = rs.getLong(6);
                
                // No ParameterMap is available here, so only the stored params string is passed.
                JobRuntime jobRuntime = updateJobRuntime(jobId, className, persistent, concurrent, null, params, version);
                existsJobIds.add(jobId);
                
                Long jobTriggerId = rs.getLong(7);
                long timeFromMillis = rs.getLong(8);
                long timeToMillis = rs.getLong(9);
                boolean triggerPersistent = rs.getBoolean(10);
                // A NULL trigger flag inherits the job's persistence, whereas getBoolean alone
                // would have reported false.
                if (rs.wasNull())
                {
                    triggerPersistent = jobRuntime.isPersistent();
                }
                short type = rs.getShort(11);
                String data = rs.getString(12);
                long fireTimePrevMillis = rs.getLong(13);
                long fireTimeNextMillis = rs.getLong(14);
                long fireCount = rs.getLong(15);
                long triggerVersion = rs.getLong(16);
                
                updateJobTriggerRuntime(this, jobRuntime, jobTriggerId, timeFromMillis, timeToMillis, triggerPersistent, type, data, 
                        fireTimePrevMillis, fireTimeNextMillis, fireCount, triggerVersion);
                existsTriggerIds.add(jobTriggerId);
                
            }
            catch (Exception ex)
            {
                error(ex);
            }
        }
        rs.close();
        ps.close();
        
        // удаляем JobTriggerRuntime если не найден в existsTriggerIds
        Iterator<Map.Entry<Long, JobTriggerRuntime>> iter = jobTriggerMap.entrySet().iterator();
        // Removing through the iterator of a ConcurrentHashMap view is allowed while other threads
        // keep reading the map.
        Map.Entry<Long, JobTriggerRuntime> e;
        while (iter.hasNext())
        {
            e = iter.next();
            Long id = e.getKey();
            JobTriggerRuntime triggerRuntime = e.getValue();
            // A trigger is dropped if it was not returned, or if its job was not, which also
            // covers a trigger whose job failed to load. It is cancelled before it leaves the map.
            if (!existsTriggerIds.contains(id) || !existsJobIds.contains(triggerRuntime.jobRuntime.id))
            {
                triggerRuntime.cancel();
                iter.remove();
            }
        }
        
        // удаляем JobRuntime если не найден в existsJobIds
        Iterator<Map.Entry<Long, JobRuntime>> iter1 = jobMap.entrySet().iterator();
        Map.Entry<Long, JobRuntime> e1;
        while (iter1.hasNext())
        {
            e1 = iter1.next();
            Long id = e1.getKey();
            // A job with no qualifying trigger in this pass is removed even if its row still
            // exists; its triggers were already cancelled above.
            if (!existsJobIds.contains(id))
            {
                iter1.remove();
            }
        }
    }
    
    /**
     * Обработка джоба по триггеру
     * 
     * @param context
     * @param triggerRuntime
     * @param millis
     * @param count
     * @throws Exception
     */
    public long fire(final ServerContext context, final JobTriggerRuntime triggerRuntime, final long millis, final long count)
            throws Exception
    {
        // Runs inside the caller's ServerContext transaction, and the commit below releases the
        // row locks taken here and in fireImpl.
        Connection con = context.getConnection();
        // FOR UPDATE makes concurrent fire() calls for the same trigger, from any server, wait
        // here until the current holder commits.
        PreparedStatement ps = con.prepareStatement("SELECT timeToMillis, fireTimePrevMillis, fireTimeNextMillis, fireCount,"
                + " version FROM `" + jobTriggerTableName + "` WHERE id=? FOR UPDATE");
        
        ps.setLong(1, triggerRuntime.id);
        ResultSet rs = ps.executeQuery();
        if (rs.next())
        {
            long fireTimePrevMillis = rs.getLong(2);
            long fireTimeNextMillis = rs.getLong(3);
            long fireCount = rs.getLong(4);
            long version = rs.getLong(5);
            // Skips when the stored state shows another runner got here first. That means a
            // different stored next time, a previous fire at or after millis, the count limit
            // reached, or a next time in a later 50 ms slot. Example: next 1049 with millis 1000
            // gives 20 vs 20 and fires; next 1050 gives 21 > 20 and skips.
            if ((fireTimeNextMillis > 0 && triggerRuntime.getFireTimeNextMillis() != fireTimeNextMillis)
                    || fireTimePrevMillis >= millis
                    || (count > 0 && fireCount >= count)
                    || (fireTimeNextMillis / 50) > (millis / 50))
            {
                // считаем что trigger обрабатывается в другом потоке или на другом сервере
                getLogger().debug("JobTrigger fired on other application");
                ps.close();
                // The in-memory trigger adopts the database values so its next scheduling follows
                // the other runner's state. Returning -1 tells the caller that nothing ran here.
                triggerRuntime.setTrigger(fireTimePrevMillis, fireTimeNextMillis, fireCount, version);
                return -1;
            }
            
            rs.close();
            ps.close();
            
            // A positive result is the next fire time; zero or less means the trigger has no
            // further fires.
            long result = fireImpl(con, triggerRuntime, millis);
            if (result > 0)
            {
                // The @fireCount assignment in the WHERE clause stores the pre-increment count in
                // a MySQL session variable. The column is NOT NULL, so the condition never filters
                // the row out.
                ps = con.prepareStatement("UPDATE `" + jobTriggerTableName + "` SET fireTimePrevMillis=?, fireTimeNextMillis=?, fireCount=fireCount+1"
                    + " WHERE id=? AND (@fireCount:=fireCount) IS NOT NULL");
                ps.setLong(1, millis);
                ps.setLong(2, result);
                ps.setLong(3, triggerRuntime.id);
                ps.executeUpdate();
            }
            else
            {
                // если больше не должно быть событий, завершаем триггер: timeToMillis выставляем на текущее время
                ps = con.prepareStatement("UPDATE `" + jobTriggerTableName + "` SET timeToMillis=?, fireTimePrevMillis=?, fireTimeNextMillis=?, fireCount=fireCount+1"
                    + " WHERE id=? AND (@fireCount:=fireCount) IS NOT NULL");
                // Setting timeToMillis to millis, the same value as the new fireTimePrevMillis,
                // hands the row to a later archive pass. A persistent trigger then matches
                // timeToMillis<=fireTimePrevMillis; a non-persistent one matches timeToMillis<now
                // once now has passed millis.
                ps.setLong(1, millis);
                ps.setLong(2, millis);
                ps.setLong(3, result);
                ps.setLong(4, triggerRuntime.id);
                ps.executeUpdate();
            }
            ps.close();
            
            // Commits the trigger update and releases the trigger and job row locks.
            context.commit();
            return result;
        }
        else
        {
            rs.close();
            ps.close();
            getLogger().info("JobTrigger not exist");
        }
        // Zero is returned when the trigger row no longer exists, for example after archiving or
        // cancel.
        return 0;
    }
    
    private long fireImpl(final Connection con, final JobTriggerRuntime triggerRuntime, final long millis)
            throws Exception
    {
        // For non-concurrent jobs the job row is also locked. Two triggers of the same job then
        // run one after the other, each waiting for the previous transaction to commit. The
        // fetched row itself is not read.
        if (!triggerRuntime.jobRuntime.isConcurrent())
        {
            // читаем таблицу для блокировки на случай множественного вызова
            PreparedStatement ps = con.prepareStatement("SELECT * FROM `" + jobTableName + "` WHERE id=? FOR UPDATE");
            ps.setLong(1, triggerRuntime.jobRuntime.id);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {}
            rs.close();
            ps.close();
        }
        
        // вызываем
        return triggerRuntime.fire(millis);
    }
    
    /**
     * Возвращает job из БД по id
     * 
     * @param con
     * @param jobId
     * @return
     * @throws BGException
     */
    public Job getJob(Connection con, Long jobId) throws BGException
    {
        // Returns null when no row has the id; SQL errors are rethrown as BGException with the
        // same message.
        Job result = null;
        try
        {
            try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + jobTableName + " as job WHERE job.id=?"))
            {
                ps.setLong(1, jobId);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        String group = rs.getString("group");
                        String name = rs.getString("name");
                        String className = rs.getString("className");
                        boolean persistent = rs.getBoolean("persistent");
                        boolean concurrent = rs.getBoolean("concurrent");
                        String params = rs.getString("params");
                        long version = rs.getLong("version");
                        
                        // The Job constructor takes concurrent before persistent, the reverse of
                        // the local variable order above.
                        result = new Job(jobId, group, name, className, concurrent, persistent, params, version);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * Возвращает jobTrigger из БД по id
     * 
     * @param con
     * @param jobTriggerId
     * @return
     * @throws BGException
     */
    public JobTrigger getJobTrigger(Connection con, Long jobTriggerId) throws BGException
    {
        // Returns null when the id is absent. Row mapping is shared with getJobTriggerByJobId
        // through getJobTriggerFromRs.
        JobTrigger result = null;
        try
        {
            try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + jobTriggerTableName + " as jobTrigger WHERE jobTrigger.id=?"))
            {
                ps.setLong(1, jobTriggerId);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        result = getJobTriggerFromRs(rs);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * Maps the current row by column name. Millis columns become Dates, so a stored 0 (no bound,
     * or never fired) comes back as the epoch Date rather than null.
     */
    private JobTrigger getJobTriggerFromRs(ResultSet rs) throws SQLException  
    {
        return new JobTrigger()
                .setId(rs.getLong("id"))
                .setJobId(rs.getLong("job_id"))
                .setTimeFrom(new Date(rs.getLong("timeFromMillis")))
                .setTimeTo(new Date(rs.getLong("timeToMillis")))
                .setPersistent(rs.getBoolean("persistent"))
                .setType(rs.getShort("type"))
                .setData(rs.getString("data"))
                .setVersion(rs.getLong("version"))
                .setFireCount(rs.getLong("fireCount"))
                .setFireTimePrev(new Date(rs.getLong("fireTimePrevMillis")))
                .setFireTimeNext(new Date(rs.getLong("fireTimeNextMillis")));
    }
    
    /**
     * Обновляет job
     * 
     * @param con
     * @param job
     * @return
     * @throws BGException
     */
    public long updateJob(Connection con, Job job) throws BGException
    {
        // Delegates to the id-based overload, so a Job whose id is 0 or below is inserted as a new
        // row.
        return updateJob(con, job.getId(), job.getClassName(), 
                job.isPersistent(), job.isConcurrent(), job.getParams());
    }
    
    /**
     * Добавляет или обновляет job.
     * 
     * @param con
     * @param jobId     id задачи. При 0, новый job.
     * @param className
     * @param persistent
     * @param concurrent
     * @param params
     * @return Идентификатор задачи
     * @throws BGException
     */    
    public long updateJob(Connection con, long jobId, final String className, final boolean persistent,
            final boolean concurrent, final String params) throws BGException
    {
        // An id of zero or below selects insert. MySQL's INSERT … SET form lets both branches
        // share one column list. Example: jobId 0 builds INSERT … version=1, while jobId 7 builds
        // UPDATE … version=version+1 WHERE id=? AND version IS NOT NULL.
        boolean psInsert = jobId <= 0;
        
        try
        {
            try (PreparedStatement ps = con.prepareStatement(
                    (psInsert ? "INSERT INTO " : "UPDATE ") + jobTableName +
                        " SET className=?, persistent=?, concurrent=?, params=?, "
                            + "version=" + (psInsert ? "1" : "version+1 WHERE id=? AND version IS NOT NULL"),
                    Statement.RETURN_GENERATED_KEYS))
            {
                ps.setString(1, className);
                ps.setBoolean(2, persistent);
                ps.setBoolean(3, concurrent);
                ps.setString(4, params);
                // Only the UPDATE form has a fifth placeholder, the id.
                if (!psInsert)
                    ps.setLong(5, jobId);
                
                // version changes on every update, so a found row always counts as affected, and 0
                // means the id does not exist.
                if (ps.executeUpdate() == 0)
                    throw new BGException("Задача не найдена!");
      
                // The generated id replaces the 0 that was passed in and is returned.
                if (psInsert)
                    jobId = ServerUtils.lastInsertId(ps);
            }
            return jobId;
        }
        catch (SQLException e)
        {
            throw new BGException(e.getMessage(), e);
        }
    }
    
    /**
     * Обновление jobTrigger
     * 
     * @param con
     * @param jobTrigger
     * @return
     * @throws SQLException
     * @throws BGException
     * @throws ClassNotFoundException
     */
    public long updateJobTrigger(final Connection con, JobTrigger jobTrigger) throws SQLException, BGException,
            ClassNotFoundException
    {
        // Both dates are converted to millis, so timeFrom and timeTo must be non-null on the bean.
        return updateJobTrigger(con, jobTrigger.getJobId(), jobTrigger.getId(), jobTrigger.getTimeFrom().getTime(), 
                jobTrigger.getTimeTo().getTime(), jobTrigger.isPersistent(), jobTrigger.getType(), jobTrigger.getData());
    }
        
    /**
     * jobTrigger может быть обновлен или добавлен.
     * 
     * @param con
     * @param jobId             id задачи.
     * @param jobTriggerId      id триггера задачи. При 0, новый trigger. 
     * @param timeFromMillis 
     * @param timeToMillis 
     * @param persistent
     * @param type
     * @param data
     * @return Идентификатор триггера
     * @throws SQLException
     * @throws BGException
     * @throws ClassNotFoundException
     */
    public long updateJobTrigger(final Connection con, long jobId, long jobTriggerId, final long timeFromMillis,
            final long timeToMillis, boolean persistent, final short type, final String data) throws SQLException,
            BGException, ClassNotFoundException
    {
        // An existing id is updated in place with version incremented, while fire times and
        // fireCount keep their values. The @ assignments save the pre-update version, fire times
        // and count in MySQL session variables. They never filter the row out, because those
        // columns are NOT NULL.
        if (jobTriggerId > 0)
        {
            PreparedStatement ps = con.prepareStatement("UPDATE " + jobTriggerTableName
                    + " SET timeFromMillis=?, timeToMillis=?, persistent=?, type=?, data=?, version=version+1"
                    + " WHERE id=? AND (@version:=version) IS NOT NULL AND (@fireTimePrevMillis:=fireTimePrevMillis) IS NOT NULL"
                    + " AND (@fireTimeNextMillis:=fireTimeNextMillis) IS NOT NULL AND (@fireCount:=fireCount) IS NOT NULL");
            ps.setLong(1, timeFromMillis);
            ps.setLong(2, timeToMillis);
            ps.setBoolean(3, persistent);
            ps.setInt(4, type);
            ps.setString(5, data);
            ps.setLong(6, jobTriggerId);
            
            // If no row matched, the call falls through to an insert, so an archived or deleted id
            // produces a new trigger with a new id instead of an error.
            if (ps.executeUpdate() == 0)
                jobTriggerId = 0;
            
            ps.close();
        }
        
        if (jobTriggerId <= 0)
        {
            // A new trigger starts with fireCount 0 and version 1, and both fire times take their
            // column default of 0.
            PreparedStatement ps = con.prepareStatement("INSERT INTO " + jobTriggerTableName
                    + " (job_id, timeFromMillis, timeToMillis, persistent, type, data, fireCount, version)"
                    + " VALUES (?,?,?,?,?,?,0,1)", Statement.RETURN_GENERATED_KEYS);
            ps.setLong(1, jobId);
            ps.setLong(2, timeFromMillis);
            ps.setLong(3, timeToMillis);
            ps.setBoolean(4, persistent);
            ps.setInt(5, type);
            ps.setString(6, data);
            ps.executeUpdate();
            // The generated id is what the caller receives.
            jobTriggerId = ServerUtils.lastInsertId(ps);
            ps.close();
        }
        
        return jobTriggerId;
    }
    
    public JobTrigger getJobTriggerByJobId(Connection con, long jobId)
            throws SQLException
    {
        // Only the first trigger row of the job is returned. The query has no ORDER BY, so when a
        // job has several triggers, which one comes back is not specified.
        JobTrigger result = null;
        String query = "SELECT * FROM " + jobTriggerTableName + " as jobTrigger WHERE job_id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setLong(1, jobId);
            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    result = getJobTriggerFromRs(rs);
                }
            }
        }
        return result;
    }
        
    /**
     * Удаляет job из БД. Возвращает true, если запись была удалена.
     * 
     * @param con
     * @param jobId 
     * @return
     * @throws SQLException
     */
    public boolean deleteJob(Connection con, long jobId) throws SQLException
    { 
        // True when a row was removed; the job's triggers are not touched here.
        boolean result;
        String query = "DELETE FROM " + jobTableName + " WHERE id=?";
        try (PreparedStatement psDelete = con.prepareStatement(query))
        {
            psDelete.setLong(1, jobId);
            result = psDelete.executeUpdate() > 0;
        }
        return result; 
    }
    
    /**
     * Удаление {@link JobTrigger} задачи
     * 
     * @param con
     * @param jobId
     * @return
     * @throws SQLException
     */
    public boolean deleteJobTrigger(Connection con, long jobId) throws SQLException
    { 
        // Deletes by job_id, so every trigger of the job goes at once; true when at least one row
        // was removed.
        boolean result;
        String query = "DELETE FROM " + jobTriggerTableName + " WHERE job_id=?";
        try (PreparedStatement psDelete = con.prepareStatement(query))
        {
            psDelete.setLong(1, jobId);
            result = psDelete.executeUpdate() > 0;
        }
        return result; 
    }
    
    /**
     * Создание новой задачи по расписанию
     * 
     * @param clazz
     * @param params
     * @param year
     * @param month
     * @param dayOfMonth
     * @param dayOfWeek
     * @param hour
     * @param minute
     * @param second
     * @return
     * @throws BGException 
     */
    long schedule(final Class<?> clazz, final ParameterMap params, String year, String month, String dayOfMonth,
            String dayOfWeek, String hour, String minute, String second) throws BGException
    {
        // The read lock lets several schedule calls proceed together, but not while load or
        // archiving holds the write lock.
        readLock.lock();
        try
        {
            // Builds one key=value line per non-blank field as the trigger data. Example: hour "3"
            // and minute "0" give "hour=3\nminute=0\n", and all-blank fields give an empty string.
            StringBuilder sb = new StringBuilder();
            if (Utils.notBlankString(year))
                sb.append("year=").append(year).append('\n');
            if (Utils.notBlankString(month))
                sb.append("month=").append(month).append('\n');
            if (Utils.notBlankString(dayOfMonth))
                sb.append("dayOfMonth=").append(dayOfMonth).append('\n');
            if (Utils.notBlankString(dayOfWeek))
                sb.append("dayOfWeek=").append(dayOfWeek).append('\n');
            if (Utils.notBlankString(hour))
                sb.append("hour=").append(hour).append('\n');
            if (Utils.notBlankString(minute))
                sb.append("minute=").append(minute).append('\n');
            if (Utils.notBlankString(second))
                sb.append("second=").append(second).append('\n');
            // Creates a type 1 trigger that is persistent and not concurrent, starts now and has
            // no end time (0).
            return scheduleImpl(clazz, params, true, false, System.currentTimeMillis(), 0, (short) 1, sb.toString());
        }
        finally
        {
            readLock.unlock();
        }
    }
    
    /**
     * Создание новой задачи на заданное время
     * 
     * @param clazz
     * @param params
     * @param millis
     * @return
     * @throws BGException 
     */
    long schedule(final Class<?> clazz, final ParameterMap params, final long millis) throws BGException
    {
        readLock.lock();
        try
        {
            // Creates a type 0 trigger with the given start, no end and no data. A start beyond
            // the fetch window is stored without a runtime until load() reaches it.
            return scheduleImpl(clazz, params, true, false, millis, 0, (short) 0, null);
        }
        finally
        {
            readLock.unlock();
        }
    }
    
    /**
     * Отмена задачи по расписанию
     * 
     * @param jobId
     */
    public void cancel(final long jobId)
    {
        // Inside a ServerContext the caller's connection and transaction are used; otherwise a
        // pooled connection is opened, committed and closed here.
        ServerContext context = (ServerContext) ServerContext.get();
        Connection con = context != null ? context.getConnection() : setup.getDBConnectionFromPool();
        readLock.lock();
        try
        {
            if (context == null){
                con.setAutoCommit(false);
            }
            // Only database rows are deleted. This method leaves the in-memory maps unchanged, and
            // loadImpl prunes the runtimes once their rows are gone.
            deleteJob(con, jobId);
            deleteJobTrigger(con, jobId);
            if (context == null)
                con.commit();
        }
        catch (Exception ex)
        {
            // Failures are logged and not rethrown.
            error(ex);
        }
        finally
        {
            readLock.unlock();
            if (context == null)
                ServerUtils.closeConnection(con);
        }
    }
    
    private long scheduleImpl(final Class<?> clazz, final ParameterMap params, final boolean persistent,
            final boolean concurrent,final long timeFromMillis, final long timeToMillis, final short triggerType,
            final String triggerData)
            throws BGException
    {
        // Uses the same connection rule as cancel(): the context's connection and transaction if
        // one is active, otherwise a pooled connection committed and closed here.
        ServerContext context = (ServerContext) ServerContext.get();
        Connection con = context != null ? context.getConnection() : setup.getDBConnectionFromPool();
        try
        {
            if (context == null) {
                con.setAutoCommit(false);
            }
            // Up to 10 attempts. A retry happens only on SQLState 40001, which MySQL reports for
            // deadlocks, and only when this method owns the connection; inside a context the error
            // is rethrown so the caller's transaction decides.
            int i = 0;
            while (i < 10)
            {
                try
                {
                    // Passing 0 as the id makes both rows new. params are stored in the
                    // ParameterMap's string form.
                    Long jobId = updateJob(con, 0, clazz.getName(), persistent, concurrent, params != null ? params.toString() : null);
                    
                    Long jobTriggerId = updateJobTrigger(con, jobId, 0, timeFromMillis, timeToMillis, persistent, triggerType, triggerData);
                    
                    // не создаем JobRuntime если задача не попадает в интервал load
                    if (triggerType == 0 && System.currentTimeMillis() + fetchPeriodMillis() < timeFromMillis)
                    {
                        // Example: a one-shot trigger starting four days ahead lies past now plus
                        // three days, so only the rows are written and load() builds its runtime
                        // later.
                        if (context == null)
                            con.commit();
                        return jobId;
                    }
                    
                    if (context == null)
                    {
                        // Runtimes are built only after the commit succeeds, with version 1 and
                        // zero fire counters to match the inserted rows.
                        con.commit();
                        JobRuntime jobRuntime = updateJobRuntime(jobId, clazz.getName(), true, false, params, null, 1);
                        updateJobTriggerRuntime(this, jobRuntime, jobTriggerId, timeFromMillis, timeToMillis, persistent, triggerType, triggerData,
                            0, 0, 0, 1);
                    }
                    else
                    {
                        // Inside a context, runtime creation is deferred to a Commitable added to
                        // that context instead of happening while its transaction is still open.
                        context.addCommitable(new Commitable()
                        {
                            @Override
                            public void commit() throws Exception
                            {
                                // The outer read lock has already been released by the time this
                                // runs, so it is taken again here.
                                readLock.lock();
                                try
                                {
                                    JobRuntime jobRuntime = updateJobRuntime(jobId, clazz.getName(), true, false, params, null, 1);
                                    updateJobTriggerRuntime(JobStore.this, jobRuntime, jobTriggerId, timeFromMillis, timeToMillis, persistent, 
                                            triggerType, triggerData, 0, 0, 0, 1);
                                }
                                finally
                                {
                                    readLock.unlock();
                                }
                            }
                        });
                    }
                    return jobId;
                }
                catch (SQLException ex)
                {
                    if (context == null && "40001".equals(ex.getSQLState()))
                    {
                        i++;
                    }
                    else
                    {
                        throw ex;
                    }
                }
            }
            // Reached after ten 40001 failures; like every other error, it is wrapped once more by
            // the catch below.
            throw new BGException("Mysql deadlock.");
        }
        catch (Exception e)
        {
            // Every exception, BGException included, is wrapped in a new BGException.
            throw new BGException(e);
        }
        finally
        {
            if (context == null)
                ServerUtils.closeConnection(con);
        }
    }
}
