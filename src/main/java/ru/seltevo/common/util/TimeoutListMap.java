/*
 * Keeps several values per key and drops each value after its own delay. add stores the pair in
 * the list map and queues an Entry carrying the key, value and expire. Either a scheduled task
 * drains the expired entries on each run, or a dedicated thread blocks on the queue and removes
 * each entry as it expires. Removal goes by key and value together, so one pair's expiry leaves
 * the key's other values in place.
 */
package ru.seltevo.common.util;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeoutListMap<K extends Comparable<K>, V> {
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
			BlockingQueue<Entry> queue = TimeoutListMap.this.queue;
			while (true) {
				try {
					Entry k = queue.take();
					// take blocks until the head entry's delay has run out, so this loop removes
					// entries one by one as they expire.
					map.remove(k.key, k.value);
				} catch (InterruptedException ex) {
					// странная реакция на прерывание.
					Thread.currentThread().interrupt();
					// After the interrupt flag is set, take would throw every time, so the worker
					// stops here.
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
				Queue<Entry> queue = TimeoutListMap.this.queue;
				Entry k;
				// DelayQueue.poll returns null while the head has not expired, so each run removes
				// only what is already due and leaves the rest for later runs.
				while ((k = queue.poll()) != null) {
					map.remove(k.key, k.value);
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	private final CopyOnWriteListMap<K, V> map = new CopyOnWriteListMap<K, V>(64, 2);
	private final DelayQueue<Entry> queue = new DelayQueue<Entry>();
	private final Runnable worker;

	public TimeoutListMap(final ScheduledExecutorService scheduledExecutorService, long initialDelay, long period, TimeUnit unit) {
		this.worker = new Worker();
		scheduledExecutorService.scheduleWithFixedDelay(worker, initialDelay, period, unit);
	}

	public TimeoutListMap(BlockingQueue<? extends Map.Entry<K, V>> queue, String workerName) {
		this.worker = new ThreadWorker();
		new Thread(worker, workerName).start();
	}

	public void add(K key, V value, long expire) {
		map.add(key, value);
		queue.add(new Entry(key, value, expire));
	}

	public boolean remove(K key, V value) {
		return map.remove(key, value);
	}

	public List<V> get(K key) {
		return map.get(key);
	}

	public List<V> remove(K key) {
		return map.remove(key);
	}
}
