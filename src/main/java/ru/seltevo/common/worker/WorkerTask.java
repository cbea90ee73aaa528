/*
 * Provides a Runnable base that runs runImpl inside a ThreadContext, plus factories for thread
 * pools whose threads come from WorkerThreadFactory. run takes the context set with setContext;
 * failing that, the current WorkerThread's context; failing both, none. While a context is in use
 * it is made current, committed after a successful runImpl if Commitable and recycled if
 * Recyclable, and then the previous current context is restored. runSync starts one thread per
 * task, each with a fresh context, and waits for all of them.
 */
package ru.seltevo.common.worker;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public abstract class WorkerTask<C extends ThreadContext> extends BGLogger implements Runnable {
	protected C context;

	public void setContext(C context) {
		this.context = context;
	}

	@Override
	public void run() {
		// A context set through setContext stays in the field after the run, so later runs of the
		// same task reuse it.
		if(this.context != null) {
			final ThreadContext parentContext = ThreadContext.get();
			ThreadContext.set(context);
			try {
				runImpl();
				if(context instanceof Commitable)
					((Commitable) context).commit();
			} catch(Throwable t) {
				// Throwables from runImpl or commit are logged here and not rethrown.
				getLogger().error(t.getMessage(), t);
			} finally {
				ThreadContext.set(parentContext);
				if(context instanceof Recyclable)
					((Recyclable) context).recycle();
			}
		} else {
			final Thread thread = Thread.currentThread();

			if(thread instanceof WorkerThread) {
				// The context is only borrowed from the WorkerThread and is set back to null
				// afterwards, so a later run on another thread picks up that thread's context.
				context = ((WorkerThread<C>) thread).context;
				final ThreadContext parentContext = ThreadContext.get();
				ThreadContext.set(context);
				try {
					runImpl();
					if(context instanceof Commitable)
						((Commitable) context).commit();
				} catch(Throwable t) {
					getLogger().error(t.getMessage(), t);
				} finally {
					ThreadContext.set(parentContext);
					if(context instanceof Recyclable)
						((Recyclable) context).recycle();
				}
				context = null;
			} else {
				try {
					runImpl();
				} catch(Throwable t) {
					getLogger().error(t.getMessage(), t);
				}
			}
		}
	}

	protected abstract void runImpl() throws Exception;

	public static <C extends ThreadContext> ExecutorService newFixedThreadPool(String name, String nestedContext, ThreadContextFactory<C> contextFactory, int nThreads) {
		final WorkerThreadFactory<C> threadFactory = new WorkerThreadFactory<C>(name, nestedContext, contextFactory);

		// Core and maximum size are both nThreads and the queue is unbounded, so submissions never
		// wait for room.
		return new ThreadPoolExecutor(nThreads, nThreads,
		0L, TimeUnit.MILLISECONDS,
		new LinkedBlockingQueue<Runnable>(),
		threadFactory);
	}

	public static <C extends ThreadContext> ExecutorService newFixedThreadPool(String name, String nestedContext, ThreadContextFactory<C> contextFactory, int nThreads, int queueCapacity, RejectedExecutionHandler handler) {
		final WorkerThreadFactory<C> threadFactory = new WorkerThreadFactory<C>(name, nestedContext, contextFactory);

		// The queue holds queueCapacity tasks; once it is full and all nThreads are busy, handler
		// decides the outcome, for example BlockingExecutionHandler makes the caller wait.
		return new ThreadPoolExecutor(
			nThreads,
			nThreads,
			0,
			TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<Runnable>(queueCapacity),
			threadFactory,
			handler
		);
	}

	public static <C extends ThreadContext> ExecutorService newBlockingFixedThreadPool(String name, String nestedContext, ThreadContextFactory<C> contextFactory, int nThreads, int queueCapacity) {
		return newBlockingFixedThreadPool(name, nestedContext, contextFactory, nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, queueCapacity);
	}

	private static <C extends ThreadContext> ExecutorService newBlockingFixedThreadPool(String name, String nestedContext, ThreadContextFactory<C> contextFactory, int mThreads, int nThreads, long keepAliveTime, TimeUnit unit, int queueCapacity) {
		final WorkerThreadFactory<C> threadFactory = new WorkerThreadFactory<C>(name, nestedContext, contextFactory);
		final BlockingQueue<Runnable> queue;
		// offer блокирует добавление, пока в очереди не появится место
		if (queueCapacity > 0) {
			// ThreadPoolExecutor.execute calls offer once all core threads are busy, so the
			// submitting thread waits here instead of triggering rejection; on interrupt the flag
			// is restored, the error logged and true returned either way.
			queue = new ArrayBlockingQueue<Runnable>(queueCapacity) {
				@Override
				public boolean offer(Runnable e) {
					try {
						super.put(e);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						BGLogger.error(ex);
					}
					return true;
				}
			};
		} else
			queue = new SynchronousQueue<Runnable>() {
				// With capacity zero or less a SynchronousQueue is used, so put waits until a pool
				// thread takes the task directly.
				@Override
				public boolean offer(Runnable e) {
					try {
						super.put(e);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						BGLogger.error(ex);
					}
					return true;
				}
			};
		return new ThreadPoolExecutor(
			nThreads,
			mThreads,
			keepAliveTime,
			unit,
			queue,
			threadFactory
		);
	}

	public static <C extends ThreadContext> ScheduledExecutorService newScheduledThreadPool(String name, String nestedContext, ThreadContextFactory<C> contextFactory, int nThreads) {
		final WorkerThreadFactory<C> threadFactory = new WorkerThreadFactory<C>(name, nestedContext, contextFactory);

		return Executors.newScheduledThreadPool(nThreads, threadFactory);
	}

	public static <C extends ThreadContext> void runSync(final ThreadContextFactory<C> contextFactory, final List<WorkerTask<C>> workers) {
		runSync(contextFactory, workers.toArray(new WorkerTask[workers.size()]));
	}

	public static <C extends ThreadContext> void runSync(final ThreadContextFactory<C> contextFactory, final WorkerTask<C> ... workers) {

		// семафор откроется после завершения всех задач
		final Semaphore semaphore = new Semaphore(1 - workers.length);

		final int size = workers.length;

		for(int i = 0; i < size; i++) {

			final WorkerTask<C> w = workers[i];
			final Runnable task = new Runnable() {
				@Override
				public void run() {
					// Setting a fresh context makes w.run take the explicit-context branch, so
					// commit and recycle happen there.
					w.setContext(contextFactory.newThreadContext());
					w.run();
					semaphore.release();
				}
			};
			new Thread(task).start();
		}
		// Starting at 1 - n permits, the one permit needed here exists only after all n releases:
		// with 3 workers the count goes -2, -1, 0, 1; with none it is already 1 and this returns
		// at once.
		semaphore.acquireUninterruptibly();
	}

	public static class BlockingExecutionHandler implements RejectedExecutionHandler {

        /**
         * Ставит отклоненную задачу в очередь исполнителя, ожидая освобождения места.
         * Если исполнитель завершается, задача отбрасывается.
         *
         * @param r the runnable task requested to be executed
         * @param executor the executor attempting to execute this task
         * @throws RejectedExecutionException if interrupted while waiting
         */
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            try {
                // The task is put straight into the queue, bypassing execute, so it waits for an
                // existing pool thread to take it.
                if (!executor.isShutdown()) {
                    executor.getQueue().put(r);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new RejectedExecutionException("Executor was interrupted while the task was waiting to put on work queue", ex);
            }
        }
    }
}
