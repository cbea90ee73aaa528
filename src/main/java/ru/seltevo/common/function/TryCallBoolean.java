package ru.seltevo.common.function;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Действие клиента с результатом true/false; при ошибке она показывается в диалоге,
 * а результатом считается false.
 */
@FunctionalInterface
public interface TryCallBoolean
{
	default boolean call()
	{
		try
		{
			return callThrows();
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
			return false;
		}
	}

	boolean callThrows()
		throws Exception;
}
