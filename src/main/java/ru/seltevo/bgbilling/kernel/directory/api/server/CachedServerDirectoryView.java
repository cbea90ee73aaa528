/*
 * Wraps a directory backend with a CachedDirectory so that reads and writes go through the cache,
 * and announces each change. Every call hands the backend to the cache, which decides when to
 * reach it. update and delete first read the current item, then write, then build a modification
 * event from the old and new values for the module and the current user. The event is published
 * through the context only when info actually builds one.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.CachedDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

/**
 * Серверное представление справочника. Реализует кеширование.
 */
class CachedServerDirectoryView<K extends Id> implements Directory<K> {
    private final ServerDirectoryInfo<K> info;
    private final int moduleId;
    private final ServerContext context;
    private final Directory<K> service;
    private final CachedDirectory<K> cache;

    public CachedServerDirectoryView(ServerContext context, ServerDirectoryInfo<K> info, int moduleId, Directory<K> service, boolean cached) throws BGException {
        this.info = info;
        this.moduleId = moduleId;
        this.context = context;
        this.service = service;
        // When cached, the view uses the cache kept by info for this module. Otherwise each view
        // gets its own CachedDirectory with a fresh version counter starting at zero.
        if (cached) {
            this.cache = info.getCache(moduleId);
        } else {
            this.cache = new CachedDirectory<K>(new AtomicLong());
        }
    }

    @Override
    public K get(int id) throws BGException {
        try {
            // Any failure, checked or not, is rethrown wrapped in BGException, whereas the lookup
            // by title does not wrap its exceptions.
            return cache.get(service, id);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public K get(String title) throws BGException {
        return cache.get(service, title);
    }

    @Override
    public List<K> list() throws Exception {
        return cache.list(service);
    }

    @Override
    public void update(K k) throws Exception {
        // The old value is read before the write so that the event can carry both the before and
        // after states.
        K oldValue = cache.get(service, k.getId());
        cache.update(service, k);
        fireModified(oldValue, k);
    }

    @Override
    public int delete(int id) throws Exception {
        K oldValue = cache.get(service, id);
        int result = cache.delete(service, id);
        // Passes null as the new value, since the item has been deleted.
        fireModified(oldValue, null);
        return result;
    }

    private void fireModified(K oldValue, K newValue) throws BGException {
        DirectoryItemModifiedEvent<?> modifiedEvent = info.newModifiedEvent(moduleId, context.getUserId(), oldValue, newValue);
        if (modifiedEvent != null) {
            context.publishAfterCommit(modifiedEvent);
        }
    }
}
