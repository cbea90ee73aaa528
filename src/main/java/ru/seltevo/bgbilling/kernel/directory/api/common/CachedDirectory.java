package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

/**
 * <pre>
 * Кеширование справочника по id и по title(имя).
 * Список, список соответствия id, список соответствия title кешируются при первом обращении.
 *
 * CachedDirectory не умеет автоматически узнавать об изменениях в БД,
 * поэтому после изменения БД в обход CachedDirectory необходимо применять
 * {@link #update}
 *
 * get по id:
 * 1. Первые 10 запросов загружают напрямую по id
 * 2. Далее подгружается весь список из справочника для последующего кеширования по id
 *
 * </pre>
 *
 */
public class CachedDirectory<K extends Id> {

    /**
     * Сначала просто пытаемся напрямую получать данные.
     * Каждый раз при get, декремент счетчика.
     */
    private final AtomicInteger loaded = new AtomicInteger(10);

    /**
     * Shared with whoever constructed this cache; every delete and update here bumps it, so
     * readers can compare values to detect a change.
     */
    private final AtomicLong version;
    // Элементы, подгруженные напрямую по одному через get()
    protected final ConcurrentMap<Integer, K> preloadIdMap = new ConcurrentHashMap<>();

    /**
     * Null until the full list has been loaded and indexed by loadAndGet; once set, get by id
     * answers only from this map.
     */
    protected volatile ConcurrentMap<Integer, K> idMap;
    protected volatile CopyOnWriteArrayList<K> cache;
    protected volatile ConcurrentMap<String, K> titleMap;

    public CachedDirectory(AtomicLong version) {
        this.version = version;
    }

    public long getVersion() {
        return version.get();
    }

    public K get(Directory<K> service, Integer id) throws Exception {
        // Read the volatile field once so the null check and the lookup use the same map.
        ConcurrentMap<Integer, K> idMap = this.idMap;

        if (idMap != null) {
            return idMap.get(id);
        }

        K result = preloadIdMap.get(id);

        if (result != null) {
            return result;
        }

        List<K> list = this.cache;
        // The counter is decremented on every miss, so after 10 direct loads (or once the list is
        // cached) lookups switch to the full list. Going below zero keeps it negative, so it never
        // re-enables.
        if (list == null && loaded.decrementAndGet() >= 0) {
            try {
                // A null result is not stored, so repeated misses for an absent id keep spending
                // the 10 direct loads.
                result = service.get(id.intValue());
                if (result != null) {
                    preloadIdMap.put(id, result);
                }
                return result;
            } catch (UnsupportedOperationException e) {
                // уйдет в loadAndGet
            }
        }

        // The list read above is passed in, so an already cached list is indexed without calling
        // service.list() again.
        return loadAndGet(service, list, id);
    }

    private synchronized K loadAndGet(Directory<K> service, List<K> list, int id) throws Exception {
        if (list == null) {
            // A second thread waiting on the lock may reload the list here, since the check uses
            // the caller's snapshot and not the field.
            list = cache = new CopyOnWriteArrayList<K>(service.list());
        }

        // Built fully before publishing, so readers never see a partially filled id map. Items
        // with the same id keep the last one in the list.
        ConcurrentMap<Integer, K> idMap = new ConcurrentHashMap<>(list.size() + 10);

        if (list instanceof RandomAccess) {
            for (int i = 0, size = list.size(); i < size; i++) {
                K k = list.get(i);
                idMap.put(k.getId(), k);
            }
        } else {
            for (K k : list) {
                idMap.put(k.getId(), k);
            }
        }
        this.idMap = idMap;

        return idMap.get(id);
    }

