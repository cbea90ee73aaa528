/*
 * Keeps one shared cache of tariff module trees, keyed first by tree id and then by module id, and
 * loads each entry on first use. getModuleTree hands out an AtomicReference that stays in the
 * cache. When a TariffTreeModifiedEvent arrives, the tree is swapped inside that same holder, so
 * callers see the new tree on their next get. Each holder sits behind a SoftReference: once the
 * garbage collector clears it, the next getModuleTree loads the tree again.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.server.event.TariffTreeModifiedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class TariffTreeCache
    extends AbstractTariffTreeBuilder
{
    /**
     * Created when the class is initialised, and the constructor is private, so this is the only
     * instance; building it starts the listener registration thread.
     */
    private static final TariffTreeCache instance = new TariffTreeCache();

    public static TariffTreeCache getInstance()
    {
        return instance;
    }

    /**
     * Holder given to callers. It keeps the module name so reloadTree can call the loader again
     * without the caller's arguments, and its monitor serialises reloads of one entry.
     */
    final class TariffModuleTreeRef
        extends AtomicReference<TariffModuleTree>
    {
        final String module;

        public TariffModuleTreeRef(String module, TariffModuleTree initialValue)
        {
            super(initialValue);
            this.module = module.intern();
        }
    }

    /**
     * Inner maps are never removed. Only their SoftReference values change, by being cleared or
     * replaced in getModuleTree.
     */
    private final ConcurrentMap<Integer, ConcurrentMap<Integer, SoftReference<TariffModuleTreeRef>>> treeModuleMap = new ConcurrentHashMap<>();

    private TariffTreeCache()
    {
        // Registration runs on its own thread, so the constructor returns without waiting for it.
        // If registration fails, the error is logged and events never trigger reloads.
        new Thread("tree-cache-reload")
        {
            @Override
            public void run()
            {
                try
                {
                    EventProcessor.getInstance().addListener(
                            new EventListener<TariffTreeModifiedEvent>()
                            {
                                @Override
                                public void notify(TariffTreeModifiedEvent e, EventListenerContext ctx)
                                    throws BGException
                                {
                                    // notify returns as soon as this thread starts, without
                                    // waiting for the database load.
                                    new Thread("tree-cache-reload")
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // A context built from the listener's setup is pushed
                                            // for the reload. The pop in finally keeps the
                                            // thread's context stack balanced even if reloadTree
                                            // throws.
                                            ServerContext context = new ServerContext(ctx.getSetup(), 0, 0);

                                            ServerContext.push(context);
                                            try
                                            {
                                                reloadTree(e.getModuleId(), e.getTreeId());
                                            }
                                            finally
                                            {
                                                ServerContext.pop(context, null);
                                            }
                                        }
                                    }.start();
                                }
                            }, TariffTreeModifiedEvent.class);
                }
                catch (BGException e)
                {
                    getLogger().error("error add EventProcessor listener to reloadTree", e);
                }
            }
        }.start();
    }

    /**
     * Reloads only an entry that is still cached. Nothing is loaded when the tree id has no inner
     * map, the module id has no entry, or the SoftReference was cleared; the next getModuleTree
     * then loads fresh data. A failed load is logged and the holder keeps its previous tree.
     */
    private void reloadTree(int moduleId, int treeId)
    {
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try
        {
            getLogger().debug("Reload tree in cache, moduleId: {}; treeId: {}", moduleId, treeId);

            ConcurrentMap<Integer, SoftReference<TariffModuleTreeRef>> moduleMap = treeModuleMap.get(treeId);
            if (moduleMap != null)
            {
                SoftReference<TariffModuleTreeRef> treeRefRef = moduleMap.get(moduleId);

                TariffModuleTreeRef treeRef = null;
                if (treeRefRef != null && (treeRef = treeRefRef.get()) != null)
                {
                    // Load and set happen under the ref's lock, so the last load to run is the one kept.
                    synchronized (treeRef)
                    {
                        TariffModuleTree tree = loadTariffModuleTree(con, treeId, moduleId, treeRef.module);
                        treeRef.set(tree);
                    }
                }
            }
        }
        catch (Exception e)
        {
            getLogger().error("error reloadTree moduleId=" + moduleId + "; treeId=" + treeId, e);
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * The lock-free lookup serves cache hits. On a miss the lookup is repeated under the per-tree
     * map lock, so two threads missing together load the tree only once. Loads of different tree
     * ids run in parallel. If loading throws, nothing is cached and null is returned, so the next
     * call tries again.
     */
    public AtomicReference<TariffModuleTree> getModuleTree(Connection con, int treeId, int moduleId, String module)
    {
        // computeIfAbsent makes the inner map for a new tree id only once, so all threads
        // synchronise on the same map object below.
        ConcurrentMap<Integer, SoftReference<TariffModuleTreeRef>> moduleMap = treeModuleMap.computeIfAbsent(treeId, key -> new ConcurrentHashMap<>());

        SoftReference<TariffModuleTreeRef> treeRefRef = moduleMap.get(moduleId);
        if (treeRefRef != null)
        {
            AtomicReference<TariffModuleTree> treeRef = treeRefRef.get();
            if (treeRef != null)
            {
                return treeRef;
            }
        }

        synchronized (moduleMap)
        {
            treeRefRef = moduleMap.get(moduleId);
            if (treeRefRef != null)
            {
                AtomicReference<TariffModuleTree> treeRef = treeRefRef.get();
                if (treeRef != null)
                {
                    return treeRef;
                }
            }

            TariffModuleTreeRef treeRef = null;
            try
            {
                TariffModuleTree tree = loadTariffModuleTree(con, treeId, moduleId, module);
                // A null tree is still cached in a holder, so later lookups for that missing node
                // skip the database, and a modification event can fill it in.
                if (tree == null)
                {
                    getLogger().debug("getModuleTree: Node not found: {}; moduleId: {}", treeId, moduleId);
                }

                treeRef = new TariffModuleTreeRef(module, tree);
                moduleMap.put(moduleId, new SoftReference<>(treeRef));
            }
            catch (Exception e)
            {
                getLogger().error("getModuleTree: error loadTariffModuleTree moduleId=" + moduleId + "; treeId=" + treeId, e);
            }

            return treeRef;
        }
    }
}
