/*
 * Delivers in-process events synchronously to listeners registered under a key of event class,
 * module id and plugin id. addListener and removeListener maintain a concurrent map from keys to
 * copy-on-write listener lists. request looks up the event's exact key, then the keys with the
 * module or the plugin set to -1, and calls every listener found on the caller's thread. Listeners
 * run inside a fresh EventListenerThreadContext built from the caller's ServerContext. A new
 * processor can take over the map of an older one, so registrations survive the replacement.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Процессор локальных событий.
 * 
 */
final class LocalEventProcessor extends BGLogger
{
    private final Setup setup;

    private final String applicationName;

    /**
     * Copy-on-write lists let request iterate a snapshot while listeners are added or removed
     * concurrently.
     */
    final ConcurrentMap<LocalEventKey, CopyOnWriteArrayList<EventListener<? super Event>>> local;

    static class LocalEventKey
    {
        final Class<? extends Event> clazz;
        final int moduleId;
        final int pluginId;

        /**
         * Cached text of toString, which takes no part in equals or hashCode.
         */
        private String toString = null;

        public LocalEventKey(Class<? extends Event> clazz, int moduleId, int pluginId)
        {
            this.clazz = clazz;
            this.moduleId = moduleId;
            this.pluginId = pluginId;
        }

        /**
         * Хеш вычисляется только по классу события.
         */
        @Override
        public final int hashCode()
        {
            // Equal keys always share a class, so this stays consistent with equals. Keys that
            // differ only in their ids land in the same bucket.
            return clazz.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if(this == obj)
            {
                return true;
            }
            if(obj instanceof LocalEventKey)
            {
                final LocalEventKey other = (LocalEventKey)obj;
                return clazz.equals(other.clazz)
                        && moduleId == other.moduleId
                        && pluginId == other.pluginId;
            }
            return false;
        }

        @Override
        public String toString()
        {
            if (toString == null)
            {
                // This text is what removeListener matches against its exceptKeys, so its format
                // must stay in step with the names callers pass there.
                String query = EventProcessor.getQuery (moduleId, pluginId, null);
                if (query != null)
                {
                    toString = "BG.LocalEvent." + clazz.getName() + " WHERE " + query;
                }
                else
                {
                    toString = "BG.LocalEvent." + clazz.getName();
                }
            }
            return toString;
        }
    }

    public LocalEventProcessor(Setup setup, String applicationName, LocalEventProcessor old) {
        this.setup = setup;
        this.applicationName = applicationName;
        // Reusing the old map keeps the listeners that were registered before this processor
        // replaced it.
        if (old != null)
            local = old.local;
        else
            local = new ConcurrentHashMap<> ();
    }

    /**
     * Добавляет слушателя модульных локальных событий.
     * 
     * @param l
     *            слушатель локальных событий
     * @param clazz
     *            целевой класс событий, с которыми может работать слушатель
     * @param update
     * @return
     *      заменен ли обработчик новым экземпляром
     * @throws BGException
     */
    <E extends Event> boolean addListener(EventListener<? super E> l, Class<E> clazz, int moduleId, int pluginId, boolean update) throws BGException
    {
        if(getLogger().isDebugEnabled())
        {
            getLogger().debug("addListener for {}", clazz.getName());
        }
        final LocalEventKey key = new LocalEventKey(clazz, moduleId, pluginId);
        CopyOnWriteArrayList<EventListener<? super Event>> listeners = local.get(key);
        if(listeners == null)
        {
            final CopyOnWriteArrayList<EventListener<? super Event>> newList = new CopyOnWriteArrayList<EventListener<? super Event>>();
            // putIfAbsent settles a race between two first registrations for the same key. The
            // loser adopts the winner's list, so a key never ends up with two lists.
            listeners = local.putIfAbsent(key, newList);
            if(listeners == null)
            {
                listeners = newList;
            }
        }
        if(update)
        {
            // With update set, a listener equal to l is replaced in place and true is returned.
            // Otherwise, or when none matches, l is appended, so without update the same listener
            // can be registered twice.
            final int index = listeners.indexOf(l);
            if(index >= 0)
            {
                if(getLogger().isDebugEnabled())
                {
                    getLogger().debug("Updating listener " + l + " to " + key);
                }
                listeners.set(index, (EventListener) l);
                return true;
            }
        }
        getLogger().debug("Add listener {} to {}, map size: {}", l, key, local.size());
        listeners.add((EventListener) l);
        return false;
    }