    /**
     * Поиск по title в закешированном списке.
     *
     * @param service
     * @return
     */
    public K get(Directory<K> service, String title) {
        ConcurrentMap<String, K> titleMap = this.titleMap;

        if (titleMap == null) {
            // Assumes the list was already cached by get by id or list; with cache still null this
            // line throws NullPointerException. Each item must be an IdTitle, and duplicate titles
            // keep the last item.
            titleMap = new ConcurrentHashMap<String, K>(cache.size() + 10);

            List<K> list = cache;
            if (list instanceof RandomAccess) {
                for (int i = 0, size = list.size(); i < size; i++) {
                    K k = list.get(i);
                    titleMap.put(((IdTitle) k).getTitle(), k);
                }
            } else {
                for (K k : list) {
                    titleMap.put(((IdTitle) k).getTitle(), k);
                }
            }

            this.titleMap = titleMap;
        }

        return titleMap.get(title);
    }

    /**
     * Выполняет загрузку списка через переданный объект сервиса и сохраняет в кеш.
     *
     * @param service
     * @return
     * @throws Exception
     */
    public List<K> list(Directory<K> service) throws Exception {
        // грузим весь список в кеш
        List<K> list = this.cache;
        if (list == null) {
            list = cache = new CopyOnWriteArrayList<K>(service.list());
        }

        // Returns a copy, so callers can modify the result without touching the cache.
        return (new ArrayList<K>(list));
    }


    /**
     * Удаление
     *
     * @param service
     * @param id
     * @return количество удаленных записей
     * @throws Exception
     */
    synchronized public int delete(Directory<K> service, int id) throws Exception {
        // The backing store is changed first; if it throws, the cache is left as it was.
        int result = service.delete(id);
        List<K> list = this.cache;
        if (list != null) {
            for (int i = 0, size = list.size(); i < size; i++) {
                K k = list.get(i);
                if (k.getId() == id) {
                    // Only the first item with this id is removed; the loop stops right after it.
                    list.remove(i);
                    ConcurrentMap<String, K> titleMap = this.titleMap;
                    if (titleMap != null) {
                        // The title may no longer map to this item, for example after another item
                        // with the same title replaced it. In that case the entry is found by
                        // value instead of rebuilding the map.
                        if (!titleMap.remove(((IdTitle) k).getTitle(), k)) {
                            // если по title не нашлось, то удаляем по значению, без полной перестройки
                            titleMap.values().remove(k);
                        }
                    }
                    break;
                }
            }
        }
        ConcurrentMap<Integer, K> idMap = this.idMap;
        if (idMap != null) {
            // карта полностью не сбрасывается
            idMap.remove(id);
        } else {
            // While the id map is not built, only the directly loaded items need to forget this
            // id.
            preloadIdMap.remove(id);
        }
        // Bumped even when the service deleted nothing.
        version.incrementAndGet();
        return result;
    }

    /**
     * Обновление
     *
     * @param service
     * @param u
     * @throws Exception
     */
    synchronized public void update(Directory<K> service, K u) throws Exception {
        service.update(u);
        int id = u.getId();
        List<K> list = cache;
        if (list != null) {
            // An id that is not in the cached list is appended, so update also serves as insert.
            boolean add = true;
            for (int i = 0, size = list.size(); i < size; i++) {
                K k = list.get(i);
                if (k.getId() == id) {
                    // объект уже существует, нужно заменить
                    list.set(i, u);
                    ConcurrentMap<String, K> titleMap = this.titleMap;
                    if (titleMap != null) {
                        if (!titleMap.remove(((IdTitle) k).getTitle(), k)) {
                            // если по title не нашлось, то удаляем по значению, без полной перестройки
                            titleMap.values().remove(k);
                        }
                        // A title shared with another item now points to u.
                        titleMap.put(((IdTitle) u).getTitle(), u);
                    }
                    add = false;
                    break;
                }
            }
            if (add) {
                // объект новый, добавляем
                list.add(u);
                ConcurrentMap<String, K> titleMap = this.titleMap;
                if (titleMap != null) {
                    titleMap.put(((IdTitle) u).getTitle(), u);
                }
            }
        }
        ConcurrentMap<Integer, K> idMap = this.idMap;
        if (idMap != null) {
            idMap.put(u.getId(), u);
        } else {
            // With no id map yet, u is stored in the direct load map so the next get by id sees it
            // at once.
            preloadIdMap.put(u.getId(), u);
        }
        version.incrementAndGet();
    }
}
