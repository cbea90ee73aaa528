/*
 * Server-side web service that manages product specifications with their activation modes and
 * service links, the products on a contract, and the subscription periods of those products.
 * Specification reads go through a cached directory. Writes and filtered queries go through DAOs
 * that are built lazily on the current connection. Product changes follow one of two paths, chosen
 * by the spec's mode. Mode 1 saves the product and forwards the change to the npay module by a
 * cross-component query; any other mode locks the contract runtime, syncs the product's services
 * with the spec's service links and publishes events after commit.
 */
package ru.seltevo.oss.systems.inventory.product.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;
import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.modules.tv.common.bean.TvAccount;
import ru.seltevo.bgbilling.modules.tv.common.event.access.om.OmTvProductsModifyEvent;
import ru.seltevo.bgbilling.modules.tv.server.bean.TvAccountDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Node;
import ru.seltevo.common.model.Period;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductUtils;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductEntry;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductModifyEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifyEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductSpecModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ServiceLinkModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.inventory.product.server.ProductSpecMap;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductPeriodDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecActivationModeDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecServiceLinkDao;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;

/**
 * Web service endpoint exposed through the ProductService interface. It relies on the context,
 * connection, userId and moduleId provided by AbstractService.
 */
@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.product.common.service.ProductService")
public class ProductServiceImpl
        extends AbstractService
        implements ProductService {

    /**
     * The three DAO fields start null and are filled on first use by their getters, so every later
     * call in the same instance reuses the same DAO and connection.
     */
    private ProductDao productDao;
    private ProductSpecDao productSpecDao;
    private ProductPeriodDao productPeriodDao;

    /**
     * Injected service layer used to read, write and delete the Service records that belong to a
     * product.
     */
    @Resource
    private ServiceService serviceService = null;

    /**
     * Cached directory of product specs, fetched once from the context with id 0 by
     * getProductSpecDir.
     */
    private Directory<ProductSpec> productSpecDir;

    private Directory<ProductSpec> getProductSpecDir() throws BGException {
        if (productSpecDir == null)
            productSpecDir = context.getDirectory(ProductSpec.class, 0);
        return productSpecDir;
    }

    private ProductSpecDao getProductSpecDao() {
        if (productSpecDao == null)
            productSpecDao = new ProductSpecDao(getConnection(), 0, userId);
        return productSpecDao;
    }

    private ProductDao getProductDao() {
        if (productDao == null)
            productDao = new ProductDao(getConnection());
        return productDao;
    }

    private ProductPeriodDao getProductPeriodDao() {
        if (productPeriodDao == null)
            productPeriodDao = new ProductPeriodDao(getConnection(), userId);
        return productPeriodDao;
    }

    @PostConstruct
    protected void init() {
    }
    
    /**
     * Reads a single spec from the cached directory rather than from the DAO.
     */
    @Override
    public ProductSpec productSpecGet(int id) throws BGException {
        return getProductSpecDir().get(id);
    }

    /**
     * The lookup is scoped to this service's own moduleId field, not to a caller-supplied module.
     */
    public ProductSpec productSpecGetByIdentifier(String identifier) throws BGException {
        return getProductSpecDao().getByIdentifier(identifier, moduleId);
    }

    /**
     * @return список Продуктов, если передан хоть один из параметров. Иначе дерево объектов ProductSpec
     */
    @Override
    public List<ProductSpec> productSpecList(Integer moduleId, Date dateFrom, Date dateTo, String title, List<FilterEntityAttr> entityFilter) throws Exception {

        // A null moduleId falls back to this service's module when that is positive. For example,
        // with null passed and this.moduleId 5, the DAO query runs for module 5 even when every
        // other filter is empty. With this.moduleId 0 and no filters, the whole directory list is
        // returned instead.
        if (moduleId == null && this.moduleId > 0) moduleId = this.moduleId;
        // Any one usable filter sends the query to the DAO. A negative moduleId counts as no
        // filter, so it falls through to the unfiltered directory list when nothing else is set.
        if ((moduleId != null && moduleId >= 0) || dateFrom != null || dateTo != null || !Utils.isBlankString(title) || (entityFilter != null && entityFilter.size() != 0)) {
            return getProductSpecDao().list(moduleId, dateFrom, dateTo, title, entityFilter);
        } else {
            return getProductSpecDir().list();
        }
    }

    public ProductSpec productSpecRoot(Integer moduleId, Date dateFrom,
            Date dateTo, String title, List<FilterEntityAttr> entityFilter)
            throws Exception {
        List<ProductSpec> list = productSpecList(moduleId, dateFrom, dateTo, title, entityFilter);
        // Builds a tree from the flat list under a synthetic title-only root node built here.
        return TreeUtils.tree(list, (Node) ProductSpec.builder().setTitle("Продукты").build());
    }

    /**
     * Saves through the directory. The returned id is read from the passed object after the
     * update, and any failure is rewrapped as BGException.
     */
    public int productSpecUpdate(ProductSpec productSpec) throws BGException {
        try {
            getProductSpecDir().update(productSpec);
            return productSpec.getId();
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    public void productSpecDelete(int id) throws BGException {
        try {
            getProductSpecDir().delete(id);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Each activation-mode call builds a fresh DAO on the current connection; it is not cached
     * like the other DAOs.
     */
    public List<ProductSpecActivationMode> productSpecActivationModeList() throws BGException {
        return new ProductSpecActivationModeDao(getConnection(), 0).list();
    }

    public ProductSpecActivationMode productSpecActivationModeGet(int id) throws BGException, BGMessageException {
        return new ProductSpecActivationModeDao(getConnection(), 0).get(id);
    }

    public int productSpecActivationModeUpdate(ProductSpecActivationMode productSpecActivationMode) throws BGException, BGMessageException {
        new ProductSpecActivationModeDao(getConnection(), 0).update(productSpecActivationMode);
        // This event is published immediately through EventProcessor with module 0 and null
        // payload, not deferred until commit.
        EventProcessor.getInstance().publish(new ProductSpecModifiedEvent(0, userId, null, null));
        return productSpecActivationMode.getId();
    }

    /**
     * Deletion is refused if any spec in the directory still lists this mode. The first matching
     * spec id is reported in the BGMessageException, and nothing is deleted in that case.
     */
    public void productSpecActivationModeDelete(int id) throws Exception {
        List<ProductSpec> productSpecs= getProductSpecDir().list();
        if (!productSpecs.isEmpty()) {
            for (ProductSpec productSpec : productSpecs) {
                for (ProductSpecActivationMode activationMode : productSpec.getActivationModeList()) {
                    if (activationMode.getId() == id) {
                        throw new BGMessageException("Режим используется в продукте с ID#" + productSpec.getId());
                    }
                }
            }
        }
        new ProductSpecActivationModeDao(getConnection(), 0).delete(id);
    }


    /**
     * Delegates the move of the given spec ids under the target spec to the DAO.
     */
    public void productSpecMove(int id, java.util.Set<Integer> ids) throws BGException {
        getProductSpecDao().move(id, ids);
    }

    public List<ProductSpecServiceLink> serviceLinkList(int productSpecId, Date date) throws BGException {
        return new ProductSpecServiceLinkDao(getConnection(), 0).list(productSpecId, date);
    }

    /**
     * The links are saved first, then a ServiceLinkModifiedEvent is queued to fire only after the
     * transaction commits.
     */
    public void serviceLinkUpdate(int productSpecId, java.util.List<ProductSpecServiceLink> linkList) throws BGException {
        new ProductSpecServiceLinkDao(getConnection(), 0).update(productSpecId, linkList);
        context.publishAfterCommit(new ServiceLinkModifiedEvent(moduleId, userId, productSpecId, linkList));
    }

    /**
     * Older overload kept for callers; it always asks for product periods.
     */
    @Deprecated
    public List<Product> productList(int moduleId, int contractId, int accountId, boolean kernel, Date timeFrom, Date timeTo, Date intersectTimeFrom, Date intersectTimeTo, boolean nonActive) throws Exception {
        return productList(moduleId, contractId, accountId, kernel, timeFrom, timeTo, intersectTimeFrom, intersectTimeTo, nonActive, true);
    }

    @Override
    public List<Product> productList(int moduleId, int contractId, int accountId, boolean kernel, Date timeFrom, Date timeTo, Date intersectTimeFrom, Date intersectTimeTo, boolean nonActive, boolean needProductPeriods) throws Exception {
        // Products are fetched first; the subscription-period enrichment below runs only when
        // needProductPeriods is true.
        List<Product> result = getProductDao().list(moduleId, contractId, accountId, kernel, timeFrom, timeTo, intersectTimeFrom, intersectTimeTo, nonActive, true);
        if (!needProductPeriods) {
            return result;
        }

        Date now = new Date();

        Map<Integer, ProductPeriod> productPeriodMap = new HashMap<>();
        // Loads the periods in force at this moment for the contract/account and indexes them by
        // product id. If two periods share a product id, the one listed later replaces the earlier
        // one in the map.
        getProductPeriodDao().list(-1, contractId, accountId, true, now, now, true).forEach(period -> productPeriodMap.put(period.getProductId(), period));

        for (Product product : result) {
            // Already finished products keep their subscription times unset.
            if (product.getTimeTo() != null && product.getTimeTo().before(now)) { // пропускаем уже закончившиеся
                continue;
            }

            // Products with no current period are returned without subscription times.
            ProductPeriod productPeriod = productPeriodMap.get(product.getId());
            if (productPeriod != null) {
                product.setSubscriptionTimeFrom(productPeriod.getTimeFrom());
                product.setSubscriptionTimeTo(productPeriod.getTimeTo());
            }
        }

        return result;
    }

    @Override
    public Product productGet(int contractId, int productId) throws BGException {
        return getProductDao().get(contractId, productId);
    }

    @Override
    public int productUpdate(final Product product) throws BGException {
        final int contractId = product.getContractId();
        ProductDao productDao = getProductDao();

        ContractRuntime contractRuntime = ContractRuntimeMap.getInstance().getContractRuntime(getConnectionSet(), contractId);

        // The spec's mode decides the path: mode 1 is forwarded to the npay module, and every
        // other mode runs the locked service-sync branch.
        ProductSpec productSpec = getProductSpecDir().get(product.getProductSpecId());
        if (productSpec.getModeId() == 1) {
            try {
                getProductDao().update(product);
                // The npay module is resolved from the spec's npay service id, and the query
                // carries contract, service, module, product id and the product period.
                int npayModuleId = ModuleCache.getInstance().getModuleIdByServiceId(productSpec.getNPayServiceId());
                EventProcessor.getInstance().doCrossComponentQuery("npay", npayModuleId, "contractServiceUpdate", product.getContractId(), productSpec.getNPayServiceId(), productSpec.getModuleId(), product.getId(), new Period(product.getTimeFrom(), product.getTimeTo()));
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        } else {
            // The contract runtime lock is held across reading the old state, saving and syncing
            // services, and is released in the finally block even on failure.
            contractRuntime.lock();
            try {
                Product oldProduct;
                Map<Integer, Service> oldServiceMap;
                // A positive id marks an existing product, whose prior state and services are
                // snapshotted for the event and for reuse. A new product has no old state, so
                // every link produces a fresh service.
                if (product.getId() > 0) {
                    oldProduct = productDao.get(product.getId());
                    List<Service> oldServiceList = serviceService.serviceList(contractId, product.getId());
                    oldServiceMap = new HashMap<>();
                    // Old services are keyed by service spec id; if two share a spec id, the later
                    // one in the list is the one kept.
                    for (Service service : oldServiceList)
                        oldServiceMap.put(service.getServiceSpecId(), service);
                } else {
                    oldProduct = null;
                    oldServiceMap = null;
                }

                // The product is saved before the services are built, and each new service reads
                // product.getId() after this save.
                getProductDao().update(product);

                List<Service> newServiceList = new ArrayList<>();
                ProductSpecMap productSpecMap = ProductSpecMap.getInstance();
                // Service links come from the ProductSpecMap singleton's item for this spec, not
                // from the directory.
                ProductSpecMap.ProductSpecItem productSpecItem = productSpecMap.get(product.getProductSpecId());
                // One calendar instance is reused by ProductUtils for every link in the loop.
                Calendar utilCalendar = new GregorianCalendar();
                for (ProductSpecServiceLink serviceLink : productSpecItem.serviceLinkList) {
                    // Links whose own date range does not overlap the product period yield no
                    // service. A null bound on either side is open.
                    if (!TimeUtils.checkDateIntervalsIntersection(product.getTimeFrom(), product.getTimeTo(), serviceLink.getDateFrom(), serviceLink.getDateTo()))
                        continue;

                    // The service's bounds are combined by ProductUtils from the product period
                    // and the link's own date range.
                    final Date timeFrom = ProductUtils.timeFrom(product.getTimeFrom(), serviceLink.getDateFrom(), utilCalendar);
                    final Date timeTo = ProductUtils.timeTo(product.getTimeTo(), serviceLink.getDateTo(), utilCalendar);
                    Service oldService;
                    if (oldServiceMap != null) {
                        // Removing the match from the map leaves only unmatched old services
                        // there, which are deleted after the loop.
                        oldService = oldServiceMap.remove(serviceLink.getServiceSpecId());
                        if (oldService != null) {
                            // Null-safe comparison of both bounds. For example, an old service
                            // from a given date with an open end, matched by the same timeFrom and
                            // a null timeTo, is kept as is with no write.
                            if (
                                    (timeFrom == null && oldService.getTimeFrom() == null || timeFrom != null && timeFrom.equals(oldService.getTimeFrom()))
                                            &&
                                            (timeTo == null && oldService.getTimeTo() == null || timeTo != null && timeTo.equals(oldService.getTimeTo()))
                                    ) {
                                newServiceList.add(oldService);
                                continue;
                            }
                        }
                    } else {
                        oldService = null;
                    }
                    // A service whose bounds changed, or that is new, is rebuilt from the product
                    // and link. It keeps the old service's id when one existed for this spec.
                    Service service = new Service();
                    if (oldService != null)
                        service.setId(oldService.getId());
                    service.setContractId(product.getContractId());
                    service.setAccountId(product.getAccountId());
                    service.setProductId(product.getId());
                    service.setServiceSpecId(serviceLink.getServiceSpecId());
                    service.setTimeFrom(timeFrom);
                    service.setTimeTo(timeTo);
                    service.setDeviceState(product.getDeviceState());
                    serviceService.serviceUpdate(service);
                    newServiceList.add(service);
                }
                // Old services whose spec no longer has an overlapping link are deleted.
                if (oldServiceMap != null)
                    for (Service oldService : oldServiceMap.values())
                        serviceService.serviceDelete(contractId, oldService.getId());

                // The caller gets back the product carrying the resulting service list, both
                // reused and rewritten services.
                product.setServiceList(newServiceList);

                // For a new product oldProduct is null here. The event is queued for after commit,
                // so listeners never see a rolled-back change.
                context.publishAfterCommit(new ProductModifiedEvent(productSpec.getModuleId(), product.getContractId(), userId, oldProduct, product));
            } catch (Exception ex) {
                // Any failure, including from serviceService, is wrapped as BGException after the
                // finally block has released the lock.
                throw new BGException(ex);
            } finally {
                contractRuntime.unlock();
            }
        }
        return product.getId();
    }

    /**
     * Deletes a product by the path its spec's mode selects. The product is loaded before the
     * contract lock is taken.
     */
    public void productDelete(int contractId, int productId) throws BGException {
        final ContractRuntime contractRuntime = ContractRuntimeMap.getInstance().getContractRuntime(getConnectionSet(), contractId);
        ProductDao productDao = getProductDao();
        Product product = productDao.get(productId);


        ProductSpec productSpec = getProductSpecDir().get(product.getProductSpecId());
        // A spec missing from the directory sends the delete to the locked branch below.
        if (productSpec != null && productSpec.getModeId() == 1) {
            try {
                getProductDao().delete(productId);
                EventProcessor eventProcessor = EventProcessor.getInstance();
                int npayModuleId = ModuleCache.getInstance().getModuleIdByServiceId(productSpec.getNPayServiceId());
                eventProcessor.doCrossComponentQuery("npay", npayModuleId, "contractServiceDelete", product.getContractId(), productSpec.getNPayServiceId(), productSpec.getModuleId(), product.getId());

                Date now = new Date();
                // After the npay delete, a TV products event is sent only if the product is active
                // now. For example, a product that started yesterday with no end qualifies, while
                // one starting tomorrow does not.
                if (product.getTimeFrom() == null || product.getTimeFrom().before(now)) {
                    if (product.getTimeTo() == null || product.getTimeTo().after(now)) {

                        TvAccountDao tvAccountDao = new TvAccountDao(getConnection(), productSpec.getModuleId());
                        // The TV account is read from the spec's module to supply the device id
                        // for the event.
                        TvAccount tvAccount = tvAccountDao.get(product.getAccountId());

                        List<ProductEntry> productEntries = Arrays.asList(new ProductEntry(product, product, (short) 1, (short) 0));
                        eventProcessor.publish(new OmTvProductsModifyEvent(productSpec.getModuleId(), contractRuntime.contractId, 0, tvAccount.getDeviceId(), product.getAccountId(), productEntries, null));
                    }
                }

            } catch (Exception ex) {
                throw new BGException(ex);
            }
        } else {
            // In the locked branch the product row is removed and returned in one DAO call. Its
            // services and periods are each read before being deleted, so the events below can
            // carry the old state.
            contractRuntime.lock();
            try {
                Product oldProduct = getProductDao().getAndDelete(contractId, productId);

                List<Service> oldServiceList = serviceService.serviceList(contractId, productId);
                oldProduct.setServiceList(oldServiceList);
                serviceService.serviceDeleteByProduct(contractId, productId);

                List<ProductPeriod> oldProductPeriodList = getProductPeriodDao().list(contractId, productId);
                getProductPeriodDao().deleteByProductId(contractId, productId);

                // The spec is looked up again from the deleted product's spec id.
                productSpec = getProductSpecDir().get(oldProduct.getProductSpecId());
                if (productSpec != null) {
                    // Listeners are asked synchronously first. A refusal throws
                    // BGMessageException, which the catch wraps as BGException, and no
                    // after-commit events are queued.
                    ProductModifyEvent productModifyEvent = EventProcessor.getInstance().request(new ProductModifyEvent(contractId, userId, productSpec, oldProduct, null, true, true));
                    if (!productModifyEvent.isProcess()) throw new BGMessageException(productModifyEvent.getMessage());
                    context.publishAfterCommit(new ProductModifiedEvent(productSpec.getModuleId(), oldProduct.getContractId(), userId, oldProduct, null));
                    // One after-commit event is queued per deleted period, each with a null new
                    // period.
                    for (ProductPeriod oldProductPeriod : oldProductPeriodList) {
                        context.publishAfterCommit(new ProductPeriodModifiedEvent(productSpec.getModuleId(), contractId, userId, oldProduct, oldProductPeriod, null));
                    }
                } else {
                    // Without a spec the deletion still goes ahead, but no events are sent; only
                    // an error is logged.
                    getLogger().error("productSpec == null for productId={} [productSpecId={}]", oldProduct.getId(), oldProduct.getProductSpecId());
                }
            } catch (Exception ex) {
                throw new BGException(ex);
            } finally {
                contractRuntime.unlock();
            }
        }
    }

    /**
     * Creates or updates a period. The contract id must be positive and equal to the period's own
     * contract id, and the product must exist under that contract.
     */
    public int productPeriodUpdate(final int contractId, final ProductPeriod productPeriod) throws BGException {
        if (contractId <= 0 || productPeriod.getContractId() != contractId)
            throw new BGIllegalArgumentException("contractId");

        final Product product = productGet(contractId, productPeriod.getProductId());
        if (product == null)
            throw new BGIllegalArgumentException("productPeriod.productId");
        // The period inherits the spec id of its product, overriding any value supplied by the
        // caller.
        productPeriod.setProductSpecId(product.getProductSpecId());
        try {
            // The DAO returns the period's previous state, which is passed as the old value to
            // both events.
            ProductPeriod oldProductPeriod = getProductPeriodDao().getAndUpdate(productPeriod);
            ProductSpec productSpec = getProductSpecDir().get(product.getProductSpecId());
            // Listeners get a synchronous request before the after-commit notification. The
            // request's result is not checked here.
            EventProcessor.getInstance().request(new ProductPeriodModifyEvent(productSpec.getModuleId(), contractId, userId, productSpec, product, oldProductPeriod, productPeriod));
            context.publishAfterCommit(new ProductPeriodModifiedEvent(productSpec.getModuleId(), contractId, userId, product, oldProductPeriod, productPeriod));
            return productPeriod.getId();
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Deletes one period of a product after confirming it belongs to the given contract.
     */
    public void productPeriodDelete(final int contractId, final int productPeriodId) throws BGException {
        ProductPeriod oldProductPeriod = getProductPeriodDao().get(productPeriodId);
        if (oldProductPeriod.getContractId() != contractId)
            throw new BGIllegalArgumentException("productPeriodId");

        Product product = productGet(contractId, oldProductPeriod.getProductId());
        final ProductSpec productSpec = getProductSpecDir().get(product.getProductSpecId());

        List<ProductPeriod> list = getProductPeriodDao().list(contractId, product.getId());
        // A product must keep at least one period. With two periods one may be deleted; with only
        // one the call is refused and the product itself has to be deleted instead.
        if (list.size() <= 1)
            throw new BGMessageException("Невозможно удалить последний период. Удалите вместо этого продукт.");

        try {
            getProductPeriodDao().delete(productPeriodId);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        // The event is queued only after the delete has succeeded, with a null new period.
        context.publishAfterCommit(new ProductPeriodModifiedEvent(productSpec.getModuleId(), contractId, userId, product, oldProductPeriod, null));
    }

    @Override
    public List<ProductPeriod> productPeriodList(int contractId, int productId) throws BGException {
        return getProductPeriodDao().list(contractId, productId);
    }

    /**
     * Parses the module setting as ';'-separated pairs split on ':' into string arrays. The
     * default yields two arrays, one keyed "true" and one keyed "false", each with its label. An
     * item without a colon becomes a one-element array.
     */
    public List<String[]> getIncompatibleItems(int moduleId) throws BGException {
        String config = getSetup().getModuleSetup(moduleId).get("tv.product.incompatible.items", "true:не совместим;false:совместим");
        String[] listItems = config.split(";");
        List<String[]> items = new ArrayList<>();
        for (String item : listItems) {
            items.add(item.split(":"));
        }

        return items;
    }

    /**
     * Returns the module's specs as a nested JSON tree under a root with id 0. Specs are attached
     * by parentId starting from 0.
     */
    public JSONObject productSpecTree(int moduleId) throws BGException, BGMessageException {
        JSONObject root = new JSONObject();
        root.put("id", 0);
        root.put("title", "Продукты");

        buildTree(0, root, getProductSpecDao().list(moduleId));
        
        return root;
    }

    /**
     * Recursively attaches every spec whose parentId matches. Each level scans the whole list, so
     * children keep list order. Specs whose parent chain does not lead to 0 are left out.
     */
    private void buildTree(int parentId, JSONObject parent, List<ProductSpec> productSpecs) {

        for (ProductSpec productSpec : productSpecs) {
            if (productSpec.getParentId() == parentId) {
                JSONObject child = new JSONObject();
                child.put("id", productSpec.getId());
                child.put("parentId", parentId);
                child.put("title", productSpec.getTitle());
                child.put("comment", productSpec.getComment());

                // The child's own subtree is filled before it is attached to its parent.
                buildTree(productSpec.getId(), child, productSpecs);

                // The children array is created only when the first child is found, so leaf nodes
                // carry no children key.
                JSONArray children = parent.optJSONArray("children");
                if (children == null) {
                    children = new JSONArray();
                    parent.put("children", children);
                }
                children.put(child);
            }
        }
    }

    /**
     * Delegates placing the spec under the given parent at the given child position to the DAO.
     */
    public void productTreeReorder(int srcProductId, int parentProductId, int childIndex) throws BGException, BGMessageException {
        getProductSpecDao().reorder(srcProductId, parentProductId, childIndex);
    }
}
