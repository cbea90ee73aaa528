/*
 * Adapts a task that may throw checked exceptions to Runnable: run rethrows unchecked exceptions
 * unchanged and wraps checked ones in BGRuntimeException.
 */
package ru.seltevo.common.function;

import ru.seltevo.bgbilling.common.BGRuntimeException;

@FunctionalInterface
public interface ThrowingRunnable
    extends Runnable
{
    @Override
    default void run()
    {
        try
        {
            runThrows();
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new BGRuntimeException(ex);
        }
    }

    void runThrows()
        throws Exception;
}
