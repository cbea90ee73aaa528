/*
 * Connects the billing server to a JMS broker and routes typed events through it. Listeners are
 * grouped into consumers keyed by event class and message selector. Published events go out
 * through producers cached per destination. Requests are matched to their replies by a random
 * correlation id. The shared instance is built lazily on a background thread from a JNDI
 * connection factory and Setup parameters, and one connection carries the producer and consumer
 * sessions. Local events go to a LocalEventProcessor instead of the broker, and a ReentrantLock
 * orders listener changes against shutdown. Cross-component calls are dispatched by reflection to
 * handler classes of modules or plugins.
 */
package ru.seltevo.bgbilling.kernel.event;

import jakarta.xml.bind.JAXBException;

import java.io.EOFException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.event.common.PoolEvent;
import ru.seltevo.bgbilling.kernel.event.common.PoolQueueEvent;
import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.bgbilling.kernel.event.publish.server.MQEventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;
import ru.seltevo.common.Utils;
import ru.seltevo.common.bootstrap.Shutdown;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.Commitable;
import ru.seltevo.common.worker.CommitableHandler;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Extends BGLogger for getLogger and logError. Every broker object is a final field set once by
 * the private constructor; only the executor and thread count can change later, through
 * setThreadCount.
 */
public class EventProcessor extends BGLogger {
    /**
     * Null when processing threads are disabled. It is volatile so that a swap made by
     * setThreadCount is seen by other threads; shutdown reads it once into a local before using
     * it.
     */
    volatile ExecutorService executor = null;

    /**
     * A positive count builds a new executor bounded by the given queue size, and zero or a
     * negative count leaves executor null. The constructor calls this before setup is assigned, so
     * it must not depend on that field.
     */
    public final void setThreadCount(int count, int queue) {
        if (count > 0) {
            executor = EventListenerThreadContext.newExecutorService(this, count, queue);
        } else {
            executor = null;
        }

        this.threadCount = count;
    }

    /**
     * One consumer per key of the form "BG.Event.<class name>" or "BG.Event.<class name> WHERE
     * <selector>". All listeners registered with the same class and selector share that consumer.
     */
    private final ConcurrentMap<String, AbstractConsumer> consumers = new ConcurrentHashMap<>();
    /**
     * Keyed by the destination name that the event reports through getDestination, so events with
     * the same destination reuse one producer.
     */
    private final ConcurrentMap<String, Producer> producers = new ConcurrentHashMap<>();
    final String applicationName;
    /**
     * When non-null, every message built by publish, request and requestAsync gets an int property
     * with this name and commonIdentifierValue.
     */
    private final String commonIdentifierName;
    private final int commonIdentifierValue;

    private final Connection con;

    /**
     * Shared by all producers; the AUTO_ACKNOWLEDGE and CLIENT_ACKNOWLEDGE consumer sessions below
     * serve auto- and client-acknowledged consumers respectively.
     */
    final Session producerSession;
    private final Session consumerSession;
    /**
     * The two sync sessions serve consumers built by newSyncConsumer that are not given a session
     * of their own.
     */
    private final Session acknowledgeConsumerSession, acknowledgeConsumerSyncSession, consumerSyncSession;

    volatile int threadCount;

    final Setup setup;
    private final LocalEventProcessor local;

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Written only while holding lock. addListener1 checks it under the same lock, so once
     * shutdown has taken the lock no new listener can be registered.
     */
    private volatile boolean shutdown = false;

    /**
     * Read from mq.syncAcknowledgeFix with a default of 1, so it is true unless the setting is 0
     * or negative. When true, each client-acknowledged sync consumer gets a new session of its own
     * instead of the shared acknowledgeConsumerSyncSession.
     */
    public final boolean syncAcknowledgeFix;

    /**
     * Set by newInstance0 when the Setup key no.event.process is present. In that case
     * addListener1 refuses every listener for a QueueEvent class.
     */
    private final boolean skipQueueEventListeners;

