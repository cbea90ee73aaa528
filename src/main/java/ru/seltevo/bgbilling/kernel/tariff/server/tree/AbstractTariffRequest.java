/*
 * Holds the state of one tariff calculation for a contract on a module: fixed identifiers,
 * purchases grouped by service id, the calculation time, the connection set, options, and the
 * contract's tariff variable values. Two lookups are cached per timestamp: active product spec ids
 * and the option map are rebuilt only when the requested millis differ from the last ones used.
 * setTariffTreeSetEntry loads contract tariff variables only if setConnectionSet has already been
 * called, and every method that reads the time needs setTime first. Error and info text builds up
 * in lazily created builders and is trimmed of the trailing separator when read. The accepted-set
 * map can be pushed and popped so a nested pass starts with fresh sets.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffVarRuntimeMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList;

/**
 * Контейнер для передачи всех необходимых параметров для расчета чего либо по тарифному плану.
 */
public abstract class AbstractTariffRequest<S extends ServiceCost>
{
    /**
     * This field is null until setConnectionSet is called, and getConnection dereferences it.
     */
    protected ConnectionSet connectionSet;

    /**
     * Идентификатор модуля, на котором выполняется запрос.
     */
    public final int moduleId;

    /**
     * Идентификатор договора для которого выполняется запрос.
     */
    public final int contractId;

    /**
     * Set to 0 by the constructors that take no session id.
     */
    public final long sessionId;

    /**
     * Идентификатор цели, для которой выполняется запрос (например, услуги),
     * либо 0, если цель не определена.
     */
    protected int objectId = 0;

    /**
     * Starts as an immutable empty list. setContractTariffVars or setTariffTreeSetEntry replaces
     * it.
     */
    private List<ContractTariffVar> contractTariffVars = Collections.emptyList();

    /**
     * Покупки клиента на момент расчета, сгруппированные по услуге.
     */
    protected Map<Integer, List<S>> serviceCostMap = new HashMap<>(8);

    /**
     * Стоимость покупки{услуги, продукта, ...} для которой в частности определяется тариф.
     */
    public S serviceCost = null;

    /**
     * A plain value set by the caller; nothing in this class derives it.
     */
    private int accountingMonthDays;

    /**
     * The calculation moment. getLocalTime, getTariffOptionMap() and the product-id cache read it,
     * so it must be set before any of them is called.
     */
    private Calendar time;

    private int timeRangeId;

    private boolean accepted;

    /**
     * Defaults to true. addInfo does not check it, so callers consult isInfoEnabled themselves.
     */
    private boolean infoEnable = true;

    //  контейнеры для сообщений об ошибках и истории расчета
    private StringBuilder errors = null, info = null;

    /**
     * Метки договора на момент расчета.
     */
    public final List<Integer> contractLabelIds;

    /**
     * Set to 0 by the constructor that takes only module, contract and session.
     */
    private final int domainId;

    /**
     * Периоды продуктов договора.
     */
    protected ProductPeriodRuntimeList contractProductPeriodRuntimeList;

    /**
     * Сверхдоговорные продукты на момент расчета
     */
    protected ProductPeriodRuntimeList productPeriodRuntimeList;

    /**
     * These three fields are 0 unless the full constructor is used.
     */
    public final int accountingPeriodId;

    public final long accountingPeriodMillisFrom, accountingPeriodMillisTo;

    /**
     * Null unless the full constructor is used.
     */
    public final ContractStatusList suspendedPeriodList;

    private ContractTariffOptionList contractTariffOptions;

    /**
     * Cache of the option map, valid for the millis stored in currentTariffOptionMapMillis.
     */
    private Map<Integer, ContractTariffOptionList.OptionItem> currentTariffOptionMap = null;

    private long currentTariffOptionMapMillis;

    @Deprecated
    public Map<Integer, ContractTariffOptionList.OptionItem> tariffOptionMap = null;

    private TariffModuleTreeSet.Entry tariffTreeSetEntry;

    /**
     * Cache key for activeProductIds: the request time they were computed for.
     */
    private long activeProductIdsMillis;

    private Set<Integer> activeProductIds;

	/**
	 * The defaults are domain 0, a fresh mutable empty label list, no product periods, a zero
	 * accounting period, and no suspended-period list.
	 */
	public AbstractTariffRequest(final int moduleId, final int contractId, final long sessionId)
    {
		this(0, moduleId, contractId, new ArrayList<>(), sessionId, null, 0, 0, 0, null);
	}

