/*
 * Maps keys to values and removes keys taken from a queue, in one of three modes chosen by the
 * constructor. A periodic task can remove keys from an internal FIFO queue while a matcher accepts
 * them, or drain expired keys from a caller's DelayQueue. Otherwise a dedicated thread takes keys
 * from a caller's BlockingQueue. put stores the value and queues its key.
 */
package ru.seltevo.common.util;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeoutMapOld<K, V> {
	private static final Logger logger = LogManager.getLogger();
	
	private class ThreadWorker implements Runnable {
		public void run() {
			BlockingQueue<K> queue = (BlockingQueue<K>) TimeoutMapOld.this.queue;
			while (true) {
				try {
					K k = queue.take();
					// Removes the key whatever value it now holds, so a key put again is still
					// dropped when an earlier queued copy of it comes out.
					map.remove(k);
				} catch (InterruptedException ex) {
					// странная реакция на прерывание.
					Thread.currentThread().interrupt();
					// With the interrupt flag kept, the worker logs the interruption and stops.
					logger.error(ex);
					return;
				} catch (Throwable e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	private class MatcherWorker implements Runnable {
		public void run() {
			try {
				Queue<K> queue = TimeoutMapOld.this.queue;
				K k;
	
				// Keys are peeked and polled only once matched; the first key the matcher rejects
				// ends the pass, so keys queued after it wait for a later run.
				while ((k = queue.peek()) != null && matcher.matched(k)) {
					k = queue.poll();
					map.remove(k);
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	private class Worker implements Runnable {
		public void run() {
			try {
				Queue<K> queue = TimeoutMapOld.this.queue;
				K k;
	
				// poll on a DelayQueue returns null while the head has not expired, so each run
				// removes only keys already due.
				while ((k = queue.poll()) != null) {
					map.remove(k);
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	private final ConcurrentMap<K, V> map;
	private final Queue<K> queue;
	private final Matcher<K> matcher;

	private final Runnable worker;

	public TimeoutMapOld(Matcher<K> matcher, final ScheduledExecutorService scheduledExecutorService, long initialDelay,
			long period, TimeUnit unit) {
		// Only the matcher mode checks its argument; a null matcher is rejected with
		// IllegalArgumentException.
		if(matcher == null) {
			throw new IllegalArgumentException();
		}
		this.map = new ConcurrentHashMap<K, V>();
		this.queue = new LinkedBlockingQueue<K>();
		this.matcher = matcher;
		this.worker = new MatcherWorker();
		scheduledExecutorService.scheduleWithFixedDelay(worker, initialDelay, period, unit);
	}

	public TimeoutMapOld(DelayQueue<?> queue, final ScheduledExecutorService scheduledExecutorService, long initialDelay,
			long period, TimeUnit unit) {
		this.map = new ConcurrentHashMap<K, V>();
		this.queue = (Queue<K>) queue;
		this.matcher = null;
		this.worker = new Worker();
		scheduledExecutorService.scheduleWithFixedDelay(worker, initialDelay, period, unit);
	}

	public TimeoutMapOld(BlockingQueue<K> queue, String workerName) {
		this.map = new ConcurrentHashMap<K, V>();
		this.queue = queue;
		this.matcher = null;
		this.worker = new ThreadWorker();
		new Thread(worker, workerName).start();
	}

	public void put(K key, V value) {
		map.put(key, value);
		queue.add(key);
	}
	
	public V remove(K key) {
		return map.remove(key);
	}

	public boolean remove(K key, V value) {
		return map.remove(key, value);
	}
	
	public V get(K key) {
		return map.get(key);
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}
}
