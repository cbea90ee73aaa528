/*
 * Builds the product offerings a tariff or a contract can order, and carries out product
 * activation, deactivation and reactivation for a contract. Offering lists start from the product
 * specs valid at a moment, for the module plus module 0. They are filtered by tariff, contract
 * labels, customer visibility and activation-mode dates, priced by TvTarifficationManager, and
 * then passed through a ProductOfferingListEvent request whose handlers may replace the list. Each
 * order operation locks the contract runtime for its whole run and checks the product against its
 * spec and activation mode, and against the dependency and incompatibility rules of the Tied
 * utilities. It then requests a ProductOrderEvent whose handlers can refuse the order with a
 * message or return a different product. The contract managers and the tie resolver are created on
 * first use and kept in fields for the life of the instance.
 */
package ru.seltevo.oss.systems.order.product.server.service;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.tv.server.runtime.TvTarifficationManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.RangeUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Tied;
import ru.seltevo.common.util.Ranger;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOffering;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOfferingActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.order.product.common.event.ProductDeactivatedEvent;
import ru.seltevo.oss.systems.order.product.common.event.ProductOfferingListEvent;
import ru.seltevo.oss.systems.order.product.common.event.ProductOrderEvent;
import ru.seltevo.oss.systems.order.product.common.service.ProductOrderService;

@WebService(endpointInterface = "ru.seltevo.oss.systems.order.product.common.service.ProductOrderService")
public class ProductOrderServiceImpl extends AbstractService implements ProductOrderService {

    /**
     * Injected service that supplies specs, products and product periods, and that stores product
     * changes through productUpdate.
     */
    @Resource private ProductService productService;

    /**
     * Created on the first getContractManager call with the connection current at that moment,
     * then reused.
     */
    private ContractManager contractManager;

    private ContractLabelManager contractLabelManager;

    /**
     * Creates the manager once and returns the same instance on every later call.
     */
    private ContractManager getContractManager() {
        if (contractManager == null) {
            contractManager = new ContractManager(getConnection());
        }
        return contractManager;
    }

    /**
     * Same lazy creation as getContractManager; productOfferingList uses it to read the label ids
     * of a contract.
     */
    private ContractLabelManager getContractLabelManager() {
        if (contractLabelManager == null) {
            contractLabelManager = new ContractLabelManager(getConnection());
        }
        return contractLabelManager;
    }


    /**
     * Both caches are filled on first use; the spec map inside the resolver is loaded once, so
     * specs added afterwards are not seen by this instance.
     */
    private Tied.Utils<Product, ProductSpec> tiedUtils = null;
    private Tied.TieResolver<Product, ProductSpec> tiedResolver = null;

    /**
     * Loads every spec (all filters null) into a map keyed by id and wraps it in a resolver that
     * finds a product's spec through its productSpecId. An id absent from the map resolves to
     * null, as Map.get does.
     */
    public Tied.TieResolver<Product, ProductSpec> getTiedResolver() throws Exception {
        if (tiedResolver != null) {
            return tiedResolver;
        }
        final Map<Integer, ProductSpec> map = Id.newMap(
                productService.productSpecList(null, null, null, null, null)
        );

        tiedResolver = new Tied.TieResolver<Product, ProductSpec>() {
            @Override
            public ProductSpec resolve(Product product) {
                return map.get(resolveId(product));
            }

            @Override
            public int resolveId(Product product) {
                return product.getProductSpecId();
            }

            @Override
            public ProductSpec resolve(Integer id) {
                return map.get(id);
            }
        };

        return tiedResolver;
    }

    /**
     * Joins the cached resolver with a Ranger that treats each product's timeFrom..timeTo as its
     * time range; the tie checks in activation and deactivation rely on this range.
     */
    public Tied.Utils<Product, ProductSpec> getTieUtils() throws Exception {
        if (tiedUtils != null) {
            return tiedUtils;
        }

        // The assignment stores the new utilities in the cache and returns them in one step.
        return tiedUtils = new Tied.Utils<Product, ProductSpec>(
                getTiedResolver(),
                new Ranger<Product, Date>() {

                    @Override
                    public Date getMaxValue(Product product) {
                        return product.getTimeTo();
                    }

                    @Override
                    public Date getMinValue(Product product) {
                        return product.getTimeFrom();
                    }
                });
    }

    /**
     * Turns a failed tie check into one user message, one line per unresolved entry: missing
     * dependencies first, then incompatibilities. Each name is the GUI title when the object is
     * GuiTitlable, otherwise its toString. The method always ends by throwing, even when both maps
     * are empty and the message is blank.
     */
    protected void processTieException(Tied.TieUnresolvedException ex) throws BGMessageException {
        StringBuilder sb = new StringBuilder();
        if (ex.getDependsUnresolved().size() > 0) {
            for (Map.Entry<? extends Tied, Set<Object>> entry : ex.getDependsUnresolved().entrySet()) {
                String key = entry.getKey() instanceof GuiTitlable ? ((GuiTitlable) entry.getKey()).getGuiTitle() : entry.getKey().toString();
                List<String> values = entry.getValue().stream().map(value -> value instanceof GuiTitlable ? ((GuiTitlable) value).getGuiTitle() : value.toString()).toList();
                // The choice pattern picks the singular word for one value and the plural for
                // more. For two missing products A and B, the values are joined with a
                // quote-comma-quote separator, so the text inside the outer quotes reads A", "B.
                sb.append(MessageFormat.format("Для подписки на продукт \"{0}\" необходима подписка на {2,choice,1#продукт|1<продукты:} \"{1}\".", key, Utils.toString(values, "\", \""), values.size())).append("\n");
            }
        }

        if (ex.getIncompatibleUnresolved().size() > 0) {
            for (Map.Entry<? extends Tied, Set<Object>> entry : ex.getIncompatibleUnresolved().entrySet()) {
                String key = entry.getKey() instanceof GuiTitlable ? ((GuiTitlable) entry.getKey()).getGuiTitle() : entry.getKey().toString();
                List<String> values = entry.getValue().stream().map(value -> value instanceof GuiTitlable ? ((GuiTitlable) value).getGuiTitle() : value.toString()).toList();
                sb.append(MessageFormat.format("Продукт \"{0}\" несовместим с {2,choice,1#продуктом|1<продуктами:} \"{1}\".", key, Utils.toString(values, "\", \""), values.size())).append("\n");
            }
        }
        // Drops the newline after the last line so the message does not end with a blank line.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        throw new BGMessageException(sb.toString());
    }

