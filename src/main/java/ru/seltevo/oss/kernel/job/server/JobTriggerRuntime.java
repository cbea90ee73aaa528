/*
 * Runtime state of one job trigger: its time window, its previous and next fire times, its fire
 * count and a timer that computes the next fire time. The trigger submits itself as a Runnable to
 * the JobScheduler pool. setTrigger loads the state and calls schedule(), which computes the next
 * time and resubmits only when needed. runImpl hands the trigger to JobStore.fire with the current
 * time and count limit, records the result and submits the trigger again. fire runs the job with
 * the context fields filled in and asks the timer for the following time. All mutable state is
 * read and written under one reentrant lock.
 */
package ru.seltevo.oss.kernel.job.server;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.WorkerTask;

public class JobTriggerRuntime
        extends WorkerTask<JobContext>
{
    /**
     * Reentrant, so nested locking on the same thread does not deadlock, as when setTrigger calls
     * schedule() while already holding the lock.
     */
    protected final ReentrantLock lock = new ReentrantLock();

    protected final JobScheduler jobScheduler;
    protected final JobStore jobStore;
    public final JobRuntime jobRuntime;


    public final long id;

    private long timeFromMillis; // время с которой можно стартовать
    private long timeToMillis;   // время до которой выполняется джоб
    private boolean persistent; // отсчитывать следующее время от предыдущего планового, а не от текущего
    private long fireTimePrevMillis; // время предыдущего выполнения
    private long fireTimeNextMillis; // время следующего выполнения
    private long fireCount; // количество уже выполненных запусков
    private JobTriggerTimer triggerTimer; // собственно таймер (парсить с data и type) type определяет тип таймера: 1 - Calendar; иначе - Simple

    /**
     * Fire time the current future was submitted for. schedule() compares against it to avoid
     * resubmitting.
     */
    private long futureTime;
    /**
     * Handle of the pending execution. It is always cancelled with false, so a job that is already
     * running is not interrupted.
     */
    private ScheduledFuture<?> future;


    interface JobTriggerTimer {

        /**
         * Returns the next fire time in epoch ms after the given time, or 0 when the trigger must
         * not fire again.
         */
        long next(long millis, long fireCount);
    }

    /**
     * Fixed-period timer: fires one period after the later of the given time and timeFromMillis,
     * limited by count and by the outer timeToMillis.
     */
    class SimpleJobTriggerTimer
        implements JobTriggerTimer
    {
        private long periodMillis;
        private long count;

        SimpleJobTriggerTimer(final String data) {
            // With blank data the timer fires once with no period. With data, a missing count
            // defaults to 0, which means no limit.
            if (Utils.notBlankString(data)) {
                final ParameterMap params = new Preferences(data, "\n");
                this.periodMillis = params.getLong("periodMillis", 0L);
                this.count = params.getLong("count", 0L);
            }
            else {
                periodMillis = 0L;
                count = 1;
            }
        }

        @Override
        public long next(long millis, final long fireCount) {
            // Example: with count 3, a fireCount of 3 returns 0 and the trigger stops.
            if (count > 0 && fireCount >= count) {
                return 0;
            }
            long startMillis = millis;
            if (startMillis < timeFromMillis) {
                startMillis = timeFromMillis;
            }
            // Example: millis 10,000, timeFromMillis 12,000 and period 5,000 give 17,000. If
            // timeToMillis is 15,000, the method returns 0 instead.
            final long result = startMillis + this.periodMillis;

            if (timeToMillis != 0 && result > timeToMillis) {
                return 0;
            }

            // The round trip through GregorianCalendar returns the same millisecond value as
            // result.
            final Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(result);
            return calendar.getTimeInMillis();
        }
    }

    /**
     * Each calendar field is read from the data and is "*" when absent. fireCount is ignored, so
     * no count limit applies to this timer.
     */
    class CalendarJobTriggerTimer
            extends JobCalendar
            implements JobTriggerTimer
    {
        CalendarJobTriggerTimer(final String data) {
            final ParameterMap params = new Preferences(data, "\n");
            setYear(params.get("year", "*"));
            setMonth(params.get("month", "*"));
            setDayOfMonth(params.get("dayOfMonth", "*"));
            setDayOfWeek(params.get("dayOfWeek", "*"));
            setHour(params.get("hour", "*"));
            setMinute(params.get("minute", "*"));
            setSecond(params.get("second", "*"));
        }

        @Override
        public long next(long millis, final long fireCount) {
            final Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(millis);
            final Calendar calendarNext = next(calendar);
            // When JobCalendar finds no further match it returns null, which becomes 0, meaning no
            // more firings.
            return calendarNext != null ? calendarNext.getTimeInMillis() : 0;
        }
    }


    /**
     * The trigger starts with no timer, so nothing is scheduled until setTrigger supplies one.
     */
    JobTriggerRuntime(final JobScheduler jobScheduler, final JobStore jobStore, final long id, final JobRuntime jobRuntime) {
        this.jobScheduler = jobScheduler;
        this.jobStore = jobStore;
        this.id = id;
        this.jobRuntime = jobRuntime;
    }


    public long getFireTimeNextMillis() {
        return fireTimeNextMillis;
    }


    @Override
    public void run() {
        final Lock lock = this.lock;
        lock.lock();
        try {
            super.run();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Full reload: replaces the window, the persistence flag and the counters, builds a calendar
     * timer for type 1 and a simple timer for any other type, then reschedules.
     */
    void setTrigger(final long timeFromMillis, final long timeToMillis, final boolean persistent, final int type/*jobtype*/, final String data/*jobparam*/, final long fireTimePrevMillis, final long fireTimeNextMillis, final long fireCount, final long version) {
        final Lock lock = this.lock;
        lock.lock();
        try {
            this.timeFromMillis = timeFromMillis;
            this.timeToMillis = timeToMillis;
            this.persistent = persistent;

            this.fireTimePrevMillis = fireTimePrevMillis;
            this.fireTimeNextMillis = fireTimeNextMillis;
            this.fireCount = fireCount;


            switch(type) {
                case 1:
                    triggerTimer = new CalendarJobTriggerTimer(data);
                    break;

                default:
                    triggerTimer = new SimpleJobTriggerTimer(data);
            }

            schedule();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Updates only the counters and does not reschedule, so any pending future keeps its current
     * time.
     */
    void setTrigger(final long fireTimePrevMillis, final long fireTimeNextMillis, final long fireCount, final long version) {
        final Lock lock = this.lock;
        lock.lock();
        try {
            this.fireTimePrevMillis = fireTimePrevMillis;
            this.fireTimeNextMillis = fireTimeNextMillis;
            this.fireCount = fireCount;
        }
        finally {
            lock.unlock();
        }
    }


    public long fire(long millis)
            throws Exception
    {
        getLogger().debug("Fire");

        // The trigger time and parameters are exposed through the context only while the job runs.
        // The finally block clears them even on failure, so a later task on the same thread does
        // not see stale values.
        context.jobTriggerTime = new Date(fireTimeNextMillis);
        context.jobParamsString = jobRuntime.getParamsString();
        context.jobParams = jobRuntime.getParams();
        try {
            jobRuntime.call();
        }
        finally {
            context.jobTriggerTime = null;
            context.jobParamsString = null;
            context.jobParams = null;
        }

        // Persistent triggers count from the planned time, the others from now. fireCount+1
        // includes the run that just happened. Example: with a period of 60,000, a run planned for
        // 100,000 that actually ran at 130,000 gets 160,000 if persistent and about 190,000
        // otherwise.
        if( persistent ) {
            return triggerTimer.next(fireTimeNextMillis, fireCount+1);
        }
        else {
            return triggerTimer.next(System.currentTimeMillis(), fireCount+1);
        }
    }


    /**
     * Проверяет и при необходимости обновляет fireTimeNextMillis.
     */
    public void schedule() {
        this.lock.lock();

        try {

            // With no timer, either never set or cleared by cancel(), any pending run is dropped
            // and the next fire time is reported as 0.
            if( triggerTimer == null ) {
                if( future != null ) {
                    future.cancel(false);
                }
                fireTimeNextMillis = 0;
                return;
            }

            // The start point is the previous fire time for persistent triggers and the current
            // time otherwise, and never earlier than timeFromMillis.
            long startMillis = persistent ? fireTimePrevMillis : System.currentTimeMillis();
            if (startMillis < timeFromMillis) {
                startMillis = timeFromMillis;
            }
            long fireTimeNewMillis = triggerTimer.next( startMillis, fireCount);

            if( fireTimeNewMillis > 0 ) {
                // The existing future is kept when it targets the same time and its remaining
                // delay matches the expected delay in 50 ms steps. Example: 1,230 ms and 1,210 ms
                // both give 24, so nothing is resubmitted.
                if( futureTime == fireTimeNewMillis && future != null && future.getDelay(TimeUnit.MILLISECONDS)/50 == (fireTimeNextMillis- System.currentTimeMillis())/50) {
                    return;
                }
                if( future != null ) {
                    future.cancel(false);
                }

                fireTimeNextMillis = fireTimeNewMillis;
                futureTime = fireTimeNextMillis;
                // The delay is clamped at 0, so an overdue trigger runs at once.
                future = jobScheduler.schedule(this, Math.max(0, fireTimeNextMillis - System.currentTimeMillis()));
            }
            else {
                // The timer is exhausted, so any pending run is cancelled and the next fire time
                // becomes 0.
                if( future != null ) {
                    future.cancel(false);
                }
                fireTimeNextMillis = 0;
            }
        }
        finally {

            lock.unlock();
        }
    }




    @Override
    protected void runImpl()
            throws Exception
    {
        final Lock lock = this.lock;
        lock.lock();
        try {

            long millis = System.currentTimeMillis();

            long count;
            // Only the simple timer has a count limit, so the calendar timer passes 0.
            if (triggerTimer instanceof SimpleJobTriggerTimer) {
                count = ((SimpleJobTriggerTimer)triggerTimer).count;
            }
            else {
                //если триггер календарный, то ограничения по количеству устанавливать нельзя
                count = 0;
            }

            // A result of -1 leaves the counters unchanged. Any other value records this run at
            // millis and becomes the next fire time.
            long next = jobStore.fire(context, this, millis, count);
            if (next != -1) {

                fireTimePrevMillis = millis;
                fireTimeNextMillis = next;
                fireCount ++;
            }
            // The trigger is resubmitted only for a positive next time, and 0 leaves it idle.
            if( fireTimeNextMillis > 0 ) {

                if( getLogger().isDebugEnabled() ) {
                    getLogger().debug("Schedule to "+ (fireTimeNextMillis - System.currentTimeMillis()) +"ms");
                }

                futureTime = fireTimeNextMillis;
                // The old future is replaced without being cancelled, because during a pool run it
                // belongs to the execution now in progress.
                future = jobScheduler.schedule(this, Math.max(0, fireTimeNextMillis - System.currentTimeMillis()));
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            lock.unlock();
        }
    }


    public void cancel() {
        final Lock lock = this.lock;
        lock.lock();
        try {
            // With the timer cleared, later schedule() calls keep the trigger idle until
            // setTrigger installs a new timer.
            triggerTimer = null;
            if( future != null ) {
                future.cancel(false);
            }
            fireTimeNextMillis = 0;
        }
        finally {
            lock.unlock();
        }
    }
}
