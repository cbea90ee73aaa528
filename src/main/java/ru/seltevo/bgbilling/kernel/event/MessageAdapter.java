/*
 * Turns events into JMS messages and back, encoding them as XML text through JAXB. One JAXBContext
 * covers the event classes plus the three pool list wrappers, so batches decode with the same
 * context. Marshallers and unmarshallers are borrowed from pools built on that context and
 * returned after each use. Delivery mode, priority and time to live come either from the event
 * class's EventType annotation or from the caller. createMessage rebuilds the context and pools
 * when the first class arrives as a different Class object with the same name.
 */
package ru.seltevo.bgbilling.kernel.event;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.util.Pool;
import ru.seltevo.common.xml.JAXBUtils;

/**
 * Изолятор сообщений. Фиксирует парсер, грузящийся тяжеловесно, под массив {@link #classes}.
 * 
 */
public class MessageAdapter extends BGLogger
{
    protected final Session session;

    /**
     * The first entry can be swapped by createMessage, which then rebuilds the context around it.
     */
    final Class<? extends Event>[] classes;

    /**
     * Volatile because createMessage may replace the context and both pools while other threads
     * read them.
     */
    private volatile JAXBContext jaxbContext;

    private volatile MarshallerPool marshallers;
    private volatile UnmarshallerPool unmarshallers;

    final class MarshallerPool extends Pool<Marshaller>
    {
        private final JAXBContext context;

        public MarshallerPool(JAXBContext context)
        {
            this.context = context;
        }

        @Override
        protected Marshaller create()
        {
            try
            {
                return context.createMarshaller();
            }
            catch (JAXBException e)
            {
                // create cannot throw a checked exception, so a JAXB failure surfaces from the
                // pool as an AssertionError.
                throw new AssertionError(e);
            }
        }
    }

    final class UnmarshallerPool extends Pool<Unmarshaller>
    {
        private final JAXBContext context;

        public UnmarshallerPool(JAXBContext context)
        {
            this.context = context;
        }

