package ru.seltevo.common.function;

import java.util.function.Supplier;

import ru.seltevo.bgbilling.common.BGRuntimeException;

/**
 * Supplier, лямбда которого может бросать проверяемые исключения; они оборачиваются в
 * BGRuntimeException.
 */
@FunctionalInterface
public interface ThrowingSupplier<T>
	extends Supplier<T>
{
	@Override
	default T get()
	{
		try
		{
			return getThrows();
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

	T getThrows()
		throws Exception;
}
