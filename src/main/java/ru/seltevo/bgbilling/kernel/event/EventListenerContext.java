package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст выполнения обработчиков событий: серверный контекст с соединениями к БД,
 * привязанный к приложению, принявшему событие.
 */
public class EventListenerContext
    extends ServerContext
{
    private final String applicationName;

    public EventListenerContext( Setup setup, int moduleId, String applicationName )
    {
        super( setup, moduleId, 0 );
        this.applicationName = applicationName;
    }

    protected EventListenerContext( Setup setup, ConnectionSet connectionSet, int moduleId, int userId, String applicationName )
    {
        super( setup, connectionSet, moduleId, userId );
        this.applicationName = applicationName;
    }

    /**
     * Подготовка контекста к приёму событий (вызывается после создания).
     */
    public void init()
    {
    }

    /**
     * Имя приложения, в котором обрабатывается событие.
     */
    public String getApplicationName()
    {
        return applicationName;
    }
}
