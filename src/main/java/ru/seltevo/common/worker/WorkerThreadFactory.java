package ru.seltevo.common.worker;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Фабрика рабочих потоков пула: каждый поток получает имя "имя-N", свой контекст от фабрики
 * контекстов (если задана) и вложенный контекст логирования (если задан).
 * 
 * @param <C> тип контекста потока
 */
public class WorkerThreadFactory<C extends ThreadContext>
	implements ThreadFactory
{
	private final ThreadGroup group;
	private final String name;
	private final String nestedContext;
	private final ThreadContextFactory<C> contextFactory;
	private final AtomicInteger threadNumber = new AtomicInteger( 1 );

	/**
	 * @param name префикс имени потоков
	 * @param nestedContext вложенный контекст логирования потоков или null
	 * @param contextFactory фабрика контекстов потоков или null
	 */
	public WorkerThreadFactory( String name, String nestedContext, ThreadContextFactory<C> contextFactory )
	{
		this.group = Thread.currentThread().getThreadGroup();
		this.name = name;
		this.nestedContext = nestedContext;
		this.contextFactory = contextFactory;
	}

	@Override
	public Thread newThread( Runnable r )
	{
		final C context = contextFactory != null ? contextFactory.newThreadContext() : null;
		final Thread thread = new WorkerThread<C>( group, r, name + "-" + threadNumber.getAndIncrement(), 0, nestedContext, context );
		if( thread.isDaemon() )
		{
			thread.setDaemon( false );
		}
		if( thread.getPriority() != Thread.NORM_PRIORITY )
		{
			thread.setPriority( Thread.NORM_PRIORITY );
		}
		return thread;
	}
}
