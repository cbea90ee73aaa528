/*
 * Runs a batch loop that pulls tasks from the base class, then from an internal deque, then from
 * the JMS consumer, passes each to doTask and reports outcomes through taskDone. JMS messages go
 * through consumer.onMessage0, which parses them and calls back notify, so message tasks and
 * internal tasks both end in internalDoTaskImpl. Futures returned by doTask are collected in
 * taskEntryList, which doTasks creates at the start of a run and clears in its finally block. The
 * list is drained by batch size and again at the end of a run within batchWait. On failure,
 * pending tasks and the failed one go back to the head of the deque.
 */
package ru.seltevo.bgbilling.kernel.event;

import jakarta.xml.bind.JAXBException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.JMSException;
import javax.jms.Message;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.common.Event;

public abstract class AsyncEventWorker<E extends Event>
    extends
    EventWorker
{
    /**
     * Holds re-queued and locally added tasks, up to one million entries. putFirst and putLast
     * block while the deque is full.
     */
    private final LinkedBlockingDeque<Object> internalDeque = new LinkedBlockingDeque<Object>(1000000);
    /**
     * Poll timeout in milliseconds. Above 400, doTasks also waits for pending futures between
     * tasks.
     */
    protected long waitNextTask = 5000;
    /**
     * Every batchSize-th task triggers a full wait on pending futures. Zero or less switches to
     * waiting only when more than 20 futures are pending.
     */
    protected int batchSize = 20;
    /**
     * Pause in milliseconds after each full batch wait; 0 means no pause.
     */
    protected long batchPause = 0;

    /**
     * Если сообщение приходит не в режиме {@code autoAcknowledge}, то его нужно подтверждать
     */
    protected final boolean needAcknowledge;

    /**
     * Конструктор по классу события
     */
    public AsyncEventWorker(final EventProcessor ep, final Class<? extends Event> clazz, final int moduleId, final int pluginId,
            final String query) throws BGException
    {
        super(ep, clazz, moduleId, pluginId, query);
        // Event-class consumers always acknowledge messages explicitly.
        needAcknowledge = true;
    }

    /**
     * Конструктор по имени назначения
     */
    public AsyncEventWorker(final EventProcessor ep, final String destination, final int moduleId, final int pluginId,
            final String query, final boolean autoAcknowledge, final Class<?>... clazz) throws BGException
    {
        super(ep, destination, moduleId, pluginId, query, autoAcknowledge, clazz);
        needAcknowledge = !autoAcknowledge;
    }

    /**
     * Method used by {@code doTasks} to poll task for execute
     *
     * @param timeout
     * @return task to process
     * @throws BGException
     */
    @Override
    protected Object poll(final long timeout)
        throws
            BGException
    {
        // сначала задачи базового класса, затем внутренней очереди, затем из MQ
        Object result = pollFirstTask();
        if( result != null )
            return result;

        // The deque is polled without waiting, and only the JMS receive uses the timeout, so
        // queued retries are served before new messages with no delay.
        result = internalDeque.poll();
        if( result != null )
            return result;

        try
        {
            // Under JMS, receive returns null when the timeout elapses, and that null is what ends
            // the loops in doTasks.
            return consumer.mc.receive(timeout);
        }
        catch(final JMSException ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Put the specified element to the head of this queue or wait for space to become available if the queue is full.
     *
     * @param task
     * @throws InterruptedException
     * @see LinkedBlockingDeque#putFirst(Object)
     */
    protected void putFirst(final Object task)
        throws
            InterruptedException
    {
        // processDoTaskException uses this to retry tasks ahead of everything else already in the
        // deque.
        this.internalDeque.putFirst(task);
    }

    /**
     * Put the specified element to the end of this queue or wait for space to become available if the queue is full.
     *
     * @param task
     * @throws InterruptedException
     * @see LinkedBlockingDeque#putLast(Object)
     */
    protected void putLast(final Object task)
        throws
            InterruptedException
    {
        this.internalDeque.putLast(task);
    }

    /**
     * Incremented before each task and reset after it succeeds, so a non-zero value means the last
     * task failed. It is not reset at the start of doTasks, so failed runs in a row add up.
     */
    protected long errorCount = 0;
    /**
     * Set when an Event taken from the internal queues has been processed, and cleared once a
     * matching redelivered message has been skipped.
     */
    private String lastProcessedMessageID;

    @Override
    public boolean doTasks()
        throws
            BGException
    {
        try
        {
            taskEntryList = new ArrayList<FutureTaskEntry>();
            count = 0;
            // Timeout example: with waitNextTask 5000, half is 2500. If pending futures finish
            // 1000 ms into their 2500 ms wait, 1500 ms remain and the next poll waits 4000 ms. A
            // timeout or an empty list leaves 2500 ms.
            final long halfWaitNextTask = waitNextTask / 2;
            long waitNextTask = this.waitNextTask;
            Object task = poll(waitNextTask);
            while( task != null )
            {
                // The counter is left raised if internalDoTask returns false or throws.
                errorCount++;
                if( !internalDoTask(task) )
                    return false;
                if( this.waitNextTask > 400 )
                {
                    final long nanos = awaitResult(taskEntryList, halfWaitNextTask, TimeUnit.MILLISECONDS, false);
                    if( nanos > 0 )
                        waitNextTask = halfWaitNextTask + TimeUnit.NANOSECONDS.toMillis(nanos);
                    else
                        waitNextTask = halfWaitNextTask;
                }
                errorCount = 0;
                task = poll(waitNextTask);
            }

            // Runs after a poll has come back empty and polls again with the last timeout. Tasks
            // found here are processed without the between-task future wait.
            while( (task = poll(waitNextTask)) != null )
            {
                errorCount++;
                if( !internalDoTask(task) )
                    return false;

                errorCount = 0;
            }

            // Final drain with cancellation. Futures still unfinished after batchWait are
            // cancelled and passed to taskTimeout, and the timeout becomes a BGException that the
            // catch below logs before the run returns false.
            if( taskEntryList.size() > 0 )
            {
                if( getLogger().isDebugEnabled() )
                    getLogger().debug("Waiting " + batchWait + " millis for last future results will done...");
                final long nanos = awaitResult(taskEntryList, batchWait, TimeUnit.MILLISECONDS, true);
                if( nanos < 0 )
                    throw new BGException(new TimeoutException("Timeout waiting for future results will done. Possible answer not recieved."));
            }
            return true;
        }
        catch(final InterruptedException ex)
        {
            // Thread.interrupted clears the interrupt flag; the run is logged as failed and
            // returns false.
            Thread.interrupted();
            logError(ex);
        }
        catch(final Exception ex)
        {
            logError(ex);
        }
        finally
        {
            // Resets per-run state whether the run succeeded, failed or threw.
            taskEntryList = null;
            count = 0;
        }
        return false;
    }

    @Override
    protected boolean internalDoTask(final Object task)
        throws
            JMSException,
            JAXBException,
            BGException
    {
        // A message whose ID equals the last processed event's ID is a redelivery. This happens
        // when a failed event was re-queued and processed from the deque while session recovery
        // delivered its message again. The copy is acknowledged if needed and skipped once.
        if( task instanceof Message message )
        {
            // skip the message if it repeats the last processed one
            if( lastProcessedMessageID != null && lastProcessedMessageID.equals(message.getJMSMessageID()) )
            {
                getLogger().info("Skip message as already processed");
                if( needAcknowledge )
                    message.acknowledge();
                lastProcessedMessageID = null;
                return true;
            }

            // onMessage0 parses the message, calls notify on this worker, then commits and
            // acknowledges. False means the failure was already logged and the session recovered,
            // and doTasks ends the run.
            if( !consumer.onMessage0((Message)task, context, this) )
                return false;
        }
        else
        {
            // Non-message tasks, such as re-queued events, are processed directly and the context
            // is committed afterwards. Their message ID is recorded so that a redelivery of the
            // same message can be skipped.
            internalDoTaskImpl(task);
            if( task instanceof Event e )
                lastProcessedMessageID = e.getMessageID();
            context.commit();
        }
        return true;
    }

    @Override
    public void notify(final Event task, final EventListenerContext ctx)
        throws
            BGException
    {
        // Reached from consumer.onMessage0 for JMS messages and from the consumer's listener list.
        internalDoTaskImpl(task);
    }

    private void internalDoTaskImpl(final Object task)
        throws
            BGException
    {
        // Stays true until doTask returns, so processDoTaskException can tell a failure in doTask
        // from one in the result handling after it.
        boolean inDoTask = true;
        try
        {
            final Object result = doTask(task);
            inDoTask = false;
            count++;
            // For an Object[] result, element 0 holds doTask's result and is then overwritten with
            // the task. Futures and taskDone therefore receive the array with the original task in
            // slot 0 and any extra data in the other slots.
            if( result instanceof Object[] array )
            {
                final Object result0 = array[0];
                array[0] = task;
                if( result0 instanceof Future )
                    taskEntryList.add(new FutureTaskEntry(array, (Future<?>)result0));
                else
                    taskDone(array, result0);
            }
            else if( result instanceof Future )
                taskEntryList.add(new FutureTaskEntry(task, (Future<?>)result));
            else
                taskDone(task, result);

            // Without a batch size, a full wait happens only when more than 20 futures are
            // pending; otherwise finished futures are collected without blocking.
            if( batchSize <= 0 )
            {
                if( taskEntryList.size() > 20 )
                {
                    if( getLogger().isDebugEnabled() )
                        getLogger().debug("Waiting " + batchWait + " millis for future results will done...");
                    if( awaitResult(taskEntryList, batchWait, TimeUnit.MILLISECONDS, true) < 0 )
                    {
                        printTimeoutError(taskEntryList);
                        throw new BGException(new TimeoutException("Timeout waiting task done (or answer)"));
                    }
                }
                else
                    processDoneResult(taskEntryList);
            }
            else if( (count + 1) % batchSize == 0 )
            {
                // Reached when count + 1 is a multiple of batchSize. With batchSize 20, that is
                // when count is 19, 39 and so on, so the first full wait follows the 19th task of
                // a run.
                if( taskEntryList.size() > 0 )
                {
                    if( getLogger().isDebugEnabled() )
                        getLogger().debug("Waiting " + batchWait + " millis for future results will done...");
                    if( awaitResult(taskEntryList, batchWait, TimeUnit.MILLISECONDS, true) < 0 )
                    {
                        printTimeoutError(taskEntryList);
                        throw new BGException(new TimeoutException("Timeout waiting task done (or answer)"));
                    }
                }
                if( batchPause > 0 )
                    Thread.sleep(batchPause);
            }
            else
                processDoneResult(taskEntryList);
        }
        catch(final BGException ex)
        {
            // Re-queues pending tasks and this task at the head of the deque, then rethrows.
            processDoTaskException(task, inDoTask, true, ex, true);
        }
        catch(final InterruptedException ex)
        {
            // An interrupt during a wait or pause is logged and the flag cleared, and the task is
            // not treated as failed.
            logError(ex);
            Thread.interrupted();
        }
    }

    protected void processDoTaskException(final Object task, final boolean inDoTask, final boolean putFirstIfInDoTask, final BGException ex, final boolean throwException)
        throws
            BGException
    {
        try
        {
            boolean inTaskEntryList = false;
            // Each putFirst goes ahead of the previous one, so pending tasks land in reverse list
            // order. The failed task, when added, goes to the very head.
            for( final FutureTaskEntry entry : taskEntryList )
            {
                if( entry.task == task )
                    inTaskEntryList = true;
                putFirst(entry.task);
            }
            // The task is added unless it is already pending as a future. With putFirstIfInDoTask
            // false, it is added only when the failure came after doTask returned.
            if( (putFirstIfInDoTask || !inDoTask) && !inTaskEntryList )
                putFirst(task);
        }
        catch(final InterruptedException iex)
        {
            logError(iex);
            Thread.interrupted();
        }

        if( throwException )
            throw ex;
    }

    /**
     * Logs every task whose future is still not done; for Object[] tasks, slot 0 holds the
     * original task placed there by internalDoTaskImpl.
     */
    private void printTimeoutError(final List<FutureTaskEntry> taskEntryList)
    {
        for( final FutureTaskEntry entry : taskEntryList )
        {
            final Future<?> f = entry.result;
            if( !f.isDone() )
            {
                if( entry.task instanceof Object[] )
                    getLogger().error("Timeout waiting task done (or answer): " + ((Object[])entry.task)[0]);
                else
                    getLogger().error("Timeout waiting task done (or answer): " + entry.task);
            }
        }
    }

    protected abstract void taskDone(Object task, Object result)
        throws
            BGException;

    private List<FutureTaskEntry> taskEntryList;
    private int count;

    /**
     * Pairs a task, or its result array, with the future doTask returned for it.
     */
    class FutureTaskEntry
    {
        final Object task;
        final Future<?> result;

        public FutureTaskEntry(final Object task, final Future<?> result)
        {
            super();
            this.task = task;
            this.result = result;
        }
    }

    /**
     * Waits for the futures in list order within one shared time budget and returns the remaining
     * nanoseconds, or -1 once the budget runs out. Each finished entry is removed and passed to
     * taskDone; a cancelled or failed future reports Boolean.FALSE as its result.
     */
    private long awaitResult(final List<FutureTaskEntry> taskEntryList, final long timeout, final TimeUnit unit, final boolean checkDone)
        throws
            InterruptedException,
            BGException
    {
        // An empty list returns 0, which doTasks treats as no remaining time rather than a
        // timeout.
        if( taskEntryList.size() == 0 )
            return 0;
        long nanos = unit.toNanos(timeout);
        boolean done = false;
        try
        {
            long lastTime = System.nanoTime();
            final Iterator<FutureTaskEntry> iter = taskEntryList.iterator();
            while( iter.hasNext() )
            {
                final FutureTaskEntry entry = iter.next();
                final Future<?> f = entry.result;
                Object result = Boolean.FALSE;
                if( !f.isDone() )
                {
                    // The budget was used up by earlier futures, so the wait stops before this one
                    // is waited on.
                    if( nanos <= 0 )
                        return -1L;
                    try
                    {
                        result = f.get(nanos, TimeUnit.NANOSECONDS);
                    }
                    catch(final CancellationException e)
                    {
                        // nothing
                    }
                    catch(final ExecutionException ex)
                    {
                        logError(ex);
                    }
                    catch(final java.util.concurrent.TimeoutException toe)
                    {
                        return -1L;
                    }

                    // Only the time actually spent waiting is subtracted. For example, a 2500 ms
                    // budget with a future that takes 1000 ms leaves 1500 ms for the next one.
                    final long now = System.nanoTime();
                    nanos -= now - lastTime;
                    lastTime = now;
                }
                else
                {
                    try
                    {
                        // Already done, so get returns without blocking.
                        result = f.get();
                    }
                    catch(final ExecutionException ex)
                    {
                        logError(ex);
                    }
                }
                getLogger().info("Future is done");
                iter.remove();
                taskDone(entry.task, result);
            }
            done = true;
            // A budget of exactly zero is returned as 0, which callers do not treat as a timeout.
            return Math.max(nanos, 0);
        }
        finally
        {
            // Runs when checkDone is set and the loop did not finish, either through a timeout or
            // an exception. Finished futures are still reported to taskDone; unfinished ones are
            // cancelled with interruption and passed to taskTimeout.
            if( checkDone && !done )
            {
                getLogger().info("Timeout waiting futures");
                final Iterator<FutureTaskEntry> iter = taskEntryList.iterator();
                while( iter.hasNext() )
                {
                    final FutureTaskEntry entry = iter.next();
                    final Future<?> f = entry.result;
                    if( f.isDone() )
                    {
                        Object result = Boolean.FALSE;
                        try
                        {
                            result = f.get();
                        }
                        catch(final ExecutionException ex)
                        {
                            logError(ex);
                        }
                        iter.remove();
                        taskDone(entry.task, result);
                    }
                    else
                    {
                        f.cancel(true);
                        taskTimeout(entry.task);
                    }
                }
            }
        }
    }

    /**
     * Hook for subclasses, called for each future cancelled after a timeout; by default it does
     * nothing.
     */
    protected void taskTimeout(final Object task)
    {
        // nothing
    }

    /**
     * Collects only the futures that have already finished, without blocking, and reports each to
     * taskDone.
     */
    private void processDoneResult(final List<FutureTaskEntry> taskEntryList)
        throws
            InterruptedException,
            BGException
    {
        if( taskEntryList.size() == 0 )
            return;

        final Iterator<FutureTaskEntry> iter = taskEntryList.iterator();
        while( iter.hasNext() )
        {
            final FutureTaskEntry entry = iter.next();
            final Future<?> f = entry.result;
            if( f.isDone() )
            {
                Object result = Boolean.FALSE;
                try
                {
                    result = f.get();
                }
                catch(final ExecutionException ex)
                {
                    logError(ex);
                }
                getLogger().info("Future is done");
                iter.remove();
                taskDone(entry.task, result);
            }
        }
    }
}
