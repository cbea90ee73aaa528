/*
 * Wraps another Directory: reads are passed straight through, while update and delete first record
 * a change and then delegate. The change is recorded by incrementing a per-class counter in the
 * static versionMap, which is shared by every view of the same class regardless of module. A
 * PropertyChangeEvent is then sent to the listener, with the class as source and the module id as
 * both old and new value.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common.bean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

/**
 * Отображение справочника, которое при изменении списка
 * увеличивает версию справочника в {@link #versionMap}
 * и рассылает PropertyChangeEvent слушателю.
 */
class DirectoryView<K extends IdTitle> implements Directory<K> {

    /**
     * @see #modified
     */
    final static ConcurrentMap<Class<? extends IdTitle>, AtomicLong> versionMap = new ConcurrentHashMap<>();

    private final Class<? extends IdTitle> clazz;
    private final int moduleId;
    private final Directory<K> support;
    private final PropertyChangeListener listener;

    public DirectoryView(Class<? extends IdTitle> clazz, int moduleId, Directory<K> support,
                         PropertyChangeListener listener) {
        this.clazz = clazz;
        this.moduleId = moduleId;
        this.support = support;
        this.listener = listener;
    }

    /**
     * Увеличивает версию справочника и уведомляет слушателя.
     *
     * @param clazz
     */
    protected long modified(Class<? extends IdTitle> clazz) {
        // Lazily creates the counter; putIfAbsent makes racing callers share one AtomicLong, so
        // the first change of a class returns 1.
        AtomicLong version = versionMap.get(clazz);
        if (version == null) {
            AtomicLong newVersion = new AtomicLong();
            version = versionMap.putIfAbsent(clazz, newVersion);
            if (version == null) {
                version = newVersion;
            }
        }

        long result = version.incrementAndGet();

        // The listener is called directly, so the event is delivered even though its old and new
        // values are equal.
        listener.propertyChange(new PropertyChangeEvent(clazz, "directory", moduleId, moduleId));

        return result;
    }

    @Override
    public int delete(int id) throws Exception {
        // The version bump and notification happen before support.delete, so they still occur if
        // the delete throws.
        modified(clazz);

        return support.delete(id);
    }

    @Override
    public void update(K k) throws Exception {
        modified(clazz);

        support.update(k);
    }

    @Override
    public K get(int id) throws BGException {
        return support.get(id);
    }

    @Override
    public K get(String title) throws BGException {
        return support.get(title);
    }

    @Override
    public List<K> list() throws Exception {
        return support.list();
    }
}
