package ru.seltevo.bgbilling.kernel.event;

import java.util.concurrent.ExecutorService;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.common.worker.Commitable;
import ru.seltevo.common.worker.ThreadContextFactory;
import ru.seltevo.common.worker.WorkerTask;

/**
 * Контекст обработчика события, выполняемого в нити породившего его серверного контекста
 * (локальные события): используются соединения родительского контекста, фиксация выполняется им же.
 */
public class EventListenerThreadContext
    extends EventListenerContext
{
    private final ServerContext parent;

    public EventListenerThreadContext( ServerContext parent, String applicationName )
    {
        super( parent.getSetup(), parent.getConnectionSet(), parent.getModuleId(), parent.getUserId(), applicationName );
        this.parent = parent;
    }

    /**
     * Родительский серверный контекст.
     */
    public ServerContext getParent()
    {
        return parent;
    }

    /**
     * Отложенные действия передаются родительскому контексту: фиксирует транзакцию он.
     */
    @Override
    public void addCommitable( Commitable commitable )
    {
        parent.addCommitable( commitable );
    }

    /**
     * Соединения принадлежат родительскому контексту и закрываются им.
     */
    @Override
    public void destroy()
    {
    }

    /**
     * Пул нитей обработки событий процессора, каждая нить со своим {@link EventListenerContext}.
     */
    static ExecutorService newExecutorService( final EventProcessor ep, final int count, final int queue )
    {
        return newExecutorService( ep, "event-processor", count, queue );
    }

    /**
     * Пул нитей обработки событий с блокирующей очередью заданного размера.
     */
    static ExecutorService newExecutorService( final EventProcessor ep, final String name, final int count, final int queue )
    {
        final ThreadContextFactory<EventListenerContext> factory = new ThreadContextFactory<EventListenerContext>()
        {
            @Override
            public EventListenerContext newThreadContext()
            {
                final EventListenerContext ctx = new EventListenerContext( ep.setup, 0, ep.applicationName );
                ctx.init();
                return ctx;
            }
        };

        return WorkerTask.newBlockingFixedThreadPool( name, "event", factory, count, queue );
    }
}
