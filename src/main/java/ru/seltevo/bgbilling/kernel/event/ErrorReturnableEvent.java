package ru.seltevo.bgbilling.kernel.event;

/**
 * Событие, в котором обработчик может вернуть текст ошибки запрашивающей стороне.
 */
public interface ErrorReturnableEvent
{
    public String getError();

    public void setError( String error );
}
