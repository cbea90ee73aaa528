/*
 * Adds a text command to a user's queue in the shared per-user map from ActionShellTaskBase,
 * creating that queue on first use. ActionShellTaskGet later polls the queue, and entries expire
 * after a while.
 */
package seltevo.billing.server.admin.action;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionShellTaskAdd extends ActionShellTaskBase {

    @Override
    public void doAction() throws Exception {			
    	String task = getParameter("task");
		int userId = getIntParameter("user_id",0);
    	// A blank task is rejected, and so is a user_id of zero or below, including the default 0
    	// when the parameter is absent.
    	if (!Utils.isBlankString(task) && userId > 0)
    	{
	    	Queue<QueueTask> userQueue = userTaskQueue.get(userId);
	    	if (userQueue == null) {
	    		userQueue = new ConcurrentLinkedQueue<>();
	    		userTaskQueue.put(userId, userQueue);
	    	}
	    	userQueue.add(new QueueTask(task));
    	} else
    		throw new BGIllegalArgumentException();
    }
}
