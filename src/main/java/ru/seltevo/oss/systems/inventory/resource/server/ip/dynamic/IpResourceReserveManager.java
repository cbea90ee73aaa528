/*
 * Keeps a local queue of pre-reserved dynamic IP addresses for one set of categories and hands
 * them out one at a time, refilling it in batches through the runtime manager. reserve() takes
 * from the queue, and when the queue runs low or empty it schedules or runs a batch; every batch
 * then schedules the next one nine minutes later on a shared scheduler. Each batch first releases
 * or shortens entries gathered in the free queue, then reserves new addresses. Depending on mode
 * it records reservations in a per-module database table held under a write lock, or only in the
 * static in-memory map on IpResourceRuntime. Batch size adapts between configured bounds, short
 * batches back off and can trigger a reload, and a fullness alarm is sent when free addresses run
 * low.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.jmx.AnnotatedMBean;
import ru.seltevo.common.jmx.MBeanAttribute;
import ru.seltevo.common.worker.WorkerThreadFactory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;

/**
 * Менеджер для выдачи IP-адресов с партиями для пула
 *
 */
public class IpResourceReserveManager
        extends BGLogger
        implements Runnable
{
    private DefaultServerSetup setup;

    /**
     * Settings bundle applied through setConfig; its defaults match the manager's own field
     * defaults.
     */
    public static final class IpResourceReserveManagerConfig {
        public double alarmFreePercent = 10;
        public int alarmFreeCount = 300;
        public boolean categoryRoundRobin = false;
        public boolean categoryRoundRobinLeastConn = false;
    }

    /**
     * Guards scheduling of the refill task and serializes batches started by this instance; it is
     * reentrant, so run() can hold it while reserveBatch takes it again to reschedule.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Names shown in the fullness alarm message and as an MBean attribute.
     */
    public Set<String> names = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private volatile int minFetchSize;
    private volatile int maxFetchSize;
    /**
     * Target batch size; it grows on forced refills and shrinks slowly on scheduled ones, staying
     * between minFetchSize and maxFetchSize.
     */
    private volatile int fetchSize;
    /**
     * Low-water mark, always set to fetchSize/5 when fetchSize changes (50 gives 10); falling
     * below it makes reserveImpl0 request an immediate refill.
     */
    private volatile int needFetchSize;
    /**
     * Reservation lifetime passed to the runtime manager, converted to 600000 ms; the refill task
     * runs every 9 minutes, inside this window.
     */
    private final int timeout = 10;//in minutes
    private final LinkedHashSet<Integer> ipResourceCategoryIds;
    private final IpResourceRuntimeManager manager;
    private final String tableName;
    /**
     * Pending scheduled run of this manager; replaced only while holding lock.
     */
    private volatile ScheduledFuture<?> task = null;
    /**
     * Shared by every instance, so refills for all category sets run on these 8 threads.
     */
    private static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(8, new WorkerThreadFactory("ip-dyn-reserve", null, null));
    /**
     * Addresses reserved ahead and ready to hand out, oldest first; ArrayBlockingQueue.add throws
     * IllegalStateException once its capacity is reached.
     */
    private final ArrayBlockingQueue<IpResourceReserve> reserved;
    /**
     * Entries waiting for the next batch to release or shorten their reservation: both handed-out
     * addresses and expired ones taken out of reserved.
     */
    private final ConcurrentLinkedQueue<IpResourceReserve> free = new ConcurrentLinkedQueue<>();
    /**
     * Selects the batch strategy in the switch of reserveBatch(boolean): 0 in memory only, 2 in a
     * transaction, anything else the table without changing auto-commit; the constructor always
     * overwrites this default.
     */
    private int mode = 2;

    private volatile double alarmFreePercent = 10;
    private volatile int alarmFreeCount = 300;
    private boolean categoryRoundRobin = false;
    private boolean categoryRoundRobinLeastConn = false;
    /**
     * Set asynchronously by the init thread, so it reads false until that thread finishes; true
     * means the categories hold at most 40 addresses.
     */
    private boolean microPool = false;
    /**
     * Latches to true once the static map has more than 100 resources and is never reset.
     */
    private volatile boolean manyIpResources = false;

    IpResourceReserveManager(Setup setup, int moduleId, LinkedHashSet<Integer> categories, IpResourceRuntimeManager manager)
    {
        this.setup = (DefaultServerSetup) setup;
        tableName = "inv_ip_resource_dyn_reserve_" + moduleId;
        ipResourceCategoryIds = categories;
        this.manager = manager;

        ParameterMap moduleSetup = setup.getModuleSetup(moduleId);
        if(moduleSetup == null)
        {
            minFetchSize = 20;
            maxFetchSize = 180;
        }
        else
        {
            // A server-wide setting wins over the module setting, which wins over the built-in
            // default.
            minFetchSize = setup.getInt("ipResource.reserve.minFetchSize", moduleSetup.getInt("ipResource.reserve.minFetchSize", 20));
            maxFetchSize = setup.getInt("ipResource.reserve.maxFetchSize", moduleSetup.getInt("ipResource.reserve.maxFetchSize", 180));
        }
        // Without module setup the mode falls back to 1, so the default branch of the batch switch
        // is used.
        mode = setup.getInt("ipResource.reserve.mode", moduleSetup != null ? moduleSetup.getInt("ipResource.reserve.mode", 1) : 1);
        getLogger().info("minFetchSize: {}; maxFetchSize: {}; mode: {}", minFetchSize, maxFetchSize, mode);
        // Every manager starts with batch size 50 and low-water mark 10, whatever the configured
        // bounds.
        fetchSize = 50;
        needFetchSize = fetchSize/5;
        // Capacity is ten maximum batches, e.g. 1800 with the default maxFetchSize of 180.
        reserved = new ArrayBlockingQueue(maxFetchSize*10);

        // Sizing the pool runs on its own thread so construction does not wait for it.
        new Thread(() -> {
            try
            {
                microPool = manager.getSize(ipResourceCategoryIds) <= 40;
            }
            catch (Exception ex)
            {
                error(ex);
            }
        }, "ip-resource-reserve-manager-init").start();

        // The MBean is registered under the category ids joined by "-".
        AnnotatedMBean.register(this, Utils.toString(categories, "-"));
    }

    /**
     * Hands out one reserved address or null. Stamping the reserve time and queueing the entry in
     * free makes the next batch shorten its stored timeout to this moment, so the address is
     * released about a minute later.
     */
    public IpResourceReserve reserve()
    {
        IpResourceReserve result = reserveImpl();
        if(result != null)
        {
            result.setReserveTime(System.currentTimeMillis());
            free.add(result);
        }
        return result;
    }

    /**
     * Tries the queue without locking first. If it is empty, waits up to 9 seconds for lock,
     * retries the queue, then runs a forced batch and takes the first unexpired entry; after the
     * lock is released it polls once more. Returns null on lock timeout, interrupt or when nothing
     * is left.
     */
    private IpResourceReserve reserveImpl()
    {
        long millis = System.currentTimeMillis();

        IpResourceReserve reserve = reserveImpl0(millis);

        if(reserve != null)
            return reserve;

        try
        {
            if(!lock.tryLock(9, TimeUnit.SECONDS))
            {
                getLogger().error("Timeout waiting ipResourceReserveManager lock!");
                return null;
            }
            try
            {
                // Another thread may have refilled the queue while this one waited for the lock.
                reserve = reserveImpl0(millis);

                if(reserve != null)
                    return reserve;

                // A forced batch raises fetchSize before reserving.
                reserveBatch(true);

                reserve = reserved.poll();
                while(reserve != null && reserve.getTimeout() < millis)
                {
                    reserve = reserved.poll();
                }
                if(reserve != null)
                    return reserve;
            }
            catch (Exception ex)
            {
                error(ex);
            }
            finally
            {
                lock.unlock();
            }
        }
        catch(InterruptedException ex)
        {
            error(ex);
            return null;
        }

        // Reached after a batch failure or when the batch added nothing unexpired; entries skipped
        // here are not put back into free.
        reserve = reserved.poll();
        while(reserve != null && reserve.getTimeout() < millis)
        {
            reserve = reserved.poll();
        }
        if(reserve != null)
            return reserve;

        return null;
    }

    /**
     * Polls entries, moving expired ones (timeout before millis) to free, and returns the first
     * valid one or null. When the queue then holds fewer than needFetchSize entries, it asks for
     * an immediate refill under a 1-second lock attempt; failing to get the lock only skips that
     * request.
     */
    private IpResourceReserve reserveImpl0(final long millis)
    {
        IpResourceReserve reserve = reserved.poll();
        while(reserve != null && reserve.getTimeout() < millis)
        {
            free.add(reserve);
            reserve = reserved.poll();
        }
        if(reserve != null)
        {
            if(reserved.size() < needFetchSize)
            {
                try
                {
                    if(lock.tryLock(1, TimeUnit.SECONDS))
                    {
                        getLogger().debug("Force reserveBatch.");
                        try
                        {
                            ScheduledFuture<?> task = this.task;
                            if(task == null || task.isDone())
                            {
                                this.task = scheduler.schedule(this, 0, TimeUnit.MILLISECONDS);
                            }
                            else
                            {
                                // A pending run due within 60 ms is left alone; a later one, such
                                // as the regular 9-minute run, is cancelled and replaced by an
                                // immediate one.
                                if(task.getDelay(TimeUnit.MILLISECONDS) > 60)
                                {
                                    task.cancel(false);
                                    this.task = scheduler.schedule(this, 0, TimeUnit.MILLISECONDS);
                                }
                            }
                        }
                        finally
                        {
                            lock.unlock();
                        }
                    }
                    else
                    {
                        getLogger().debug("Timeout wait lock for force reserveBatch.");
                    }
                }
                catch(InterruptedException ex)
                {
                    error(ex);
                }
            }
            return reserve;
        }
        return null;
    }

    @Override
    public void run()
    {
        lock.lock();
        try
        {
            reserveBatch(false);
        }
        catch (Exception ex)
        {
            error(ex);
        }
        finally
        {
            lock.unlock();
        }
    }
    /**
     * Static, so batches of all managers in the JVM run one at a time.
     */
    private static final ReentrantLock MAIN_LOCK = new ReentrantLock();
    /**
     * Time of the last batch that reserved too few addresses, or 0 after a successful one; it
     * starts an 8-second back-off window.
     */
    private volatile long reserveErrorLastTime;
    private volatile long reserveErrorCount;
    /**
     * Time of the last forced reload, which limits reloads to one per 3 hours.
     */
    private volatile long reloadLastTime;
    /**
     * In-memory variant for mode 0: expired queue entries and free entries are written into
     * IpResourceRuntime.staticReserved with timeout set to the batch time, so they age out of it a
     * minute later, then new addresses are reserved into the queue. Returns true when at least max
     * or at least 20 addresses came back.
     */
    private boolean reserveBatchStandalone(int max, final boolean force)
            throws Exception
    {
        long now = System.currentTimeMillis();
        final long lastMinute = now - 60*1000;
        int result = 0;

        long millis = System.currentTimeMillis();

        IpResourceReserve reserve = reserved.peek();

        // Peek before poll keeps unexpired entries in the queue; stopping at the first unexpired
        // one relies on entries being queued in timeout order.
        while(reserve != null && reserve.getTimeout() < millis)
        {
            reserve = reserved.poll();
            reserve.setReserveTime(millis);
            free.add(reserve);
            reserve = reserved.peek();
        }

        reserve = free.poll();
        while(reserve != null)
        {
            // Setting the timeout to now marks the address released; freeByTimeout drops it once
            // it is older than a minute.
            reserve.setTimeout(millis);
            ConcurrentMap<IpAddress, Long> resource = IpResourceRuntime.staticReserved.get(reserve.getIpResourceId());
            // Resources without a map in the static registry are skipped.
            if(resource != null)
            {
                resource.put(new IpAddress(reserve.getAddress()), reserve.getTimeout());
            }
            reserve = free.poll();
        }

        freeByTimeout(lastMinute);

        // Capacity of at least 10 only presizes the list; it does not limit the count.
        List<IpResourceReserve> list = new ArrayList<>(max > 10 ? max : 10);
        if(categoryRoundRobin)
        {
            max = categoryRoundRobinReserve(max, now, list);
        }
        else
        {
            manager.reserve(list, ipResourceCategoryIds, now, TimeUnit.MILLISECONDS.convert(timeout, TimeUnit.MINUTES), max);
        }

        result += list.size();

        for(IpResourceReserve res : list)
        {
            reserved.add(res);
        }

        // For example max 70 and 25 reserved counts as success because 25 is at least 20.
        return result >= max || result >= 20;
    }

    /**
     * Removes static reservation entries whose timeout is older than lastMinute; below the latch
     * it scans every resource, above it only those in this manager's categories.
     */
    private void freeByTimeout(final long lastMinute)
    {
        if(!manyIpResources && IpResourceRuntime.staticReserved.size() > 100)
            manyIpResources = true;

        // при большом числе ресурсов чистим только ресурсы своих категорий, а не все пулы
        if(manyIpResources)
        {
            for(Integer categoryId : ipResourceCategoryIds)
            {
                // Categories not loaded in the runtime manager are skipped.
                IpCategoryRuntime categoryRuntime = manager.getLoadedCategoryMap().get(categoryId);
                if(categoryRuntime == null)
                {
                    continue;
                }
                IpResourceRuntime resources[] = categoryRuntime.getIpResources();
                for(int i=0; i<resources.length; i++)
                {
                    IpResourceRuntime resource = resources[i];
                    ConcurrentMap<IpAddress, Long> map = IpResourceRuntime.staticReserved.get(resource.id);
                    if(map != null)
                    {
                        Iterator<Long> iter = map.values().iterator();
                        while(iter.hasNext())
                        {
                            Long time = iter.next();
                            if(time < lastMinute)
                            {
                                iter.remove();
                            }
                        }
                    }
                }
            }
        }
        else
        {
            for(ConcurrentMap<IpAddress, Long> resource : IpResourceRuntime.staticReserved.values())
            {
                Iterator<Long> iter = resource.values().iterator();
                while(iter.hasNext())
                {
                    Long time = iter.next();
                    if(time < lastMinute)
                    {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Table-backed variant for modes other than 0, run while the module table is write-locked.
     * Order matters: delete rows older than a minute, release or shorten rows for free entries,
     * copy all remaining rows into IpResourceRuntime.staticReserved, prune stale map entries, then
     * reserve new addresses, inserting a row for each and queueing it. Returns true when at least
     * max or at least 20 addresses were reserved.
     */
    private boolean reserveBatch(final Connection con, int max)
            throws Exception
    {
        Statement stmt = con.createStatement();
        // LOCK TABLES ... WRITE keeps other connections from reading or writing the table until
        // UNLOCK TABLES, which the finally below always issues.
        stmt.executeUpdate("LOCK TABLES " + tableName + " WRITE");
        long now = System.currentTimeMillis();
        final long lastMinute = now - 60*1000;
        int result = 0;
        try
        {
            PreparedStatement ps = con.prepareStatement("DELETE FROM " + tableName + " WHERE timeout<?");
            ps.setLong(1, lastMinute);
            int deleteCount = ps.executeUpdate();
            getLogger().debug("Deleted " + deleteCount + " old IPs");
            ps.close();

            long millis = System.currentTimeMillis();

            IpResourceReserve reserve = reserved.peek();

            while(reserve != null && reserve.getTimeout() < millis)
            {
                reserve = reserved.poll();
                reserve.setReserveTime(millis);
                free.add(reserve);
                reserve = reserved.peek();
            }

            PreparedStatement updatePS = con.prepareStatement("UPDATE " + tableName + " SET timeout=? WHERE timeout=? AND ipResourceId=? AND address=?");
            PreparedStatement deletePS = con.prepareStatement("DELETE FROM " + tableName + " WHERE timeout=? AND ipResourceId=? AND address=?");
            reserve = free.poll();
            while(reserve != null)
            {
                long reserveTimeout = reserve.getTimeout();
                long reserveTime = reserve.getReserveTime();
                // Released: an entry whose timeout, or whose hand-out time, is more than a minute
                // old loses its row.
                if(reserveTimeout < lastMinute || (reserveTime > 0 && reserveTime < lastMinute))
                {
                    // Rows are matched by their old timeout as well as resource and address, so a
                    // row already renewed with another timeout is left as is.
                    deletePS.setLong(1, reserveTimeout);
                    deletePS.setInt(2, reserve.getIpResourceId());
                    deletePS.setBytes(3, reserve.getAddress());
                    deletePS.executeUpdate();
                }
                else if((now < reserveTimeout && reserveTime == 0) || reserveTime < reserveTimeout)
                {
                    if(reserveTime > 0)
                    {
                        updatePS.setLong(1, reserveTime);
                    }
                    else
                    {
                        updatePS.setLong(1, now);
                    }
                    updatePS.setLong(2, reserveTimeout);
                    updatePS.setInt(3, reserve.getIpResourceId());
                    updatePS.setBytes(4, reserve.getAddress());
                    updatePS.executeUpdate();
                }
                reserve = free.poll();
            }
            updatePS.close();
            deletePS.close();

            int currentIpResourceId = -1;
            ConcurrentMap<IpAddress, Long> currentResource = null;
            // Ordering by ipResourceId lets the loop look up each resource's map once per group
            // instead of once per row.
            ResultSet rs = stmt.executeQuery("SELECT ipResourceId, address, timeout FROM " + tableName + " ORDER BY ipResourceId");
            while(rs.next())
            {
                int ipResourceId = rs.getInt(1);
                byte[] address = rs.getBytes(2);
                long timeout = rs.getLong(3);

                // The -1 start value forces a lookup on the first row.
                if (currentIpResourceId != ipResourceId)
                {
                    currentResource = IpResourceRuntime.staticReserved.get(ipResourceId);
                    currentIpResourceId = ipResourceId;
                }

                if(currentResource != null)
                    currentResource.put(new IpAddress(address), timeout);
            }

            // Pruning runs over every resource, not only this manager's categories, since the
            // table rows may cover all of them.
            for(ConcurrentMap<IpAddress, Long> resource : IpResourceRuntime.staticReserved.values())
            {
                Iterator<Long> iter = resource.values().iterator();
                while(iter.hasNext())
                {
                    Long time = iter.next();
                    if(time < lastMinute)
                    {
                        iter.remove();
                    }
                }
            }

            List<IpResourceReserve> list = new ArrayList<>(max);
            if(categoryRoundRobin)
            {
                max = categoryRoundRobinReserve(max, now, list);
            }
            else
            {
                manager.reserve(list, ipResourceCategoryIds, now, TimeUnit.MILLISECONDS.convert(timeout, TimeUnit.MINUTES), max);
            }

            // Each new reservation gets a row with its timeout so other readers of the table see
            // it as taken.
            PreparedStatement ps1 = con.prepareStatement("INSERT INTO " + tableName + " (ipResourceId, address, timeout) VALUES (?,?,?)");
            result += list.size();
            for(IpResourceReserve res : list)
            {
                ps1.setInt(1, res.getIpResourceId());
                ps1.setBytes(2, res.getAddress());
                ps1.setLong(3, res.getTimeout());
                ps1.executeUpdate();
                reserved.add(res);
            }
            ps1.close();
        }
        finally
        {
            stmt.executeUpdate("UNLOCK TABLES");
        }
        stmt.close();
        // Reaches this return only when the try block completed.
        return result >= max || result >= 20;
    }

    /**
     * Splits max evenly over the categories, reserves each category separately and interleaves the
     * results into result. For example max 70 over 3 categories gives 23 each and max 69; if only
     * 50 come back, 50+13 is below 69, so 19 more are reserved from all categories together.
     * Returns the rounded max for the caller's success test; an empty category set makes the
     * division throw ArithmeticException.
     */
    private int categoryRoundRobinReserve(int max, final long now, final List<IpResourceReserve> result)
            throws Exception
    {
        int cmax = max/ipResourceCategoryIds.size();
        max = cmax * ipResourceCategoryIds.size();
        int count = 0;
        List<List<IpResourceReserve>> clistList = new ArrayList<>();
        for(Integer c : ipResourceCategoryIds)
        {
            if(categoryRoundRobinLeastConn)
            {
                // In least-connections mode each category's share may be doubled, and the
                // shortfall top-up below is skipped.
                cmax = getCmaxLeastConn(max, c);
            }
            List<IpResourceReserve> clist = new ArrayList<>(cmax);
            manager.reserve(clist, Collections.singleton(c), now, TimeUnit.MILLISECONDS.convert(timeout, TimeUnit.MINUTES), cmax);
            count += clist.size();
            clistList.add(clist);
        }
        merge(clistList, result);

        // если по категориям набрали заметно меньше нужного, добираем из всех категорий сразу
        if(max <= count + 13 || categoryRoundRobinLeastConn)
            return max;
        manager.reserve(result, ipResourceCategoryIds, now, TimeUnit.MILLISECONDS.convert(timeout, TimeUnit.MINUTES), max - count);
        return max;
    }

    /**
     * Interleaves the lists by position: [a1,a2,a3], [b1], [c1,c2] give a1, b1, c1, a2, c2, a3, so
     * one short list does not hold back the others. Appends to result and returns the same list.
     */
    private static <T> List<T> merge(final List<List<T>> lists, final List<T> result)
    {
        int max = 0;
        for(int i=0, lsize=lists.size(); i<lsize; i++)
        {
            List<T> l = lists.get(i);
            int size = l.size();
            if(size > max) {
                max = size;
            }
        }
        for(int c=0; c<max; c++) {
            for(int i=0, lsize=lists.size(); i<lsize; i++)
            {
                List<T> l = lists.get(i);
                if(l.size() > c) {
                    result.add(l.get(c));
                }
            }
        }
        return result;
    }

    /**
     * Doubles a category's even share when the busiest other category has more than one share's
     * worth of occupied addresses above it. For example max 60 over 3 categories gives 20; 100
     * occupied here against 150 in the busiest is a gap of 50, above 20, so 40 is returned.
     */
    private int getCmaxLeastConn(int max, int categoryId) throws Exception {
        int cmax = max/ipResourceCategoryIds.size();
        long occupiedCount = manager.getOccupiedCount(Collections.singleton(categoryId));
        long maxOccupiedCount = occupiedCount;
        for(Integer c : ipResourceCategoryIds)
        {
            if(c != categoryId) {
                maxOccupiedCount = Math.max(manager.getOccupiedCount(Collections.singleton(c)), maxOccupiedCount);
            }
        }
        if(maxOccupiedCount > occupiedCount && maxOccupiedCount - occupiedCount > cmax)
            cmax *= 2;
        return cmax;
    }

    /**
     * Runs one batch under MAIN_LOCK unless the queue already holds twice fetchSize, then checks
     * pool fullness and reschedules the next run in 9 minutes. force is true when a caller found
     * the queue empty; it grows the batch and makes a back-off skip be logged even for small
     * pools.
     */
    private void reserveBatch(boolean force)
            throws Exception
    {
        MAIN_LOCK.lock();
        try
        {
            if(reserved.size() < fetchSize * 2) //пока выполнялось общее резервирование, оно могло наполнить пулы
            {
                long millis = System.currentTimeMillis();
                // Back-off: within 8 seconds of a short batch no new batch runs; after more than 2
                // short batches a reload from the database is tried, at most once every 3 hours.
                if(reserveErrorLastTime > 0 && millis - 8_000 < reserveErrorLastTime)
                {
                    if(!microPool || force)
                    {
                        getLogger().error("Skip batch reserve for IP-addresses due to almost empty pull.");
                        if(reserveErrorCount > 2 && millis > reloadLastTime + TimeUnit.HOURS.toMillis(3))
                        {
                            reloadLastTime = millis;
                            getLogger().error("Another error when batch reserve. Try reload IP-resources from DB");
                            manager.reload(ipResourceCategoryIds);
                        }
                    }
                    return;
                }
                else
                {
                    int max;

                    if(force)
                    {
                        // Forced growth: steps of 20 from 50 upward, of 10 below, capped at
                        // maxFetchSize; 50 becomes 70, 40 becomes 50.
                        if(fetchSize < maxFetchSize)
                        {
                            if(fetchSize >= 50)
                            {
                                fetchSize = Math.min(fetchSize + 20, maxFetchSize);
                            }
                            else
                            {
                                fetchSize = Math.min(fetchSize + 10, maxFetchSize);
                            }
                            needFetchSize = fetchSize/5;
                        }
                        max = fetchSize;
                    }
                    else
                    {
                        // Scheduled shrink: when the queue holds over one and a half times the
                        // low-water mark, fetchSize drops by one with a 50% chance, not below
                        // minFetchSize.
                        if(fetchSize > minFetchSize && reserved.size() > needFetchSize * 1.5 && ThreadLocalRandom.current().nextBoolean())
                        {
                            fetchSize = Math.max(fetchSize - 1, minFetchSize);
                            needFetchSize = fetchSize/5;
                        }
                        // Tops the queue up to twice fetchSize but asks for at least fetchSize;
                        // with fetchSize 50 and 30 queued this gives 70.
                        max = Math.max(fetchSize * 2 - reserved.size(), fetchSize);
                    }

                    switch(mode)
                    {
                        default:
                        {
                            Connection con = setup.getDBConnectionFromPool();
                            try
                            {
                                if(reserveBatch(con, max))
                                {
                                    reserveErrorLastTime = 0;
                                    reserveErrorCount = 0;
                                }
                                else
                                {
                                    reserveErrorLastTime = System.currentTimeMillis();
                                    reserveErrorCount++;
                                }
                            }
                             catch (SQLException e)
                            {
                                throw new BGException(e);
                            }
                            finally
                            {
                                ServerUtils.closeConnection(con);
                            }
                        }
                        break;
                        case 2:
                        {
                            Connection con = setup.getDBConnectionFromPool();
                            try
                            {
                                // With auto-commit off, the table changes of the batch are
                                // committed together; an exception skips commit.
                                con.setAutoCommit(false);
                                if(reserveBatch(con, max))
                                {
                                    reserveErrorLastTime = 0;
                                    reserveErrorCount = 0;
                                }
                                else
                                {
                                    reserveErrorLastTime = System.currentTimeMillis();
                                    reserveErrorCount++;
                                }
                                con.commit();
                            }
                            catch (SQLException e)
                            {
                                throw new BGException(e);
                            }
                            finally
                            {
                                ServerUtils.closeConnection(con);
                            }
                        }
                        break;
                        case 0:
                        {
                            try
                            {
                                if(reserveBatchStandalone(max, force))
                                {
                                    reserveErrorLastTime = 0;
                                    reserveErrorCount = 0;
                                }
                                else
                                {
                                    reserveErrorLastTime = System.currentTimeMillis();
                                    reserveErrorCount++;
                                }
                            }
                            catch (SQLException e)
                            {
                                throw new BGException(e);
                            }
                        }
                        break;
                    }
                }
            }
        }
        finally
        {
            MAIN_LOCK.unlock();
        }

        try
        {
            // The alarm needs both conditions: used share above 100 minus alarmFreePercent and
            // fewer than alarmFreeCount free addresses. With 1000 addresses and 950 used, 95%
            // exceeds 90 and 50 free is below 300, so it fires with 94 in the subject.
            long size = manager.getSize(ipResourceCategoryIds);
            long occupiedCount = manager.getOccupiedCount(ipResourceCategoryIds);

            double percent = occupiedCount * 100.0 / size;
            if(percent > 100 - alarmFreePercent && size - occupiedCount < alarmFreeCount)
            {
                String key = "inet.ipResource.fullness.alarm";
                String message = "В пуле IP-адресов " + Utils.toString(ipResourceCategoryIds) + ", использующемся в " + names + " занято " + occupiedCount + " из " + size + " адресов.";

                AlarmSender.sendAlarm(key, 180000, "Пул IP-адресов исчерпан более чем на " + ((int)percent-1) + " процентов", message);
            }
        }
        catch(Exception ex)
        {
            error(ex);
        }

        // Always reschedules, even after a skipped or failed batch, so refills continue every 9
        // minutes.
        lock.lock();
        try
        {
            ScheduledFuture<?> task = this.task;
            if(task != null && !task.isDone())
            {
                task.cancel(false);
            }
            this.task = scheduler.schedule(this, 9, TimeUnit.MINUTES);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Returns the same set given to the constructor.
     */
    public LinkedHashSet<Integer> getIpResourceCategoryIds()
            throws BGException
    {
        return ipResourceCategoryIds;
    }

    @MBeanAttribute
    public long getSize()
            throws Exception
    {
        return manager.getSize(ipResourceCategoryIds);
    }

    @MBeanAttribute
    public long getOccupiedCount()
            throws Exception
    {
        return manager.getOccupiedCount(ipResourceCategoryIds);
    }

    /**
     * Counts only the addresses queued in this manager, unlike getReservedCount, which asks the
     * runtime manager.
     */
    @MBeanAttribute
    public long getLocalReservedCount()
            throws BGException
    {
        return reserved.size();
    }

    @MBeanAttribute
    public long getReservedCount()
            throws Exception
    {
        return manager.getReservedCount(ipResourceCategoryIds);
    }

    @MBeanAttribute
    public Set<String> getNames()
    {
        return names;
    }

    @MBeanAttribute
    public int getFetchSize()
    {
        return fetchSize;
    }

    /**
     * needFetchSize is not recomputed here; it keeps its old value until a batch changes
     * fetchSize.
     */
    public void setFetchSize(int fetchSize)
    {
        this.fetchSize = fetchSize;
    }

    @MBeanAttribute
    public double getAlarmFreePercent()
    {
        return alarmFreePercent;
    }

    public void setAlarmFreePercent(double alarmFreePercent)
    {
        // Negative values are ignored and the current threshold stays.
        if(alarmFreePercent < 0)
            return;
        this.alarmFreePercent = alarmFreePercent;
    }

    @MBeanAttribute
    public int getAlarmFreeCount()
    {
        return alarmFreeCount;
    }

    public void setAlarmFreeCount(int alarmFreeCount)
    {
        if(alarmFreeCount < 0)
            return;
        this.alarmFreeCount = alarmFreeCount;
    }

    @MBeanAttribute
    public boolean isCategoryRoundRobin()
    {
        return categoryRoundRobin;
    }

    public void setCategoryRoundRobin(boolean roundRobin)
    {
        this.categoryRoundRobin = roundRobin;
    }

    @MBeanAttribute
    public int getMinFetchSize()
    {
        return minFetchSize;
    }

    public void setMinFetchSize(int minFetchSize)
    {
        this.minFetchSize = minFetchSize;
    }

    @MBeanAttribute
    public int getMaxFetchSize()
    {
        return maxFetchSize;
    }

    public void setMaxFetchSize(int maxFetchSize)
    {
        this.maxFetchSize = maxFetchSize;
    }

    /**
     * Cancels the pending refill and clears task; a later low queue in reserveImpl0 or a batch run
     * schedules it again.
     */
    public void pauseBatchReserve()
    {
        lock.lock();
        try
        {
            ScheduledFuture<?> task = this.task;
            if(task != null && !task.isDone())
            {
                task.cancel(false);
            }
            this.task = null;
        }
        finally
        {
            lock.unlock();
        }
    }

    @MBeanAttribute
    public boolean isCategoryRoundRobinLeastConn()
    {
        return categoryRoundRobinLeastConn;
    }

    public void setCategoryRoundRobinLeastConn(boolean categoryRoundRobinLeastConn)
    {
        this.categoryRoundRobinLeastConn = categoryRoundRobinLeastConn;
    }

    /**
     * The alarm setters ignore negative values from the config, keeping the current thresholds.
     */
    public void setConfig(IpResourceReserveManagerConfig config)
    {
        setAlarmFreePercent(config.alarmFreePercent);
        setAlarmFreeCount(config.alarmFreeCount);
        setCategoryRoundRobin(config.categoryRoundRobin);
        setCategoryRoundRobinLeastConn(config.categoryRoundRobinLeastConn);
    }
}
