package ru.seltevo.common.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Вспомогательные операции для параллельного выполнения задач.
 */
public class ConcurrentUtils
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Ждет завершения всех future; ошибки задач пишутся в лог.
	 */
	public static void awaitFutures( List<? extends Future<?>> futures )
		throws InterruptedException
	{
		for( Future<?> future : futures )
		{
			try
			{
				future.get();
			}
			catch( ExecutionException ex )
			{
				Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
				logger.error( cause.getMessage(), cause );
			}
		}
	}

	/**
	 * Выполняет задачи в threadCount потоках (не больше числа задач) и ждет завершения всех.
	 * Ошибки задач пишутся в лог.
	 */
	public static void invokeAll( List<? extends Runnable> tasks, int threadCount )
		throws InterruptedException
	{
		if( tasks == null || tasks.isEmpty() )
		{
			return;
		}
		final int count = Math.max( 1, Math.min( threadCount, tasks.size() ) );
		final String name = Thread.currentThread().getName();
		final AtomicInteger number = new AtomicInteger( 1 );
		final ThreadFactory factory = r -> new Thread( r, name + "-" + number.getAndIncrement() );
		final ExecutorService executor = Executors.newFixedThreadPool( count, factory );
		try
		{
			List<Future<?>> futures = new ArrayList<Future<?>>( tasks.size() );
			for( Runnable task : tasks )
			{
				futures.add( executor.submit( task ) );
			}
			awaitFutures( futures );
		}
		finally
		{
			executor.shutdownNow();
		}
	}
}
