/*
 * Caches, per mid and per calendar month, the item lists of every range map, and answers whether a
 * number matches any item of a given map. getInstance reduces the requested hour to a month key,
 * and it checks the module's zone_map modification time against the cached entry. It loads the
 * entry synchronously the first time. After that it serves a stale entry while a single background
 * thread reloads it, and it swaps the result in on a later call. Entries are soft-referenced, so
 * memory pressure can evict a month and force a fresh synchronous load.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server;

import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.RangeMapDao;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap;

public class RangeMapCache {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Range map id to its items, as listed for the month this instance was loaded for.
     */
    private final Map<Integer, List<RangeMapItem>> map;
    /**
     * mid, then month key, to a pending reload; a null value means no reload is running, and
     * access is guarded by the synchronized getInstance.
     */
    private static final Map<Integer, Map<Long, Future<RangeMapCache.RangeMapCacheItem>>> moduleFutures = new HashMap<>();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();


    public RangeMapCache( final Map<Integer, List<RangeMapItem>> map ) {
        this.map = map;
    }

    public List<RangeMapItem> getList( Integer rangeMapId ) {
        return map.get( rangeMapId );
    }

    /**
     * Linear scan that stops at the first matching item; an unknown range map id gives false
     * rather than an exception.
     */
    public boolean contains( final Integer rangeMapId, final String number ) {
        List<RangeMapItem> list = map.get( rangeMapId );
        if( list == null ) {
            return false;
        }

        int size = list.size();
        for( int i = 0; i < size; i++ ) {
            if( list.get( i ).matches( number ) ) {
                return true;
            }
        }
        return false;
    }

    private static class RangeMapCacheItem {
        final RangeMapCache cache;
        final long lastModified;

        public RangeMapCacheItem( RangeMapCache cache, long lastModified ) {
            this.cache = cache;
            this.lastModified = lastModified;
        }
    }

    /**
     * mid to a map keyed by month-start millis; keys are strong and values soft, so the GC may
     * drop a single month's entry.
     */
    private static final ConcurrentMap<Integer, ConcurrentReferenceHashMap<Long, RangeMapCacheItem>> cache = new ConcurrentHashMap<>();

    public synchronized static RangeMapCache getInstance( final Connection con, final int mid, final Calendar hour ) throws BGException {

        ConcurrentReferenceHashMap<Long, RangeMapCacheItem> map = cache.get( mid );
        if( map == null ) {
            ConcurrentReferenceHashMap<Long, RangeMapCacheItem> newMap = new ConcurrentReferenceHashMap<>( ConcurrentReferenceHashMap.ReferenceType.STRONG,
                    ConcurrentReferenceHashMap.ReferenceType.SOFT );
            map = cache.putIfAbsent( mid, newMap );
            if( map == null ) {
                map = newMap;
            }
        }

        // Cloned so the caller's Calendar is left unchanged; setting the day to 1 after TimeUtils
        // clears the smaller fields gives one key shared by the hours of a month.
        Calendar hourIn = (Calendar)hour.clone();
        TimeUtils.clear_HOUR_MIN_MIL_SEC( hourIn );
        hourIn.set( Calendar.DATE, 1 );
        Long dateMillis = hourIn.getTimeInMillis();

        // Futures are keyed by mid and then by month millis, so each module has its own reload slot
        // per month.
        Map<Long, Future<RangeMapCache.RangeMapCacheItem>> futures = moduleFutures.computeIfAbsent( mid, k -> new HashMap<>() );
        Future<RangeMapCache.RangeMapCacheItem> future = futures.get( dateMillis );
        // A finished reload replaces this month's entry, and a failed one only frees the slot so
        // the next stale check can retry.
        if( future != null && future.isDone() ) {
            try {
                RangeMapCache.RangeMapCacheItem newItem = future.get();
                map.remove( dateMillis );
                map.put( dateMillis, newItem );
                futures.put( dateMillis, null );
                logger.info( "Finish Reloading RangeMap cache for mid " + mid + " and millis=>" + dateMillis );
            }
            catch( InterruptedException | ExecutionException e ) {
                BGLogger.error( e );
                futures.put( dateMillis, null );
            }
        }

        RangeMapCacheItem item = map.get( dateMillis );
        // The modification time is per module, not per month, so one table change makes every
        // cached month of that mid stale.
        Calendar dbModTime = ServerUtils.getLastModificationTime( con, "zone_map_" + mid );
        if( item != null && ( dbModTime == null || dbModTime.getTimeInMillis() == item.lastModified ) ) {
            return item.cache;
        }

        if( item == null ) {
            logger.info( "Loading RangeMap cache for mid " + mid + " and millis=>" + dateMillis );
            // The first load for a month runs on the caller's thread and connection.
            item = load( con, mid, hourIn, dbModTime );
            map.put( dateMillis, item );
        }
        else if( futures.get( dateMillis ) == null ) {
            logger.info( "Reloading RangeMap cache for mid " + mid + " and millis=>" + dateMillis );
            // The task captures the caller's con, hourIn and dbModTime, and it runs on the
            // executor thread after this method has returned.
            futures.put( dateMillis, executor.submit( () -> load( con, mid, hourIn, dbModTime ) ) );
        }

        return item.cache;
    }

    /**
     * Static synchronized, so it shares the class lock with getInstance; while a background load
     * runs, calls to getInstance wait for it. Each range map's items are listed as of hourIn's
     * date, and the DAO is closed by try-with-resources.
     */
    private synchronized static RangeMapCache.RangeMapCacheItem load( Connection con, int mid, final Calendar hourIn, Calendar dbModTime ) throws BGException {
        try( RangeMapDao rangeMapDao = new RangeMapDao( con, mid ) ) {
            Map<Integer, List<RangeMapItem>> rangeMaps = new HashMap<>();
            for(RangeMap rangeMap : rangeMapDao.list()) {
                rangeMaps.put( rangeMap.getId(), rangeMapDao.listItems( rangeMap.getId(), hourIn.getTime() ) );
            }

            // 0 is stored when no modification time exists, so any later real time will mismatch
            // and cause a reload.
            return new RangeMapCacheItem( new RangeMapCache( rangeMaps ), dbModTime != null ? dbModTime.getTimeInMillis() : 0 );
        }
    }
}
