package ru.seltevo.bgbilling.kernel.container.managed;

import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.worker.ThreadContextFactory;

/**
 * Фабрика серверных контекстов для потоков пула: каждый поток получает свой контекст модуля
 * (с именем приложения - контекст обработчика событий этого приложения).
 */
public class ServerContextThreadFactory
    implements ThreadContextFactory<ServerContext>
{
    private final Setup setup;
    private final int moduleId;
    private final String threadName;
    private final String applicationName;

    public ServerContextThreadFactory( Setup setup, int moduleId, String threadName, String applicationName )
    {
        this.setup = setup;
        this.moduleId = moduleId;
        this.threadName = threadName;
        this.applicationName = applicationName;
    }

    @Override
    public ServerContext newThreadContext()
    {
        if( applicationName != null )
        {
            return new EventListenerContext( setup, moduleId, applicationName );
        }
        return new ServerContext( setup, moduleId, 0 );
    }

    @Override
    public String toString()
    {
        return "ServerContextThreadFactory[" + threadName + ", moduleId=" + moduleId + "]";
    }
}
