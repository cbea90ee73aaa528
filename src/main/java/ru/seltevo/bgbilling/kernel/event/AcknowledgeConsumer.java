/*
 * Processes each message in the consumer's own listener context and acknowledges it only after the
 * listener and the context commit succeed. When processing fails, the session is recovered so
 * unacknowledged messages are delivered again. A reply, when the request asks for one, is sent
 * after the acknowledgment.
 */
package ru.seltevo.bgbilling.kernel.event;

import jakarta.xml.bind.JAXBException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.worker.ThreadContext;

final class AcknowledgeConsumer
    extends
    AbstractConsumer
    implements
    MessageListener
{
    public AcknowledgeConsumer(final EventProcessor eventProcessor, final Session session, Class<? extends Event> clazz, final EventType type,
            final int moduleId, final int pluginId, final String destination, final String query, final boolean setMessageListener, final boolean localSession)
        throws
            JMSException,
            JAXBException
    {
        super(eventProcessor, session, clazz, type, moduleId, pluginId, destination, query, setMessageListener, localSession);
    }

    public AcknowledgeConsumer(final EventProcessor eventProcessor, final Session session, final int moduleId, final int pluginId,
            final String destination, final String query, final boolean queue, final boolean noLocal, final int deliveryMode, final int priority,
            final long timeToLive, final boolean localSession, final Class<?>... clazz)
        throws
            JMSException,
            JAXBException
    {
        super(eventProcessor, session, moduleId, pluginId, destination, query, queue, noLocal, deliveryMode, priority, timeToLive, localSession, clazz);
    }

    @Override
    public void onMessage(final Message message)
    {
        // Remembers the thread's current context and installs this consumer's context for the
        // call. The previous context is restored only if one existed, and the listener context is
        // recycled after every message, whether or not it succeeded.
        final ThreadContext parentContext = ThreadContext.get();
        try
        {
            ThreadContext.set(eventListenerContext);
            onMessage0(message, eventListenerContext, this);
        }
        catch(final Exception ex)
        {
            logError(ex);
        }
        finally
        {
            if( parentContext != null )
                ThreadContext.set(parentContext);
            eventListenerContext.recycle();
        }
    }

    @Override
    protected boolean onMessage0(final Message message, final EventListenerContext ctx, final EventListener<Event> listener)
    {
        try
        {
            final Event e = (Event)parseMessage(message);
            // The JMS message ID is stored on the event so AsyncEventWorker can recognise a later
            // redelivery of a message it has already handled.
            e.setMessageID(message.getJMSMessageID());
            if( getLogger().isDebugEnabled() )
                getLogger().debug("Caught " + message.getStringProperty("bg:app") + ":" + e);
            listener.notify(e, ctx);
            // Committing before acknowledging means a failed commit leaves the message
            // unacknowledged, so the session recovery below brings it back.
            ctx.commit();
            message.acknowledge();

            trySendReply(message, e, null);
            return true;
        }
        catch(final Exception ex)
        {
            logError(ex);
            try
            {
                // Under JMS, recover restarts delivery from the oldest unacknowledged message, so
                // the failed message is delivered again and false tells the caller that processing
                // failed.
                session.recover();
            }
            catch(final JMSException ex2)
            {
                logError(ex2);
            }
        }
        return false;
    }
}
