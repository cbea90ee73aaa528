/*
 * Keeps an in-memory, lazily loaded view of a module's IP resources and resource categories, and
 * answers lookups, reservations, counts and subscribe/unsubscribe requests from it. Category
 * runtimes are built recursively from the category tree, and each category pulls its resources
 * through getResource, which shares one pending Future per resource id. A read/write lock orders
 * the work: lookups and loads take the read lock, while inserting new futures and dropping cached
 * data take the write lock, so a reset cannot run in the middle of a load. Subscription events
 * published by this class, or received from elsewhere, update resources that are already loaded in
 * place. Modification events discard cached state so that the next call reloads it.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.PoolEventPublisher;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.modules.inet.server.InetUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.concurrent.FutureResult;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.inet.IpAddressRangeSet2;
import ru.seltevo.common.inet.IpRange;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.util.Matcher;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceModifiedEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceSubscribeEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceSubscriptionEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceUnsubscribeEvent;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpCategoryDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceDynSubscriptionDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionDao;

/**
 * Registers itself as the listener for the subscription, subscribe, unsubscribe and modified
 * events in notify, but only when constructed in realtime mode.
 */
public class IpResourceRuntimeManager extends BGLogger implements EventListener<Event> {

    private final Setup setup;
    /** Идентификатор модуля */
    private final int mid;
    /** Загруженные категории */
    private final ConcurrentMap<Integer, IpCategoryRuntime> categoryMap = new ConcurrentHashMap<>();
    /** Загруженные ресурсы */
    private final ConcurrentMap<Integer, Future<IpResourceRuntime>> resourceMap = new ConcurrentHashMap<Integer, Future<IpResourceRuntime>>();
    private final PoolEventPublisher<IpResourceSubscriptionEvent> subscriptionEP;
    /**
     * Read lock guards lookups and loads; write lock guards inserting new futures, dropping cached
     * data and the reserve-manager map. The lock is reentrant, so reload can be called while the
     * write lock is already held.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();
    /**
     * Null means the range set is not built yet or was dropped by reload; contains then rebuilds
     * it from every resource of the module.
     */
    private volatile IpAddressRangeSet2<IpResourceRange> rangeSet;
    /**
     * Category tree keyed by category id, built on first use and dropped by reload; null means it
     * must be rebuilt.
     */
    private volatile Map<Integer, IpCategory> ipCategoryMap;

    /**
     * Address range of one resource, together with its validity period in milliseconds, which a
     * Matcher passed to contains can test.
     */
    public static final class IpResourceRange extends IpRange {

        /** Время начала действия в миллисекундах */
        public final long dateFrom;

        /** Время окончания действия в миллисекундах */
        public final long dateTo;

        /**
         * The calendar is only used as a working object for the date conversion; contains creates
         * one per load and reuses it for every resource in that load.
         */
        public IpResourceRange(IpResource resource, Calendar utilCalendar) {
            super(resource.getAddressFrom(), resource.getAddressTo());
            this.dateFrom = InetUtils.dateFrom(resource.getDateFrom(), utilCalendar);
            this.dateTo = InetUtils.dateTo(resource.getDateTo(), utilCalendar);
        }

    }

    public IpResourceRuntimeManager(boolean realtime, Setup setup, int moduleId)
        throws BGException
    {
        this.setup = setup;
        this.mid = moduleId;

        final EventProcessor ep = EventProcessor.getInstance();
        // The publisher is created even when realtime is false, because subscribe and unsubscribe
        // always publish through it.
        subscriptionEP = ep.newPoolEventPublisher(IpResourceSubscriptionEvent.class, moduleId, 500, 2000);

        if(realtime) {
            ep.addListener(this, IpResourceSubscriptionEvent.class, moduleId, null);
            ep.addListener(this, IpResourceSubscribeEvent.class, moduleId, null);
            ep.addListener(this, IpResourceUnsubscribeEvent.class, moduleId, null);
            ep.addListener(this, IpResourceModifiedEvent.class, moduleId, null);
        }
    }

