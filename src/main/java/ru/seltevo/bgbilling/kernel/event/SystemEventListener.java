package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Системный обработчик: ставится в начало списка обработчиков и получает событие первым.
 */
public interface SystemEventListener<E extends Event>
    extends EventListener<E>
{
}
