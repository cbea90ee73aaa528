/*
 * Binds a worker to a consumer obtained from EventProcessor and registers the worker as that
 * consumer's listener, so the consumer's notify forwards each event to it. Calling start switches
 * the JMS consumer to push delivery into this worker's onMessage, and stop closes the consumer.
 */
package ru.seltevo.bgbilling.kernel.event;

import javax.jms.JMSException;
import javax.jms.MessageListener;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.application.server.Lifecycle;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.common.Event;

public abstract class AbstractExecutorEventWorker
    extends
    BGLogger
    implements
    EventListener<Event>,
    MessageListener,
    Lifecycle
{
    protected final AbstractConsumer consumer;
    protected final int moduleId;

    /**
     * Конструктор по классу события
     */
    public AbstractExecutorEventWorker(final EventProcessor ep, final Class<? extends Event> clazz, final int moduleId, final int pluginId,
            final String query)
        throws
            BGException
    {
        try
        {
            this.moduleId = moduleId;
            this.consumer = ep.newConsumer(clazz, moduleId, pluginId, query);
            // Registration happens in the constructor, so events passed through consumer.notify
            // reach this worker even before start.
            this.consumer.listenerAdd(this);
        }
        catch(final Exception e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Конструктор для {@code Queue}
     */
    public AbstractExecutorEventWorker(final EventProcessor ep, final String destination, final int moduleId, final int pluginId,
            final String query, final Class<?>... clazz)
        throws
            BGException
    {
        try
        {
            this.moduleId = moduleId;
            this.consumer = ep.newConsumer(destination, moduleId, pluginId, query, true, false, 2, 4,
                    0L, (Class<? extends Event>[])clazz);
            this.consumer.listenerAdd(this);
        }
        catch(final Exception e)
        {
            throw new BGException(e);
        }
    }

    @Override
    public void start()
        throws
            BGException
    {
        try
        {
            // From here on, JMS delivers messages asynchronously to this worker instead of waiting
            // for receive calls.
            consumer.mc.setMessageListener(this);
        }
        catch(final JMSException e)
        {
            throw new BGException(e);
        }
    }

    @Override
    public void stop()
        throws
            BGException
    {
        shutdown();
    }

    public void shutdown()
        throws
            BGException
    {
        getLogger().info("shutdown");
        try
        {
            // Closes the JMS consumer and destroys its listener context; the consumer's reply
            // producer is closed only by its destroy method.
            consumer.close();
        }
        catch(final JMSException e)
        {
            throw new BGException(e);
        }
    }
}