    /**
     * When consumers is non-null, it holds the consumers of an earlier processor, and each is
     * rebuilt on this connection's sessions under its old key. The connection is started only
     * after that, and then the events that failed to reach the broker earlier are sent again.
     */
    private EventProcessor(Setup setup, Connection con,
            final Session producerSession, final Session consumerSession,
            final Session acknowledgeSession,
            final Session consumerSyncSession, final Session acknowledgeSyncSession,
            final int threadCount, final int threadQueue,
            final ConcurrentMap<String, AbstractConsumer> consumers, final LocalEventProcessor local,
            boolean skipQueueEventListeners)
            throws BGException
    {
        this.con = con;

        this.producerSession = producerSession;
        this.consumerSession = consumerSession;
        this.acknowledgeConsumerSession = acknowledgeSession;
        this.consumerSyncSession = consumerSyncSession;
        this.acknowledgeConsumerSyncSession = acknowledgeSyncSession;

        setThreadCount(threadCount, threadQueue);

        this.setup = setup;
        this.applicationName = SetupParam.getApplicationName(setup);

        // Example: mq.syncAcknowledgeFix=0 gives false; an absent key falls back to 1 and gives
        // true.
        this.syncAcknowledgeFix = setup.getInt("mq.syncAcknowledgeFix", 1) > 0;

        this.skipQueueEventListeners = skipQueueEventListeners;

        BGNestedContext.push("event");

        // определение общего идентификатора: сначала из окружения, затем из настроек
        String commonIdentifierName = null;
        Integer commonIdentifierValue = 0;
        try {
            Context ctx = Setup.getEnvironment();
            commonIdentifierName = (String) ctx.lookup("commonIdentifierName");
            // The JNDI entry whose name is held in commonIdentifierName carries the value. If that
            // second lookup fails, the name found by the first lookup is kept and the value is
            // taken from Setup.
            commonIdentifierValue = (Integer) ctx.lookup(commonIdentifierName);
        } catch (NamingException e) {
            // Example: JNDI names "x" but has no entry "x". The value then comes from Setup
            // "commonIdentifierValue", else from Setup "x", else it is 0.
            if (commonIdentifierName == null) {
                commonIdentifierName = setup.get("commonIdentifierName", null);
            }

            if (commonIdentifierName != null) {
                commonIdentifierValue = setup.getInt("commonIdentifierValue", setup.getInt(commonIdentifierName, 0));
            }
        }

        // A JNDI entry can yield a null Integer through the cast. If either the name or the value
        // is missing, both fields are reset, so no message gets the identifier property.
        if (commonIdentifierName != null && commonIdentifierValue != null) {
            this.commonIdentifierName = commonIdentifierName;
            this.commonIdentifierValue = commonIdentifierValue;
        } else {
            this.commonIdentifierName = null;
            this.commonIdentifierValue = 0;
        }

        // Receives the previous local processor, or null on first construction, so local listeners
        // carry over when the processor is rebuilt.
        this.local = new LocalEventProcessor(setup, this.applicationName, local);

        try {
            if (consumers != null) {
                for (Map.Entry<String, AbstractConsumer> e : consumers.entrySet()) {
                    AbstractConsumer c = e.getValue();

                    // The consumer is recreated under the same key it was registered with in
                    // addListener1.
                    String query = c.mc.getMessageSelector();
                    String key = e.getKey();

                    // Client-acknowledged consumers go back onto the shared CLIENT_ACKNOWLEDGE
                    // session and all others onto the auto-acknowledge consumer session. Selector,
                    // ids, delivery settings and event classes are copied from the old consumer.
                    if (c instanceof AcknowledgeConsumer) {
                        this.consumers.put(key, new AcknowledgeConsumer(this, acknowledgeConsumerSession,
                                c.moduleId, c.pluginId, c.destination, query, !c.topic, c.noLocal,
                                c.deliveryMode, c.priority, c.timeToLive,
                                false, c.classes));
                    } else {
                        this.consumers.put(key, new Consumer(this, this.consumerSession,
                                c.moduleId, c.pluginId, c.destination, query, !c.topic, c.noLocal,
                                c.deliveryMode, c.priority, c.timeToLive,
                                false, c.classes));
                    }
                }
            }

            // JMS delivers nothing to consumers until the connection starts, so starting it last
            // means no message arrives before every rebuilt consumer exists.
            con.start();
        } catch (JMSException e) {
            // JMS and JAXB failures while rebuilding consumers surface as BGException, which
            // aborts construction.
            throw new BGException(e);
        } catch (JAXBException e) {
            throw new BGException(e);
        }

        // отправить события, которые не смогли отправить из-за проблем с подключением к шине
        Event e;
        // unsentQueue is static, so events that publish queued on an earlier instance after a
        // broken connection are drained here in arrival order.
        while ((e = unsentQueue.poll()) != null) {
            publish(e);
        }
    }

    public <E extends Event> void addListener(EventListener<? super E> l, Class<E> clazz) throws BGException {
        addListener(l, clazz, null);
    }

    /**
     * Ids of -1 mean that no moduleId or pluginId term is added to the selector.
     */
    public <E extends Event> void addListener(EventListener<? super E> l, Class<E> clazz, String query) throws BGException {
        addListener(l, clazz, -1, -1, query);
    }

    public <E extends Event> void addListener(EventListener<? super E> l, Class<E> clazz, int moduleId, String query) throws BGException {
        addListener(l, clazz, moduleId, -1, query);
    }

    public <E extends Event> void addListener(EventListener<? super E> l, Class<E> clazz, int moduleId, int pluginId, String query) throws BGException {
        addListener0(l, clazz, moduleId, pluginId, query, false);
    }

    /**
     * Returns true only when an existing listener in the matching consumer was updated in place.
     * Otherwise the listener is added and false is returned.
     */
    public <E extends Event> boolean updateListener(EventListener<? super E> l, Class<E> clazz, int moduleId, int pluginId, String query) throws BGException {
        return addListener0(l, clazz, moduleId, pluginId, query, true);
    }

    public <E extends Event> boolean updateListener(EventListener<? super E> l, Class<E> clazz) throws BGException {
        return updateListener(l, clazz, null);
    }

    public <E extends Event> boolean updateListener(EventListener<? super E> l, Class<E> clazz, String query) throws BGException {
        return updateListener(l, clazz, -1, -1, query);
    }

    public <E extends Event> boolean updateListener(EventListener<? super E> l, Class<E> clazz, int moduleId, String query) throws BGException {
        return updateListener(l, clazz, moduleId, -1, query);
    }

    /**
     * The filter is added only when an id is 0 or more, and moduleId takes precedence over
     * pluginId. Worked example: (5, -1, "a=1") gives "moduleId=5 AND (a=1)". An id of exactly 0
     * adds nothing, but a caller query is still passed through; with (0, -1, "a=1") q stays null
     * and the result is "a=1".
     */
    static String getQuery(int moduleId, int pluginId, String query) {
        // Further cases: (-1, 7, null) gives "pluginId=7", and (-1, -1, q) returns q unchanged.
        if (moduleId >= 0 || pluginId >= 0) {
            String q = null;
            if (moduleId > 0)
                q = "moduleId=" + moduleId;
            else if (pluginId > 0)
                q = "pluginId=" + pluginId;

            if (query == null) {
                query = q;
            } else if (q != null) {
                query = q + " AND (" + query + ")";
            }
        }
        return query;
    }

