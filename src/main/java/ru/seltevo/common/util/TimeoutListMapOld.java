/*
 * Keeps several values per key and removes key–value pairs as a queue releases them, in one of
 * three modes chosen by the constructor. With a matcher, a periodic task removes pairs from the
 * head of an internal FIFO queue while the matcher accepts them. With a caller's DelayQueue, a
 * periodic task removes pairs whose delay has run out. With a caller's BlockingQueue, a dedicated
 * thread takes and removes pairs. Every add puts the pair into both the map and the queue.
 */
package ru.seltevo.common.util;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public class TimeoutListMapOld<K extends Comparable<K>, V> {
	private static final Logger logger = LogManager.getLogger();
	
	private class ThreadWorker implements Runnable {
		public void run() {
			BlockingQueue<Map.Entry<K, V>> queue = (BlockingQueue<Map.Entry<K, V>>) TimeoutListMapOld.this.queue;
			while (true) {
				try {
					Map.Entry<K, V> k = queue.take();
					map.remove(k.getKey(), k.getValue());
				} catch (InterruptedException ex) {
					// странная реакция на прерывание.
					Thread.currentThread().interrupt();
					// With the flag restored, the worker stops here instead of taking again.
					BGLogger.error(ex);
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
				Queue<Map.Entry<K, V>> queue = TimeoutListMapOld.this.queue;
				Map.Entry<K, V> k;
	
				// The head is peeked first and taken only once the matcher accepts it. The first
				// rejected entry ends the pass, so entries behind it wait for a later run even if
				// the matcher would accept them.
				while ((k = queue.peek()) != null && matcher.matched(k)) {
					k = queue.poll();
					map.remove(k.getKey(), k.getValue());
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	private class Worker implements Runnable {
		public void run() {
			try {
				Queue<Map.Entry<K, V>> queue = TimeoutListMapOld.this.queue;
				Map.Entry<K, V> k;
	
				while ((k = queue.poll()) != null) {
					map.remove(k.getKey(), k.getValue());
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	private final CopyOnWriteListMap<K, V> map;
	private final Queue<Map.Entry<K, V>> queue;
	/**
	 * Null in the queue-based modes; only MatcherWorker reads it, and the matcher constructor
	 * rejects a null matcher with IllegalArgumentException.
	 */
	private final Matcher<Map.Entry<K, V>> matcher;

	private final Runnable worker;

	public TimeoutListMapOld(Matcher<Map.Entry<K, V>> matcher, final ScheduledExecutorService scheduledExecutorService,
			long initialDelay, long period, TimeUnit unit) {
		if(matcher == null) {
			throw new IllegalArgumentException();
		}
		this.map = new CopyOnWriteListMap<K, V>(64, 2);
		this.queue = new LinkedBlockingQueue<Map.Entry<K, V>>();
		this.matcher = matcher;
		this.worker = new MatcherWorker();
		// Unlike the other periodic mode, runs start at a fixed rate rather than after a fixed
		// delay following each run.
		scheduledExecutorService.scheduleAtFixedRate(worker, initialDelay, period, unit);
	}

	public TimeoutListMapOld(DelayQueue<? extends Map.Entry<K, V>> queue, final ScheduledExecutorService scheduledExecutorService,
			long initialDelay, long period, TimeUnit unit) {
		this.map = new CopyOnWriteListMap<K, V>(64, 2);
		this.queue = (Queue<Map.Entry<K, V>>) (Queue) queue;
		this.matcher = null;
		this.worker = new Worker();
		scheduledExecutorService.scheduleWithFixedDelay(worker, initialDelay, period, unit);
	}

	public TimeoutListMapOld(BlockingQueue<? extends Map.Entry<K, V>> queue, String workerName) {
		this.map = new CopyOnWriteListMap<K, V>(64, 2);
		this.queue = (Queue<Map.Entry<K, V>>) (Queue) queue;
		this.matcher = null;
		this.worker = new ThreadWorker();
		new Thread(worker, workerName).start();
	}

	public void add(K key, V value) {
		map.add(key, value);
		queue.add(new AbstractMap.SimpleEntry<K, V>(key, value));
	}

	public void add(Map.Entry<K, V> keyValue) {
		map.add(keyValue.getKey(), keyValue.getValue());
		// The caller's entry object itself is queued, so with a DelayQueue that object's own delay
		// decides when the pair is removed.
		queue.add(keyValue);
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
