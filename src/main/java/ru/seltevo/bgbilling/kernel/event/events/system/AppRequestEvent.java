package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос мониторинга минимального набора параметров доступности приложения.
 */
public class AppRequestEvent
    extends Event
{

}
