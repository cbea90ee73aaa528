package ru.seltevo.common.util;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Реализация таймаут-мапы в виде метода внутреннего кэширования данных,
 * основанного на времени жизни ключей.
 *
 */
public class TimeoutKeyMap<K extends Delayed, V> {
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Blocks on take until a key's delay expires, then drops it from the map; the loop ends on interrupt.
	 */
	private class ThreadWorker implements Runnable {
		public void run() {
			BlockingQueue<K> queue = TimeoutKeyMap.this.queue;
			while (true) {
				try {
					K k = queue.take();
					map.remove(k);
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

	/**
	 * Drains only keys whose delay has already expired; poll returns null while the head is still
	 * pending.
	 */
	private class Worker implements Runnable {
		public void run() {
			try {
				Queue<K> queue = TimeoutKeyMap.this.queue;
				K k;
				while ((k = queue.poll()) != null) {
					map.remove(k);
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	private final ConcurrentMap<K, V> map = new ConcurrentHashMap<K, V>();
	private final DelayQueue<K> queue = new DelayQueue<K>();
	private final Runnable worker;

	public TimeoutKeyMap(final ScheduledExecutorService scheduledExecutorService, long initialDelay, long period, TimeUnit unit) {
		this.worker = new Worker();
		scheduledExecutorService.scheduleWithFixedDelay(worker, initialDelay, period, unit);
	}

	public TimeoutKeyMap(String workerName) {
		this.worker = new ThreadWorker();
		new Thread(worker, workerName).start();
	}

	/**
	 * The key itself carries its expiry, so re-putting an equal key adds a second queue entry and
	 * the first one to expire removes the mapping.
	 */
	public void put(K key, V value) {
		map.put(key, value);
		queue.add(key);
	}

	/**
	 * Removing by hand does not take the key out of the queue; its later expiry removes it again
	 * harmlessly.
	 */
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