    /**
     * Offering list for a bare tariff with no contract: there is no label or customer filtering,
     * tarification uses only the tariff id, and the event gets contract and account 0 and no
     * active products.
     */
    @Override
    public List<ProductOffering> productTariffOfferingList(
            Integer moduleId, int tariffId,
            Date time, boolean availableOnly)
            throws Exception {

        // A null module falls back to the service's own moduleId when that is positive; otherwise
        // it stays null and is passed on as null.
        if (moduleId == null && this.moduleId > 0) {
            moduleId = this.moduleId;
        }

        if (time == null) {
            time = new Date();
        }

        // Passing the same time as both bounds selects specs valid at that instant; for a positive
        // module, the module-0 specs are appended as well.
        List<ProductSpec> fullProductSpecList = productService.productSpecList(moduleId, time, time, null, null);
        if (moduleId != null && moduleId > 0) {
            fullProductSpecList.addAll(productService.productSpecList(0, time, time, null, null));
        }

        // Wraps the single tariff in a set so the same intersection test and event constructor as
        // the contract variant can be used.
        Set<Integer> tariffIds = new HashSet<>();
        tariffIds.add(tariffId);

        List<ProductOffering> productOfferingList = new ArrayList<>();

        for (ProductSpec productSpec : fullProductSpecList) {
            List<ProductOfferingActivationMode> productOfferingActivationModeList = new ArrayList<>();

            // Every spec gets an offering in the list, including ones skipped below; skipped
            // offerings are simply never marked enabled here.
            ProductOffering productOffering = ProductOffering.builder()
                    .setProductSpec(productSpec)
                    .setActivationModeList(productOfferingActivationModeList)
                    .build();

            productOfferingList.add(productOffering);

            // если спецификация указывает на тарифные планы, а настраиваемый тариф не находится в этом списке
            // если список режимов активации пустой
            if (( productSpec.getTariffIds().size() > 0 && CollectionUtils.intersection(productSpec.getTariffIds(), tariffIds).size() == 0)
                    || productSpec.getActivationModeList() == null || productSpec.getActivationModeList().size() == 0) {
                // A spec with an empty tariff list fits any tariff. With spec tariffs {3,5} and
                // tariffId 4, the intersection is empty, so the offering stays in the list
                // unenabled, as it does when the spec has no activation modes.
                continue;
            }

            // Only modes whose date range covers the requested time are offered, each starting
            // with a zero amount.
            for (ProductSpecActivationMode activationMode : productSpec.getActivationModeList()) {
                if (TimeUtils.dateInRange(time, activationMode.getDateFrom(), activationMode.getDateTo())) {
                    productOfferingActivationModeList.add(new ProductOfferingActivationMode(activationMode, BigDecimal.ZERO));
                }
            }

            // Enabled even when no mode's date range matched, so an enabled offering can have an
            // empty mode list.
            productOffering.setEnable(true);
        }

        TvTarifficationManager tarifficationManager;
        try  {
             // Tarification runs over the whole list, including disabled offerings, at the
             // requested time.
             tarifficationManager = new TvTarifficationManager(context.getSetup(), getConnectionSet(), moduleId);
            tarifficationManager.tarifficateOfferings(getConnection(), tariffId, productOfferingList, time);

            // Handlers may return a different list; the list carried back in the returned event
            // replaces the local one.
            ProductOfferingListEvent availableListEvent = EventProcessor.getInstance().request(new ProductOfferingListEvent(
                    moduleId, 0, 0, userId, time, null, tariffIds,
                    null, availableOnly, productOfferingList));
            productOfferingList = availableListEvent.getProductOfferingList();

            final List<ProductOffering> result;
            // Filtering by the enabled flag happens after the event, so handlers can enable or
            // disable offerings before availableOnly takes effect.
            if (availableOnly) {
                result = new ArrayList<>();
                for (ProductOffering productOffering : productOfferingList) {
                    if (productOffering.isEnable()) {
                        result.add(productOffering);
                    }
                }
            } else {
                result = productOfferingList;
            }

            return result;
        }
        catch (Exception ex) {
            // Any failure, including the argument and event errors above, reaches the caller
            // wrapped in BGException.
            throw new BGException(ex);
        }
    }

    /**
     * Looks up one offering by spec and mode through the full contract pipeline; it returns the
     * first element of the ordered result, or null when the spec was filtered out.
     */
    @Override
    public ProductOffering productOfferingGet(Integer moduleId, int contractId, int accountId, int productSpecId, int activationModeId, Date time, boolean availableOnly, boolean customer) throws BGException {
        List<ProductOffering> productOfferingList = productOfferingList(moduleId, contractId, accountId, time, availableOnly, customer, null, productSpecId, activationModeId);
        return productOfferingList.size() > 0 ? productOfferingList.get(0) : null;
    }

