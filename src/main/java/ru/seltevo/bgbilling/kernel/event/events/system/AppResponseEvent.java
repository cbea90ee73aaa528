package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Основные параметры доступности приложения.
 */
public class AppResponseEvent
    extends Event
{

}