        @Override
        protected Unmarshaller create()
        {
            try
            {
                return context.createUnmarshaller();
            }
            catch (JAXBException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Карта для хранения экземпляров класса {@link JAXBContext}.
     */
    private static final ConcurrentMap<Class<? extends Event>, JAXBContext> JAXBCONTEXT_MAP = new ConcurrentHashMap<Class<? extends Event>, JAXBContext>();

    private static JAXBContext getJAXBContext (final Class<? extends Event> clazz) throws JAXBException
    {
        // Cache keyed by the single event class. Two threads that miss at the same time each build
        // a context, and the later put replaces the earlier one.
        JAXBContext result = JAXBCONTEXT_MAP.get (clazz);
        if (result != null)
        {
            return result;
        }

        // Four slots: the event class at index 0 and the three pool list wrappers at indices 1 to
        // 3.
        final Class<?>[] jaxbClasses = new Class<?>[1 + 3];
        jaxbClasses[0] = clazz;
        jaxbClasses[jaxbClasses.length - 3] = PoolEventList.class;
        jaxbClasses[jaxbClasses.length - 2] = PoolTopicEventList.class;
        jaxbClasses[jaxbClasses.length - 1] = PoolQueueEventList.class;
        result = JAXBContext.newInstance (jaxbClasses);

        JAXBCONTEXT_MAP.put (clazz, result);

        return result;
    }

    private static JAXBContext getJAXBContext (final Class<?>... classes) throws JAXBException
    {
        // Copies the given classes and appends the wrappers. For two classes the array has five
        // slots, with the wrappers at indices 2, 3 and 4.
        final Class<?>[] jaxbClasses = Arrays.copyOf (classes, classes.length + 3);
        jaxbClasses[jaxbClasses.length - 3] = PoolEventList.class;
        jaxbClasses[jaxbClasses.length - 2] = PoolTopicEventList.class;
        jaxbClasses[jaxbClasses.length - 1] = PoolQueueEventList.class;
        return JAXBUtils.getContext (jaxbClasses);
    }

    @SuppressWarnings ("unchecked")
    public MessageAdapter(final Session session, final Class<? extends Event> clazz) throws JAXBException
    {
        this.session = session;
        this.classes = new Class[] {
                clazz
        };

        this.jaxbContext = getJAXBContext (clazz);
        this.marshallers = new MarshallerPool (jaxbContext);
        this.unmarshallers = new UnmarshallerPool (jaxbContext);

        // Without an EventType annotation, messages are persistent and use the JMS default
        // priority and time to live.
        final EventType type = clazz.getAnnotation (EventType.class);
        if (type != null)
        {
            deliveryMode = type.deliveryMode ();
            priority = type.priority ();
            timeToLive = type.timeToLive ();
        }
        else
        {
            deliveryMode = DeliveryMode.PERSISTENT;
            priority = Message.DEFAULT_PRIORITY;
            timeToLive = Message.DEFAULT_TIME_TO_LIVE;
        }
    }

    @SuppressWarnings ("unchecked")
    public MessageAdapter(final Session session, int deliveryMode, int priority, long timeToLive, final Class<?>... classes) throws JAXBException
    {
        this.session = session;
        // The cast is unchecked, so nothing here verifies that the classes extend Event.
        this.classes = (Class<? extends Event>[]) classes;

        this.jaxbContext = getJAXBContext (classes);
        this.marshallers = new MarshallerPool (jaxbContext);
        this.unmarshallers = new UnmarshallerPool (jaxbContext);

        this.deliveryMode = deliveryMode;
        this.priority = priority;
        this.timeToLive = timeToLive;
    }

    /**
     * Создает текстовое сообщение для события с использованием маршаллера из пула.
     * 
     * @param e
     * @throws JAXBException
     */
    final Message createMessage(final Event e) throws JAXBException, JMSException
    {
        final StringWriter sw = new StringWriter(500);
        final MarshallerPool marshallers;
        final Class<? extends Event> clazz = e.getClass();
        // A Class object that differs from classes[0] but has the same name comes from another
        // class loader. In that case the context and both pools are rebuilt around it under the
        // lock. A class with a different name keeps the existing pool.
        if (clazz != classes[0])
        {
            if (clazz.getName ().equals (classes[0].getName ()))
            {
                classes[0] = clazz;
                synchronized (this)
                {
                    jaxbContext = getJAXBContext (classes);
                    marshallers = this.marshallers = new MarshallerPool (jaxbContext);
                    unmarshallers = new UnmarshallerPool (jaxbContext);
                }
            }
            else
            {
                marshallers = this.marshallers;
            }
        }
        else
        {
            marshallers = this.marshallers;
        }
        // The marshaller goes back to the pool after marshalling, so later calls can reuse it.
        final Marshaller m = marshallers.take ();
        m.marshal (e, sw);
        marshallers.recycle (m);

        return session.createTextMessage(sw.toString ());
    }

    final Message createMessage2 (final Event e) throws JMSException
    {
        // Alternative encoding that ships the event as a serialized object instead of XML.
        return session.createObjectMessage (e);
    }

    /**
     * Разбирает переданное сообщение, используя анмаршаллер из пула.
     * 
     * @param message
     * @return
     * @throws JMSException
     * @throws JAXBException
     */
    final Object parseMessage(final Message message) throws JMSException, JAXBException
    {
        // Text messages are unmarshalled, and any other message is treated as an ObjectMessage.
        // The result may be a single event or a pool list wrapper, which Consumer.onMessage0
        // handles as a batch.
        if (message instanceof TextMessage)
        {
            String m = ((TextMessage) message).getText ();
            Unmarshaller unm = unmarshallers.take ();
            Object result = unm.unmarshal (new StringReader (m));
            unmarshallers.recycle (unm);
            return result;
        }
        return ((ObjectMessage) message).getObject ();
    }

    /**
     * Set once in the constructors, from the annotation or from the caller.
     */
    protected final int deliveryMode;
    protected final int priority;
    protected final long timeToLive;
}
