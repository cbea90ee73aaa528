/*
 * Keeps one cache per mid of every cost map tree plus the geographic code tree, loaded from the
 * database. Callers go through getInstance, which compares the modification time of the module's
 * zone_map table with the time stored for the cached copy. The first load runs on the caller's
 * thread. Later, when the table has changed, callers keep getting the stale copy while a single
 * background thread rebuilds it. A later call swaps in the finished result. Cached copies are held
 * through soft references, so the garbage collector can drop them, and a dropped copy is loaded
 * again synchronously.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server;

import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.CostMapManager;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.GeographicCodeManager;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class CostMapCache {

    private static Logger logger = LogManager.getLogger();
    /**
     * Holds at most one pending reload per mid, and a null value means no reload is running; this
     * is a plain HashMap, safe only because every access happens inside the synchronized
     * getInstance.
     */
    private static Map<Integer, Future<CostMapCache.CostMapCacheItem>> futures = new HashMap<>();
    /**
     * One thread, so reloads for all modules run one after another.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static class CostMapCacheItem {
        final CostMapCache cache;
        final long lastModified;

        public CostMapCacheItem( CostMapCache cache, long lastModified ) {
            this.cache = cache;
            this.lastModified = lastModified;
        }
    }

    /**
     * If the GC clears a reference, ref.get() returns null and the next call does a full
     * synchronous first load.
     */
    private static final ConcurrentHashMap<Integer, SoftReference<CostMapCache.CostMapCacheItem>> cache = new ConcurrentHashMap<>();

    public static synchronized CostMapCache getInstance( final Connection con, final int mid ) throws BGException {

        Future<CostMapCache.CostMapCacheItem> future = futures.get( mid );
        // Only a finished future is consumed; while a reload is still running, this call falls
        // through and hands back the old item.
        if( future != null && future.isDone() ) {
            try {
                logger.debug( "Reloading costMap is done.." );
                CostMapCache.CostMapCacheItem newItem = future.get();
                cache.remove( mid );
                cache.put( mid, new SoftReference<>( newItem ) );
                futures.put( mid, null );
                logger.info( "Finish Reloading costMap cache and geo codes for mid " + mid );
            }
            catch( InterruptedException | ExecutionException e ) {
                BGLogger.error( e );
                // Clearing the slot on failure lets the next stale check submit a fresh reload.
                futures.put( mid, null );
            }
        }

        SoftReference<CostMapCache.CostMapCacheItem> ref = cache.get( mid );
        CostMapCache.CostMapCacheItem item = ref != null ? ref.get() : null;

        Calendar dbModTime = ServerUtils.getLastModificationTime( con, "zone_map_" + mid );
        // A missing modification time counts as "unchanged". Example: the item was stored with
        // 1000; the database reports 1000, so the cached copy is returned; it reports 2000, so a
        // reload is needed.
        if( item != null && ( dbModTime == null || dbModTime.getTimeInMillis() == item.lastModified ) ) {
            return item.cache;
        }

        if( item == null ) {
            logger.info( "First loading costMap cache and geo codes for mid " + mid );
            // 0 is stored when the table has no modification time, so a later real time will never
            // match and will trigger a reload.
            item = new CostMapCache.CostMapCacheItem( new CostMapCache( con, mid ), dbModTime != null ? dbModTime.getTimeInMillis() : 0 );
            cache.put( mid, new SoftReference<>( item ) );
            return item.cache;
        }
        else if( futures.get( mid ) == null ) {
            logger.info( "Start Reloading costMap cache and geo codes for mid " + mid );
            futures.put( mid, executor.submit( () -> {
                // The task takes its own pooled connection and closes it in finally, rather than
                // using the caller's connection, which belongs to a call that has already
                // returned.
                Connection conSync = Setup.getSetup().getDBConnectionFromPool();
                try {
                    // dbModTime is the value read before submitting, so if the table changes again
                    // during the load, the next call sees a mismatch and reloads once more.
                    return new CostMapCache.CostMapCacheItem( new CostMapCache( conSync, mid ), dbModTime != null ? dbModTime.getTimeInMillis() : 0 );
                }
                finally {
                    ServerUtils.closeConnection( conSync );
                }
            } ) );
            logger.debug( "Start Reloading costMap cache and geo codes for mid " + mid + "..Ok" );
        }

        return item.cache;
    }

    private final Map<Integer, CostMapItem> costMaps;
    private final GeographicCode geographicCode;

    /**
     * Builds the tree for each cost map the CostMapManager lists, keyed by map id, and closes the
     * manager before loading the geographic code tree.
     */
    private CostMapCache( final Connection con, final int mid ) throws BGException {
        costMaps = new HashMap<>();
        try( CostMapManager cmm = new CostMapManager( con, mid ) ) {
            for(CostMap map : cmm.list()) {
                costMaps.put( map.getId(), cmm.getTree( map.getId(), false ) );
            }
        }

        GeographicCodeManager gcm = new GeographicCodeManager( con, mid );
        geographicCode = gcm.getTree( false );
    }

    public CostMapItem getTree( int costMapId ) throws BGException {
        // Returns null for an id that was not present when this instance loaded, or that was
        // removed since.
        return costMaps.get( costMapId );
    }

    /**
     * Changes the shared instance, so every caller holding it gets null for this id until a reload
     * replaces the instance.
     */
    public void deleteTreeFromCache(int costMapId){
        costMaps.remove( costMapId );
    }

    public GeographicCode getGeographicCode() {
        return geographicCode;
    }
}