    /**
     * Passing -1 as the mode id turns the activation-mode filter off.
     */
    @Override
    public List<ProductOffering> productOfferingList(Integer moduleId, int contractId, int accountId, int productSpecId, Date time, boolean availableOnly, boolean customer) throws BGException {
        return productOfferingList(moduleId, contractId, accountId, time, availableOnly, customer, null, productSpecId, -1);
    }

    /**
     * Contract-specific offering builder shared by the public lookups and by activation. The steps
     * are: collect specs, filter them, fill in modes, price under the contract lock, let the event
     * adjust the list, apply the availableOnly filter, then order the offerings as a parent-child
     * tree.
     */
    private List<ProductOffering> productOfferingList(Integer moduleId, int contractId, int accountId, Date time,
                                                      boolean availableOnly, boolean customer,
                                                      List<Product> activeProductList, int productSpecId, int activationModeId) throws BGException {
        final List<ProductOffering> productOfferingList;

        try {
            if (moduleId == null && this.moduleId > 0) {
                moduleId = this.moduleId;
            }

            // A positive contract id is required, because tariffs, labels and tarification are all
            // read per contract.
            if (contractId <= 0) {
                throw new BGIllegalArgumentException();
            }

            if (time == null) {
                time = new Date();
            }

            // Activation passes the list it already loaded under its lock, so that the same list
            // reaches this event; other callers get it fetched here.
            if (activeProductList == null) {
                activeProductList = activeProductList(contractId, accountId, time);
            }

            List<ProductSpec> fullProductSpecList = productService.productSpecList(moduleId, time, time, null, null);
            if (moduleId != null && moduleId > 0) {
                fullProductSpecList.addAll(productService.productSpecList(0, time, time, null, null));
            }

            if (getLogger().isTraceEnabled()) {
                getLogger().trace("fullProductSpecList.size() = {}", fullProductSpecList.size());
                fullProductSpecList.forEach(item -> getLogger().trace("\t" + item));
            }

            Set<Integer> tariffIds = new HashSet<>();
            // The contract's tariff plans at that date are joined with the parent tree of its
            // personal tariffs, so a spec bound to a parent plan still matches.
            new ContractTariffDao(getConnection()).list(contractId, TimeUtils.convertDateToLocalDate(time)).forEach(tariff -> tariffIds.add(tariff.getTariffPlanId()));
            tariffIds.addAll(new PersonalTariffManager(getConnection()).getParentTreeTariffIds(contractId, time));

            // The contract is loaded only to be handed to ProductOfferingListEvent.
            Contract contract = new ContractManager(getConnection()).getContractById(contractId);

            List<ProductOffering> productOfferingListLocal = new ArrayList<>();

            // These label ids feed both the allow filter and the customer hide filters below.
            List<Integer> labelsOnContract = getContractLabelManager().getContractLabelIds(contractId);
            getLogger().trace(String.format("ProductOfferingList. cid=%s, productSpecId=%s, tariffIds=%s, fullProductSpecList size=%s, isCustomer=%s",
                    contractId,
                    productSpecId,
                    tariffIds.size(),
                    fullProductSpecList.size(),
                    customer));
            for (ProductSpec productSpec : fullProductSpecList) {
                if(getLogger().isTraceEnabled()) {
                    getLogger().trace("productSpecId={}; productSpec.getId()={}", productSpecId, productSpec.getId());
                }
                // With a positive productSpecId, other specs are not even added to the list,
                // unlike the filter skips below, which leave a disabled offering behind.
                if (productSpecId > 0 && productSpec.getId() != productSpecId) {
                    continue;
                }

                ProductOffering productOffering = ProductOffering.builder()
                        .setProductSpec(productSpec)
                        .setActivationModeList(new ArrayList<>())
                        .build();

                // Added before the filters, so specs rejected below still appear, unenabled, when
                // availableOnly is false.
                productOfferingListLocal.add(productOffering);
                // если спецификация указывает на тарифные планы, а настраиваемый тариф не находится в этом списке
                if (productSpec.getTariffIds().size() > 0 && CollectionUtils.intersection(productSpec.getTariffIds(), tariffIds).size() == 0) {
                    if(getLogger().isTraceEnabled()) {
                        getLogger().trace("SKIP: \"Не пересекается множество тарифов на договоре с множеством поддерживаемых продуктом тарифов");
                    }
                    continue;
                }

                //проверяем, должен ли этот контракт воспринимать продукт по меткам
                if (Utils.notEmptyCollection(labelsOnContract) && Utils.notEmptyCollection(productSpec.getContractLabels())) {
                    // The allow filter runs only when both the contract and the spec have labels,
                    // and it passes if any spec label is on the contract. Because of orElse(-1) >
                    // 0, a match counts only for positive ids; a shared label 0 would map to 0 and
                    // fail.
                    boolean allowProductForContract = productSpec.getContractLabels().stream()
                            .filter(labelId -> labelsOnContract.stream().anyMatch(labelId::equals)).findAny().orElse(-1) > 0;
                    if (!allowProductForContract) {
                        if(getLogger().isTraceEnabled()) {
                            getLogger().trace("SKIP: Не прошел фильтрацию по меткам");
                        }
                        continue;
                    }
                }

                // Customer requests also honour the spec's hide flag and its hide-by-label rules;
                // staff requests skip all of these.
                if (customer) {
                    if (productSpec.isHideForCustomer()) {
                        getLogger().trace(
                                String.format("Скрыто для WEB. productSpecId=%s", productSpec.getId()));
                        if(getLogger().isTraceEnabled()) {
                            getLogger().trace("SKIP: пропускаем, если стоит галка \"скрывать в web\"");
                        }
                        continue;
                    }
                    // Mode 0 hides the spec when any hide label is on the contract: hide labels
                    // {7,9} with contract labels {9} hides it. As in the allow filter, only
                    // positive label ids count.
                    if (productSpec.getHideForContractGroupsMode() == 0) { //ИЛИ
                        boolean hideThisProduct = productSpec.getHideForContractLabels().stream()
                                .filter(labelId -> labelsOnContract.stream().anyMatch(labelId::equals)).findAny().orElse(-1) > 0;

                        if (hideThisProduct) {
                            if(getLogger().isTraceEnabled()) {
                                getLogger().trace("SKIP: Не прошёл фильтр по меткам договора. Режим ИЛИ. labelsOnContract={}", labelsOnContract);
                            }
                            continue;
                        }
                    } else { //И
                        // In the non-zero mode the spec is skipped when the contract has every
                        // label in the hide list; an empty hide list never skips.
                        if (Utils.notEmptyCollection(productSpec.getHideForContractLabels())
                                && labelsOnContract.containsAll(productSpec.getHideForContractLabels())) {
                            if(getLogger().isTraceEnabled()) {
                                getLogger().trace("SKIP: Не прошёл фильтр по меткам договора. Режим И. labelsOnContract={}", labelsOnContract);
                            }
                            continue;
                        }
                    }
                }

                // A spec without activation modes cannot be ordered, so its offering stays
                // disabled.
                if (productSpec.getActivationModeList() == null || productSpec.getActivationModeList().size() == 0) {
                    if(getLogger().isTraceEnabled()) {
                        getLogger().trace("SKIP: Не задан режим активации для продукта");
                    }
                    continue;
                }

                for (ProductSpecActivationMode activationMode : productSpec.getActivationModeList()) {
                    // When a mode id was requested, only that mode is offered; the offering is
                    // still enabled below even if the mode is missing, and activation checks the
                    // mode again itself.
                    if (activationModeId > 0 && activationMode.getId() != activationModeId) {
                        if(getLogger().isTraceEnabled()) {
                            getLogger().trace("Не прошел условие activationModeId > 0 && activationMode.getId() != activationModeId. activationModeId=" + activationModeId +", activationMode=" + activationMode.getId());
                        }
                        continue;
                    }
                    // The mode must be valid at the requested time to be offered.
                    if (TimeUtils.dateInRange(time, activationMode.getDateFrom(), activationMode.getDateTo())) {
                        productOffering.getActivationModeList().add(new ProductOfferingActivationMode(activationMode, BigDecimal.ZERO));
                    }
                }

                productOffering.setEnable(true);
            }

            // The contract runtime is locked only around tarification; filtering and the event run
            // outside this lock.
            ContractRuntime runtime = ContractRuntimeMap.getInstance().getContractRuntime(getConnection(), contractId);
            runtime.lock();
            try {
                TvTarifficationManager tarifficationManager = new TvTarifficationManager(context.getSetup(),  getConnectionSet(), moduleId);
                // Prices the offerings for this contract and account at the requested time,
                // including disabled ones.
                tarifficationManager.tarifficateOfferings(contractId, accountId, productOfferingListLocal, time);
            } finally {
                runtime.unlock();
            }

            ProductOfferingListEvent productOfferingListEvent = new ProductOfferingListEvent(
                    moduleId,
                    contractId,
                    accountId, userId, time, contract,
                    tariffIds, activeProductList, availableOnly,
                    productOfferingListLocal);

            // Handlers receive the contract, tariffs and active products, and may return a
            // different list, which replaces the local one.
            ProductOfferingListEvent availableListEvent = EventProcessor.getInstance().request(productOfferingListEvent);
            productOfferingListLocal = availableListEvent.getProductOfferingList();

            if(getLogger().isTraceEnabled()) {
                getLogger().trace("availableOnly = {}; productOfferingList.size() = {}",
                        availableOnly, productOfferingListLocal.size());
            }

            final List<ProductOffering> result;
            // As in the tariff variant, the enabled filter applies to the list the event returned.
            if (availableOnly) {
                getLogger().trace("availableOnly=true");
                result = new ArrayList<>();
                for (ProductOffering productOffering : productOfferingListLocal) {
                    if (productOffering.isEnable()) {
                        result.add(productOffering);
                    }
                }
            } else {
                result = productOfferingListLocal;
            }

            if(getLogger().isTraceEnabled()) {
                getLogger().trace("Result productOfferingList size={}", productOfferingListLocal.size());
            }
            // Rebuilds the result as a tree walk. An offering is a root when no other offering in
            // the result has the id of its parent, so an offering whose parent was filtered out
            // becomes a root. Each root is followed by its descendants. Roots keep their result
            // order, and only children are sorted.
            productOfferingList = new ArrayList<>();
            //после каждого предложения добавляются его дочерние, упорядоченные по полю sort
           for(ProductOffering offering : result){
                int id = offering.getProductSpec().getId();
                // The id check makes an offering that names itself as parent still count as a
                // root. Example: A(id 1, parent 0), B(id 2, parent 1, sort 10) and C(id 3, parent
                // 1, sort 5) give A, C, B.
                if(!(result.stream().anyMatch(other -> other.getProductSpec().getId() == offering.getProductSpec().getParentId() && other.getProductSpec().getId() != id))){
                    productOfferingList.add(offering);
                    addChildren(offering.getProductSpec().getId(), productOfferingList, result);
                }

            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        return productOfferingList;
    }

    /**
     * Gathers the direct children of parentId from the full result, sorts them by ascending sort
     * value, then appends each one followed by its own subtree.
     */
    private void addChildren(int parentId,  List<ProductOffering> productOfferingList, List<ProductOffering> result){
        List<ProductOffering> adds = new ArrayList<>();
        for(ProductOffering offering : result) {
            if (offering.getProductSpec().getParentId() == parentId && offering.getProductSpec().getId() != parentId) {
                adds.add(offering);
            }
        }
        Collections.sort(adds, new Comparator<ProductOffering>() {
            @Override
            public int compare(ProductOffering o1, ProductOffering o2) {
                return o1.getProductSpec().getSort() - o2.getProductSpec().getSort();
            }
        });
        // Each child is followed by its own children, so offerings more than one level below a
        // top-level one are listed too.
        for(ProductOffering offering : adds) {
            productOfferingList.add(offering);
            addChildren(offering.getProductSpec().getId(), productOfferingList, result);
        }
    }

    /**
     * Linear scan using ProductSpec.equals; activation uses it to confirm the requested spec
     * survived the availability pipeline.
     */
    private static boolean containsProductSpec(List<ProductOffering> productOfferingList, ProductSpec productSpec) {
        int size = productOfferingList.size();
        for (int i = 0; i < size; i++) {
            if (productSpec.equals(productOfferingList.get(i).getProductSpec())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Products of the contract and account active at the given time; the other filters are passed
     * as -1, null or false.
     */
    @Override
    public List<Product> activeProductList(int contractId, int accountId, Date time) throws Exception {
        return productService.productList(-1, contractId, accountId, true, null, null, time, null, false, false);
    }

    /**
     * Older overload; a null time makes activation take the product's timeFrom or the current
     * moment.
     */
    @Override
    @Deprecated
    public int productActivate(Product product, boolean customer, boolean sync) throws Exception {
        return productActivate(product, null, customer, sync);
    }

    /**
     * Activation flow under the contract lock. It validates the request, checks that the spec and
     * mode are available and in date, and fixes the period. It then runs the tie check, saves the
     * product, and requests the activation event, whose returned product supplies the id.
     */
    @Override
    public int productActivate(Product product, Date time, final boolean customer, final boolean sync) throws Exception {
        if (product == null
                || product.getContractId() <= 0
                || product.getProductSpecId() <= 0
                || product.getActivationModeId() <= 0) {
            throw new BGIllegalArgumentException();
        }
        ProductSpec productSpec = productService.productSpecGet(product.getProductSpecId());
        if (productSpec == null) {
            throw new BGMessageException("Продукт не найден.");
        }

        // время активации пробуем установить по дате начала

        int contractId = product.getContractId();
        int accountId = product.getAccountId();

        // timeSet marks an explicit time argument; timeFromSet marks a start taken from the
        // product itself, used only when no argument was given. Both later decide period rounding
        // and how strictly the tie check is enforced.
        boolean timeSet = time != null;
        boolean timeFromSet = product.getTimeFrom() != null && time == null;

        if (timeFromSet) {
            time = product.getTimeFrom();
        }

        // The start is rounded to whole seconds, and the current moment is used when neither
        // source gave a time.
        time = new Date(TimeUtils.rountToSeconds(time == null ? System.currentTimeMillis() : time.getTime()));

        // The lock covers the offering check, the tie check, the save and the event, so concurrent
        // orders on one contract are checked against a consistent set of active products.
        ContractRuntime runtime = ContractRuntimeMap.getInstance().getContractRuntime(getConnectionSet(), contractId);
        runtime.lock();

        try {
            List<Product> activeProductList = activeProductList(contractId, accountId, time);
            // Runs the full availability pipeline with availableOnly true for just this spec and
            // mode, so label, customer and tariff rules apply to activation as well.
            List<ProductOffering> productOffering = productOfferingList(productSpec.getModuleId(), contractId, accountId, time, true, customer, activeProductList, productSpec.getId(), product.getActivationModeId());

            // A spec that the pipeline removed or left disabled is refused.
            if (!containsProductSpec(productOffering, productSpec)) {
                throw new BGMessageException("Активация данного продукта невозможна.");
            }

            int productActivationModeId = product.getActivationModeId();
            ProductSpecActivationMode activationMode = productSpec.getActivationModeList().stream().filter(mode -> mode.getId() == productActivationModeId).findFirst().orElse(null);
            if (activationMode == null) {
                throw new BGMessageException("Не найден режим активации с ID " + product.getActivationModeId() + ".");
            }

            // The mode can be offered at the start time and still be checked here against the
            // rounded time actually used.
            if (!TimeUtils.dateInRange(time, activationMode.getDateFrom(), activationMode.getDateTo())) {
                throw new BGMessageException("Активация продукта с данным режимом запрещена!");
            }

            ContractManager cm = getContractManager();
            Contract contract = cm.getContractById(contractId);

            if (contract == null) {
                throw new BGMessageException("Договор с ID " + contractId + " не найден!");
            }

            product.setActivationTime(time);
            // deviceState is -1 for a sync request and 1 otherwise.
            product.setDeviceState(sync ? (short) -1 : (short) 1);
            product.setUserId(userId);

            // The start is set to the chosen time before adjustProductPeriod, which may round it
            // and always derives the end from it.
            product.setTimeFrom(time);
            adjustProductPeriod(product, activationMode, timeFromSet);

            // The computed end is saved because the tie check temporarily shortens the period.
            Date _productTimeTo = product.getTimeTo();
            try {
                // на время проверки период продукта сокращается до одной секунды
                product.setTimeTo(new Date(product.getTimeFrom().getTime() + 1000));

                // Checks the new product against the active products for missing dependencies and
                // incompatibilities, with the shortened period; the value 14 is passed to checkAdd
                // unchanged.
                getTieUtils().checkAdd(activeProductList, product, 14);
            } catch (Tied.TieUnresolvedException ex) {
                // Если активацию выполняет не клиент и дата активации задана явно,
                // то несовместимость продуктов не проверяется, проверяются только зависимости
                if (customer || (!timeSet && !timeFromSet)
                        || (ex.getDependsUnresolved() != null && ex.getDependsUnresolved().size() > 0)) {
                    // The error is raised for customers, when no time was given, or when any
                    // dependency is missing. So a staff activation with an explicit time goes
                    // ahead despite incompatibility-only failures.
                    processTieException(ex);
                }
            } finally {
                // The real end is restored whether the check passed, failed or was waived.
                product.setTimeTo(_productTimeTo);
            }


            // The product is saved and given its id before the event is requested, so handlers see
            // a stored product; a refusal from the event throws after this save.
            int id = productService.productUpdate(product);
            product.setId(id);

            ProductOrderEvent activateOrderEvent = new ProductOrderEvent(1, contractId,
                    userId, customer, productSpec, activationMode, null, product,
                    sync, true);

            activateOrderEvent = EventProcessor.getInstance().request(activateOrderEvent);

            if (!activateOrderEvent.isProcess())
                throw new BGMessageException(activateOrderEvent.getMessage());

            // Handlers may return a different product object, and its id is the one returned.
            product = activateOrderEvent.getNewProduct();

            return product.getId();
        } finally {
            runtime.unlock();
        }
    }

    /**
     * Fixes the product's start and end from the mode's period settings.
     * ProductSpecActivationMode.mode unpacks the period mode into three values: the calendar unit,
     * the start rule and the end rule. When timeFromSet is true, the start stays as given and only
     * the end is derived.
     */
    public void adjustProductPeriod(final Product product, final ProductSpecActivationMode activationMode, final boolean timeFromSet) {
        int[] modeValue = ProductSpecActivationMode.mode(activationMode.getPeriodMode());
        int modeField = modeValue[0];
        int modeBegin = modeValue[1];
        int modeEnd = modeValue[2];

        int calendarField;
        // Unit codes 1 to 5 map to minute, hour, day, week and month; any other code also means
        // month.
        switch (modeField) {
            case 1:
                calendarField = Calendar.MINUTE;
                break;
            case 2:
                calendarField = Calendar.HOUR_OF_DAY;
                break;
            case 3:
                calendarField = Calendar.DAY_OF_MONTH;
                break;
            case 4:
                calendarField = Calendar.WEEK_OF_YEAR;
                break;
            case 5:
                calendarField = Calendar.MONTH;
                break;
            default:
                calendarField = Calendar.MONTH;
                break;
        }

        Calendar calendar = TimeUtils.convertDateToCalendar(product.getTimeFrom());

        // Start rules apply only when the start did not come from the product. Rules 2 and 3 floor
        // the start to the unit, and 3 also moves on one unit. Rule 4 goes to the top of the next
        // hour whatever the unit. Other rules keep the start. For example, 10:25 with unit hour
        // and rule 3 becomes 11:00.
        if (!timeFromSet) {
            if (modeBegin == 2 || modeBegin == 3) {
                TimeUtils.floor(calendar, calendarField);
                if (modeBegin == 3) {
                    calendar.add(calendarField, 1);
                }
            } else if (modeBegin == 4) {
                TimeUtils.clear_MIN_MIL_SEC(calendar);
                calendar.add(Calendar.HOUR_OF_DAY, 1);
            }

            product.setTimeFrom(TimeUtils.convertCalendarToDate(calendar));
        }

        // Установим время окончания действия
        if (product.getTimeTo() == null) {
            // A zero period amount leaves the product open-ended.
            if (activationMode.getPeriodAmount() == 0) {
                product.setTimeTo(null);
            } else {
                // The calendar still holds the adjusted start. End rule 2 floors it to the unit
                // first; then the amount is added and one millisecond taken off. For example, 15
                // March 10:00, unit month, amount 1 and no flooring gives 15 April 09:59:59.999.
                if (modeEnd == 2) {
                    TimeUtils.floor(calendar, calendarField);
                }

                calendar.add(calendarField, activationMode.getPeriodAmount());
                calendar.add(Calendar.MILLISECOND, -1);
                product.setTimeTo(TimeUtils.convertCalendarToDate(calendar));
            }
        } else {
            // если мы редактируем время до
            // то проставим в конце секунд 999 милисекунд
            calendar.setTime(product.getTimeTo());
            // Only the milliseconds are forced to 999; the given seconds are kept, so the end
            // covers its whole last second.
            calendar.set(Calendar.MILLISECOND, 999);
            product.setTimeTo(TimeUtils.convertCalendarToDate(calendar));
        }
    }

    /**
     * Older overload; it never requests immediate deactivation.
     */
    @Override
    @Deprecated
    public void productDeactivate(int contractId, int productId, Date time, boolean customer, boolean sync) throws Exception {
        productDeactivate(contractId, productId, time, customer, sync, false);
    }

    /**
     * Deactivation flow under the contract lock. A product that has not started yet is ended at
     * the request time after a removal tie check. A started one gets a close time from the
     * deactivation mode and is refused while an open-ended active product depends on it. The event
     * may then refuse or replace the product before it is saved and the deactivated event is
     * published.
     */
    @Override
    public void productDeactivate(final int contractId, final int productId, Date time, final boolean customer, final boolean sync, boolean now) throws Exception {
        ContractRuntime runtime = ContractRuntimeMap.getInstance().getContractRuntime(getConnectionSet(), contractId);
        runtime.lock();

        try {
            Product product = productService.productGet(contractId, productId);
            if (product == null) {
                throw new BGMessageException("Не найден продукт с ID " + productId + ".");
            }

            if (customer) {
                // Отключаем мгновенную деактивацию, если деактивация инициирована из кабинета клиента
                now = false;
            }

            // Сохраним оригинальный продукт, чтоб обработчики могли посмотреть
            final Product oldProduct = product.clone();

            // The spec and its mode are needed for the deactivation mode and for the order event.
            final ProductSpec productSpec = productService.productSpecGet(product.getProductSpecId());
            if (productSpec == null) {
                throw new BGMessageException("Не найдена спецификация продукта с ID " + product.getProductSpecId() + ".");
            }

            ProductSpecActivationMode activationMode = null;
            for (ProductSpecActivationMode mode : productSpec.getActivationModeList()) {
                if (mode.getId() == product.getActivationModeId()) {
                    activationMode = mode;
                    break;
                }
            }
            if (activationMode == null) {
                throw new BGMessageException("Не найден режим активации с ID " + product.getActivationModeId() + ".");
            }

            // The request time is cut to whole seconds, which defaults to now, and is used both
            // for the checks and as the deactivation time.
            final Calendar calendar = new GregorianCalendar();
            try {
                if (time == null) {
                    time = new Date();
                }
                calendar.setTime(time);
                calendar.set(Calendar.MILLISECOND, 0);

                time = calendar.getTime();

                List<Product> activeProductList = activeProductList(
                        contractId, product.getAccountId(), time);

                // Customers cannot deactivate a product that has any end set. Staff are refused
                // only when the end is already at or before the time, so they can still bring a
                // future end forward.
                if (product.getTimeTo() != null && (customer || !product.getTimeTo().after(time))) {
                    throw new BGMessageException("Невозможно деактивировать уже деактивированный продукт.");
                }

                // продукт ещё не начал действовать
                if (product.getTimeFrom().compareTo(time) > 0) {
                    // удаляем
                    product.setTimeTo(time);
                    // The end is set to the request time, which falls before the start, and
                    // checkRemove fails if the active products still need this product.
                    getTieUtils().checkRemove(activeProductList, product, 14);
                } else {
                    // закрываем
                    calendar.setTime(time);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // now forces mode 0, closing at the request time. Mode 2 closes at the next
                    // full hour, 3 at the next midnight, 4 at the start of next week, and 5 on the
                    // first day of next month. Mode 10 closes no earlier than the end of the last
                    // product period. Any other mode throws.
                    switch (now ? 0 : activationMode.getDeactivationMode()) {
                        case 0:
                            break;

                        case 2:
                            TimeUtils.clear_MIN_MIL_SEC(calendar);
                            calendar.add(Calendar.HOUR_OF_DAY, 1);
                            break;

                        case 3:
                            TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                            calendar.add(Calendar.DATE, 1);
                            break;

                        case 4:
                            TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                            // Setting the day of week to the locale's first day moves within the
                            // current week, and the added week then gives the start of the next
                            // one.
                            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                            calendar.add(Calendar.WEEK_OF_YEAR, 1);
                            break;

                        case 5:
                            TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            calendar.add(Calendar.MONTH, 1);
                            break;

                        case 10:
                            // деактивация не раньше окончания последнего периода
                            List<ProductPeriod> productPeriodList = productService.productPeriodList(contractId, productId);
                            if (productPeriodList.size() > 0) {
                                // The last element of the service's list is taken as the last
                                // period, and it must have an end.
                                final ProductPeriod lastPeriod = productPeriodList.get(productPeriodList.size() - 1);

                                if (lastPeriod.getTimeTo() == null) {
                                    throw new BGException("lastProductPeriod.getTimeTo() == null");
                                }

                                if (calendar.getTime().compareTo(lastPeriod.getTimeTo()) < 0) {
                                    // время от < время текущего периода
                                    calendar.setTime(lastPeriod.getTimeTo());
                                    calendar.set(Calendar.MILLISECOND, 0);
                                }
                            }
                            break;

                        default:
                            throw new BGIllegalArgumentException();
                    }

                    // The close time becomes the product's end; deactivationTime below still
                    // records the request time.
                    Date close = TimeUtils.convertCalendarToDate(calendar);
                    product.setTimeTo(close);

                    // Finds active products whose spec depends on this spec and whose range
                    // overlaps the new one; only open-ended ones block the deactivation.
                    List<ProductSpec> depends = new ArrayList<ProductSpec>();
                    for (final Product activeProduct : activeProductList) {
                        final ProductSpec activeProductSpec = getTiedResolver().resolve(activeProduct);
                        if (activeProductSpec.getDepends() != null && activeProductSpec.getDepends().contains(product.getProductSpecId()) && RangeUtils.intersects(activeProduct.getTimeFrom(), activeProduct.getTimeTo(), product.getTimeFrom(), product.getTimeTo())) {
                            if (activeProduct.getTimeTo() == null) {
                                depends.add(activeProductSpec);
                            }
                        }
                    }
                    if (depends.size() > 0) {
                        throw new BGMessageException(MessageFormat.format("Для подписки на продукт \"{0}\" необходима подписка на {2,choice,1#продукт|1<продукты:} \"{1}\".", productSpec, Utils.toString(depends, "\", \""), depends.size()));
                    }
                }
            } catch (Tied.TieUnresolvedException ex) {
                // Tie failures from checkRemove are turned into the same user message as in
                // activation.
                processTieException(ex);
            }

            // Records the request time, which can be earlier than the close time chosen by the
            // mode.
            product.setDeactivationTime(time);

            ProductOrderEvent deactivateOrderEvent = new ProductOrderEvent(
                    2,
                    contractId, userId, customer,
                    productSpec, activationMode, oldProduct, product,
                    sync, true);

            // Handlers get the unchanged clone and the changed product; if they refuse, an
            // exception is thrown before anything is saved.
            deactivateOrderEvent = EventProcessor.getInstance().request(deactivateOrderEvent);

            if (!deactivateOrderEvent.isProcess()) {
                throw new BGMessageException(deactivateOrderEvent.getMessage());
            }

            product = deactivateOrderEvent.getNewProduct();

            // Unlike activation, the product is stored only after the event has approved it.
            productService.productUpdate(product);

            // Announced with publish after the save, whereas the order event above was requested
            // and could veto the change.
            EventProcessor.getInstance().publish(
                    new ProductDeactivatedEvent(
                            product.getId(),
                            product.getProductSpecId(),
                            product.getAccountId(),
                            product.getContractId(),
                            userId, moduleId
                    )
            );
        } finally {
            runtime.unlock();
        }
    }

    /**
     * Reactivation removes the end of a product whose mode allows reactivation (mode 1) and whose
     * end is still in the future. The order event is sent with the customer flag set to true, and
     * the product returned by the event is saved.
     */
    @Override
    public void productReactivate(int contractId, int productId, boolean sync) throws Exception {
        if (contractId <= 0 || productId <= 0) {
            throw new BGIllegalArgumentException();
        }

        ContractRuntime runtime = ContractRuntimeMap.getInstance().getContractRuntime(getConnectionSet(), contractId);
        runtime.lock();

        try {
            Product product = productService.productGet(contractId, productId);
            // Also refuses a product found under a different contract id.
            if (product == null || product.getContractId() != contractId) {
                throw new BGMessageException("Не найден активированный продукт с ID=" + productId + ".");
            }

            ProductSpec productSpec = productService.productSpecGet(product.getProductSpecId());
            if (productSpec == null) {
                throw new BGMessageException("Не найдена спецификация продукта с ID=" + product.getProductSpecId() + ".");
            }

            ProductSpecActivationMode activationMode = null;
            for (ProductSpecActivationMode psa : productSpec.getActivationModeList()) {
                if (psa.getId() == product.getActivationModeId()) {
                    activationMode = psa;
                    break;
                }
            }
            if (activationMode == null) {
                throw new BGMessageException("Не найден режим активации с ID=" + product.getActivationModeId() + ".");
            }

            // An open-ended product, or one whose end has already passed, cannot be reactivated.
            if (activationMode.getReactivationMode() != 1 || product.getTimeTo() == null || !product.getTimeTo().after(new Date())) {
                throw new BGMessageException("Реактивация данного продукта не возможна!");
            }

            // Сохраним оригинальный продукт, чтоб обработчики могли посмотреть
            final Product oldProduct = product.clone();

            // Clearing both the end and the deactivation time makes the product open-ended again.
            product.setDeactivationTime(null);
            product.setTimeTo(null);

            final ProductOrderEvent reactivateOrderEvent
                    = EventProcessor.getInstance().request(
                    new ProductOrderEvent(
                            4,
                            contractId, userId, true,
                            productSpec, activationMode, oldProduct, product, sync, true
                    )
            );

            if (!reactivateOrderEvent.isProcess()) {
                throw new BGMessageException(reactivateOrderEvent.getMessage());
            }

            product = reactivateOrderEvent.getNewProduct();

            productService.productUpdate(product);
        } finally {
            runtime.unlock();
        }
    }

    /**
     * Returns normally when the contract's status is in the active status set; otherwise it throws
     * a message. The module setting contract.status.active.codes takes precedence over the kernel
     * one, and each is parsed with Utils.toIntegerSet. With neither configured it throws a
     * separate configuration message, while a missing contract gets the general refusal without
     * the settings being consulted.
     */
    @Override
    public void isAllowProductActivate(int moduleId, int contractId) throws BGException, BGMessageException {
        Contract contract = getContractManager().getContractById(contractId);

        Setup setup = Setup.getSetup();
        String kernelContractStatusActiveCodes = setup.get("contract.status.active.codes");
        String tvContractStatusActiveCodes = setup.getModuleSetup(moduleId).get("contract.status.active.codes");

        boolean allow = contract != null;
        if (allow) {
            if (tvContractStatusActiveCodes != null) {
                allow = Utils.toIntegerSet(tvContractStatusActiveCodes).contains(contract.getStatus());
            } else if (kernelContractStatusActiveCodes != null) {
                allow = Utils.toIntegerSet(kernelContractStatusActiveCodes).contains(contract.getStatus());
            } else {
                throw new BGMessageException("Активация запрещена. В конфигурации модуля или ядра не настроены активные статусы.");
            }
        }

        if (allow) {
            return;
        }

        throw new BGMessageException("Активация запрещена. Договор в \"не активном\" статусе");
    }

    @Override
    public List<ProductOffering> productAvailableList(int moduleId, int contractId, Date date) throws BGException, BGMessageException {
        if (date == null) {
            date = new Date();
        }

        return null;
    }
}
