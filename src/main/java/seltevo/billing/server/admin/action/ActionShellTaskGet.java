/*
 * Removes the oldest queued command for the current user and returns its text in the task
 * attribute; a missing or empty queue yields no attribute.
 */
package seltevo.billing.server.admin.action;

import java.util.Queue;

/**
 * Выдача задачи на исполнение в консоль администрирования клиента. 
 */
public class ActionShellTaskGet extends ActionShellTaskBase {

	@Override
	public void doAction() throws Exception {
		Queue<QueueTask> userTasks = userTaskQueue.get(userId);
		if (userTasks != null) {
			QueueTask task = userTasks.poll();
			if (task != null)
				rootNode.setAttribute("task", task.getTask());
		}
	}
}