	/**
	 * The session id is 0 and no product periods are given.
	 */
	public AbstractTariffRequest(final int domainId, final int moduleId, final int contractId, final List<Integer> contractLabelIds)
    {
		this(domainId, moduleId, contractId, contractLabelIds, 0, null, 0, 0, 0, null);
	}

    public AbstractTariffRequest(final int domainId, final int moduleId, final int contractId, final List<Integer> contractLabelIds, final long sessionId, final ProductPeriodRuntimeList productPeriodRuntimeList)
    {
		this(domainId, moduleId, contractId, contractLabelIds, sessionId, productPeriodRuntimeList, 0, 0, 0, null);
	}

	/**
	 * Every constructor ends here. contractProductPeriodRuntimeList, options, the connection set
	 * and the time stay unset and must come from setters or a subclass.
	 */
	public AbstractTariffRequest(final int domainId, final int moduleId, final int contractId, final List<Integer> contractLabelIds, final long sessionId, final ProductPeriodRuntimeList productPeriodRuntimeList, final int accountingPeriodId, final long accountingPeriodMillisFrom, final long accountingPeriodMillisTo, final ContractStatusList suspendedPeriodList)
	{
        this.domainId = domainId;
        this.moduleId = moduleId;
        this.contractId = contractId;
        this.contractLabelIds = contractLabelIds;
        this.sessionId = sessionId;
        this.productPeriodRuntimeList = productPeriodRuntimeList;
        this.suspendedPeriodList = suspendedPeriodList;

        this.accountingPeriodId = accountingPeriodId;
        this.accountingPeriodMillisFrom = accountingPeriodMillisFrom;
        this.accountingPeriodMillisTo = accountingPeriodMillisTo;
	}

	/**
	 * Replaces any list already stored for this service id and returns this, so calls can be
	 * chained.
	 */
	public AbstractTariffRequest<S> setServiceCost(Integer serviceId, List<S> serviceCostList) {
		serviceCostMap.put(serviceId, serviceCostList);
        return this;
	}