    /**
     * Удаляет слушателя локальных событий из всех ключей, кроме перечисленных в exceptKeys.
     * 
     * @param l
     * @param exceptKeys
     * @throws BGException
     */
    void removeListener(EventListener<?> l, Collection<String> exceptKeys) throws BGException
    {
        final Iterator<Map.Entry<LocalEventKey, CopyOnWriteArrayList<EventListener<? super Event>>>> iter = local.entrySet().iterator();
        while (iter.hasNext ())
        {
            final Map.Entry<LocalEventKey, CopyOnWriteArrayList<EventListener<? super Event>>> e = iter.next ();
            CopyOnWriteArrayList<EventListener<? super Event>> listeners = e.getValue ();
            // Keys named in exceptKeys are left alone. Elsewhere l is removed, and an entry whose
            // list became empty is dropped from the map.
            if (!exceptKeys.contains (e.getKey ().toString ()) && listeners.remove (l) && listeners.size () == 0)
            {
                iter.remove ();
            }
        }
    }

    /**
     * Возвращает запрошенное событие с точки зрения исполнения. Если произошла ошибка, она выбрасывается как исключение.
     * 
     * Уведомляет слушателей с точным ключом, а также слушателей без привязки к модулю и без привязки к плагину.
     * 
     * @param e
     *            запрошенное событие
     * @return
     *      запрошенное событие
     * @throws EventProcessorException
     */
    <E extends Event> E request(final E e) throws EventProcessorException
    {
        if (getLogger ().isDebugEnabled ())
        {
            getLogger ().debug ("Event request: {}", e);
        }

        // Example: an event with module 3 and plugin 5 is offered to keys (3,5), (-1,5) and
        // (3,-1), and listeners under (-1,-1) are not reached. A negative module or plugin id
        // skips the matching wildcard lookup.
        LocalEventKey key = new LocalEventKey(e.getClass (), e.getModuleId (), e.getPluginId ());
        request0(e, key);

        if (e.getModuleId () >= 0)
        {
            LocalEventKey key2 = new LocalEventKey(e.getClass (), -1, e.getPluginId ());
            request0(e, key2);
        }

        if (e.getPluginId () >= 0)
        {
            LocalEventKey key2 = new LocalEventKey(e.getClass (), e.getModuleId (), -1);
            request0(e, key2);
        }

        return e;
    }

    private <E extends Event> void request0(final E e, final LocalEventKey key) throws EventProcessorException
    {
        // Keys without listeners return quietly, so the ServerContext check below applies only
        // when someone is listening.
        final List<EventListener<? super Event>> listeners = local.get(key);
        if(listeners != null)
        {
            final ThreadContext parent = ThreadContext.get();
            if(parent instanceof ServerContext)
            {
                // One context is created per key and shared by all of that key's listeners.
                final EventListenerThreadContext ctx = new EventListenerThreadContext((ServerContext) parent, applicationName);
                try
                {
                    for(EventListener<? super Event> l : listeners)
                    {
                        // The first listener that throws stops the remaining listeners. Because
                        // the exception propagates out of request, the remaining keys are skipped
                        // too.
                        l.notify(e, ctx);
                    }
                }
                catch (Exception ex)
                {
                    throw new EventProcessorException(ex);
                }
            }
            else
            {
                throw new EventProcessorException("Local event must be generated in ServerContext!");
            }
        }
    }

    /**
     * Возвращает сведения о зарегистрированных обработчиках событий.
     * 
     * @return
     */
    public List<EventKey> getListeningEventKeys()
    {
        final List<EventKey> events = new ArrayList<EventKey>();
        for (LocalEventKey c : local.keySet())
            events.add(new EventKey(c.clazz, c.moduleId, c.pluginId, null));
        return events;
    }
}
