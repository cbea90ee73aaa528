/*
 * Passes every directory call straight to the backend with no caching. After each update or delete
 * it increments the module's version counter and publishes a modification event. The counter is
 * the AtomicLong returned by info.getVersion at construction and is kept for the life of the view.
 * Writes read the old item first so that the event carries before and after values.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

/**
 * Серверное представление справочника. Не реализует кеширование.
 */
class ServerDirectoryView<K extends Id> implements Directory<K> {
    private final ServerDirectoryInfo<K> info;
    private final int moduleId;
    private final ServerContext context;
    private final Directory<K> service;
    private final AtomicLong version;

    public ServerDirectoryView(ServerContext context, ServerDirectoryInfo<K> info, int moduleId, Directory<K> service) throws BGException {
        this.info = info;
        this.moduleId = moduleId;
        this.context = context;
        this.service = service;
        this.version = info.getVersion(moduleId);
    }

    @Override
    public K get(int id) throws BGException {
        return service.get(id);
    }

    @Override
    public K get(String title) throws BGException {
        return service.get(title);
    }

    @Override
    public List<K> list() throws Exception {
        return service.list();
    }

    @Override
    public void update(K k) throws Exception {
        K oldValue = service.get(k.getId());
        service.update(k);
        fireModified(oldValue, k);
    }

    @Override
    public int delete(int id) throws Exception {
        K oldValue = service.get(id);
        int result = service.delete(id);
        fireModified(oldValue, null);
        return result;
    }

    private void fireModified(K oldValue, K newValue) throws BGException {
        // The counter is bumped on every write before the event is created, even when no event is
        // built.
        version.incrementAndGet();
        DirectoryItemModifiedEvent<?> modifiedEvent = info.newModifiedEvent(moduleId, context.getUserId(), oldValue, newValue);
        if (modifiedEvent != null) {
            context.publishAfterCommit(modifiedEvent);
        }
    }
}