	/**
	 * Appends to the list for the cost's serviceId, creating that list on first use. For example,
	 * two costs with serviceId 5 end up in one list of two. A list given through setServiceCost is
	 * changed in place, so it must be modifiable.
	 */
	public void addServiceCost(S serviceCost) {
		List<S> serviceCostList = this.getServiceCost().get(serviceCost.serviceId);
		if (serviceCostList == null) {
			serviceCostList = new ArrayList<>();
			this.setServiceCost(serviceCost.serviceId, serviceCostList);
		}
		serviceCostList.add(serviceCost);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<Integer, List<S>> getServiceCost(){
		return serviceCostMap;
	}

	/**
	 * Flattens all lists into a new list, in HashMap iteration order.
	 */
	public Collection<S> getServiceCostList(){
		Collection<S> result = new ArrayList<>();
		for (List<S> me : serviceCostMap.values())
			result.addAll(me);
		return result;
	}

    public Connection getConnection()
    {
        // Throws NullPointerException if setConnectionSet has not been called.
        return connectionSet.getConnection();
    }

    public ConnectionSet getConnectionSet()
    {
        return connectionSet;
    }

    public AbstractTariffRequest<S> setConnectionSet(ConnectionSet connectionSet)
    {
        this.connectionSet = connectionSet;
        return this;
    }

    public int getAccountingMonthDays() {
        return accountingMonthDays;
    }

    public AbstractTariffRequest<S> setAccountingMonthDays(int accountingMonthDays) {
        this.accountingMonthDays = accountingMonthDays;
        return this;
    }

    public Calendar getTime() {
        return time;
    }

    public LocalDate getLocalTime() {
        // Converts through a Date, so the time must already be set.
        return TimeUtils.convertDateToLocalDate(time.getTime());
    }

    public AbstractTariffRequest<S> setTime(Calendar time) {
        this.time = time;
        return this;
    }

    public int getTimeRangeId() {
        return timeRangeId;
    }

    public AbstractTariffRequest<S> setTimeRangeId(int timeRangeId) {
        this.timeRangeId = timeRangeId;
        return this;
    }

    /**
     * Returns the union of active spec ids from both period lists at the request time, cached by
     * millis. For example, two calls at time 1000 compute once and return the same set, while a
     * call at 2000 recomputes. An empty result becomes the immutable empty set, so callers must
     * not modify the returned set.
     */
    private Set<Integer> getActiveProductSpecIds() {
        final long time = getTime().getTimeInMillis();
        if(activeProductIdsMillis != time) {
            Set<Integer> result = new HashSet<>();
            if (contractProductPeriodRuntimeList != null) {
                contractProductPeriodRuntimeList.activeProductSpecIds(time, result, null);
            }
            if (productPeriodRuntimeList != null) {
                productPeriodRuntimeList.activeProductSpecIds(time, result, null);
            }
            if(result.size() > 0) {
                activeProductIds = result;
            } else {
                activeProductIds = Collections.emptySet();
            }
            activeProductIdsMillis = time;
        }
        return activeProductIds;
    }

    /**
     * Without a predicate, the millis argument is ignored and the cached set for the request time
     * is returned. With a predicate, the union is always recomputed at the given millis into a
     * fresh mutable set, and nothing is cached.
     */
    public Set<Integer> getActiveProductSpecIds(final long millis, final Predicate<ProductPeriodRuntimeList.ProductPeriodItem> predicate) {
        if(predicate == null) {
            return getActiveProductSpecIds();
        }
        Set<Integer> result = new HashSet<>();
        if(contractProductPeriodRuntimeList != null) {
            contractProductPeriodRuntimeList.activeProductSpecIds(millis, result, predicate);
        }
        if(productPeriodRuntimeList != null) {
            productPeriodRuntimeList.activeProductSpecIds(millis, result, predicate);
        }
        return result;
    }

    public void addError(String error){
		if (errors == null)
			errors = new StringBuilder();
		// Each message is followed by "; ", and getErrors drops the last two characters. For
		// example, adding "a" and then "b" reads back as "a; b".
		errors.append(error).append("; ");
	}

	public AbstractTariffRequest<S> setInfoEnable(boolean value) {
		this.infoEnable = value;
        return this;
	}

	public boolean isInfoEnabled() {
		return infoEnable;
	}

	public void addInfo(String info) {
		if (this.info == null)
			this.info = new StringBuilder();
		// Each entry ends with a newline, and getInfo drops that final character.
		this.info.append(info).append("\n");
	}

	public String getErrors(){
		// Returns the joined messages without the final separator, or an empty string if nothing
		// was added.
		if (errors != null && errors.length() > 0)
			return errors.substring(0, errors.length() - 2);
		else
			return "";
	}

	private CharSequence getInfo() {
		if (info != null && info.length() > 0)
			return info.subSequence(0, info.length() - 1);
		else
			return "";
	}

	@Override
	public String toString() {
		// The layout is "PARAMS: ", then the parameters ending in a newline, then "HIST: " and the
		// info history.
		StringBuilder sb = new StringBuilder();
		sb.append("PARAMS: ");
		sb.append(toStringRequestParams());
		sb.append("HIST: ");
		sb.append(getInfo());
		return sb.toString();
	}

	protected CharSequence toStringRequestParams(){
		// A header line with the module and contract ids comes first, then each service cost on
		// its own line.
		final StringBuilder result = new StringBuilder(200);
		result.append("moduleId: ");
		result.append(moduleId);
		result.append("; contractId: ");
		result.append(contractId);
		result.append("\n");
		for (List<S> me : serviceCostMap.values()) {
			for (S serviceCost : me) {
				result.append(serviceCost.toString());
				result.append("\n");
			}
		}
		return result.toString();
	}

	public boolean isAccepted(){
		return this.accepted;
	}

	public AbstractTariffRequest<S> setAccepted(boolean accepted) {
		this.accepted = accepted;
        return this;
	}

	private Map<Class<?>, Set<Long>> acceptedSetMap;

	/**
	 * Creates the map and the per-class set on first use. The returned set is live, so additions
	 * made by the caller persist until cleared or pushed away.
	 */
	public final Set<Long> getAcceptedSet(final Class<?> clazz)
	{
		if(acceptedSetMap == null){
			acceptedSetMap = new HashMap<>(8);
		}
		final Map<Class<?>, Set<Long>> acceptedSetMap = this.acceptedSetMap;
		Set<Long> acceptedSet = acceptedSetMap.get(clazz);
		if (acceptedSet == null)
			acceptedSetMap.put(clazz, acceptedSet = new HashSet<>(8));
		return acceptedSet;
	}

	/**
	 * Detaches the current map and returns it, so the next getAcceptedSet starts a new map.
	 * Passing the result to acceptedSetPop later restores it.
	 */
	public final Map<Class<?>, Set<Long>> acceptedSetPush()
	{
		Map<Class<?>, Set<Long>> result = acceptedSetMap;
		acceptedSetMap = null;
		return result;
	}

	/**
	 * Empties each set but keeps the map and the set instances, so references obtained from
	 * getAcceptedSet stay valid.
	 */
	public final void acceptedSetClear()
	{
		if (acceptedSetMap != null)
			for (Set<Long> set : acceptedSetMap.values())
				set.clear();
	}

	public final void acceptedSetPop(final Map<Class<?>, Set<Long>> pushed)
	{
		// Replaces the current map, dropping any sets created since the push. Passing null leaves
		// no map until the next getAcceptedSet.
		acceptedSetMap = pushed;
	}

    public TariffModuleTreeSet.Entry getTariffTreeSetEntry()
    {
        return tariffTreeSetEntry;
    }

    public void setTariffTreeSetEntry(TariffModuleTreeSet.Entry tariffTreeSetEntry)
        throws SQLException
    {
        // The field is assigned before the load, so it stays set even if the DAO throws
        // SQLException. Variables load only when both the connection set and the entry are
        // non-null; otherwise the previous list is kept.
        this.tariffTreeSetEntry = tariffTreeSetEntry;

        if ( this.connectionSet != null && tariffTreeSetEntry != null )
        {
            ContractTariffDao contractTariffDao = new ContractTariffDao(connectionSet.getConnection());
            this.contractTariffVars = contractTariffDao.getContractTariffVars( tariffTreeSetEntry.getContractTariffId() );
        }
    }

    public int getDomainId()
    {
        return domainId;
    }

    public AbstractTariffRequest<S> setContractTariffOptions(ContractTariffOptionList contractTariffOptions)
    {
        // This setter does not reset the option cache, so a later call for the same millis still
        // returns the map built before the change.
        this.contractTariffOptions = contractTariffOptions;
        return this;
    }

    public Map<Integer, ContractTariffOptionList.OptionItem> getTariffOptionMap()
    {
        // Uses the request time, which must be set.
        return getTariffOptionMap(this.time.getTimeInMillis());
    }

    /**
     * The map is rebuilt only when millis change, with options queried for the single instant
     * millis..millis. A null or empty result is stored as an immutable empty map, and so is the
     * case of no options at all.
     */
    public Map<Integer, ContractTariffOptionList.OptionItem> getTariffOptionMap(final long millis)
    {
        if (this.currentTariffOptionMapMillis != millis)
        {
            if (this.contractTariffOptions != null)
            {
                final Map<Integer, ContractTariffOptionList.OptionItem> result = this.contractTariffOptions.map(millis, millis);
                if (result != null && result.size() > 0)
                    this.currentTariffOptionMap = result;
                else
                    this.currentTariffOptionMap = Collections.emptyMap();
            }
            else
            {
                this.currentTariffOptionMap = Collections.emptyMap();
            }
            this.currentTariffOptionMapMillis = millis;
        }
        return this.currentTariffOptionMap;
    }

    public ContractTariffOptionList getContractTariffOptions()
    {
        return contractTariffOptions;
    }

    public AbstractTariffRequest<S> setContractTariffVars(List<ContractTariffVar> contractTariffVars)
    {
        // A null list is accepted; getContractTariffVarValue then skips straight to the default
        // value.
        this.contractTariffVars = contractTariffVars;
        return this;
    }

    public List<ContractTariffVar> getContractTariffVars()
    {
        return contractTariffVars;
    }

    /**
     * Возвращает значение переменной тарифного плана для договора, а если оно не задано -
     * значение по умолчанию на текущую дату запроса.
     *
     * @return значение переменной или <code>null</code>, если значение не задано.
     */
    public String getContractTariffVarValue(int tariffVarId)
    {
        ContractTariffVar contractTariffVar = null;

        if (contractTariffVars != null)
        {
            // Only the first entry with a matching variable id is used, and later duplicates are
            // ignored.
            contractTariffVar = contractTariffVars.stream().filter(tariffVarItem -> tariffVarItem.getTariffVar().getId() == tariffVarId).findFirst().orElse(null);
        }

        // An entry whose value is null counts as unset and falls through to the default.
        if (contractTariffVar != null && contractTariffVar.getValue() != null)
        {
            return contractTariffVar.getValue();
        }

        // The default comes from the runtime variable map at the request date, so the time must be
        // set. For example, if id 7 has no contract value, the default for 7 on that date is
        // returned, or null if none exists.
        return TariffVarRuntimeMap.getInstance().opt(tariffVarId, getLocalTime()).map(runtimeVar -> runtimeVar.getDefaultValue()).orElse(null);
    }

    public int getObjectId()
    {
        return objectId;
    }

    /**
     * This is an unchecked cast of this object. No type check is made, so a wrong class surfaces
     * as a ClassCastException where the caller uses the result.
     */
    public <T> T to(final Class<T> clazz)
    {
        return (T) this;
    }
}
