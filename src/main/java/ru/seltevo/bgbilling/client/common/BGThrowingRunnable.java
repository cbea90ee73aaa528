/*
 * Lets a lambda that throws checked exceptions serve as a Runnable; run shows any caught Exception
 * in an error dialog.
 */
package ru.seltevo.bgbilling.client.common;

import ru.seltevo.bgbilling.client.util.ClientUtils;

@FunctionalInterface
public interface BGThrowingRunnable extends Runnable
{
	@Override
	default void run()
	{
		try
		{
			runThrows();
		} catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	void runThrows() throws Exception;
}
