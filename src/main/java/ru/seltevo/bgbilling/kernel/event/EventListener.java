/*
 * Callback that receives one event together with the context it runs in.
 */
package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Обработчик события.
 * 
 */
public interface EventListener<E extends Event>
{
    public void notify (E event, EventListenerContext ctx) throws Exception;
}
