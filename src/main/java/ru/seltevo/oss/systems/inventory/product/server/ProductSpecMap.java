/*
 * Caches all product specifications keyed both by numeric id and by string identifier. Each is
 * wrapped in a ProductSpecItem holding its activation modes, service links and the ids of its
 * descendant specs. The instance is created on first use through a holder class; its constructor
 * registers for ProductSpecModifiedEvent and ServiceLinkModifiedEvent on a helper thread, waits at
 * most one second, then loads. Any delivered event triggers a full reload: new maps are built,
 * descendant sets are filled by walking each spec's parent chain, version is incremented and both
 * volatile maps are replaced.
 */
package ru.seltevo.oss.systems.inventory.product.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductSpecModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ServiceLinkModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecServiceLinkDao;

/**
 * Контейнер спецификаций продуктов с ключом по id и по идентификатору
 */
public class ProductSpecMap extends BGLogger implements EventListener<Event>
{
    /**
     * Both maps are replaced by load and read without locking.
     */
    private volatile Map<Integer, ProductSpecItem> productSpecMap;
    private volatile Map<String, ProductSpecItem> productSpecIdentifierMap;

    public class ProductSpecItem
    {
        public final ProductSpec productSpec;

        /**
         * Built with Id.newMap from the spec's activation mode list, or an empty map when the spec
         * has none.
         */
        public final Map<Integer, ProductSpecActivationMode> activationModeMap;

        public final List<ProductSpecServiceLink> serviceLinkList;

        /**
         * Filled by the outer descendantIds during load, before the item becomes reachable through
         * the maps; holds every spec id below this one, at any depth.
         */
        final Set<Integer> descendantIds = new HashSet<>();

        ProductSpecItem(final ProductSpec productSpec, final List<ProductSpecServiceLink> serviceLinkList)
        {
            this.productSpec = productSpec;

            final List<ProductSpecActivationMode> activationModeList = productSpec.getActivationModeList();

            if (activationModeList != null) {
                this.activationModeMap = Id.newMap(activationModeList);
            } else {
                this.activationModeMap = Collections.emptyMap();
            }
            this.serviceLinkList = serviceLinkList;
        }

        /**
         * True for a child, grandchild and so on; a spec is never added to its own set by the
         * parent-chain walk.
         */
        public boolean isDescendant(final int productSpecId)
        {
            return descendantIds.contains(productSpecId);
        }
    }

    static class InstanceHolder
    {
        /**
         * Created by JVM class initialization on the first getInstance call, which the JVM
         * performs once even under concurrent calls.
         */
        static final ProductSpecMap instance = new ProductSpecMap();
    }

    public static ProductSpecMap getInstance()
        throws BGException
    {
        return InstanceHolder.instance;
    }

    ProductSpecMap()
    {
        try {
            final CompletableFuture<Boolean> future = new CompletableFuture<>();
            // The wait below is capped at one second; if registration is slower or fails, load
            // still runs, and registration may finish later on this thread.
            new Thread("product-spec-map-init"){

                @Override
                public void run()
                {
                    try {
                        EventProcessor.getInstance().addListener(ProductSpecMap.this, ProductSpecModifiedEvent.class);
                        EventProcessor.getInstance().addListener(ProductSpecMap.this, ServiceLinkModifiedEvent.class);
                    } catch (BGException ex) {
                        error(ex);
                    }
                    future.complete(true);
                }}.start();
            try {
                future.get(1, TimeUnit.SECONDS);
            } catch (Exception ex) { }
            // If load fails, the error is logged and both maps stay null until an event triggers a
            // successful reload.
            load();
        } catch (BGException ex) {
            error(ex);
        }
    }

    /**
     * Lets callers detect a rebuilt cache by comparing a saved value with the current one.
     */
    private final AtomicLong version = new AtomicLong(); // увеличивается при каждой перезагрузке

    public long getVersion()
    {
        return version.get();
    }

    /**
     * Adds id to its parent and then to each further ancestor until a parentId of 0 or less. For 3
     * → 2 → 1 → 0, id 3 lands in 2 and then in 1. Every parentId above 0 must be present in the
     * map.
     */
    private void descendantIds(final Map<Integer, ProductSpecItem> productSpecMap, final int parentId, final int id)
    {
        if (parentId > 0) {
            final ProductSpecItem parentProductSpecItem = productSpecMap.get(parentId);
            parentProductSpecItem.descendantIds.add(id);
            descendantIds(productSpecMap, parentProductSpecItem.productSpec.getParentId(), id);
        }
    }

    private synchronized void load()
        throws BGException
    {
        getLogger().info("(Re)loading ProductSpecMap");
        try (ConnectionSet connectionSet = ConnectionSet.newInstance(Setup.getSetup(), true)) {
            final ProductSpecDao productSpecDao = new ProductSpecDao(connectionSet.getConnection());
            final ProductSpecServiceLinkDao serviceLinkDao = new ProductSpecServiceLinkDao(connectionSet.getConnection(), 0);

            final Map<Integer, ProductSpecItem> productSpecMap = new HashMap<>();
            final Map<String, ProductSpecItem> productSpecIdentifierMap = new HashMap<>();
            for (final ProductSpec productSpec: productSpecDao.list()) {
                // Service links are fetched with one query per spec.
                final List<ProductSpecServiceLink> serviceLinkList =  serviceLinkDao.list(productSpec.getId(), null);
                final ProductSpecItem productSpecItem = new ProductSpecItem(productSpec, serviceLinkList);
                productSpecMap.put(productSpec.getId(), productSpecItem);
                // If two specs share an identifier, the later one replaces the earlier under that
                // key, while both stay in the id map.
                productSpecIdentifierMap.put(productSpec.getIdentifier(), productSpecItem);
            }
            // Runs only after all items exist, because a parent may appear later in the list than
            // its child.
            for (final ProductSpecItem productSpecItem: productSpecMap.values()) {
                descendantIds(productSpecMap, productSpecItem.productSpec.getParentId(), productSpecItem.productSpec.getId());
            }
            // The version is incremented before the new maps are assigned.
            version.incrementAndGet();
            this.productSpecMap = productSpecMap;
            this.productSpecIdentifierMap = productSpecIdentifierMap;
        }
    }

    public ProductSpecItem get(final int productSpecId)
        throws BGException
    {
        // Returns null for an unknown id.
        return productSpecMap.get(productSpecId);
    }

    public ProductSpecItem getByIdentifier(final String identifier)
        throws BGException
    {
        return productSpecIdentifierMap.get(identifier);
    }

    /**
     * Reloads on every delivered event, whatever its type or content; the synchronized load makes
     * concurrent reloads run one at a time.
     */
    @Override
    public void notify(Event e, EventListenerContext ctx)
        throws BGException
    {
        load();
    }
}
