package ru.seltevo.common.util;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Блокирующая очередь с ограниченной емкостью, у которой хранение элементов определяет подкласс.
 * Все вызовы linkFirst/linkLast/unlinkFirst/unlinkLast/first выполняются под {@link #lock}.
 * 
 * @param <E>
 *            тип элемента
 */
public abstract class AbstractBlockingDeque<E>
	extends AbstractQueue<E>
	implements BlockingDeque<E>
{
	/** Количество элементов. */
	protected int count;

	/** Максимальное количество элементов. */
	protected final int capacity;

	protected final ReentrantLock lock = new ReentrantLock();

	protected final Condition notEmpty = lock.newCondition();

	protected final Condition notFull = lock.newCondition();

	public AbstractBlockingDeque( int capacity )
	{
		if( capacity <= 0 )
		{
			throw new IllegalArgumentException();
		}
		this.capacity = capacity;
	}

	/**
	 * Добавляет элемент в начало, если есть место; при signal будит ожидающего в take.
	 */
	protected abstract boolean linkFirst( E e, boolean signal );

	/**
	 * Добавляет элемент в конец, если есть место; при signal будит ожидающего в take.
	 */
	protected abstract boolean linkLast( E e, boolean signal );

	/**
	 * Удаляет и возвращает первый элемент или null, если очередь пуста.
	 */
	protected abstract E unlinkFirst();

	/**
	 * Удаляет и возвращает последний элемент (вызывается только при count > 0).
	 */
	protected abstract E unlinkLast();

	/**
	 * Первый элемент без удаления или null.
	 */
	protected abstract E first();

	@Override
	public void addFirst( E e )
	{
		if( !offerFirst( e ) )
		{
			throw new IllegalStateException( "Deque full" );
		}
	}

	@Override
	public void addLast( E e )
	{
		if( !offerLast( e ) )
		{
			throw new IllegalStateException( "Deque full" );
		}
	}

	@Override
	public boolean offerFirst( E e )
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			return linkFirst( e, true );
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public boolean offerLast( E e )
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			return linkLast( e, true );
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void putFirst( E e )
		throws InterruptedException
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			while( !linkFirst( e, true ) )
			{
				notFull.await();
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void putLast( E e )
		throws InterruptedException
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			while( !linkLast( e, true ) )
			{
				notFull.await();
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public boolean offerFirst( E e, long timeout, TimeUnit unit )
		throws InterruptedException
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		long nanos = unit.toNanos( timeout );
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try
		{
			while( !linkFirst( e, true ) )
			{
				if( nanos <= 0 )
				{
					return false;
				}
				nanos = notFull.awaitNanos( nanos );
			}
			return true;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public boolean offerLast( E e, long timeout, TimeUnit unit )
		throws InterruptedException
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		long nanos = unit.toNanos( timeout );
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try
		{
			while( !linkLast( e, true ) )
			{
				if( nanos <= 0 )
				{
					return false;
				}
				nanos = notFull.awaitNanos( nanos );
			}
			return true;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E removeFirst()
	{
		E x = pollFirst();
		if( x == null )
		{
			throw new NoSuchElementException();
		}
		return x;
	}

	@Override
	public E removeLast()
	{
		E x = pollLast();
		if( x == null )
		{
			throw new NoSuchElementException();
		}
		return x;
	}

	@Override
	public E pollFirst()
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			return count == 0 ? null : unlinkFirst();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E pollLast()
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			return count == 0 ? null : unlinkLast();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E takeFirst()
		throws InterruptedException
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			while( count == 0 )
			{
				notEmpty.await();
			}
			return unlinkFirst();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E takeLast()
		throws InterruptedException
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			while( count == 0 )
			{
				notEmpty.await();
			}
			return unlinkLast();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E pollFirst( long timeout, TimeUnit unit )
		throws InterruptedException
	{
		long nanos = unit.toNanos( timeout );
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try
		{
			while( count == 0 )
			{
				if( nanos <= 0 )
				{
					return null;
				}
				nanos = notEmpty.awaitNanos( nanos );
			}
			return unlinkFirst();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E pollLast( long timeout, TimeUnit unit )
		throws InterruptedException
	{
		long nanos = unit.toNanos( timeout );
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try
		{
			while( count == 0 )
			{
				if( nanos <= 0 )
				{
					return null;
				}
				nanos = notEmpty.awaitNanos( nanos );
			}
			return unlinkLast();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E getFirst()
	{
		E x = peekFirst();
		if( x == null )
		{
			throw new NoSuchElementException();
		}
		return x;
	}

	@Override
	public E getLast()
	{
		E x = peekLast();
		if( x == null )
		{
			throw new NoSuchElementException();
		}
		return x;
	}

	@Override
	public E peekFirst()
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			return first();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public boolean add( E e )
	{
		addLast( e );
		return true;
	}

	@Override
	public boolean offer( E e )
	{
		return offerLast( e );
	}

	@Override
	public void put( E e )
		throws InterruptedException
	{
		putLast( e );
	}

	@Override
	public boolean offer( E e, long timeout, TimeUnit unit )
		throws InterruptedException
	{
		return offerLast( e, timeout, unit );
	}

	@Override
	public E remove()
	{
		return removeFirst();
	}

	@Override
	public E poll()
	{
		return pollFirst();
	}

	@Override
	public E take()
		throws InterruptedException
	{
		return takeFirst();
	}

	@Override
	public E poll( long timeout, TimeUnit unit )
		throws InterruptedException
	{
		return pollFirst( timeout, unit );
	}

	@Override
	public E element()
	{
		return getFirst();
	}

	@Override
	public E peek()
	{
		return peekFirst();
	}

	@Override
	public int remainingCapacity()
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			return capacity - count;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public int drainTo( Collection<? super E> c )
	{
		return drainTo( c, Integer.MAX_VALUE );
	}

	@Override
	public int drainTo( Collection<? super E> c, int maxElements )
	{
		if( c == null )
		{
			throw new NullPointerException();
		}
		if( c == this )
		{
			throw new IllegalArgumentException();
		}
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			int n = Math.min( maxElements, count );
			for( int i = 0; i < n; i++ )
			{
				c.add( unlinkFirst() );
			}
			return n;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void push( E e )
	{
		addFirst( e );
	}

	@Override
	public E pop()
	{
		return removeFirst();
	}

	@Override
	public boolean remove( Object o )
	{
		return removeFirstOccurrence( o );
	}

	@Override
	public int size()
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			return count;
		}
		finally
		{
			lock.unlock();
		}
	}
}