    /**
     * Проверяет, попадает ли адрес в один из IP ресурсов модуля.
     * При ошибке загрузки ресурсов возвращает true.
     */
    public boolean contains(final byte[] address, final Matcher<IpResourceRange> matcher) {
        // Reads the volatile field once, so the null check and the lookup see the same set even if
        // reload clears the field in between. The common case returns here without taking any
        // lock.
        IpAddressRangeSet2<IpResourceRange> rangeSet = this.rangeSet;
        if(rangeSet != null) {
            return rangeSet.contains(address, matcher);
        }

        readLock.lock();
        try {
            // Checked again under the lock because another thread may have finished building the
            // set while this one waited.
            rangeSet = this.rangeSet;
            if(rangeSet != null) {
                return rangeSet.contains(address, matcher);
            }

            try(var connectionSet = ConnectionSet.newInstance(setup, true)) {
                final Calendar utilCalendar = new GregorianCalendar();
                rangeSet = IpAddressRangeSet2.newInstance(IpResourceRange.class, 1);
                // Every resource of the module is added, whatever its dates; date filtering is
                // left to the caller's matcher through the dateFrom and dateTo fields.
                rangeSet.addAll(
                    new IpResourceDao(connectionSet.getConnection(), mid).list().stream()
                        .map(a -> new IpResourceRange(a, utilCalendar))
                        .toList());

                // The set is published only after it is fully filled, so readers on the lock-free
                // path never see a partial set.
                this.rangeSet = rangeSet;

                return rangeSet.contains(address, matcher);
            } catch (Exception ex) {
                BGLogger.error(ex);
                // Any load failure is logged and reported as a match, so a database problem lets
                // the address through instead of rejecting it.
                return true;
            }
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Возвращает runtime IP ресурса по его Id.
     * @param id - Id ресурса
     */
    public IpResourceRuntime getResource(final Integer id) throws BGException {
        return getResource(null, id);
    }

    /**
     *
     * @param id - Id ресурса
     * @throws BGException
     */
    private IpResourceRuntime getResource(final ConnectionSet connectionSetExternal, final Integer id) throws BGException {
        // Loads in three steps. It first looks for an existing future under the read lock. If
        // there is none, it installs a new future under the write lock. Only the thread whose
        // future was installed then queries the database, and every other caller waits on that
        // future.
        Future<IpResourceRuntime> result;
        readLock.lock();
        try {
            result = resourceMap.get(id);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        finally {
            // The read lock is released before the write lock is requested, because a
            // ReentrantReadWriteLock cannot upgrade a held read lock to a write lock.
            readLock.unlock();
        }

        if(result != null) {
            try {
                // Waits at most three minutes for a load running in another thread. A timeout,
                // interruption or failed load is rethrown wrapped in BGException.
                return result.get(3, TimeUnit.MINUTES);
            } catch (Exception e) {
                throw new BGException(e);
            }
        }

        final FutureResult<IpResourceRuntime> newResult = new FutureResult<>();
        writeLock.lock();
        try {
            // putIfAbsent settles races between threads that both missed in the first step; only
            // one future ends up in the map, and the loser waits on it.
            if((result = resourceMap.putIfAbsent(id, newResult)) == null) {
                result = newResult;
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        finally {
            writeLock.unlock();
        }

        if(result != newResult) {
            try {
                return result.get(3, TimeUnit.MINUTES);
            } catch (Exception e) {
                throw new BGException(e);
            }
        }

        // The load runs under the read lock, so reload, which needs the write lock, cannot clear
        // the maps until this runtime is stored.
        readLock.lock();
        try {
            // When called from loadCategory, the caller's connection set is reused so that a whole
            // category tree is read through one connection.
            ConnectionSet connectionSet = connectionSetExternal != null ? connectionSetExternal : ConnectionSet.newInstance(this.setup, true);
            try {
                IpResourceRuntime newRuntime = null;
                final Connection con = connectionSet.getConnection();
                try {
                    final IpResource resource = new IpResourceDao(con, mid).get(id);
                    if(resource != null) {
                        // The runtime combines the resource row with its dynamic subscriptions and
                        // with the static subscriptions listed as of the current time.
                        newRuntime = new IpResourceRuntime(
                                resource,
                                new IpResourceDynSubscriptionDao(con, mid).listRuntime(id),
                                new IpResourceSubscriptionDao(con, mid).listRuntime(id, new Date(), null));
                    } else {
                        // A missing resource is not treated as an error for callers: the future
                        // completes with null, and that null stays cached until a reload drops it.
                        getLogger().error("IpResource not found with id=" + id);
                    }
                } catch (Exception ex) {
                    // A failed load is not kept, so the next call queries the database again.
                    resourceMap.remove(id, newResult);
                    throw ex;
                } finally {
                    // Always completes the future, even on failure, so threads blocked in
                    // result.get are released; in the failure case they receive null.
                    newResult.set(newRuntime);
                }
            } finally {
                // внешний ConnectionSet закрывает вызывающий код
                if(connectionSet != connectionSetExternal) {
                    connectionSet.close();
                }
            }
            // Here result is the future this thread just completed, so get returns at once.
            return result.get();
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     *
     * @param id - Id категории
     * @throws Exception
     */
    private IpCategoryRuntime getCategory(Integer id) throws Exception {
        // Looks in the cache first and otherwise builds the category, including all its children
        // and resources, through a fresh connection set that is committed and then closed.
        IpCategoryRuntime result = categoryMap.get(id);
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("IpCategoryRuntime (from categoryMap): " + result + "; id => " + id);
        }
        if(result == null) {
            try(var connectionSet = ConnectionSet.newInstance(setup, true)) {
                IpCategoryRuntime newResult = loadCategory(connectionSet, id);
                if(getLogger().isDebugEnabled())
                    getLogger().debug("IpCategoryRuntime (from database): " + result + "; id => " + id);
                if (newResult == null)
                    return null;
                // If another thread stored a runtime for the same id in the meantime, that earlier
                // one is kept and returned, and the one built here is discarded.
                result = categoryMap.putIfAbsent(id, newResult);
                if(result == null) {
                    result = newResult;
                }

                connectionSet.commit();
                return result;
            }
        } else
            return result;
    }

    /**
     * Same as the single-argument form, but reuses the caller's connection set; loadCategory uses
     * it when it recurses into child categories.
     */
    private IpCategoryRuntime getCategory(ConnectionSet connectionSet, Integer id) throws Exception {
        IpCategoryRuntime result = categoryMap.get(id);
        if(result == null) {
            IpCategoryRuntime newResult = loadCategory(connectionSet, id);
            if (newResult == null)
                return null;
            result = categoryMap.putIfAbsent(id, newResult);
            if(result == null) {
                result = newResult;
            }

            connectionSet.commit();
            return result;
        } else
            return result;
    }

    private Map<Integer, IpCategory> getIpCategoryRoot() throws Exception {
        // The tree is cached in a volatile field without locking, so concurrent first calls may
        // each build it; the last one stored wins, and all of them are built from the same query.
        Map<Integer, IpCategory> result = ipCategoryMap;
        if (result != null) {
            return result;
        }
        try (ConnectionSet connectionSet = ConnectionSet.newInstance(this.setup, true)) {
            final List<IpCategory> ipCategoryList = new IpCategoryDao(connectionSet.getConnection(), mid).list();
            IpCategory root = new IpCategory();
            // A synthetic root with id 0 is passed to TreeUtils.tree together with the loaded
            // list; only the list entries are put into the returned map.
            root.setId(0);
            root.setTitle("Категории IP ресурсов");
            TreeUtils.tree(ipCategoryList, root);
            result = Id.newMap(ipCategoryList);
        }
        ipCategoryMap = result;
        return result;
    }

    private IpCategoryRuntime loadCategory(ConnectionSet connectionSet, int id) throws Exception {
        // Returns null when the id is not among the module's categories, so callers skip it rather
        // than fail.
        final IpCategory category = getIpCategoryRoot().get(id);
        if(getLogger().isDebugEnabled())
            getLogger().debug("loadCategory(...): category = " + category);
        if (category == null)
            return null;
        List<IpCategoryRuntime> children = new ArrayList<>();
        if (category.getChildren() != null) {
            // Children are loaded depth-first before the parent is built, and each child is cached
            // in categoryMap on the way. For a tree 1 → 2 → 3, for example, category 3 is built
            // first, then 2, then 1.
            for (IpCategory child: category.getChildren()) {
                IpCategoryRuntime childCategory = getCategory(connectionSet, child.getId());
                if (childCategory != null)
                    children.add(childCategory);
            }
        }
        if(getLogger().isDebugEnabled())
            getLogger().debug("loadCategory(...): children = " + children + "; size = "  + children.size());
        List<IpResource> resourceList = null;
        // Only the resources filed directly under this category are loaded here; resources of
        // child categories belong to the child runtimes.
        resourceList = new IpResourceDao(connectionSet.getConnection(), mid).list(id);
        List<IpResourceRuntime> resources = new ArrayList<>();
        for(IpResource res : resourceList) {
            // Each resource goes through getResource, so it is shared with runtimes loaded
            // elsewhere and with the futures that subscription events update.
            IpResourceRuntime resource = getResource(connectionSet, res.getId());
            if (resource != null)
                resources.add(resource);
        }
        if(getLogger().isDebugEnabled())
            getLogger().debug("loadCategory(...): resources = " + resources + "; size = " + resources.size());
        return new IpCategoryRuntime(id, children.toArray(new IpCategoryRuntime[children.size()]), resources.toArray(new IpResourceRuntime[resources.size()]));
    }

    /**
     *
     * @param categories - Id категории ресурса
     * @param millis
     * @throws Exception
     */
    public int reserve(List<IpResourceReserve> list, Set<Integer> categories, final long millis, long timeout, int max) throws Exception {
        // Categories are tried in the set's iteration order, and max is the remaining reservation
        // budget. Each category's return value replaces it. For example, with max 10, if the first
        // category reserves all 10 and returns 0, the remaining categories are never even loaded.
        for (Integer id : categories) {
            IpCategoryRuntime category = getCategory(id);
            if(category != null) {
                max = category.reserve(list, millis, timeout, max);
                if (max <= 0)
                    return max;
            }
        }
        return max;
    }

    public IpResourceReserve reserve(Set<Integer> categories, long timeout) throws Exception {
        // Returns the first non-null reservation, taking categories in the set's iteration order;
        // null means no category could provide one.
        for (Integer id : categories) {
            IpCategoryRuntime category = getCategory(id);
            if(category != null) {
                IpResourceReserve result = category.reserve(timeout);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * Возвращает Id ресурса
     * @param categoryIds - Id категорий
     * @param address
     * @param millis
     * @throws Exception
     */
    public int getIpResourceId(final Set<Integer> categoryIds, byte[] address, long millis) throws Exception {
        // Only positive ids count as found. The first category whose resource covers the address
        // at the given time wins, and -1 means none does.
        for (Integer id : categoryIds) {
            IpCategoryRuntime category = getCategory(id);
            if (category != null) {
                int result = category.getIpResourceId(address, millis);
                if (result > 0)
                    return result;
            }
        }
        return -1;
    }

    public void subscribe(Connection con, int contractId, String contractTitle, int ipResourceId, byte[] address, Date timeFrom, long connectionId) throws BGException {
        if(getLogger().isDebugEnabled()) {
            getLogger().debug("Subscribing " + IpAddress.toString(address) + " to contractId=" + contractId);
        }
        // The occupation is written through the caller's connection, so it belongs to the caller's
        // transaction.
        long subscriptionId = new IpResourceDynSubscriptionDao(con, mid).occupie(ipResourceId, connectionId, address, timeFrom, -1, contractId, contractTitle);
        // The event is published only after that transaction commits; type 1 is handled in notify
        // as an occupation of the address in the loaded resource. Subscriber type -1 is used here,
        // and the event is marked dynamic.
        subscriptionEP.publishAfterCommit(new IpResourceSubscriptionEvent((short) 1, mid, -1, contractId, contractTitle, ipResourceId, subscriptionId, address, null, timeFrom, null, true));
    }

    public void unsubscribe(Connection con, int contractId, final int ipResourceId, byte[] address, Date timeTo, long connectionId) throws BGException {
        if(getLogger().isDebugEnabled()) {
            getLogger().debug("Unsubscribing " + IpAddress.toString(address) + " from contractId=" + contractId);
        }
        // Mirrors subscribe. The row is freed in the caller's transaction, and a type 2 event
        // published after commit releases the address in the loaded runtime.
        long subscriptionId = new IpResourceDynSubscriptionDao(con, mid).free(ipResourceId, connectionId, address, timeTo, -1, contractId);
        subscriptionEP.publishAfterCommit(new IpResourceSubscriptionEvent((short) 2, mid, -1, contractId, null, ipResourceId, subscriptionId, address, null, null, timeTo, true));
    }

    /**
     * Обработчик событий.
     */
    @Override
    public void notify(Event e, EventListenerContext ctx) throws Exception {
        // A subscribe request first finds the resource by category and address as of the start
        // time, writes the occupation through the listener context's connection, and then
        // republishes it as a type 1 subscription event.
        if(e instanceof IpResourceSubscribeEvent) {
            IpResourceSubscribeEvent subscribeEvent = (IpResourceSubscribeEvent)e;
            byte[] address = subscribeEvent.getAddress();
            int ipResourceId = getIpResourceId(subscribeEvent.getCategorieIds(), address, subscribeEvent.getTimeFrom().getTime());
            if (ipResourceId > 0) {
                long subscriptionId = new IpResourceDynSubscriptionDao(ctx.getConnection(), mid)
                        .occupie(ipResourceId, subscribeEvent.getConnectionId(), address, subscribeEvent.getTimeFrom(), subscribeEvent.getSubscriberType(), subscribeEvent.getContractId(), subscribeEvent.getSubscriberTitle());
                subscriptionEP.publish(new IpResourceSubscriptionEvent((short) 1, mid, subscribeEvent.getSubscriberType(), subscribeEvent.getContractId(), subscribeEvent.getSubscriberTitle(),
                        ipResourceId, subscriptionId, address, null, subscribeEvent.getTimeFrom(), null, true));
            } else {
                getLogger().error("IpResource not found with categories=" + subscribeEvent.getCategorieIds() + " and ip=" + new IpAddress(address));
            }
        }
        else if(e instanceof IpResourceUnsubscribeEvent) {
            IpResourceUnsubscribeEvent unsubscribeEvent = (IpResourceUnsubscribeEvent)e;
            byte[] address = unsubscribeEvent.getAddress();
            // Unlike a subscribe request, an unsubscribe request already carries the resource id,
            // so no category lookup is needed before the row is freed.
            long subscriptionId = new IpResourceDynSubscriptionDao(ctx.getConnection(), mid)
                    .free(unsubscribeEvent.getIpResourceId(), unsubscribeEvent.getConnectionId(), address, unsubscribeEvent.getTimeTo(), unsubscribeEvent.getSubscriberType(), unsubscribeEvent.getContractId());
            subscriptionEP.publish(new IpResourceSubscriptionEvent((short) 2, mid, unsubscribeEvent.getSubscriberType(), unsubscribeEvent.getContractId(), null, unsubscribeEvent.getIpResourceId(), subscriptionId, address,
                    null, null, unsubscribeEvent.getTimeTo(), true));
        }
        else if(e instanceof IpResourceSubscriptionEvent) {
            IpResourceSubscriptionEvent subscriptionEvent = (IpResourceSubscriptionEvent)e;
            // Only types 1 (occupy) and 2 (free) are handled; any other type is ignored.
            switch (subscriptionEvent.getType()) {
                case 1:
                    readLock.lock();
                    try {
                        final Map<Integer, Future<IpResourceRuntime>> resourceMap = this.resourceMap;
                        // A resource that has not been loaded is left alone, because its later
                        // load reads the subscriptions from the database anyway.
                        Future<IpResourceRuntime> future = resourceMap.get(subscriptionEvent.getIpResourceId());
                        if(future != null) {
                            // Waits without a time limit for a load still in progress, so the
                            // update is applied to the runtime that load produces.
                            final IpResourceRuntime resource = future.get();
                            if (resource != null) {
                                resource.occipie(subscriptionEvent.getSubscriptionId(), subscriptionEvent.getAddressFrom(), subscriptionEvent.getAddressTo(), subscriptionEvent.isDynamic());
                            }
                        }
                    } catch (Exception ex) {
                        throw new BGException(ex);
                    }
                    finally {
                        readLock.unlock();
                    }

                    break;
                case 2:
                    readLock.lock();
                    try {
                        final Map<Integer, Future<IpResourceRuntime>> resourceMap = this.resourceMap;
                        Future<IpResourceRuntime> future = resourceMap.get(subscriptionEvent.getIpResourceId());
                        if(future != null) {
                            // Holding the read lock keeps reload from dropping the future while
                            // the address is being freed in its runtime.
                            final IpResourceRuntime resource = future.get();
                            if(resource != null) {
                                resource.free(subscriptionEvent.getSubscriptionId(), subscriptionEvent.getAddressFrom(), subscriptionEvent.getAddressTo(), subscriptionEvent.isDynamic());
                            }
                        }
                    } catch (Exception ex) {
                        throw new BGException(ex);
                    }
                    finally {
                        readLock.unlock();
                    }
                    break;
            }
        } else if (e instanceof IpResourceModifiedEvent) {
            // A modification drops cached data immediately, and the next lookup reloads it from
            // the database.
            reload(((IpResourceModifiedEvent) e).getIpResourceCategoryId(), ((IpResourceModifiedEvent) e).getIpResourceId());
        }
    }

    /**
     * Runs under the write lock, so it waits for every load and every in-place update that holds
     * the read lock.
     */
    private void reload(final int categoryId, final int ipResourceId) {
        // сбрасываем загруженные данные, при следующем обращении они загрузятся заново
        writeLock.lock();
        try {
            // Only the given resource entry is dropped. The category runtimes, the range set and the
            // category tree are always cleared, because they cover every resource of the module.
            categoryMap.clear();
            resourceMap.remove(ipResourceId);
            rangeSet = null;
            ipCategoryMap = null;
        }
        finally {
            writeLock.unlock();
        }
    }

    public void reloadResource(final int ipResourceId) {
        // Only a runtime whose load has already finished and found a resource is reloaded. A load
        // still in progress, or one that ended in null, is left as it is.
        Future<IpResourceRuntime> future = resourceMap.get(ipResourceId);
        if(future != null && future.isDone()) {
            try {
                final IpResourceRuntime resource = future.get();
                if(resource != null) {
                    reload(resource.categoryId, ipResourceId);
                }
            } catch (Exception ex) {
                BGLogger.error(ex);
            }
        }
    }

    public void reload(final LinkedHashSet<Integer> ipResourceCategoryIds) {
        // Returns at once; the work runs on a separate thread named ip-resource-reload.
        new Thread("ip-resource-reload") {
            @Override
            public void run() {
                // берём только уже загруженные ресурсы
                final Set<IpResourceRuntime> set = resourceMap.values().stream()
                    .filter(a -> a.isDone())
                    .map(a -> {
                        try {
                            // isDone was checked in the filter above, so get does not block here;
                            // a failed future is logged and skipped.
                            return a.get();
                        } catch (InterruptedException | ExecutionException ex) {
                            BGLogger.error(ex);
                            return null;
                        }
                    })
                    .filter(a -> a != null && ipResourceCategoryIds.contains(a.categoryId))
                    .collect(Collectors.toSet())
                ;

                // Holds the write lock across the whole batch, so no load can start between the
                // individual resets. The nested reload calls take the same lock again, which the
                // reentrant lock allows.
                writeLock.lock();
                try {
                    for (IpResourceRuntime r: set) {
                        reload(r.categoryId, r.id);
                    }
                } finally {
                    writeLock.unlock();
                }
            }
        }.start();
    }

    /**
     * Protected factory, so a subclass can supply its own reserve manager for a category set.
     */
    protected IpResourceReserveManager newReserveManager(LinkedHashSet<Integer> categories) {
        return new IpResourceReserveManager(setup, mid, categories, this);
    }

    /**
     * Plain HashMap, guarded by writeLock. The key is the category ids in set order, so [1, 2] and
     * [2, 1] get separate managers.
     */
    private final Map<List<Integer>, IpResourceReserveManager> reserveManagerMap = new HashMap<>();

    public IpResourceReserveManager getReserveManager(LinkedHashSet<Integer> categories, String name) {
        return getReserveManager(categories, name, new IpResourceReserveManager.IpResourceReserveManagerConfig());
    }

    public IpResourceReserveManager getReserveManager(LinkedHashSet<Integer> categories, String name, IpResourceReserveManager.IpResourceReserveManagerConfig config) {
        writeLock.lock();
        try {
            // Copies the set into a list so that the key keeps the insertion order and does not
            // change if the caller later modifies the set.
            final List<Integer> list = new ArrayList<>(categories);
            IpResourceReserveManager result = reserveManagerMap.get(list);
            if(result == null) {
                reserveManagerMap.put(list, result = newReserveManager(categories));
            }
            // Every call adds the given name to the manager and replaces its config, so the
            // manager keeps the config of its latest caller.
            result.names.add(name);
            result.setConfig(config);
            return result;
        }
        finally {
            writeLock.unlock();
        }
    }

    public long getSize(Set<Integer> categories) throws Exception {
        long result = 0L;
        getLogger().debug("getSize(...): categories => {}", categories);
        for(Integer id : categories) {
            IpCategoryRuntime category = getCategory(id);
            getLogger().debug("getSize(...): category => {}", category);
            if(category != null) {
                long size = category.getSize();
                getLogger().debug("getSize(...): category.getSize() => {}", size);
                // Long.MIN_VALUE returned by any category is passed straight through and ends the
                // loop. For example, sizes 256 and MIN_VALUE give MIN_VALUE, not a sum.
                if(size != Long.MIN_VALUE) {
                    result += size;
                } else
                    return Long.MIN_VALUE;
            }
        }
        return result;
    }

    public long getOccupiedCount(Set<Integer> categories) throws Exception {
        long result = 0L;
        for(Integer id : categories) {
            IpCategoryRuntime category = getCategory(id);
            // Categories that cannot be found add nothing; an empty set or all unknown ids give 0.
            if(category != null)
                result +=  category.getOccupiedCount();
        }
        return result;
    }

    public long getReservedCount(Set<Integer> categories) throws Exception {
        long result = 0L;
        for(Integer id : categories) {
            IpCategoryRuntime category = getCategory(id);
            if(category != null)
                result +=  category.getReservedCount();
        }
        return result;
    }

    public long getOccupiedAndReservedCount(Set<Integer> categories) throws Exception {
        long result = 0L;
        for(Integer id : categories) {
            IpCategoryRuntime category = getCategory(id);
            // Adds both counts per category in one pass, so each category is loaded only once.
            if(category != null)
                result +=  category.getOccupiedCount() + category.getReservedCount();
        }
        return result;
    }

    public void initPools(final ParameterMap config) {
        final List<IpResourceReserveManager> list;
        writeLock.lock();
        try {
            // The managers are copied under the lock and paused afterwards, so pausing runs
            // without holding the lock.
            list = new ArrayList<>(reserveManagerMap.values());
        }
        finally {
            writeLock.unlock();
        }

        for(var reserveManager : list) {
            reserveManager.pauseBatchReserve();
        }
    }

    public String status() {
        StringBuilder sb = new StringBuilder();
        final List<IpResourceReserveManager> list;
        writeLock.lock();
        try {
            list = new ArrayList<>(reserveManagerMap.values());
        }
        finally {
            writeLock.unlock();
        }
        try {
            int i = 0;
            for (var reserveManager : list)
            {
                // Checked before i is increased, so indexes 0 through 50 are printed (51 managers
                // at most) before the skip line is written and the loop stops.
                if(i++ > 50) {
                    sb.append("Skip next pools: " + (list.size() - 50) + "\n");
                    break;
                }
                sb.append("IP pool [" + Utils.toString(reserveManager.names) + "] ")
                        .append("ipCategoryIds: " + reserveManager.getIpResourceCategoryIds() + ", ")
                        .append("size: " + reserveManager.getSize()).append(", ")
                        .append("occupied: " + reserveManager.getOccupiedCount()).append(", ")
                        .append("reserved: " + reserveManager.getReservedCount()).append(", ")
                        .append("localReserved: " + reserveManager.getLocalReservedCount()).append(", ")
                        .append("fetchSize: " + reserveManager.getFetchSize()).append('\n');
            }
            if(sb.length() > 0) {
                // Removes the trailing newline of the last line; an empty result stays empty.
                sb.setLength(sb.length() - 1);
            }
        } catch (Exception ex) {
            // A failure while reading manager counts is logged, and the text built so far is still
            // returned.
            BGLogger.error(ex);
        }
        return sb.toString();
    }

    /**
     * Returns the live cache map itself, so callers see later loads and the clearing done by
     * reload.
     */
    ConcurrentMap<Integer, IpCategoryRuntime> getLoadedCategoryMap() {
        return this.categoryMap;
    }

}
