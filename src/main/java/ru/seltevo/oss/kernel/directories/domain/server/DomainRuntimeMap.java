/*
 * Keeps an in-memory index of DomainRuntime objects, one per domain, built from the DomainDao tree
 * and fully rebuilt whenever a DomainModifiedEvent is delivered. The getInstance overloads resolve
 * a connection and lazily create one shared instance under module key 0. That instance is
 * subscribed to the event and loaded before it is published through putIfAbsent. Each load builds
 * a fresh map, swaps it into the volatile idMap and then updates long-lived AtomicReference
 * holders, so code holding a reference from getRef sees later reloads. getAllDescendantDomainIds
 * expands a set of domain ids to include all their descendants, treating 0 as every domain.
 */
package ru.seltevo.oss.kernel.directories.domain.server;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.event.DomainModifiedEvent;
import ru.seltevo.oss.kernel.directories.domain.server.bean.DomainDao;

/**
 * Синглтон для расчетов
 */
public class DomainRuntimeMap
    extends BGLogger
    implements EventListener<DomainModifiedEvent>
{
    /**
     * Instances keyed by module id. The code shown only ever uses key 0.
     */
    private final static ConcurrentMap<Integer, DomainRuntimeMap> moduleMap = new ConcurrentHashMap<>();

    /**
     * Always replaced as a whole, never mutated after publication. The volatile write lets readers
     * see a fully built map.
     */
    private volatile Map<Integer, DomainRuntime> idMap;
    /**
     * Keeps one AtomicReference object per domain id across reloads, so only its value changes.
     */
    private final ConcurrentMap<Integer, AtomicReference<DomainRuntime>> referenceMap = new ConcurrentHashMap<>();

    private DomainRuntimeMap()
    {
    }

    public static DomainRuntimeMap getInstance()
        throws Exception
    {
        // Requires a ServerContext bound to the current thread.
        ServerContext context = ThreadContext.get(ServerContext.class);
        return getInstance(context.getConnectionSet());
    }

    public static DomainRuntimeMap getInstance(ConnectionSet connectionSet)
        throws Exception
    {
        return getInstance0(connectionSet);
    }

    public static DomainRuntimeMap getInstance(Connection con)
            throws Exception
    {
        return getInstance0(con);
    }

    private static DomainRuntimeMap getInstance0(Object con)
            throws Exception
    {
        int moduleId = 0;
        DomainRuntimeMap result = moduleMap.get(moduleId);

        // Two threads may both get here. putIfAbsent keeps whichever instance was stored first,
        // and every caller returns that one.
        if (result == null)
        {
            DomainRuntimeMap newResult = new DomainRuntimeMap();
            // добавляем подписку
            EventProcessor.getInstance().addListener(newResult, DomainModifiedEvent.class, moduleId, null);

            if(con instanceof ConnectionSet)
                newResult.load(((ConnectionSet) con).getConnection());
            else
                newResult.load((Connection) con);

            result = moduleMap.putIfAbsent(moduleId, newResult);

            if (result == null) {
                result = newResult;
            }
        }

        return result;
    }

    @Override
    public void notify(DomainModifiedEvent event, EventListenerContext ctx)
        throws Exception
    {
        // Ignores which domain changed and rebuilds everything from the connection the event
        // context provides.
        load(ctx.getConnection());
    }

    public DomainRuntime get(int id)
    {
        // Returns null for an id not present in the latest load.
        return idMap.get(id);
    }

    public AtomicReference<DomainRuntime> getRef(int id)
    {
        return referenceMap.get(id);
    }

    public Map<Integer, DomainRuntime> getMap()
    {
        // Returns the current snapshot. A later reload assigns a new map object rather than
        // changing this one.
        return idMap;
    }

    /**
     * Synchronized so that concurrent reloads, such as the initial load and an event-driven one,
     * cannot interleave their updates to referenceMap.
     */
    private synchronized void load(Connection con)
        throws Exception
    {
        Map<Integer, DomainRuntime> idMap = new HashMap<>();
        getLogger().info("Loading domainRuntimeMap");
        try (DomainDao domainDao = new DomainDao(con)) {
            Domain root = domainDao.tree();
            // The tree's root object itself is not put into the map. Its children become top-level
            // runtimes with a null parent.
            load(idMap, root, null);
        }
        this.idMap = idMap;
        for (Map.Entry<Integer, DomainRuntime> e : idMap.entrySet()) {
            // An existing reference object is reused and only its value is set. A new one is
            // created only for ids seen for the first time.
            referenceMap.compute(e.getKey(), (k, v) -> {
                if (v == null) {
                    return new AtomicReference<>(e.getValue());
                }
                v.set(e.getValue());
                return v;
            });
        }
        // Drops references for domains absent from the new tree. Anyone still holding such a
        // reference keeps its last value.
        referenceMap.keySet().retainAll(idMap.keySet());
    }

    /**
     * Builds runtimes depth-first, registering every node in the map, and returns only the direct
     * children of parent.
     */
    private List<DomainRuntime> load(Map<Integer, DomainRuntime> map, Domain parent, final DomainRuntime parentRuntime)
        throws BGException
    {
        List<DomainRuntime> result = new ArrayList<>();

        if (parent.getChildren() != null)
        {
            // Ids of all children of this parent, including the domain being built.
            Set<Integer> siblingIds = Id.newIdSet(parent.getChildren());

            for (Domain domain : parent.getChildren())
            {
                DomainRuntime domainRuntime = new DomainRuntime(domain, parentRuntime, siblingIds);

                List<DomainRuntime> childrenOptionRuntime = load(map, domain, domainRuntime);

                // Each child contributes its own id and its descendants. If A has child B and B
                // has child C, then B gets {C} and A gets {B, C}.
                for (DomainRuntime childDomainRuntime : childrenOptionRuntime) {
                    domainRuntime.mutableDescendantIds.add(childDomainRuntime.domain.getId());
                    domainRuntime.mutableDescendantIds.addAll(childDomainRuntime.mutableDescendantIds);
                }

                map.put(domain.getId(), domainRuntime);
                result.add(domainRuntime);
            }
        }

        return result;
    }

    /**
     * Возвращает список идентификаторов, для домена и дочерних доменов, включая идентификатор корневого
     */
    public Set<Integer> getAllDescendantDomainIds(Set<Integer> domainIds)
    {
        // Null or empty input gives an empty, immutable set.
        if (domainIds == null || domainIds.size() == 0)
            return Collections.emptySet();

        Set<Integer> result = new HashSet<>();
        // If 0 appears among the ids, the result is every loaded domain id, whatever other ids
        // were given.
        if (domainIds.contains(0))
        {
            for (DomainRuntime domainRuntime : getMap().values())
            {
                if (domainRuntime != null)
                {
                    result.add(domainRuntime.getDomain().getId());
                    result.addAll(domainRuntime.getDescendantIds());
                }
            }
        }
        else
        {
            for (Integer domain : domainIds)
                if (domain == 0)
                {}
                else
                {
                    // An id is added even when no runtime exists for it. Only its descendants
                    // depend on the map.
                    result.add(domain);

                    DomainRuntime domainRuntime = get(domain);
                    if (domainRuntime != null) {
                        result.addAll(domainRuntime.getDescendantIds());
                    }
                }
        }
        return result;
    }
}
