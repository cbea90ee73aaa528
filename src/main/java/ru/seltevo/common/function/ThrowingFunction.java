package ru.seltevo.common.function;

import java.util.function.Function;

import ru.seltevo.bgbilling.common.BGRuntimeException;

/**
 * Function, лямбда которой может бросать проверяемые исключения; при вызове через apply
 * они оборачиваются в BGRuntimeException.
 */
@FunctionalInterface
public interface ThrowingFunction<T, R>
	extends Function<T, R>
{
	@Override
	default R apply( T t )
	{
		try
		{
			return applyThrows( t );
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

	R applyThrows( T t )
		throws Exception;
}
