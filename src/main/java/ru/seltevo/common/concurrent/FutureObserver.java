package ru.seltevo.common.concurrent;

import java.util.Observable;
import java.util.Observer;

/**
 * Future, результат которого вычисляется при получении уведомления наблюдателя
 * (например, ответа на асинхронный запрос). Исключение из {@link #updateImpl(Observable, Object)}
 * становится ошибкой future.
 * 
 * @param <V> тип результата
 */
@SuppressWarnings("deprecation")
public abstract class FutureObserver<V>
	extends FutureResult<V>
	implements Observer
{
	@Override
	public void update( Observable obs, Object arg )
	{
		try
		{
			set( updateImpl( obs, arg ) );
		}
		catch( Throwable t )
		{
			setException( t );
		}
	}

	/**
	 * Вычисляет результат по уведомлению.
	 */
	protected abstract V updateImpl( Observable obs, Object arg );
}
