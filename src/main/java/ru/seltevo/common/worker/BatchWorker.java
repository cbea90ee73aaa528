/*
 * Runs a fetch-then-process loop. Each pass fetches one item, with a timed pollImpl and, when
 * waiting endlessly, a blocking takeImpl, and parks it in firstTask. The next poll call, such as
 * those doTasks makes, returns that item before asking pollImpl again. A failed pass pauses the
 * loop for errorPause ms, and shutdown clears working so the loop stops after its current pass.
 */
package ru.seltevo.common.worker;

import jakarta.xml.bind.JAXBException;

import javax.jms.JMSException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;

/**
 * Класс, позволяющий обрабатывать задачи вида "извлечь одну - обработать одну"
 */
public abstract class BatchWorker<E, C extends ServerContext> extends WorkerTask<C> {
	protected long batchWait = 5000;
	protected long errorPause = 60000;

	protected final long waitTimeout;
	protected final boolean waitEndlessly;

	protected volatile boolean working = true;

	private E firstTask;

	public BatchWorker() {
		this(1000);
	}

	/**
	 * A timeout of zero or less selects endless waiting: each pass polls for 100 ms and then
	 * blocks in takeImpl, so BatchWorker(0) never has an empty pass.
	 */
	public BatchWorker(long waitTimeout) {
		if(waitTimeout > 0) {
			this.waitTimeout = waitTimeout;
			this.waitEndlessly = false;
		} else {
			this.waitTimeout = 100;
			this.waitEndlessly = true;
		}
	}

	@Override
	protected synchronized void runImpl() throws Exception {
		while(working) {
			int result = internalRunWorker(waitTimeout, waitEndlessly);
			if(result < 0) {
				try {
					getLogger().info("Execution error - waiting " + Long.toString(errorPause) + "ms for next try.");
					Thread.sleep(errorPause);
				} catch(InterruptedException ex) {
					Thread.interrupted();
					logError(ex);
				}
			}
		}
		// After the loop ends, one last non-waiting pass handles an item that is still parked or
		// that arrives within 1000 ms.
		internalRunWorker(1000, false);
	}

	protected abstract E takeImpl() throws Exception;

	/**
	 * Returns 1 when runWorker succeeds, -1 when it reports failure or anything is thrown, and 0
	 * when not waiting and the poll timed out empty.
	 */
	protected int internalRunWorker(long timeout, boolean wait) {
		int result = 0;
		try {
			firstTask = poll(timeout);
			if(wait) {
				if(firstTask == null) {
					firstTask = takeImpl();
				}
				result = runWorker() ? 1 : -1;
			} else {
				if(firstTask != null) {
					result = runWorker() ? 1 : -1;
				}
			}
		} catch(Throwable ex) {
			result = -1;
			logError(ex);
		}

		return result;
	}

	protected abstract E pollImpl(final long timeout) throws Exception;

	protected E poll(final long timeout) throws BGException {

		E firstTask = this.firstTask;
		if(firstTask != null) {
			this.firstTask = null;
			return firstTask;
		}

		try {
			return pollImpl(timeout);
		} catch(Exception ex) {
			throw new BGException(ex);
		}
	}

	public boolean doTasks() throws BGException {
		try {
			// Drains items, waiting up to batchWait ms for each, and stops at the first failed
			// one; an exception from internalDoTask also ends the batch with false.
			for(E task; (task = poll(batchWait)) != null;)
				if(!internalDoTask(task))
					return false;
		} catch(Exception ex) {
			logError(ex);
			return false;
		}
		return true;
	}

	protected boolean internalDoTask(E task) throws JMSException, JAXBException, BGException {
		try {
			doTask(task);
			((ServerContext) context).commit();
		} catch(BGException ex) {
			logError(ex);
			return false;
		}
		return true;
	}
	protected abstract boolean runWorker() throws BGException;
	public abstract Object doTask(E task) throws BGException;


	public void shutdown() throws BGException {
		working = false;
	}
}
