/*
 * Receives JMS messages for one destination and hands each decoded event to a listener, either on
 * a shared executor or inline on the delivering thread. onMessage chooses the path: with an
 * executor it wraps the message in EventListenerRunnable, otherwise it installs the consumer's
 * EventListenerContext as the thread context around onMessage0. onMessage0 parses the message and
 * notifies the listener. It commits the context on success and recycles it on failure, and sends a
 * reply only for single events.
 */
package ru.seltevo.bgbilling.kernel.event;

import jakarta.xml.bind.JAXBException;

import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerTask;

/**
 * Потребитель событий
 * 
 */
public final class Consumer extends AbstractConsumer implements MessageListener
{
    /**
     * Shared by every EventListenerRunnable, so errors from executor threads are logged under that
     * nested class rather than under Consumer.
     */
    private static final Logger elRunnableLogger = LogManager.getLogger (EventListenerRunnable.class);

    /**
     * Обернутний в {@link Runnable} потребитель в случае общего executor'a. Выполняется в {@link EventListenerContext}.
     * 
     */
    static final class EventListenerRunnable extends WorkerTask<EventListenerContext> implements Runnable
    {
        private final Message message;
        private final AbstractConsumer consumer;

        protected EventListenerRunnable(Message message, AbstractConsumer consumer)
        {
            this.message = message;
            this.consumer = consumer;
        }

        @Override
        protected void runImpl()
        {
            try
            {
                // The consumer acts as its own listener here, and context is the
                // EventListenerContext this task runs in.
                consumer.onMessage0 (message, context, consumer);
            }
            catch (Exception ex)
            {
                // Errors are logged with the destination as a prefix and swallowed, so they do not
                // propagate to the executor thread.
                elRunnableLogger.error ((consumer.destination + ": " + ex.getMessage ()), ex);
            }
        }
    }

    public Consumer (final EventProcessor eventProcessor, Session session, Class<? extends Event> clazz, final EventType type, int moduleId,
            int pluginId, String destination, String query, boolean setMessageListener, boolean localSession) throws JMSException, JAXBException
    {
        super(eventProcessor,
                session,
                clazz,
                type,
                moduleId,
                pluginId,
                destination,
                query,
                setMessageListener,
                localSession);
    }

    /**
     * Variant for a destination that may carry several event classes, with an explicit queue or
     * topic choice and explicit delivery settings.
     */
    public Consumer (final EventProcessor eventProcessor, Session session, int moduleId, int pluginId, String destination, String query, boolean queue,
            boolean noLocal, int deliveryMode, int priority, long timeToLive, boolean localSession, Class<? extends Event>... clazz)
            throws JMSException, JAXBException
    {
        super(eventProcessor,
                session,
                moduleId,
                pluginId,
                destination,
                query,
                queue,
                noLocal,
                deliveryMode,
                priority,
                timeToLive,
                localSession,
                clazz);
    }

    @Override
    protected boolean onMessage0(final Message message, final EventListenerContext eventListenerContext, final EventListener<Event> listener)
            throws JMSException, JAXBException, BGException
    {
        Event e = (Event) parseMessage (message);
        // A PoolEventList carries a batch. Each contained event is notified and committed on its
        // own, so a failure rolls back only that event and the loop moves on to the next one. No
        // replies are sent for batch items.
        if (e instanceof PoolEventList)
        {
            for (Iterator<Event> iterator = ((PoolEventList) e).list.iterator (); iterator.hasNext ();)
            {
                Event ee = iterator.next ();
                if (getLogger ().isDebugEnabled ())
                {
                    getLogger ().debug ("Caught " + message.getStringProperty ("bg:app") + ":" + ee);
                }
                try
                {
                    listener.notify (ee, eventListenerContext);
                    eventListenerContext.commit ();
                }
                catch (Exception ex)
                {
                    logError(ex);
                    eventListenerContext.recycle ();
                }
            }
            // A batch reports success even when some of its items failed.
            return true;
        }
        if (getLogger ().isDebugEnabled ())
        {
            getLogger ().debug ("Caught from " + message.getStringProperty ("bg:app") + " " + e);
        }
        try
        {
            listener.notify (e, eventListenerContext);
            eventListenerContext.commit ();
            // The reply goes out only after the commit succeeded, and a null exception marks
            // success.
            trySendReply (message, e, null);
            return true;
        }
        catch (Exception ex)
        {
            // On failure the requester still gets a reply carrying the exception. The context is
            // then recycled, and false tells callers such as EventWorker.internalDoTask to stop.
            trySendReply (message, e, ex);
            logError(ex);
            eventListenerContext.recycle ();
            return false;
        }
    }

    @Override
    public void onMessage(final Message message)
    {
        // With a shared executor the message is processed asynchronously and this thread returns
        // at once.
        if (eventProcessor.executor != null)
        {
            eventProcessor.executor.execute (new EventListenerRunnable (message, this));
        }
        else
        {
            // The current thread context is saved so the consumer's own context can stand in
            // during processing and be swapped back afterwards.
            ThreadContext parentContext = ThreadContext.get ();
            try
            {
                ThreadContext.set (eventListenerContext);
                onMessage0 (message, eventListenerContext, this);
            }
            catch (Exception ex)
            {
                logError (destination + ": " + ex.getMessage (), ex);
            }
            finally
            {
                // The previous context is restored only when one existed, and the consumer context
                // is recycled after every inline message whatever the outcome.
                if (parentContext != null)
                {
                    ThreadContext.set (parentContext);
                }
                eventListenerContext.recycle ();
            }
        }
    }
}
