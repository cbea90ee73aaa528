/*
 * Keeps one value per key and drops it after a delay given with each put, calling
 * afterRemoveOnTimeout for each pair removed this way. Each put queues an Entry with the key,
 * value and expire. Either a scheduled task drains the expired entries on each run, or a dedicated
 * thread polls for them until shutdown. Removal depends on the value, so an entry queued for an
 * older value does nothing once the key holds a newer one.
 */
package ru.seltevo.common.util;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeoutMap<K, V> {
	private static final Logger logger = LogManager.getLogger();

	private class Entry extends DelayedAdapter {
		final K key;
		final V value;

		public Entry(K key, V value, long expire) {
			super(expire);
			this.key = key;
			this.value = value;
		}
	}

	private class ThreadWorker implements Runnable {
		public void run() {
			BlockingQueue<Entry> queue = TimeoutMap.this.queue;
			while (working) {
				try {
					// Polling with a three-second timeout instead of take lets the loop recheck
					// working, so after shutdown the thread stops within about three seconds.
					Entry k = queue.poll(3, TimeUnit.SECONDS);
					// Example: put("a", 1) then put("a", 2). When the first entry expires,
					// remove("a", 1) fails because the map holds 2, so the pair stays and no
					// callback fires.
					if (k != null && map.remove(k.key, k.value)) {
						afterRemoveOnTimeout(k.key, k.value);
					}
				} catch (InterruptedException ex) {
					// странная реакция на прерывание.
					Thread.currentThread().interrupt();
					// The interrupt flag is restored and the worker stops.
					logger.error(ex);
					return;
				} catch (Throwable e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	private class Worker implements Runnable {
		public void run() {
			try {
				Queue<Entry> queue = TimeoutMap.this.queue;
				Entry k;
				while ((k = queue.poll()) != null) {
					if (map.remove(k.key, k.value)) {
						afterRemoveOnTimeout(k.key, k.value);
					}
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private final ConcurrentMap<K, V> map = new ConcurrentHashMap<K, V>();
	private final DelayQueue<Entry> queue = new DelayQueue<Entry>();
	private final Runnable worker;
	private volatile boolean working = true;
	private final ScheduledFuture<?> future;

	public TimeoutMap(final ScheduledExecutorService scheduledExecutorService, long initialDelay, long period, TimeUnit unit) {
		this.worker = new Worker();
		this.future = scheduledExecutorService.scheduleWithFixedDelay(worker, initialDelay, period, unit);
	}

	/**
	 * Empty hook for subclasses; it runs on the worker thread or executor task, and only after a
	 * timed-out pair was actually removed.
	 */
	protected void afterRemoveOnTimeout(K key, V value) {
	}

	public TimeoutMap(String workerName) {
		this.worker = new ThreadWorker();
		this.future = null;
		new Thread(worker, workerName).start();
	}

	public void put(K key, V value, long expire) {
		map.put(key, value);
		queue.add(new Entry(key, value, expire));
	}

	public V putIfAbsent(K key, V value, long expire) {
		V result = map.putIfAbsent(key, value);
		// A key already present keeps its value and its earlier expiry, and no new entry is
		// queued.
		if (result == null) {
			queue.add(new Entry(key, value, expire));
		}
		return result;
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

	public void clear() {
		map.clear();
	}

	public void shutdown() {
		working = false;

		if (future != null) {
			// false lets a run already in progress finish; the thread mode has no future and
			// relies on working alone.
			future.cancel(false);
		}
	}

	public Set<Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	};
}
