package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.model.IdTitle;

/**
 * Базовая реализация кеша справочника.
 * <p>
 * При обновлении элемента справочника срабатывает соответствующее событие
 * и обновляет кеш (в режиме realtime).
 *
 * @param <K>
 * @param <V>
 */
public abstract class ReferenceValueDirectory<K extends IdTitle, V> {

    private static final Logger log = LogManager.getLogger();

    /**
     * Entries are never removed, so items deleted from the database keep their last value.
     * AtomicReference holders stay the same across reloads, so refs from getRef see new values.
     */
    private final ConcurrentMap<Integer, AtomicReference<V>> map = new ConcurrentHashMap<>();

    /**
     * Переинициализирует справочник при изменении его элементов в модуле.
     */
    final class ModifiedListener implements EventListener<DirectoryItemModifiedEvent<?>> {
        final Class<K> clazz;
        final int moduleId;

        public ModifiedListener(Class<K> clazz, int moduleId) {
            this.clazz = clazz;
            this.moduleId = moduleId;
        }

        @Override
        public void notify(DirectoryItemModifiedEvent<?> e, EventListenerContext ctx) throws Exception {
            // Only events for this module reload the directory; each reload reads the whole list.
            if (moduleId == e.getModuleId()) {
                log.info("Reinit directory moduleId: " + moduleId + "; class: " + clazz.getName());
                init(ctx.getConnection(), moduleId, clazz);
            }
        }

        @Override
        public String toString() {
            return "Directory" + clazz.getSimpleName() + "ModifiedListener@" + System.identityHashCode(this);
        }
    }

    /**
     * Даже при отключенном режиме realtime нужно вызвать
     * {@link #init} один раз в своих реализациях
     *
     * @param realtime
     * @param con
     * @param moduleId
     * @param clazz
     * @throws BGException
     */
    public ReferenceValueDirectory(boolean realtime, Connection con, final int moduleId, final Class<K> clazz)
            throws BGException {
        DirectoryItem directoryItem = clazz.getAnnotation(DirectoryItem.class);
        // Fails before any thread starts; the annotation supplies the event class to listen for.
        if (directoryItem == null) {
            throw new IllegalArgumentException("Annotation DirectoryItem not found!");
        }

        if (realtime) {
            // регистрация слушателя в отдельном потоке
            new Thread("ReferenceValueDirectory-init") {
                @Override
                public void run() {
                    try {
                        EventProcessor.getInstance().addListener(new ModifiedListener(clazz, moduleId), directoryItem.eventClass(), moduleId,
                                null);
                    } catch (BGException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }.start();
        }
    }

    /**
     * Вызывается после загрузки списка, по умолчанию вызывает {@link #onUpdate(List)}.
     *
     * @param con
     * @param moduleId
     * @param list
     * @throws Exception
     */
    protected void onUpdate(final Connection con, final int moduleId, List<K> list) throws Exception {
        onUpdate(list);
    }

    protected void onUpdate(List<K> list) throws BGException {
    }

    /**
     * Загружает справочник и обновляет кеш.
     *
     * @param con
     * @param moduleId
     * @param clazz
     * @throws Exception
     */
    protected void init(Connection con, final int moduleId, final Class<K> clazz) throws Exception {
        Directory<K> directory = ServerDirectoryFactory.newDirectory(null, clazz, con, moduleId, false);
        List<K> list = directory.list();
        // Subclass hooks run before the map is updated, so they can still read the previous
        // values.
        onUpdate(con, moduleId, list);
        directoryUpdate(con, moduleId, map, list);
    }

    /**
     * Создает новое значение при обновлении справочника.
     *
     * @param con
     * @param moduleId
     * @param value
     * @return
     */
    protected V newValue(final Connection con, final int moduleId, K value) {
        return newValue(value);
    }

    /**
     * Создает новое значение при обновлении справочника.
     *
     * @param value
     * @return
     */
    protected abstract V newValue(K value);

    private void directoryUpdate(final Connection con, final int moduleId, ConcurrentMap<Integer, AtomicReference<V>> map,
                                 List<K> list) throws BGException {
        for (K k : list) {
            V newValue = newValue(con, moduleId, k);
            AtomicReference<V> ref = map.get(k.getId());
            if (ref == null) {
                AtomicReference<V> newRef = new AtomicReference<>(newValue);
                // Another thread may have inserted the same id meanwhile; that thread's holder
                // wins and receives the value.
                ref = map.putIfAbsent(k.getId(), newRef);
                if (ref == null) {
                    ref = newRef;
                    continue;
                }
                ref.set(newValue);
                continue;
            }
            ref.set(newValue);
        }
    }

    public V get(int id) throws BGException {
        AtomicReference<V> ref = map.get(id);
        return ref != null ? ref.get() : null;
    }

    public AtomicReference<V> getRef(int id) {
        return map.get(id);
    }

    public List<V> list() {
        List<V> result = new ArrayList<V>();
        for (AtomicReference<V> ref : map.values()) {
            // Null values are skipped, so the result may be shorter than the map.
            V v = ref.get();
            if (v != null) {
                result.add(v);
            }
        }
        return result;
    }
}
