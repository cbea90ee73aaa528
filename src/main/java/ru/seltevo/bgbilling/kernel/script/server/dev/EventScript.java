package ru.seltevo.bgbilling.kernel.script.server.dev;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Скрипт-обработчик события (класс динамического кода, привязанный к событию).
 */
public interface EventScript<E extends Event>
{
    /**
     * Обработка события в транзакции обработчика событий.
     */
    public void onEvent( E event, Setup setup, ConnectionSet connectionSet )
        throws Exception;
}
