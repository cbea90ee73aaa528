package ru.seltevo.common.function;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Действие клиента с результатом true/false: true, если действие выполнено без ошибки;
 * при ошибке она показывается в диалоге, а результатом считается false.
 */
@FunctionalInterface
public interface TryCallBoolean
{
	default boolean call()
	{
		try
		{
			callThrows();
			return true;
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
			return false;
		}
	}

	void callThrows()
		throws Exception;
}