    /**
     * Builds the same key format that addListener1 and removeListener use. Example: class a.B with
     * (5, -1, null) gives "BG.Event.a.B WHERE moduleId=5".
     */
    public static <E extends Event> String getKey(Class<E> clazz, int moduleId, int pluginId, String query) {
        query = getQuery(moduleId, pluginId, query);

        if (query != null)
            return "BG.Event." + clazz.getName() + " WHERE " + query;
        else
            return "BG.Event." + clazz.getName();
    }

    /**
     * On a thread whose ServerContext is an EventListenerContext, registration runs on a new
     * thread, and this thread waits at most 10 seconds for it. Interruption, an execution failure
     * or a timeout is logged and reported as true.
     */
    private <E extends Event> boolean addListener0(
            final EventListener<? super E> l,
            final Class<E> clazz,
            final int moduleId,
            final int pluginId,
            final String query,
            final boolean update
    ) throws BGException {
        final ServerContext context = (ServerContext) ServerContext.get();
        if (context instanceof EventListenerContext) {
            getLogger().warn("Adding listener in event-processor thread. Change adding to async thread due possible deadlock");
            final CompletableFuture<Boolean> future = new CompletableFuture<>();
            new Thread("ep-add-listener") {
                public void run() {
                    boolean result = false;
                    try {
                        result = addListener1(l, clazz, moduleId, pluginId, query, update);
                    } catch (BGException ex) {
                        logError("error add listener", ex);
                    }
                    // Runs after the catch, so when addListener1 throws BGException the future is
                    // completed with false.
                    future.complete(result);
                }
            }.start();

            try {
                // ждём завершения 10 секунд, потом продолжаем
                return future.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                logError("Timeout adding listener. Possible deadlock, continue thread", ex);
                return true;
            }
        } else {
            return addListener1(l, clazz, moduleId, pluginId, query, update);
        }
    }

