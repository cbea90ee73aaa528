/*
 * Per-hour tariff context for phone calls. It fixes the hour, loads the zone/destination finder
 * and the cost map cache for the module, and memoizes tariff trees. getTariffList caches the tree
 * set for each contract and item and returns that set's entries for the hour. getOperTariffTree
 * caches module trees by id, taken from the shared TariffTreeCache. Both caches are concurrent
 * maps filled with putIfAbsent, so callers racing on the same key end up sharing whichever value
 * was stored first.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import seltevo.billing.server.tariff.voice.calc.ItemZoneTrafficCache;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFinder;

import java.math.MathContext;
import java.sql.Connection;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.server.CostMapCache;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffModuleTree;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffModuleTreeSet;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffModuleTreeSetDao;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeCache;

public class AbstractPhoneTariffContext extends TariffContext 
{
    final ItemZoneTrafficCache itemZoneTrafficCache;
    final ZoneDestFinder zoneDestFinder;
    final CostMapCache costMapCache;
    final int moduleId;

    private final Calendar hour;

    /**
     * Keyed by contract and item packed into one long; entries are never removed and live as long
     * as the context.
     */
    private final ConcurrentMap<Long, TariffModuleTreeSet> pointTreeMap = new ConcurrentHashMap<>();
    private final ConcurrentMap<Integer, TariffModuleTree> operTariffMap = new ConcurrentHashMap<>();

    public AbstractPhoneTariffContext(Connection con, int moduleId, Calendar hour, ItemZoneTrafficCache itemZoneTrafficCache)
        throws BGException
    {
        super(MathContext.DECIMAL64, hour.getTime());
        
        this.moduleId = moduleId;
        this.hour = hour;
        this.itemZoneTrafficCache = itemZoneTrafficCache;
        this.zoneDestFinder = ZoneDestFinder.getZoneFinder(con, moduleId);
        this.costMapCache = CostMapCache.getInstance(con, moduleId);
    }

    public CostMapCache getCostMapCache()
    {
        return costMapCache;
    }

    @Override
    public int getModuleId()
    {
        return moduleId;
    }

    public TariffModuleTree getOperTariffTree(Connection con, final Integer treeId)
    {
        // On a miss the method asks TariffTreeCache; if that returns null, nothing is cached and
        // null is returned, so the next call tries again.
        TariffModuleTree tree = operTariffMap.get(treeId);
        if (tree == null)
        {
            AtomicReference<TariffModuleTree> newTreeRef = TariffTreeCache.getInstance().getModuleTree(con, treeId, moduleId, "phone");
            if (newTreeRef != null)
            {
                // putIfAbsent returns a tree already stored by a concurrent caller, and that tree
                // is used; a null return means this caller's tree was stored.
                tree = operTariffMap.putIfAbsent(treeId, newTreeRef.get());
                if (tree == null)
                {
                    tree = newTreeRef.get();
                }
            }
        }

        return tree;
    }
    
    public List<TariffModuleTreeSet.Entry> getTariffList(Connection con, final int contractId, final int itemId)
        throws BGException
    {
        // contractId в старших 32 битах, itemId в младших
        Long key = ((~0xFFFFFFFFL) & (((long) contractId) << 32)) | (0xFFFFFFFFL & itemId);
        TariffModuleTreeSet tts = pointTreeMap.get(key);
        if (tts == null)
        {
            // The DAO is opened only on a cache miss and is closed before the method continues.
            try (TariffModuleTreeSetDao dao = new TariffModuleTreeSetDao(con))
            {
                TariffModuleTreeSet newTts = dao.getTariffTreeSetForDay(contractId, hour, "phone", moduleId, moduleId, itemId);
                // ConcurrentHashMap rejects null values, so a null tree set from the DAO would
                // throw here instead of being cached.
                tts = pointTreeMap.putIfAbsent(key, newTts);
                if (tts == null)
                {
                    tts = newTts;
                }
            }
        }

        // Entries are chosen for this context's hour on every call, whether the set came from the
        // cache or was just loaded.
        return tts.getEntryList(hour);
    }

}
