/*
 * Keeps one scheduler per pair of name and module id in a static map guarded by the class lock,
 * and each scheduler owns a scheduled thread pool and a JobStore. The store is loaded once during
 * construction and then reloaded by run() on the same pool with a fixed delay. The public schedule
 * and cancel methods pass work to the store, while the package-private schedule(Runnable, long)
 * lets trigger runtimes put themselves on the pool. main builds a setup, obtains a scheduler and
 * starts eight threads that each schedule jobs to fire 30 seconds ahead.
 */
package ru.seltevo.oss.kernel.job.server;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContextFactory;
import ru.seltevo.common.worker.WorkerThreadFactory;

/**
 * Планировщик задач модуля на основе пула потоков с отложенным выполнением.
 *
 */
public class JobScheduler
    extends BGLogger
    implements Runnable, ThreadContextFactory<JobContext>
{
    private final Setup setup;
    private final int moduleId;

    private final JobStore jobStore;
    /**
     * Package-visible pool shared by the periodic store reload and by every task submitted through
     * schedule(Runnable, long).
     */
    final ScheduledExecutorService scheduledExecutorService;

    JobScheduler(Setup setup, String name, int moduleId, int threadPoolSize) {
        this.setup = setup;
        this.moduleId = moduleId;

        // This scheduler is passed to WorkerThreadFactory as its ThreadContextFactory, so
        // newThreadContext supplies the JobContext type for the pool's worker threads.
        this.scheduledExecutorService = Executors.newScheduledThreadPool(threadPoolSize, 
                new WorkerThreadFactory("job-"+name, "jobExecutor", this));

        // The store is created only after the pool exists, because it receives this scheduler and
        // may submit work to it.
        jobStore = new JobStore(setup, this, name, moduleId);

        jobStore.load();

        long storeReloadPeriodMillis = storeReloadPeriodMillis();
        // The first reload comes one period after construction because load() has already run.
        // With a fixed delay, a slow reload pushes the next one back instead of overlapping it.
        scheduledExecutorService.scheduleWithFixedDelay(this, storeReloadPeriodMillis, storeReloadPeriodMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Read only once, in the constructor. The default is one hour, which is 3,600,000 ms.
     */
    long storeReloadPeriodMillis() {
        return TimeUnit.HOURS.toMillis(1);
    }

    /**
     * Map key made of the scheduler name and the module id. The name must be non-null, because
     * hashCode and equals dereference it.
     */
    static class Key {
        final String name;
        final int moduleId;

        public Key(String name, int moduleId) {
            this.name = name;
            this.moduleId = moduleId;
        }
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Example: moduleId 0 and name "a" give (31*1+0)*31 + 97 = 1058.
            result = prime * result + moduleId;
            result = prime * result + name.hashCode();
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            Key other = (Key) obj;
            // Two keys are equal only when both the module id and the name match.
            if (moduleId != other.moduleId)
                return false;
            if (!name.equals(other.name))
                return false;
            return true;
        }  
    }

    /**
     * Список созданных JobExecutor-ов для каждого модуля.
     */
    private static final Map<Key, JobScheduler> JOB_EXECUTOR_MAP = new HashMap<Key, JobScheduler>();

    /**
     * Создаёт и возвращает экземпляр JobScheduler для заданного id модуля.
     *
     * @param moduleId
     *            id модуля
     * @return экземпляр JobScheduler
     */
    public static synchronized JobScheduler init(final String name, final int moduleId, final int threadPoolSize) {
        Key key = new Key(name, moduleId);

        // The whole method is synchronized on the class, which protects the plain HashMap. Only
        // the first call for a key decides the pool size, and later calls return the existing
        // scheduler and ignore threadPoolSize.
        JobScheduler result = JOB_EXECUTOR_MAP.get(key);
        if( result != null ) {
            return result;
        }
        
        // Construction, including the first store load, runs under the class lock, so concurrent
        // init calls for any key wait until it finishes.
        result = new JobScheduler(Setup.getSetup(), name, moduleId, threadPoolSize);
        
        JOB_EXECUTOR_MAP.put(key, result);
        
        return result;
    }


    public static JobScheduler getInstance(final String name, final int moduleId) {
        // The pool size of 24 applies only when this call is the one that creates the scheduler.
        return init(name, moduleId, 24);
    }

    @Override
    public void run() {
        // Every Throwable is caught here because scheduleWithFixedDelay suppresses all later runs
        // once a run throws. Without this, one failed reload would stop reloading for good.
        try {
            jobStore.load();
        }
        catch (Throwable t) {
            BGLogger.error(t);
        }
    }

    final ScheduledFuture<?> schedule(final Runnable jobTriggerRuntime, final long delay) {
        // The delay is in milliseconds, and the callers in this document clamp it at zero before
        // passing it.
        return scheduledExecutorService.schedule(jobTriggerRuntime, delay, TimeUnit.MILLISECONDS);
    }

    public long schedule(final Class<?> clazz, final ParameterMap params, final Date time)
            throws BGException
    {
        // The Date is converted to epoch milliseconds, and the id the store returns is the value
        // that cancel(long) takes.
        return jobStore.schedule(clazz, params, time.getTime());
    }


    public long schedule(final Class<?> clazz, final ParameterMap params, String year, String month, String dayOfMonth, String dayOfWeek, String hour, String minute, String second)
            throws BGException
    {
        return jobStore.schedule(clazz, params, year, month, dayOfMonth, dayOfWeek, hour, minute, second);
    }

    public void cancel(final long jobId) {
        jobStore.cancel(jobId);
    }

    @Override
    public JobContext newThreadContext() {
        // Each call builds a new context bound to this scheduler's setup and module id.
        return new JobContext(setup, moduleId);
    }



    /**
     * Shared countdown, used only by MyJob and main.
     */
    private static AtomicLong count = new AtomicLong();

    public static class MyJob implements Callable<Object> {
        BGLogger logger = new BGLogger(this);

        @Override
        public Object call() throws Exception {
            // Each call decrements the shared counter and logs every tenth value, for example
            // 19990, 19980 and so on.
            long cnt = count.decrementAndGet();
            if( cnt%10==0 ) {
                logger.getLogger().debug(String.valueOf(cnt));
            }
            return "Hello";
        }
    }


    public static void main(String[] args) throws BGException {
        // The global Setup must be installed before getInstance, because init reads it through
        // Setup.getSetup().
        Setup setup = new Setup("data", "data");
        Setup.setSetup(setup);

        final JobScheduler jobExecutor = JobScheduler.getInstance("tariff_option", 0);

        // Eight threads each schedule cc/c = 2500 jobs, which totals 20000 and matches the
        // counter's starting value.
        int cc = 20000;
        int c = 8;
        count.set(20000);

        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.SECOND, 30);
        // Every job gets the same fire time, 30 seconds after startup.
        final Date time = calendar.getTime();

        Runnable r = new Runnable()
        {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < cc/c; i++) {
                        jobExecutor.schedule(MyJob.class, null, time);
                    }

                } catch (Exception ex) {
                    BGLogger.error(ex);
                }
            }
        };


        for (int i = 0; i < c; i++) {
            new Thread(r).start();
        }
    }
}
