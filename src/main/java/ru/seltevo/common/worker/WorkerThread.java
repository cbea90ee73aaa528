/*
 * Runs its target inside the given context: it pushes the nested logging context, inits the
 * context and makes it current, and commits it if Commitable after a clean run. Teardown in
 * finally restores the previous context, recycles, destroys and pops, in that order. A throwable
 * from the target is only logged.
 */
package ru.seltevo.common.worker;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.logging.BGNestedContext;

public class WorkerThread<C extends ThreadContext> extends Thread {
	protected final C context;

	private final String nestedContext;

	public WorkerThread(ThreadGroup group, Runnable target, String name, long stackSize, String nestedContext, C context) {
		super(group, target, name, stackSize);
		this.context = context;
		this.nestedContext = nestedContext;
	}

	@Override
	public void run() {
		if(nestedContext != null)
			BGNestedContext.push(nestedContext);
		if(context != null)
			context.init();

		ThreadContext parentContext = ThreadContext.get();
		ThreadContext.set(context);

		try {
			super.run();
			if(context instanceof Commitable)
				((Commitable) context).commit();
		} catch(Throwable t) {
			BGLogger.error(t);
		} finally {
			ThreadContext.set(parentContext);
			if(context instanceof Recyclable)
				((Recyclable) context).recycle();
			if(context != null)
				context.destroy();
			if(nestedContext != null)
				BGNestedContext.pop();
		}
	}
}
