package ru.seltevo.common.worker;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;

public class TaskDistrubuter<T extends Callable<Object>, C extends ServerContext> extends BGLogger {
	private final ExecutorService executorServiceForTasks;

	int count = 0;

	public TaskDistrubuter(int threadCount, final Setup setup, final ThreadContextFactory<C> threadContextFactory, String threadName) {
		// Queue capacity equals threadCount and offer blocks when full, so submit waits instead of
		// rejecting; at most 2*threadCount tasks are pending or running.
		executorServiceForTasks = WorkerTask.newBlockingFixedThreadPool(threadName, null, threadContextFactory, threadCount, threadCount);
	}

	/**
	 * добавляет задачу в пул потоков. в случае, если пул потоков (или очередь на него) заполнена - приостанавливает
	 * дальнейшие добавления и ожидает.
	 * @param task задача
	 * @return результат выполнения задачи
	 * @throws InterruptedException
	 */
	public Future<Object> putNextTask(T task) throws InterruptedException {
		Future<Object> result = executorServiceForTasks.submit(task);
		// count is not synchronized; it is exact only when one thread submits.
		count++;
		getLogger().trace("new task sumbmited. Task count = {}", count);
		return result;
	}

	/**
	 * ожидает завершения работы пула потоков (не более 40 минут).
	 * @throws InterruptedException
	 */
	public void awaitTermination() throws InterruptedException {
		// Without a prior shutdown this only waits out the full 40 minutes or an interrupt.
		executorServiceForTasks.awaitTermination(40, TimeUnit.MINUTES);
	}

	/**
	 * ждет завершения всех задач и корректно завершает работу пула потоков.
	 * @throws InterruptedException
	 */
	public void finish() throws InterruptedException {
		executorServiceForTasks.shutdown();
		executorServiceForTasks.awaitTermination(40, TimeUnit.MINUTES);
	}

	/**
	 * принудительно завершает работу пула потоков (с прерыванием)
	 * @throws InterruptedException
	 */
	public void interrupt() throws InterruptedException {
		executorServiceForTasks.shutdownNow();
		executorServiceForTasks.awaitTermination(40, TimeUnit.MINUTES);
	}

}
