/*
 * Batches events of one type in a bounded queue and passes them as lists to the subclass's
 * publish(eventProcessor, clazz, list). A two-thread scheduler shared by every publisher runs a
 * WeakWorker that drains the queue after each delay. publish(E) only enqueues unless the queue is
 * full; in that case it drains the queue under the instance lock, adds the new event and publishes
 * the list on the caller's thread. close() does one last drain and stops the schedule, and the
 * publishAfterCommit variants defer publish(E) until a CommitableHandler commits.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.worker.Commitable;
import ru.seltevo.common.worker.CommitableHandler;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerThreadFactory;

public abstract class PoolEventPublisher<E extends Event>
    extends BGLogger
    implements Runnable, AutoCloseable
{
    /**
     * Holds the publisher only through a weak reference, so the scheduled task does not keep it
     * reachable; once the publisher has been collected, run() does nothing.
     */
    static class WeakWorker<E extends Event>
        implements Runnable
    {
        private WeakReference<PoolEventPublisher<E>> ref;

        WeakWorker(PoolEventPublisher<E> ep)
        {
            ref = new WeakReference<PoolEventPublisher<E>>(ep);
        }

        @Override
        public void run()
        {
            PoolEventPublisher<E> ep = ref.get();
            if (ep != null)
                ep.run();
        }
    }

    private final Class<E> clazz;

    private final EventProcessor eventProcessor;

    private final BlockingQueue<E> queue;

    final int moduleId;

    final int pluginId;

    final ScheduledFuture<?> future;

    /**
     * Static, so every publisher of every event type shares these two threads for its scheduled
     * drains.
     */
    private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors
        .newScheduledThreadPool(2, new WorkerThreadFactory(
            "evpool-pblsh",
            null,
            null));

    protected MessageHandler messageHandler;

    PoolEventPublisher(
        EventProcessor eventProcessor,
        Class<E> clazz,
        int moduleId,
        int pluginId)
    {
        // Defaults: room for 500 queued events, with a drain every 1000 ms.
        this(eventProcessor, clazz, moduleId, pluginId, 500, 1000);
    }

    PoolEventPublisher(
        EventProcessor eventProcessor,
        Class<E> clazz,
        int moduleId,
        int pluginId,
        int capacity,
        long delay)
    {
        this.clazz = clazz;
        this.moduleId = moduleId;
        this.pluginId = pluginId;

        this.eventProcessor = eventProcessor;
        // ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
        this.queue = new ArrayBlockingQueue<E>(capacity);
        // The initial delay and the period are both equal to delay. Fixed-delay scheduling starts
        // each run delay ms after the previous run ends, so two scheduled drains of one publisher
        // never overlap.
        this.future = EXECUTOR_SERVICE.scheduleWithFixedDelay(
            new WeakWorker<>(this),
            delay,
            delay,
            TimeUnit.MILLISECONDS);
    }

    public void setMessageHandler(MessageHandler messageHandler)
    {
        this.messageHandler = messageHandler;
    }

    public void publish(final E e)
        throws BGException
    {
        assert !future.isCancelled();

        // offer never blocks; it returns false only when the queue already holds capacity events.
        if (!queue.offer(e))
        {
            List<E> list;
            // Callers that overflow at the same moment pass through here one at a time. The second
            // offer succeeds if another caller or the scheduled drain has emptied the queue in the
            // meantime.
            synchronized (this)
            {
                if (queue.offer(e))
                    return;

                list = new ArrayList<>();
                queue.drainTo(list);
                list.add(e);
            }
            // Publishing runs outside the lock on the caller's thread, and a BGException reaches
            // the caller of publish(E).
            publish(eventProcessor, clazz, list);
        }
    }

    @Override
    public void run()
    {
        // drainTo moves only what is queued at this moment; events offered during the drain wait
        // for the next run.
        List<E> list = new ArrayList<>();
        queue.drainTo(list);
        if (list.size() > 0)
        {
            try
            {
                // check runs only when assertions are enabled, and fails when any event carries a
                // different module or plugin ID.
                assert check(list);
                publish(eventProcessor, clazz, list);
            }
            catch (BGException e)
            {
                // The failure is logged and the drained events are not put back, so that batch is
                // dropped.
                getLogger().error(e.getMessage(), e);
            }
        }
    }

    private boolean check(final List<E> list)
    {
        for (E e : list)
        {
            if (e.getModuleId() != moduleId || e.getPluginId() != pluginId)
                return false;
        }
        return true;
    }

    protected abstract void publish(
        EventProcessor eventProcessor,
        Class<E> clazz,
        List<E> list)
        throws BGException;

    /**
     * Публикация данных из очереди и завершение работы паблишера
     */
    @Override
    public void close()
    {
        // Flushes the remaining events on the closing thread. cancel(false) lets a drain that is
        // already running finish.
        run();
        if (!future.isCancelled())
            this.future.cancel(false);
    }

    public void publishAfterCommit(
        final CommitableHandler context,
        final E e)
    {
        // A null context fails at once with NullPointerException. Otherwise the event is enqueued
        // only when the handler calls commit, and any BGException from publish is thrown from
        // commit.
        Objects.requireNonNull(context);
        context.addCommitable(new Commitable()
        {
            @Override
            public final void commit()
                throws Exception
            {
                publish(e);
            }
        });
    }

    public void publishAfterCommit(final E e)
    {
        CommitableHandler commitableHandler = ThreadContext.get(CommitableHandler.class);
        // If no CommitableHandler is bound to the current thread, the event is not published at
        // all.
        if (commitableHandler != null)
        {
            commitableHandler.addCommitable(new Commitable()
            {
                @Override
                public final void commit()
                    throws Exception
                {
                    publish(e);
                }
            });
        }
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public int getPluginId()
    {
        return pluginId;
    }
}