    /**
     * Returns false when the QueueEvent listener is skipped, when a listener is added to a local
     * or broker consumer, and after a failed update. It returns true only when
     * consumer.listenerUpdate succeeds.
     */
    private <E extends Event> boolean addListener1(
            final EventListener<? super E> l,
            final Class<E> clazz,
            final int moduleId,
            final int pluginId,
            String query,
            boolean update
    ) throws BGException {
        if (skipQueueEventListeners) {
            if (QueueEvent.class.isAssignableFrom(clazz)) {
                getLogger().warn("skipping add listener for {}", clazz.getName());
                return false;
            }
        }

        lock.lock();
        try {
            if (shutdown)
                throw new BGMessageException("Event processor is shutdown");

            // Local events never reach the broker, so a selector cannot apply to them and is
            // rejected before the local processor is used.
            if (isLocalEvent(clazz)) {
                if (query != null)
                    throw new IllegalArgumentException("Can't apply listener query to local events!");

                return local.addListener(l, clazz, moduleId, pluginId, update);
            }

            // A selector on a pool event is still applied; it is only logged at debug level.
            if (isPoolEvent(clazz) && query != null)
                getLogger().debug("Appling listener query to pool event {}!", clazz);

            try {
                // From here query includes any moduleId or pluginId term, so the key and the
                // consumer selector are built from the same string.
                query = getQuery(moduleId, pluginId, query);

                final String name = "BG.Event." + clazz.getName();
                final String key;
                if (query != null) {
                    key = name + " WHERE " + query;
                } else {
                    key = name;
                }

                AbstractConsumer consumer = getConsumer(clazz, moduleId, pluginId, query, key, name);

                // When update is false, or listenerUpdate finds nothing to replace, control falls
                // through to adding the listener, so an update acts as insert-or-replace.
                if (update && consumer.listenerUpdate((EventListener<Event>) l)) {
                    getLogger().debug("Updated listener {} to {}", l, key);
                    return true;
                } else {
                    getLogger().debug("Add listener {} to {}", l, key);
                    // SystemEventListener instances are placed at the front of the consumer's
                    // listener list; all other listeners are appended.
                    if (l instanceof SystemEventListener) {
                        consumer.listenerAddFirst((EventListener<Event>) l);
                    } else {
                        consumer.listenerAdd((EventListener<Event>) l);
                    }
                }

                return false;
            } catch (JMSException e) {
                throw new BGException(e);
            } catch (JAXBException e) {
                throw new BGException(e);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the consumer already stored for key, or creates one. If two callers race,
     * putIfAbsent keeps the first consumer, and the loser's new consumer is closed and destroyed
     * so its broker resources are released.
     */
    private AbstractConsumer getConsumer(final Class<? extends Event> clazz, final int moduleId, final int pluginId, final String query,
            final String key, final String name) throws JMSException, JAXBException {
        AbstractConsumer consumer = consumers.get(key);
        if (consumer == null) {
            String destination;

            // Example: partitioned class a.b.C listens on "BG.Event.a.b.*.C", with a wildcard
            // segment between the package and the simple name, while other classes use
            // "BG.Event.<class name>".
            if (PartitionedQueueEvent.class.isAssignableFrom(clazz))
                destination = "BG.Event." + clazz.getPackage().getName() + ".*." + clazz.getSimpleName();
            else
                destination = name;


            EventType type = clazz.getAnnotation(EventType.class);
            AbstractConsumer newConsumer;
            // An @EventType with autoAcknowledge false selects a client-acknowledged consumer on
            // the shared CLIENT_ACKNOWLEDGE session; no annotation means auto-acknowledge.
            if (type != null && !type.autoAcknowledge()) {
                newConsumer = new AcknowledgeConsumer(this, acknowledgeConsumerSession, clazz, type, moduleId, pluginId, destination, query, true, false);
            } else {
                newConsumer = new Consumer(this, consumerSession, clazz, type, moduleId, pluginId, destination, query, true, false);
            }

            consumer = consumers.putIfAbsent(key, newConsumer);
            if (consumer == null) {
                consumer = newConsumer;
            } else {
                newConsumer.close();
                newConsumer.destroy();
            }
        }
        return consumer;
    }

    @Deprecated
    AbstractConsumer getConsumer(final Class<? extends Event> clazz, final int moduleId, final int pluginId, String query) throws JMSException, JAXBException {
        query = getQuery(moduleId, pluginId, query);

        final String name = "BG.Event." + clazz.getName();
        final String key;
        if (query != null) {
            key = name + " WHERE " + query;
        } else {
            key = name;
        }

        AbstractConsumer consumer = consumers.get(key);
        if (consumer == null) {
            EventType type = clazz.getAnnotation(EventType.class);
            AbstractConsumer newConsumer;
            if (type != null && !type.autoAcknowledge()) {
                newConsumer = new AcknowledgeConsumer(this, acknowledgeConsumerSession, clazz, type, moduleId, pluginId, name, query, true, false);
            } else {
                newConsumer = new Consumer(this, consumerSession, clazz, type, moduleId, pluginId, name, query, true, false);
            }

            consumer = consumers.putIfAbsent(key, newConsumer);
            if (consumer == null) {
                consumer = newConsumer;
            } else {
                newConsumer.close();
                newConsumer.destroy();
            }
        }

        return consumer;
    }

    /**
     * The consumer is not stored in the consumers map, so the caller owns it and must close it.
     */
    AbstractConsumer newSyncConsumer(final Class<? extends Event> clazz, final int moduleId, final int pluginId, String query)
            throws JMSException, JAXBException
    {
        query = getQuery(moduleId, pluginId, query);

        final String name = "BG.Event." + clazz.getName();

        EventType type = clazz.getAnnotation(EventType.class);
        AbstractConsumer newConsumer;
        if (type != null && !type.autoAcknowledge()) {
            // With the flag set, every client-acknowledged sync consumer gets a new
            // CLIENT_ACKNOWLEDGE session. Otherwise all such consumers share
            // acknowledgeConsumerSyncSession.
            if (syncAcknowledgeFix) {
                Session acknowledgeConsumerSyncSession = con.createSession(false, Session.CLIENT_ACKNOWLEDGE);
                newConsumer = new AcknowledgeConsumer(this, acknowledgeConsumerSyncSession, clazz, type, moduleId, pluginId, name,
                        query, false, true);
            } else {
                newConsumer = new AcknowledgeConsumer(this, acknowledgeConsumerSyncSession, clazz, type, moduleId, pluginId, name,
                        query, false, false);
            }
        } else {
            newConsumer = new Consumer(this, consumerSyncSession, clazz, type, moduleId, pluginId, name,
                query, false, false);
        }

        return newConsumer;
    }

    /**
     * The destination is prefixed with "BG.Event.", so "foo" becomes "BG.Event.foo". The listed
     * classes are handed to the consumer, and the consumer is not registered in the map.
     */
    AbstractConsumer newSyncConsumer(final String destination, final int moduleId, final int pluginId, String query,
            boolean autoAcknowledge, final boolean noLocal, int deliveryMode, int priority, long timeToLive,
            final Class<? extends Event>... clazz)
            throws JMSException, JAXBException
    {
        query = getQuery(moduleId, pluginId, query);
        final String name = "BG.Event." + destination;

        if (!autoAcknowledge) {
            if (syncAcknowledgeFix) {
                Session acknowledgeConsumerSyncSession = con.createSession(false, Session.CLIENT_ACKNOWLEDGE);
                return new AcknowledgeConsumer(this, acknowledgeConsumerSyncSession, moduleId, pluginId, name,
                    query, true, noLocal, deliveryMode, priority, timeToLive, true, clazz);
            } else {
                return new AcknowledgeConsumer(this, acknowledgeConsumerSyncSession, moduleId, pluginId, name,
                    query, true, noLocal, deliveryMode, priority, timeToLive, false, clazz);
            }
        } else {
            return new Consumer(this, consumerSyncSession, moduleId, pluginId, name,
                    query, true, noLocal, deliveryMode, priority, timeToLive, false, clazz);
        }
    }

    /**
     * Unlike newSyncConsumer, this always opens a new session for the consumer, CLIENT_ACKNOWLEDGE
     * or AUTO_ACKNOWLEDGE according to autoAcknowledge. The consumer is not stored in the map.
     */
    AbstractConsumer newConsumer(final String destination, final int moduleId, final int pluginId, String query,
            boolean autoAcknowledge, final boolean noLocal, int deliveryMode, int priority, long timeToLive,
            final Class<? extends Event>... clazz)
            throws JMSException, JAXBException
    {
        query = getQuery(moduleId, pluginId, query);
        final String name = "BG.Event." + destination;

        if (!autoAcknowledge) {
            Session acknowledgeConsumerSyncSession = con.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            return new AcknowledgeConsumer(this, acknowledgeConsumerSyncSession, moduleId, pluginId, name,
                query, true, noLocal, deliveryMode, priority, timeToLive, true, clazz);
        } else {
            Session autoacknowledgeConsumerSyncSession = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
            return new Consumer(this, autoacknowledgeConsumerSyncSession, moduleId, pluginId, name,
                    query, true, noLocal, deliveryMode, priority, timeToLive, true, clazz);
        }
    }

    AbstractConsumer newConsumer(final Class<? extends Event> clazz, final int moduleId, final int pluginId, String query)
            throws JMSException, JAXBException
    {
        query = getQuery(moduleId, pluginId, query);

        final String name = "BG.Event." + clazz.getName();

        EventType type = clazz.getAnnotation(EventType.class);
        AbstractConsumer newConsumer;
        if (type != null && !type.autoAcknowledge()) {
            Session acknowledgeConsumerSyncSession = con.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            newConsumer = new AcknowledgeConsumer(this, acknowledgeConsumerSyncSession, clazz, type, moduleId, pluginId, name,
                    query, false, true);
        } else {
            Session autoacknowledgeConsumerSyncSession = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
            newConsumer = new Consumer(this, autoacknowledgeConsumerSyncSession, clazz, type, moduleId, pluginId, name,
                query, false, true);
        }

        return newConsumer;
    }

    /**
     * With an empty exception set, the listener is removed from every local and broker consumer.
     */
    public void removeListener(EventListener<?> l) throws BGException {
        removeListener(l, Collections.<String>emptySet());
    }

    /**
     * The consumer is looked up without the lock; an unknown key is ignored. An emptied consumer
     * is removed from the map and closed.
     */
    public <E extends Event> void removeListener(EventListener<?> l, Class<E> clazz, int moduleId, String query) throws BGException {
        // Local removal is not limited to clazz: the listener is taken out of every local
        // registration.
        local.removeListener(l, Collections.<String>emptySet());
        // pluginId is fixed at -1, so the key matches registrations made with a moduleId and query
        // only.
        int pluginId = -1;

        query = getQuery(moduleId, pluginId, query);

        final String name = "BG.Event." + clazz.getName();
        final String key;
        if (query != null) {
            key = name + " WHERE " + query;
        } else {
            key = name;
        }

        AbstractConsumer consumer = consumers.get(key);

        if (consumer != null && consumer.listenerRemove(l) && consumer.listenersCount() == 0) {
            consumers.remove(key);
            try {
                consumer.close();
            } catch (JMSException e) {
                throw new BGException(e);
            }
        }
    }

    /**
     * Holds lock for the whole pass. Consumers whose key is in exceptKeys are left alone. A
     * consumer that loses its last listener is removed through the iterator, which
     * ConcurrentHashMap allows during iteration, and is then closed.
     */
    public void removeListener(EventListener<?> l, Collection<String> exceptKeys) throws BGException {
        lock.lock();
        try {
            local.removeListener(l, exceptKeys);
            try {
                for (Iterator<Map.Entry<String, AbstractConsumer>> iter = consumers.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry<String, AbstractConsumer> e = iter.next();
                    AbstractConsumer consumer = e.getValue();

                    if (!exceptKeys.contains(e.getKey())) {
                        if (consumer.listenerRemove(l) && consumer.listenersCount() == 0) {
                            iter.remove();
                            consumer.close();
                        }
                    }
                }
            } catch (JMSException e) {
                throw new BGException(e);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Static and bounded at 65536 entries, so it outlives a failed processor. Its contents are
     * sent by the next constructor, and put blocks while the queue is full.
     */
    private final static LinkedBlockingQueue<Event> unsentQueue = new LinkedBlockingQueue<Event>(65536);

    /**
     * For a PoolEventList, the producer is chosen by the element class it carries, not by the
     * list's own class. The last constructor argument is true for any class that is not a
     * QueueEvent.
     */
    private final Producer getProducer(final Event e) throws JMSException, JAXBException {
        Class<? extends Event> clazz;
        if (e instanceof PoolEventList)
            clazz = ((PoolEventList<?>) e).clazz;
        else
            clazz = (Class<? extends Event>) e.getClass();

        final String name = e.getDestination(clazz);
        Producer producer = producers.get(name);
        if (producer == null) {
            Producer newProducer = new Producer(producerSession, requestMap, responseMap, clazz, name, !QueueEvent.class.isAssignableFrom(clazz));
            producer = producers.putIfAbsent(name, newProducer);
            // As in getConsumer, the producer stored first wins, and a producer created by a
            // concurrent caller is closed.
            if (producer == null) {
                producer = newProducer;
            } else {
                newProducer.close();
            }
        }

        return producer;
    }

    private final static boolean isLocalEvent(final Class<? extends Event> clazz) {
        return LocalEvent.class.isAssignableFrom(clazz);
    }

    private final static boolean isLocalEvent(final Event e) {
        return e instanceof LocalEvent;
    }

    private final static boolean isPoolEvent(final Class<? extends Event> clazz) {
        return PoolEvent.class.isAssignableFrom(clazz);
    }

    /**
     * Nothing is sent now; publish runs only when the handler commits, so an uncommitted unit of
     * work publishes nothing.
     */
    public final void publishAfterCommit(final CommitableHandler context, final Event e) {
        context.addCommitable(new Commitable() {
            @Override
            public final void commit() throws Exception {
                publish(e);
            }
        });
    }

    public final void publishAfterCommit(final Event e) {
        // When the current thread has no CommitableHandler, nothing is registered and the event is
        // not published.
        CommitableHandler commitableHandler = ThreadContext.get(CommitableHandler.class);

        if (commitableHandler != null) {
            commitableHandler.addCommitable(new Commitable() {
                @Override
                public final void commit() throws Exception {
                    publish(e);
                }
            });
        }
    }

    /**
     * Steps run in order: pick the producer, build the message, stamp the common identifier, let
     * the event add its own properties, set "bg:app", send, then pass the event to
     * MQEventProcessor. Because "bg:app" is set after prepareMessage, the event cannot override
     * it.
     */
    public final void publish(final Event event) throws BGException {
        if (isLocalEvent(event))
            throw new IllegalArgumentException("Can't publish local events(" + event.getClass().getName() + ")! Use request()");

        BGNestedContext.push("mq");
        getLogger().debug("Publish: {}", event);
        try {
            final Producer producer = getProducer(event);

            Message message = producer.createMessage(event);

            if (commonIdentifierName != null) {
                message.setIntProperty(commonIdentifierName, commonIdentifierValue);
            }

            event.prepareMessage(message);
            message.setStringProperty("bg:app", applicationName);

            producer.send(message);

            // событие, для которого настроена публикация, передаётся и во внешний сервер MQ
            MQEventProcessor.getInstance().publish(event);
        } catch (JMSException ex) {
            // Only a JMSException whose cause is EOFException is treated as a lost connection; the
            // event is queued for the next constructor. Any other failure is wrapped in
            // BGException.
            if (ex.getCause() instanceof EOFException) {
                getLogger().warn("There is problem with MQ connection! " + ex.getMessage());
                try {
                    getLogger().debug("Add event to wait queue...");
                    unsentQueue.put(event);
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logError("interrupted exception", e);
                }
            } else {
                throw new BGException(ex);
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        } finally {
            // Pops the "mq" context pushed above on every path, including the exception paths.
            BGNestedContext.pop();
        }
    }

    /**
     * Source of the 16 random bytes turned into each request's correlation id.
     */
    private final Random random = new Random();
    /**
     * Both maps are passed to every Producer and keyed by correlation id. request and requestAsync
     * remove the id from both maps when they fail.
     */
    private final ConcurrentMap<String, Message> responseMap = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Object> requestMap = new ConcurrentHashMap<>();
    static {
        // Registered once, when EventProcessor is initialised. At shutdown it closes the holder's
        // instance when that is non-null; Thread.interrupted clears the interrupt flag before the
        // error is logged.
        Shutdown.addOnShutdown(new Shutdown.OnShutdown() {
            @Override
            public void onShutdown() {
                final EventProcessor processor = EventProcessor.InstanceHolder.processor;
                if (processor != null) {
                    try {
                        processor.shutdown();
                    } catch (JMSException e) {
                        BGLogger.error(e);
                    } catch (InterruptedException e) {
                        Thread.interrupted();
                        BGLogger.error(e);
                    }
                }
            }
        });
    }

    @SuppressWarnings({ "unchecked" })
    public final <Q extends QueueEvent> Q request(final Q e) throws BGException {
        Q result = request(e, 0);
        processError(result);
        return result;
    }

    /**
     * A null, non-error or blank-error event passes through without an exception.
     */
    private void processError(Event e) throws BGException {
        if (e instanceof ErrorReturnableEvent) {
            String error = ((ErrorReturnableEvent) e).getError();

            if (Utils.notBlankString(error)) {
                throw new BGMessageException(error);
            }
        }
    }

    @SuppressWarnings({ "unchecked" })
    public final <Q extends Event> Q request(final Q e, final long timeout) throws EventProcessorException {
        // Local events are answered by the local processor and never touch the broker or the
        // logging context.
        if (isLocalEvent(e))
            return local.request(e);

        BGNestedContext.push("mq");
        getLogger().debug("Request, timeout {} : {}", new Object[] {timeout, e});

        String correlationId = null;
        try {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            correlationId = Utils.bytesToHexString(bytes);

            final Producer producer = getProducer(e);
            Message message = producer.createMessage(e);

            if (commonIdentifierName != null) {
                message.setIntProperty(commonIdentifierName, commonIdentifierValue);
            }

            e.prepareMessage(message);
            message.setStringProperty("bg:app", applicationName);
            // Replies go to the producer's reply queue, and the correlation id lets the producer
            // match a reply to this request.
            message.setJMSReplyTo(producer.replyQueue);
            message.setJMSCorrelationID(correlationId);

            // A positive timeout always waits on the broker, even when no consumer exists. Without
            // a timeout, a producer with no consumers returns the caller's own event object
            // instead of blocking.
            if (timeout > 0)
                return (Q) producer.request(correlationId, message, timeout);
            else if (!producer.hasConsumers()) {
                // никто не обрабатывает запрос (например, модуль не установлен) - событие возвращается без изменений
                getLogger().warn("No listener for request, event returned unchanged: {}", e);
                return e;
            }
            else
                return (Q) producer.request(correlationId, message);
        } catch (Exception ex) {
            // The correlation id is set before anything else can fail, so any exception clears its
            // entries from both maps.
            if (correlationId != null) {
                requestMap.remove(correlationId);
                responseMap.remove(correlationId);
            }
            throw new EventProcessorException(ex);
        } finally {
            BGNestedContext.pop();
        }
    }

    public <Q extends Event> Future<Q> requestAsync(final Q e, final long timeout) throws EventProcessorException {
        // The assert only runs when assertions are enabled, so in normal runs a non-positive
        // timeout is passed on to the producer.
        assert timeout > 0;

        if (isLocalEvent(e))
            throw new IllegalArgumentException("Can't requestAsync local events! Use request()");

        BGNestedContext.push("mq");
        String correlationId = null;
        try {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            correlationId = Utils.bytesToHexString(bytes);

            final Producer producer = getProducer(e);
            Message message = producer.createMessage(e);

            if (commonIdentifierName != null) {
                message.setIntProperty(commonIdentifierName, commonIdentifierValue);
            }

            e.prepareMessage(message);
            message.setStringProperty("bg:app", applicationName);
            message.setJMSReplyTo(producer.replyQueue);
            message.setJMSCorrelationID(correlationId);

            return producer.requestAsync(correlationId, message, timeout);
        } catch (Exception ex) {
            if (correlationId != null) {
                requestMap.remove(correlationId);
                responseMap.remove(correlationId);
            }
            throw new EventProcessorException(ex);
        } finally {
            BGNestedContext.pop();
        }
    }

    static class InstanceHolder {
        /**
         * Holder idiom: the JVM initialises this class on first access, so the processor is built
         * once, on the first getInstance call, and class initialisation makes that step
         * thread-safe.
         */
        static final EventProcessor processor = EventProcessor.newInstance((EventProcessor) null);
    }

    /**
     * Runs the task on its own thread and waits in 4-second slices, logging each timeout, with no
     * overall limit. Any other failure returns null, and the callable itself also returns null
     * when it fails.
     */
    private static EventProcessor newInstance(FutureTask<EventProcessor> task) {
        new Thread(task, "EventProcessor-init").start();

        Logger logger = LoggerFactory.getLogger("EventProcessor");
        while (true) {
            try {
                return task.get(4, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                logger.error("Problem with MQ connection! Timeout connecting to the MQ broker!");
            } catch (Exception e) {
                logger.error("Problem with MQ?", e);
                return null;
            }
        }
    }

    /**
     * The callable looks up "mq/connectionFactory" in the JNDI environment. The connection's
     * exception listener calls onFault and then logs. Any Throwable is logged and turned into a
     * null processor.
     */
    private static EventProcessor newInstance(final EventProcessor eventProcessor) {
        FutureTask<EventProcessor> task = new FutureTask<>(new Callable<EventProcessor>() {
            Logger logger = LoggerFactory.getLogger("EventProcessor");

            public EventProcessor call() throws Exception {
                BGNestedContext.push("mq");
                try {
                    final Context ctx = Setup.getEnvironment();

                    ConnectionFactory connectionFactory = (ConnectionFactory) ctx.lookup("mq/connectionFactory");

                    return newInstance0(eventProcessor, connectionFactory, new ExceptionListener() {
                        public void onException(JMSException ex) {
                            onFault();
                            logger.error("exception event", ex);
                        }
                    });
                } catch (Throwable t) {
                    // A failure caused by EOFException also calls onFault before logging.
                    if (t.getCause() instanceof EOFException) {
                        onFault();
                    }

                    BGNestedContext.push("");
                    try {
                        logger.error("exception init", t);
                    } finally {
                        BGNestedContext.pop();
                    }
                    return null;
                } finally {
                    BGNestedContext.pop();
                }
            }
        });

        return newInstance(task);
    }

    /**
     * If the Setup lookup fails, threadCount stays 0, so no executor is created, and the queue
     * stays at 8. Otherwise event.process.thread.count defaults to 1 and
     * event.process.thread.queue to 8. All five sessions are non-transacted.
     */
    private static EventProcessor newInstance0(EventProcessor eventProcessor,
            ConnectionFactory connectionFactory, ExceptionListener exceptionListener) throws JMSException, BGException
    {
        Logger logger = LoggerFactory.getLogger("EventProcessor");
        logger.info("Init EventProcessor MQ connection factory...");

        Setup setup = null;
        int threadCount = 0;
        int threadQueue = 8;

        try {
            Context ctx = Setup.getEnvironment();
            setup = (Setup) ctx.lookup("Setup");
            threadCount = setup.getInt("event.process.thread.count", 1);
            threadQueue = setup.getInt("event.process.thread.queue", 8);
        } catch (NamingException e) {
            logger.error("error init event processor", e);
        }

        final Connection con = connectionFactory.createConnection();
        if (exceptionListener != null) {
            con.setExceptionListener(exceptionListener);
        }

        final Session producerSession = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
        final Session consumerSession = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
        final Session acknowledgeConsumerSession = con.createSession(false, Session.CLIENT_ACKNOWLEDGE);

        final Session consumerSyncSession = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
        final Session acknowledgeConsumerSyncSession = con.createSession(false, Session.CLIENT_ACKNOWLEDGE);

        boolean skipQueueEventListeners = setup.get("no.event.process", null) != null;

        // Rebuilding from an existing processor reuses its consumers map and local processor, so
        // registered consumers and local listeners carry over to the new connection.
        if (eventProcessor != null) {
            return new EventProcessor(setup, con,
                    producerSession, consumerSession, acknowledgeConsumerSession,
                    consumerSyncSession, acknowledgeConsumerSyncSession,
                    threadCount, threadQueue,
                    eventProcessor.consumers, eventProcessor.local,
                    skipQueueEventListeners);
        } else {
            return new EventProcessor(setup, con,
                    producerSession, consumerSession, acknowledgeConsumerSession,
                    consumerSyncSession, acknowledgeConsumerSyncSession,
                    threadCount, threadQueue, null, null,
                    skipQueueEventListeners);
        }
    }

    private static void onFault() {

    }

    /**
     * Flattens the event classes of every consumer. A class registered under several selectors
     * appears once for each consumer.
     */
    public List<Class<? extends Event>> getListeningEvents() {
        List<Class<? extends Event>> events = new ArrayList<Class<? extends Event>>();
        for (final AbstractConsumer c : consumers.values()) {
            Collections.addAll(events, c.classes);
        }
        return events;
    }

    /**
     * Same flattening, keeping only QueueEvent subclasses.
     */
    public List<Class<? extends Event>> getListeningQueueEvents() {
        List<Class<? extends Event>> events = new ArrayList<Class<? extends Event>>();
        for (final AbstractConsumer c : consumers.values()) {
            for (Class<? extends Event> clazz : c.classes) {
                if (QueueEvent.class.isAssignableFrom(clazz))
                    events.add(clazz);
            }
        }
        return events;
    }

    /**
     * One EventKey per class per broker consumer, with the consumer's ids and selector, followed
     * by the keys reported by the local processor.
     */
    public List<EventKey> getListeningEventKeys() {
        List<EventKey> events = new ArrayList<EventKey>();
        for (final AbstractConsumer c : consumers.values()) {
            for (final Class<? extends Event> clazz : c.classes) {
                EventKey key = new EventKey(clazz, c.moduleId, c.pluginId, c.query);
                events.add(key);
            }
        }
        events.addAll(local.getListeningEventKeys());
        return events;
    }

    /**
     * The first call blocks until the broker connection is built or fails, and it returns null
     * when construction failed.
     */
    public final static EventProcessor getInstance() {
        return EventProcessor.InstanceHolder.processor;
    }

    /**
     * The moduleId filters the publisher, and pluginId is always -1. The overload below also
     * passes capacity and delay.
     */
    public <E extends PoolEvent> PoolEventPublisher<E> newPoolEventPublisher(Class<E> clazz, final int moduleId) {
        return new PoolTopicEventPublisher<E>(this, clazz, moduleId, -1);
    }

    public <E extends PoolEvent> PoolEventPublisher<E> newPoolEventPublisher(Class<E> clazz, final int moduleId, int capacity, long delay) {
        return new PoolTopicEventPublisher<E>(this, clazz, moduleId, -1, capacity, delay);
    }

    /**
     * Queue variant of the pool publisher, with the same -1 pluginId and an overload that adds
     * capacity and delay.
     */
    public <E extends PoolQueueEvent> PoolEventPublisher<E> newPoolQueueEventPublisher(Class<E> clazz, final int moduleId) {
        return new PoolQueueEventPublisher<E>(this, clazz, moduleId, -1);
    }

    public <E extends PoolQueueEvent> PoolEventPublisher<E> newPoolQueueEventPublisher(Class<E> clazz, final int moduleId, int capacity, long delay) {
        return new PoolQueueEventPublisher<E>(this, clazz, moduleId, -1, capacity, delay);
    }

    /**
     * Sets the flag first under lock, so a blocked addListener1 fails once it gets the lock. Every
     * consumer is then removed and closed, the executor is told to stop, and the three listed
     * sessions are closed.
     */
    public void shutdown() throws JMSException, InterruptedException {
        lock.lock();
        try {
            shutdown = true;
            getLogger().info("Shutdown EventProcessor...");
            for (Iterator<AbstractConsumer> iter = consumers.values().iterator(); iter.hasNext(); ) {
                AbstractConsumer consumer = iter.next();
                iter.remove();
                consumer.close();
            }
            final ExecutorService executor = this.executor;
            if (executor != null) {
                executor.shutdown();
                executor.awaitTermination(0, TimeUnit.SECONDS);
            }

            producerSession.close();
            consumerSession.close();
            acknowledgeConsumerSession.close();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A module is queried when its name or its id matches. Each query runs in a new ServerContext,
     * with its own ConnectionSet, pushed on the thread context and committed; a failure is logged
     * and the next module is tried. Plugins are consulted only when no module returned a non-null
     * result.
     */
    public Map<String, Object> doCrossComponentQuery(String componentName, int componentId, String componentOperation, Object... params) throws Exception {
        Map<String, Object> result = new HashMap<>();
        boolean needPlugin = true;

        for (BGModule bgModule : ModuleCache.getInstance().getModulesList()) {
            String moduleName = bgModule.getInstalledModule().getName();
            if (!moduleName.equals(componentName) && bgModule.getId() != componentId)
                continue;

            String packageServer = bgModule.getInstalledModule().getPackageServer();

            final ServerContext newContext = new ServerContext(setup, ConnectionSet.newInstance(setup, false), componentId, 0);
            final ThreadContext parentContext = ThreadContext.push(newContext);
            try {
                Object object = doCrossComponentQuery(packageServer, componentOperation, params);

                if (object != null) {
                    result.put(moduleName + ":" + bgModule.getId(), object);
                    needPlugin = false;

                    // With componentId above 0 the loop stops at the first non-null result. With 0
                    // or less, every matching module is queried, and results are keyed "name:id".
                    if (componentId > 0) {
                        newContext.commit();
                        break;
                    }
                }

                newContext.commit();
            } catch (Exception ex) {
                logError(ex);
            } finally {
                // Restores the parent context whether the query succeeded or failed, so the next
                // module starts from the caller's context.
                ThreadContext.pop(newContext, parentContext);
            }
        }

        if (!needPlugin)
            return result;

        // Only a plugin whose name equals componentName is tried, and the first non-null result is
        // stored under the plugin name.
        for (Map.Entry<String, BGPluginServer> plugin : BGPluginManagerServer.getManager().getPluginsMap().entrySet()) {
            String pluginName = plugin.getKey();
            if (!pluginName.equals(componentName))
                continue;

            String packageServer = plugin.getValue().getPackServer();
            Object object = doCrossComponentQuery(packageServer, componentOperation, params);

            if (object != null) {
                result.put(pluginName, object);
                break;
            }
        }

        return result;
    }

    /**
     * Loads "<packageServer>.CrossComponentHandler", creates it with its public no-argument
     * constructor and calls the public method named componentOperation. Params must be non-null,
     * because their runtime classes select the method, and getMethod needs exact types, so an
     * Integer argument does not match an int parameter.
     */
    private Object doCrossComponentQuery(String packageServer, String componentOperation, Object... params) throws Exception {
        Class<?> moduleHadlerClass = Class.forName(packageServer + ".CrossComponentHandler");
        Object object = moduleHadlerClass.getConstructor().newInstance();
        Class<?>[] paramClass = new Class<?>[params.length];
        for (int i = 0; i < params.length; i++) {
            paramClass[i] = params[i].getClass();
        }
        Method method = moduleHadlerClass.getMethod(componentOperation, paramClass);
        if (method != null) {
            return method.invoke(object, params);
        }
        return null;
    }

}
