package ru.seltevo.common.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future, результат которого задается вызовом {@link #set(Object)} (или {@link #setException(Throwable)})
 * из другого потока; ожидающие потоки освобождаются после этого.
 * 
 * @param <V> тип результата
 */
public class FutureResult<V>
	implements Future<V>
{
	private final CountDownLatch latch = new CountDownLatch( 1 );

	private volatile boolean done;
	private volatile boolean cancelled;
	private volatile V value;
	private volatile Throwable exception;

	/**
	 * Задает результат; повторные вызовы ничего не меняют.
	 */
	public void set( V value )
	{
		synchronized( this )
		{
			if( done )
			{
				return;
			}
			this.value = value;
			this.done = true;
		}
		latch.countDown();
	}

	/**
	 * Завершает ошибкой; get бросит ExecutionException с этой причиной.
	 */
	public void setException( Throwable exception )
	{
		synchronized( this )
		{
			if( done )
			{
				return;
			}
			this.exception = exception;
			this.done = true;
		}
		latch.countDown();
	}

	@Override
	public boolean cancel( boolean mayInterruptIfRunning )
	{
		synchronized( this )
		{
			if( done )
			{
				return false;
			}
			cancelled = true;
			done = true;
		}
		latch.countDown();
		return true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}

	@Override
	public boolean isDone()
	{
		return done;
	}

	@Override
	public V get()
		throws InterruptedException, ExecutionException
	{
		latch.await();
		return result();
	}

	@Override
	public V get( long timeout, TimeUnit unit )
		throws InterruptedException, ExecutionException, TimeoutException
	{
		if( !latch.await( timeout, unit ) )
		{
			throw new TimeoutException();
		}
		return result();
	}

	private V result()
		throws ExecutionException
	{
		if( cancelled )
		{
			throw new CancellationException();
		}
		if( exception != null )
		{
			throw new ExecutionException( exception );
		}
		return value;
	}
}
