/*
 * Keeps loaded TariffModuleTree objects in one process-wide list so they can be reused across
 * requests. getTreeFromCache finds the first entry that matches the tree id and module id and
 * returns its tree if isActual still holds; otherwise it drops the entry and returns null. On
 * every call it then evicts the entries that CacheEntry reports as old. putTreeToCache adds a new
 * entry for a tree the caller has loaded, typically after a miss.
 */
package seltevo.billing.server.tariff;

import java.util.Vector;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public class TariffTreesCache extends BGLogger
{
    /**
     * A single instance is created lazily by the first call to getCache.
     */
    private static TariffTreesCache _cache = null;
    
    public static TariffTreesCache getCache()
    {
        if(_cache == null)
    	    _cache = new TariffTreesCache();
        return _cache;
    }
    
    private Vector<CacheEntry> _cacheEntries = null;
    
    private TariffTreesCache()
    {
        _cacheEntries = new Vector<CacheEntry>();
    }

    /**
     * Возвращает необходимое дерево тарифа из кеша, проверяя его на актуальность по
     * времени его последней модификации. Если дерева не оказалось в кеше или оно не актуально,
     * то возвращает null
     */
    synchronized public TariffModuleTree getTreeFromCache(TariffTreeBuilder ttb, int treeID, int mid)
    {
        TariffModuleTree result = null;
        for (int i = 0; i < _cacheEntries.size(); i++)
        {
            CacheEntry entry = _cacheEntries.get(i);
            // The loop stops at the first match; putTreeToCache adds entries without checking
            // whether one already exists for the same pair.
            if(entry.isCoincide(treeID, mid))
            {
                TariffModuleTree tree = entry.getTariffModuleTree();
                if(tree.isActual(ttb))
                {
                    result = tree;
                    if(getLogger().isDebugEnabled())
                        getLogger().debug("Getting tree from cache [ {} ]", _cacheEntries.size());
                }
                else
                {
                    // A stale tree is dropped and result stays null, so the caller has to load a
                    // fresh tree and put it back.
                    _cacheEntries.remove(entry);
                    if(getLogger().isDebugEnabled())
                        getLogger().debug("Removing no actual tree [ {} ]", _cacheEntries.size());
                }
                break;
            }
        }
        //Удаляем давно не использовавшиеся деревья
        for (int i = 0; i < _cacheEntries.size(); i++)
        {
            CacheEntry entry = _cacheEntries.get(i);
            // Eviction runs on every lookup, hit or miss; the age rule is defined in
            // CacheEntry.isOld.
            if(entry.isOld())
            {
                _cacheEntries.remove(entry);
                if(getLogger().isDebugEnabled())
                    getLogger().debug("Removing old tree [ {} ]", _cacheEntries.size());
            }
        }
        return result;
    }
    
    /**
     * Помещает дерево тарифа в кеш
     */
    public void putTreeToCache(TariffModuleTree tree)
    {
        _cacheEntries.add(new CacheEntry(tree));
    }

    /**
     * Возвращает строку статуса кеша
     */
    public String getCacheStatus()
    {
        // The status is just the number of entries, as a string.
        return String.valueOf(_cacheEntries.size());
    }

    /**
     * Очищает кеш
     */
    public void clearCache()
    {
        _cacheEntries.clear();
    }
}
