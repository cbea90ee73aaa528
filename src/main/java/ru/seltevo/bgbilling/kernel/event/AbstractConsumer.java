/*
 * Wraps one JMS MessageConsumer on a queue or a topic and passes the events it yields to a
 * copy-on-write list of listeners. The destination kind comes from an explicit flag or from
 * whether the event class is a QueueEvent. Only queue consumers get a reply producer, which
 * trySendReply uses to answer requests that carry JMSReplyTo. Events are either pulled through the
 * receive methods or pushed into a subclass's onMessage0, which reaches the listeners through
 * notify. Each instance owns an EventListenerContext that the constructor creates and close
 * destroys, while destroy closes the reply producer.
 */
package ru.seltevo.bgbilling.kernel.event;

import jakarta.xml.bind.JAXBException;

import java.util.ArrayList;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;

abstract class AbstractConsumer
    extends
    MessageAdapter
    implements
    MessageListener,
    EventListener<Event>
{
    protected final EventProcessor eventProcessor;
    protected final String applicationName;
    final int moduleId;
    final int pluginId;
    final String query;
    final boolean noLocal;
    /**
     * Serializes every change of listeners, so two concurrent edits cannot each copy the old list
     * and lose the other's change.
     */
    private final Object listenersMutex = new Object();
    // for thread safety: the list is copied and replaced under listenersMutex, readers use the current instance
    private volatile ArrayList<EventListener<? super Event>> listeners = new ArrayList<EventListener<? super Event>>();

    /**
     * True when the consumer reads a topic and false for a queue; replyProducer is created only in
     * the queue case.
     */
    final boolean topic;

    final String destination;
    final MessageConsumer mc;
    /**
     * Null for topic consumers. For queues it is created without a fixed destination, so each
     * reply can be addressed to the incoming message's JMSReplyTo.
     */
    private final MessageProducer replyProducer;

    protected final EventListenerContext eventListenerContext;
    public final boolean localSession;

    public AbstractConsumer(final EventProcessor eventProcessor, final Session session, final int moduleId, final int pluginId,
            final String destination, final String query, final boolean queue, final boolean noLocal, final int deliveryMode,
            final int priority, final long timeToLive, final boolean localSession, final Class<?>... clazz)
        throws
            JMSException,
            JAXBException
    {
        super(session, deliveryMode, priority, timeToLive, clazz);
        this.eventProcessor = eventProcessor;
        this.applicationName = eventProcessor.applicationName;
        // Each consumer gets its own listener context. It is initialised here before any message
        // can arrive and is destroyed in close.
        this.eventListenerContext = new EventListenerContext(eventProcessor.setup, 0, eventProcessor.applicationName);
        this.eventListenerContext.init();

        this.moduleId = moduleId;
        this.pluginId = pluginId;
        this.query = query;
        this.noLocal = noLocal;
        this.destination = destination;

        // Both branches build the consumer the same way and differ only in the topic flag passed
        // to createConsumer.
        if( queue )
        {
            this.topic = false;
            mc = createConsumer(destination, query, noLocal, false);
        }
        else
        {
            this.topic = true;
            mc = createConsumer(destination, query, noLocal, true);
        }

        if( !topic )
        {
            // A null destination lets one producer send to any reply address. The delivery mode
            // and priority set here are also passed explicitly on every send in trySendReply.
            this.replyProducer = session.createProducer(null);
            this.replyProducer.setDeliveryMode(deliveryMode);
            this.replyProducer.setPriority(priority);
        }
        else
            this.replyProducer = null;

        this.localSession = localSession;
    }

    /**
     * Unlike the other constructor, this one derives noLocal from the event type and the queue or
     * topic choice from the event class. It can also register itself as the asynchronous JMS
     * listener.
     */
    public AbstractConsumer(final EventProcessor eventProcessor, final Session session, Class<? extends Event> clazz, final EventType type,
            final int moduleId, final int pluginId, final String destination, final String query, final boolean setMessageListener, final boolean localSession)
        throws
            JMSException,
            JAXBException
    {
        super(session, clazz);
        this.eventProcessor = eventProcessor;
        this.applicationName = eventProcessor.applicationName;
        this.eventListenerContext = new EventListenerContext(eventProcessor.setup, 0, eventProcessor.applicationName);
        this.eventListenerContext.init();
        // A null type means noLocal is false.
        final boolean noLocal = type != null && type.noLocal();

        this.moduleId = moduleId;
        this.pluginId = pluginId;
        this.query = query;
        this.noLocal = noLocal;
        this.destination = destination;

        // QueueEvent classes are consumed from a queue; every other event class is consumed from a
        // topic.
        if( QueueEvent.class.isAssignableFrom(clazz) )
        {
            this.topic = false;
            mc = createConsumer(destination, query, noLocal, false);
        }
        else
        {
            this.topic = true;
            mc = createConsumer(destination, query, noLocal, true);
        }

        // When false, messages must be pulled with the receive methods, or a listener must be set
        // later, as AbstractExecutorEventWorker.start does.
        if( setMessageListener )
            mc.setMessageListener(this);

        if( !topic )
        {
            this.replyProducer = session.createProducer(null);
            this.replyProducer.setDeliveryMode(deliveryMode);
            this.replyProducer.setPriority(priority);
        }
        else
            this.replyProducer = null;

        this.localSession = localSession;
    }

    /**
     * Readers such as notify take the volatile reference without this lock; writers always replace
     * the whole list under it.
     */
    int listenersCount()
    {
        synchronized( listenersMutex )
        {
            return listeners.size();
        }
    }

    /**
     * Finds the element equal to l and puts l itself in that slot, keeping its position in the
     * notification order. When no element is equal, the list is left untouched and false is
     * returned.
     */
    boolean listenerUpdate(final EventListener<? super Event> l)
    {
        synchronized( listenersMutex )
        {
            final ArrayList<EventListener<? super Event>> listeners = this.listeners;
            final int index = listeners.indexOf(l);
            if( index >= 0 )
            {
                final ArrayList<EventListener<? super Event>> newListeners = new ArrayList<EventListener<? super Event>>(listeners);
                newListeners.set(index, l);
                this.listeners = newListeners;
                return true;
            }
            return false;
        }
    }

    /**
     * Appends l to a copy, so a notify already iterating the old list does not see the new
     * listener.
     */
    void listenerAdd(final EventListener<? super Event> l)
    {
        synchronized( listenersMutex )
        {
            final ArrayList<EventListener<? super Event>> listeners = this.listeners;
            final ArrayList<EventListener<? super Event>> newListeners = new ArrayList<EventListener<? super Event>>(listeners.size());
            newListeners.addAll(listeners);
            newListeners.add(l);
            this.listeners = newListeners;
        }
    }

    /**
     * Removes only the first element equal to l and reports whether one was found.
     */
    boolean listenerRemove(final EventListener<?> l)
    {
        synchronized( listenersMutex )
        {
            final ArrayList<EventListener<? super Event>> listeners = this.listeners;
            final ArrayList<EventListener<? super Event>> newListeners = new ArrayList<EventListener<? super Event>>(listeners);
            final boolean result = newListeners.remove(l);
            this.listeners = newListeners;
            return result;
        }
    }

    /**
     * Puts l at the head of a copy, so it is notified before every listener already registered.
     */
    void listenerAddFirst(final EventListener<? super Event> l)
    {
        synchronized( listenersMutex )
        {
            final ArrayList<EventListener<? super Event>> listeners = this.listeners;
            final ArrayList<EventListener<? super Event>> newListeners = new ArrayList<EventListener<? super Event>>(listeners.size());
            newListeners.add(l);
            newListeners.addAll(listeners);
            this.listeners = newListeners;
        }
    }

    /**
     * The query is passed to JMS as the message selector. Under JMS, noLocal suppresses messages
     * sent over the same connection.
     */
    protected MessageConsumer createConsumer(final String destination, final String query, final boolean noLocal, final boolean topic)
        throws
            JMSException
    {
        if( topic )
        {
            getLogger().info("MQ createConsumer(Topic) [destination=" + destination + "; query=" + query + "; noLocal=" + noLocal);
            return session.createConsumer(session.createTopic(destination), query, noLocal);
        }
        else
        {
            getLogger().info("MQ createConsumer(Queue) [destination=" + destination + "; query=" + query + "; noLocal=" + noLocal);
            return session.createConsumer(session.createQueue(destination), query, noLocal);
        }
    }

    /**
     * Replies only to QueueEvents whose message names a JMSReplyTo. The body is the event as the
     * listeners left it, the correlation ID is copied so the requester can match the reply, and
     * bg:ex carries the exception's class and message when one is given.
     */
    protected final void trySendReply(final Message message, final Event e, final Exception ex)
        throws
            JMSException,
            JAXBException
    {
        if( e instanceof QueueEvent )
        {
            final Destination jmsReplyTo = message.getJMSReplyTo();
            if( jmsReplyTo != null )
            {
                final Message response = createMessage(e);
                response.setJMSCorrelationID(message.getJMSCorrelationID());
                response.setStringProperty("bg:app", applicationName);
                if( ex != null )
                {
                    response.setStringProperty("bg:ex", ex.getClass().getName());
                    response.setStringProperty("bg:ex.message", ex.getMessage());
                }

                // The reply lives for the original message's full time-to-live plus 10 seconds.
                // For example, timestamp 1000 and expiration 31000 give 30000 + 10000 = 40000 ms.
                // Zero means the reply never expires.
                final long expire = message.getJMSExpiration();
                if( expire > 0 )
                    replyProducer.send(jmsReplyTo, response, deliveryMode, priority, Math.max((expire - message.getJMSTimestamp()), 0) + 10000L);
                else
                    replyProducer.send(jmsReplyTo, response, deliveryMode, priority, 0);
            }
        }
    }

    /**
     * Stops consumption before destroying the context; the reply producer stays open until destroy
     * is called.
     */
    public void close()
        throws
            JMSException
    {
        mc.close();
        eventListenerContext.destroy();
    }

    public void destroy()
        throws
            JMSException
    {
        if( replyProducer != null )
            replyProducer.close();
    }

    /**
     * Blocks until a message arrives. Any failure, including parsing, is rethrown as BGException.
     * The caller chooses E, and the cast is not checked here.
     */
    public <E extends Event> E receive()
        throws
            BGException
    {
        try
        {
            final Message message = mc.receive();
            return (E)parseMessage(message);
        }
        catch(final Exception ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Returns null when the timeout passes without a message.
     */
    public <E extends Event> E receive(final long timeout)
        throws
            BGException
    {
        try
        {
            final Message message = mc.receive(timeout);
            if( message == null )
                return null;
            return (E)parseMessage(message);
        }
        catch(final Exception ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Returns null at once when no message is immediately available.
     */
    public <E extends Event> E receiveNoWait()
        throws
            BGException
    {
        try
        {
            final Message message = mc.receiveNoWait();
            if( message == null )
                return null;
            return (E)parseMessage(message);
        }
        catch(final Exception ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Reads the volatile reference once, so concurrent adds and removes do not disturb this pass.
     * A listener that throws stops the remaining listeners, and its exception propagates to the
     * caller.
     */
    @Override
    public void notify(final Event e, final EventListenerContext ctx)
        throws
            Exception
    {
        final ArrayList<EventListener<? super Event>> listeners = this.listeners;
        final int size = listeners.size();
        for( int i = 0; i < size; i++ )
            listeners.get(i).notify(e, ctx);
    }

    /**
     * Processes one message for the given listener and returns whether it succeeded;
     * AsyncEventWorker.doTasks stops its run when this returns false.
     */
    protected abstract boolean onMessage0(Message message, EventListenerContext ctx, EventListener<Event> listener)
        throws
            JMSException,
            JAXBException,
            BGException ;
}
