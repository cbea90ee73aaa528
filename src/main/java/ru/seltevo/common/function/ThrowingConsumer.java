package ru.seltevo.common.function;

import java.util.function.Consumer;

import ru.seltevo.bgbilling.common.BGRuntimeException;

/**
 * Consumer, лямбда которого может бросать проверяемые исключения; они оборачиваются в
 * BGRuntimeException.
 */
@FunctionalInterface
public interface ThrowingConsumer<T>
	extends Consumer<T>
{
	@Override
	default void accept( T t )
	{
		try
		{
			acceptThrows( t );
		}
		catch( RuntimeException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new BGRuntimeException( ex );
		}
	}

	void acceptThrows( T t )
		throws Exception;
}
