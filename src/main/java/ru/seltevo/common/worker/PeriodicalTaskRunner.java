/*
 * Schedules itself on a single-thread executor, with a fixed delay in seconds between the end of
 * one pass and the start of the next. Each pass reads a task list with readTasks and passes it,
 * with threadCount, to ConcurrentUtils.invokeAll. start must be called before shutdown, since
 * service is created only there.
 */
package ru.seltevo.common.worker;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContextThreadFactory;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.concurrent.ConcurrentUtils;

/**
 * Периодически читает задачи и выполняет их в заданном количестве потоков.
 * @param <T> тип задачи
 */
public abstract class PeriodicalTaskRunner<T extends Runnable> extends BGLogger implements Runnable {

    protected final Setup setup;

    ScheduledExecutorService service;

    private final int threadCount;
    private final long initialDelay;
    private final long delay;
    private final int moduleId;
    private final String threadName;

    public PeriodicalTaskRunner(final Setup setup, int threadCount, long initialDelay, long delay, int moduleId, String threadName){
        this.setup = setup;
        this.threadCount = threadCount;
        this.initialDelay = initialDelay;
        this.delay = delay;
        this.moduleId = moduleId;
        this.threadName = threadName;
    }

    public void start() {
        ServerContextThreadFactory threadContextFactory = new ServerContextThreadFactory(setup, moduleId, threadName, null);
        service = Executors.newScheduledThreadPool(1, new WorkerThreadFactory(threadName, null, threadContextFactory));
        service.scheduleWithFixedDelay(this, initialDelay, delay, TimeUnit.SECONDS);
    }

    protected abstract List<T> readTasks() throws BGException;

    @Override
    public void run() {
        try {
            List<T> tasks = readTasks();
            ConcurrentUtils.invokeAll(tasks, threadCount);
        } catch (Exception ex) {
            logError(ex);
        }
    }

    public void shutdown() throws InterruptedException {
        // Stops further scheduled passes, then waits up to 10,000,000 seconds for a pass already
        // running to end.
        service.shutdown();
        service.awaitTermination(10000000, TimeUnit.SECONDS);
    }

}
