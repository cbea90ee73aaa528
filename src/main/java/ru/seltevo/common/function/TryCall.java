package ru.seltevo.common.function;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Действие клиента, ошибка которого показывается пользователю в диалоге и дальше не передается.
 */
@FunctionalInterface
public interface TryCall
{
	/**
	 * Выполняет {@link #callThrows()}; любое исключение показывается в диалоге ошибки.
	 */
	default void call()
	{
		try
		{
			callThrows();
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	void callThrows()
		throws Exception;
}
