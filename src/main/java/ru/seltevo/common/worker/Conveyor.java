package ru.seltevo.common.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.concurrent.ConcurrentUtils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Класс-ядро линейного конвейера.
 * <p>
 * Задачи добавляются через {@link ConveyorContext#add}, собираются в пакеты
 * размером {@link #batchSize} и помещаются в очередь. В отдельных потоках пакеты
 * забираются из очереди и обрабатываются методом {@link #process}.
 * <p>
 * Конструктор создает и запускает заданное количество потоков; ему передаются
 * размер очереди, размер пакета и {@link ThreadContextFactory}, создающая
 * {@link ru.seltevo.common.worker.ThreadContext} для каждого потока.
 * <p>
 * Дополнительно есть два определения на базе {@link ConnectionSet}:
 * {@link AbstractConveyor} и {@link DefaultConveyor}.
 *
 * @param <T> Класс с данными
 * @param <S> Тип {@link ConveyorContext} конвейера
 * @param <C> Тип {@link ThreadContext} потока конвейера
 */
public abstract class Conveyor<T, S extends Conveyor.ConveyorContext<T>, C extends ThreadContext> implements ThreadContextFactory<S> {
	/**
	 * Запущен
	 */
	static final int RUNNING = 0;
	/**
	 * Завершается
	 */
	static final int SHUTDOWN = 1;

	/**
	 * One permit, and each ConveyorContext.init takes one away, so the count goes negative while
	 * contexts are live; acquire only succeeds after every destroy has released its permit.
	 */
	private class Sync extends Semaphore {
		public Sync() {
			super(1);
		}

		public void reduce() {
			super.reducePermits(1);
		}
	};

	private final Sync sync = new Sync();

	protected volatile int runState;

	protected final int count;
	protected final int batchSize;
	protected final BlockingQueue<List<T>>[] queues;
	protected final Queue<List<T>>[] finishQueues;
	private final FutureTask<Boolean>[] tasks;
	private final Thread[] threads;
	private final ThreadContextFactory<C> factory;

	/**
	 * Контекст для линейного конвейера
	 */
	public static class ConveyorContext<T> extends DefaultContext {
		/**
		 * Обрабатываемый конвейер
		 */
		private final Conveyor<T, ?, ?> conveyor;

		/**
		 * Размер задачи
		 */
		private final int batchSize;

		/**
		 * Кол-во потоков
		 */
		private final int count;

		/**
		 * Список задач, индексированный по номеру конвейера.<br>
		 * Размер применяется равный {@link #count}<br>
		 * Задача равна {@link #batchSize}
		 */
		private final List<T>[] tasks;

		/**
		 * Конструктор
		 * @param connectionSet набор коннектов
		 * @param conveyor линейный конвейер
		 */
		public ConveyorContext(ConnectionSet connectionSet, Conveyor<T, ?, ?> conveyor) {
			super(connectionSet);
			this.conveyor = conveyor;
			this.count = conveyor.count;
			this.batchSize = conveyor.batchSize;
			// создаем список задач
			tasks = new List[count];
			for (int i = 0; i < count; i++)
				tasks[i] = new ArrayList<T>(batchSize);
		}

		@Override
		public void init() {
			// reducePermits does not block, so init never waits here; the debt is paid back in
			// destroy.
			conveyor.sync.reduce();
			super.init();
		}

		@Override
		public void destroy() {
			// передадим последние задачи
			for (int i = 0; i < count; i++) {
				List<T> list = tasks[i];
				if (list.size() > 0) {
					// The slot is nulled before handing over, so a later add on this context fails
					// instead of touching a list now owned by a worker.
					tasks[i] = null;
					// Partial batches go to the unbounded finish queue, which workers drain only
					// after their main queue, so destroy does not block on a full queue.
					conveyor.processLast(i, list);
				}
			}
			super.destroy();
			// Release comes after super.destroy so process() sees all leftovers queued before the
			// conveyor may shut down.
			conveyor.sync.release();
		}

		/**
		 * Добавить задачу.<br>
		 * Если набрался пакет, он ставится в очередь на обработку.
		 */
		public void add(int id, T task) {
			// определяем, какой конвейер обработает задачу
			int index = id % count;

			List<T> list = tasks[index];
			list.add(task);
			// смотрим, собралось ли batchSize заданий
			if (list.size() >= batchSize) {
				// The full list is replaced before it is queued, so the worker owns it and later
				// adds go to a fresh list.
				try {
					// создаем новый список
					tasks[index] = new ArrayList<T>(list.size());
					// кладем данные в обрабатываемую очередь
					conveyor.processByIndex(index, list);
				} catch(InterruptedException ex) {
					// возвращаем неотправленный пакет, чтобы задачи не потерялись
					tasks[index] = list;
					// логируем ошибку
					BGLogger.error(ex);
					// чистим флаг прерывания
					Thread.interrupted();
				}
			}
		}
	}

	/**
	 * Задача для использования в линейном конвейере
	 */
	public abstract static class ConveyorTask<T, C extends ConveyorContext<T>> extends WorkerTask<C> implements Callable<Void> {
		@Override
		public Void call() throws Exception {
			run();
			return null;
		}
	}

	/**
	 * Обрабатывающий поток/рабочий класс
	 */
	private class ConveyorWorker implements Runnable {
		private final ThreadContextFactory<C> factory;
		/** Очередь задач на обработку */
		private final BlockingQueue<List<T>> workQueue;
		/** Очередь последних задач для завершения */
		private final Queue<List<T>> finishQueue;

		private C context;

		/**
		 * Конструктор
		 */
		ConveyorWorker(ThreadContextFactory<C> factory, BlockingQueue<List<T>> workQueue, Queue<List<T>> finishQueue) {
			this.factory = factory;
			this.workQueue = workQueue;
			this.finishQueue = finishQueue;
		}

		@Override
		public void run() {
			context = factory.newThreadContext();
			context.init();
			try {
				// Обрабатываем все текущие задачи
				List<T> task;
				while ((task = getTask()) != null) {
					try {
						process(task, context);
					} catch (Exception ex) {
						// ошибка одного пакета не останавливает поток, очередь продолжает разбираться
						BGLogger.error(ex);
					}
				}
				// затем дорабатываем последние задачи
				List<T> finishTask;
				while ((finishTask = getFinishTask()) != null)
					process(finishTask, context);
			} catch (Exception ex) {
				BGLogger.error(ex);
				// Rethrowing makes the FutureTask complete exceptionally; shutdown waits for it
				// and ignores the ExecutionException.
				throw new RuntimeException(ex);
			} finally {
				context.destroy();
			}
		}

		/**
		 * Получить список задач на обработку.
		 *
		 * При прерывании ожидания попытка повторяется. После начала завершения
		 * возвращает null, когда очередь опустела.
		 *
		 * @return список задач
		 */
		List<T> getTask() {
			for (;;) {
				try {
					do {
						// Смотрим на состояние
						int state = Conveyor.this.runState;
						// Если вышли за макс обработку, выходим
						if (state > SHUTDOWN)
							return null;

						// While running, take blocks; after SHUTDOWN, poll drains without blocking
						// and null ends the loop.
						List<T> r = state == SHUTDOWN
							? workQueue.poll() : workQueue.take();

						if (r != null)
							return r;
						// повторяем, пока в очереди не закончатся задачи
					} while (!workQueue.isEmpty());

					return null;
				} catch (InterruptedException retry) {
					// повторяем попытку
				}
			}
		}

		/**
		 * Получить последнюю задачу
		 * @return список задач или null, если задач больше нет
		 */
		List<T> getFinishTask() {
			// повторяем, пока в очереди не закончатся задачи
			do {
				// Смотрим на состояние
				final int state = Conveyor.this.runState;
				// Если вышли за макс обработку, выходим
				if (state > SHUTDOWN)
					return null;

				List<T> r = finishQueue.poll();
				if (r != null)
					return r;
			} while (!finishQueue.isEmpty());
			return null;
		}
	}

	/**
	 * Конструктор.<br>
	 * Создает {@link ConveyorWorker} по количеству потоков и запускает их.
	 *
	 * @param count кол-во потоков
	 * @param queueSize размер очереди списков
	 * @param batchSize размер задачи
	 * @param factory фабрика контекстов потока
	 */
	public Conveyor(int count, int queueSize, int batchSize, ThreadContextFactory<C> factory) {
		this.count = count;
		this.batchSize = batchSize;
		this.factory = factory;
		BlockingQueue<List<T>>[] queues = new BlockingQueue[count];
		Queue<List<T>>[] finishQueues = new Queue[count];
		FutureTask<Boolean>[] tasks = new FutureTask[count];
		Thread[] threads = new Thread[count];
		for (int i = 0; i < count; i++) {
			BlockingQueue<List<T>> queue = new ArrayBlockingQueue<List<T>>(queueSize);
			Queue<List<T>> finishQueue = new ConcurrentLinkedQueue<List<T>>();
			FutureTask<Boolean> task = new FutureTask<Boolean>(new ConveyorWorker(factory, queue, finishQueue), Boolean.TRUE);
			queues[i] = queue;
			finishQueues[i] = finishQueue;
			tasks[i] = task;
			threads[i] = new Thread(task);
			threads[i].start();
		}
		this.queues = queues;
		this.finishQueues = finishQueues;
		this.tasks = tasks;
		this.threads = threads;
		this.runState = RUNNING;
	}

	/**
	 * Обработать задачу
	 */
	void processByIndex(int index, List<T> item) throws InterruptedException {
		// Adding after shutdown throws so no batch is put into a queue that no thread will drain.
		if(runState != RUNNING) throw new IllegalStateException();
		queues[index].put(item);
	}

	/**
	 * Обработать последнюю задачу
	 * @param index номер конвеера
	 * @param item задача
	 */
	void processLast(int index, List<T> item) {
		if(runState != RUNNING) throw new IllegalStateException();
		finishQueues[index].add(item);
	}

	/**
	 * Обработать задачу в потоке конвейера.
	 *
	 * @param task список задач на обработку
	 * @param context контекст потока
	 * @throws BGException ексепшен в случае проблем при обработке
	 */
	protected abstract void process(List<T> task, C context) throws BGException;

	public void shutdown() throws InterruptedException {
		// State is set before interrupting so woken threads read SHUTDOWN and drain instead of
		// blocking again.
		runState = SHUTDOWN;
		// Прерываем потоки, чтобы выбить их из ожидания очереди;
		// оставшиеся задачи при этом дорабатываются
		for (Thread thread : threads)
			thread.interrupt();
		// ждем завершения задач
		for (FutureTask<Boolean> task : tasks) {
			if (!task.isDone()) {
				try {
					task.get();
				} catch (CancellationException ignore) {
				} catch (ExecutionException ignore) {
				}
			}
		}
		// Factory that is itself another conveyor is shut down in chain; the check against this
		// prevents recursion.
		if (factory instanceof Conveyor && factory != this)
			((Conveyor) factory).shutdown();
	}

	/**
	 * Быстрый способ пробросить задачи через конвейер.
	 *
	 * @param <T> Класс с данными
	 * @param <C> Тип результата задач
	 * @param name имя конвейра
	 * @param conveyor конвейер
	 * @param tasks список задач
	 * @throws InterruptedException при прерывании ожидания
	 */
	public static <T, C> void process(String name,
		Conveyor<T, ? extends ConveyorContext<T>, ? extends ThreadContext> conveyor,
		List<? extends Callable<C>> tasks) throws InterruptedException
	{
		// One thread per task, each with a ConveyorContext made by this conveyor.
		ExecutorService executorService = WorkerTask.newFixedThreadPool(name, null, conveyor, tasks.size());
		List<Future<C>> futures = executorService.invokeAll(tasks);
		ConcurrentUtils.awaitFutures(futures);

		executorService.shutdown();
		executorService.awaitTermination(1, TimeUnit.DAYS);

		// Blocks until every ConveyorContext has been destroyed and queued its leftovers; only
		// then is shutdown safe.
		conveyor.sync.acquire();
		conveyor.shutdown();
	}

	/**
	 * Обобщенный класс для конвеера и его фабрики потоков.
	 *
	 * @param <T> Класс с данными
	 * @param <C> Тип {@link ThreadContext} потока конвейера
	 */
	public abstract static class AbstractConveyor<T, C extends ThreadContext> extends Conveyor<T, ConveyorContext<T>, C> {
		private final DefaultServerSetup setup;

		/**
		 * Конструктор
		 *
		 * @param count кол-во потоков
		 * @param queueSize размер очереди
		 * @param batchSize размер задачи
		 * @param setup стандартный сетап
		 * @param factory фабрика контекстов потока
		 */
		public AbstractConveyor(int count, int queueSize, int batchSize, final DefaultServerSetup setup, ThreadContextFactory<C> factory) {
			super(count, queueSize, batchSize, factory);
			this.setup = setup;
		}

		/**
		 * Создать новый контекст потока
		 * @return {@link ConveyorContext} для конвеера {@link #setup}
		 */
		public ConveyorContext<T> newThreadContext() {
			// Each thread context gets its own ConnectionSet.
			return new ConveyorContext<T>(ConnectionSet.newInstance(setup, true), this);
		}
	}

	/**
	 * Стандартный конвейер, где потоки создают свой {@link DefaultContext}
	 *
	 * @param <T> Класс с данными
	 */
	public abstract static class DefaultConveyor<T> extends Conveyor<T, ConveyorContext<T>, DefaultContext> {
		private final DefaultServerSetup setup;

		/**
		 * Конструктор
		 *
		 * @param count кол-во потоков
		 * @param queueSize размер очереди
		 * @param batchSize размер задачи
		 * @param setup стандартный сетап
		 */
		public DefaultConveyor(int count, int queueSize, int batchSize, final DefaultServerSetup setup) {
			// Worker threads get plain DefaultContexts; producer threads get ConveyorContexts from
			// newThreadContext.
			super(count, queueSize, batchSize, new ThreadContextFactory<DefaultContext>() {
				@Override
				public DefaultContext newThreadContext() {
					return new DefaultContext(ConnectionSet.newInstance(setup, true));
				}
			});
			this.setup = setup;
		}

		/**
		 * Создать новый контекст потока
		 * @return {@link ConveyorContext} для конвеера {@link #setup}
		 */
		@Override
		public ConveyorContext<T> newThreadContext() {
			return new ConveyorContext<T>(ConnectionSet.newInstance(setup, true), this);
		}
	}
}
