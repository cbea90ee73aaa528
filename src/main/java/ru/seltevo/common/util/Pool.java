package ru.seltevo.common.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Пул повторно используемых объектов: {@link #take()} выдает свободный объект или создает новый,
 * {@link #recycle(Object)} возвращает объект в пул.
 * 
 * @param <T> тип объекта
 */
public abstract class Pool<T>
{
	private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<T>();

	/**
	 * Создание нового объекта, когда в пуле нет свободных.
	 */
	protected abstract T create();

	public T take()
	{
		T t = queue.poll();
		return t != null ? t : create();
	}

	public void recycle( T t )
	{
		if( t != null )
		{
			queue.offer( t );
		}
	}
}
