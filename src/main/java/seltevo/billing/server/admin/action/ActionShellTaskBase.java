package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Родительский класс для работы с консолью администрирования. Данный класс удаляет команды, срок исполнения которых 
 * истёк.
 */
public abstract class ActionShellTaskBase extends ActionBase
{
	/**
	 * Очереди с командами.
	 */
	protected static Map<Integer, Queue<QueueTask>> userTaskQueue;		
	static {
		// One map shared by every shell action, keyed by user id.
		userTaskQueue = new ConcurrentHashMap<>();

		// периодическое (раз в 15 сек.) удаление команд, срок хранения которых в очереди истёк
		new Thread() {
			// Every 15 s this drops tasks older than 10 s, so an unclaimed task can stay queued
			// for up to about 25 s.
			public void run() {
				try {
					while (true) {
						for (Queue<QueueTask> queue : userTaskQueue.values()) {
							// Removing while iterating is allowed here, because
							// ConcurrentLinkedQueue iterators never throw
							// ConcurrentModificationException.
							for (QueueTask task : queue) {
								if (task.isTaskExpired())
									queue.remove(task);
							}
						}
						sleep(15000);
					}
				} catch (Exception e) {
					 // Any exception, including an interrupt during sleep, ends the sweeping loop.
					 throw new RuntimeException(e);  
				}
			};
		}.start();
	}

	
	protected static class QueueTask {
		private static long MAX_CACHE_TIME = 10000; //максимальное время хранения задачи в очереди (10сек.)
		private String task;
		private long addTime;
		
		public QueueTask(String task) {
			addTime = System.currentTimeMillis();
			this.task = task;
		}
		
		public String getTask() {
			return task;
		}

		public boolean isTaskExpired() {
			return System.currentTimeMillis() - addTime > MAX_CACHE_TIME;
		}
	}
}
