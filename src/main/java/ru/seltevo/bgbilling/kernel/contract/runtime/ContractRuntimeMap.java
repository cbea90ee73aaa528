/*
 * Keeps an in-memory cache of runtime data for each contract, keyed by contract ID. Entries are
 * built in bulk by preload or prefetch, or one at a time on a cache miss, and are kept current by
 * listening to contract, status, tariff option and product period events. Lookups read the
 * concurrent map without locking. On-demand and prefetch inserts share the read lock, while notify
 * takes the exclusive write lock, so an event is never applied during such an insert; most
 * handlers also hold the entry's own internal lock. Status, tariff option and product period
 * histories are loaded only when an initial date is set.
 */
package ru.seltevo.bgbilling.kernel.contract.runtime;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractModuleManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList2;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.ContractTariffOptionChangedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap.ReferenceType;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductPeriodDao;

/**
 * Информация по договорам для быстрого доступа
 */
public class ContractRuntimeMap
	extends BGLogger
	implements EventListener<Event>
{
	/**
	 * Date from which status, tariff option and product period history is loaded. When null,
	 * entries get only contract attributes, labels and super-contract links, and the status and
	 * tariff option handlers, which act only on non-null lists, leave those entries alone.
	 */
	private final Date initialDate;
	/**
	 * When true, the constructor subscribes this map to the five event types dispatched in notify;
	 * otherwise cached entries are not refreshed by events.
	 */
	private final boolean realtime;
	/**
	 * Maps contract ID to runtime, created with initial capacity 512, strong keys and soft values.
	 * A miss in getContractRuntime rebuilds the entry from the database, while event handlers
	 * simply skip contracts that are not cached.
	 */
	private final ConcurrentReferenceHashMap<Integer, ContractRuntime> contractRuntimeMap;

	/**
	 * Guards insertion against event processing rather than guarding reads: inserters share the
	 * read lock and can run in parallel, while notify needs the write lock and so waits until no
	 * insertion is in progress.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final ReadLock readLock = lock.readLock();
	private final WriteLock writeLock = lock.writeLock();

	/** инициализация с помощью внутреннего класса - отложенная инициализация
	 * и потокобезопасность получения экземпляра */
	static class InstanceHolder
	{
		static final ContractRuntimeMap instance;

		static
		{
			ContractRuntimeMap instance0 = null;
			try
			{
				// The shared instance has no initial date and no preload but is subscribed to
				// events, so its entries are built one by one on demand and carry no status,
				// tariff option or product period history.
				instance0 = new ContractRuntimeMap(null, true, false);
			}
			catch (BGException ex)
			{
				error(ex.getMessage(), ex);
			}
			// If the constructor threw, instance0 is still null, and getInstance returns null from
			// then on.
			instance = instance0;
		}
	}

	/**
	 * InstanceHolder is initialized on the first call, so the shared map and its subscriptions are
	 * created lazily, and JVM class initialization runs that creation once even with concurrent
	 * callers.
	 */
	public static ContractRuntimeMap getInstance()
	{
		return InstanceHolder.instance;
	}

	/**
	 * Loads everything up front and follows events; initialDate must be non-null here because
	 * preload reads initialDate.getTime().
	 */
	public ContractRuntimeMap(Date initialDate) throws BGException
	{
		this(initialDate, true, true);
	}

	/**
	 * Creates the empty map, optionally fills it with every contract, then subscribes. Preload
	 * runs before subscription, so changes made while it is loading are not delivered to this map.
	 */
	public ContractRuntimeMap(Date initialDate, boolean realtime, boolean preload) throws BGException
	{
		this.contractRuntimeMap = new ConcurrentReferenceHashMap<>(512, ReferenceType.STRONG, ReferenceType.SOFT);

		this.initialDate = initialDate;
		this.realtime = realtime;

		getLogger().debug("Initializing contractRuntimeMap");

		if (preload)
		{
			getLogger().debug("Load contract data in contractRuntimeMap");
			preload();
		}

		// подписка на события
		init();

		getLogger().debug("Initialization contractRuntimeMap completed");
	}

	/**
	 * Инициализация подписок на события, если используется реалтайм режим.
	 * @throws BGException
	 */
	private void init() throws BGException
	{
		if (realtime)
		{
			// Goes through the checked helper, which throws instead of blocking when this thread
			// holds only the read lock.
			writeLock(writeLock);

			try
			{
				final EventProcessor ep = EventProcessor.getInstance();

				// Each type registered here needs a branch in notify, otherwise its events are
				// received and ignored.
				ep.addListener(this, ContractTariffOptionChangedEvent.class);
				ep.addListener(this, ProductPeriodModifiedEvent.class);
				ep.addListener(this, ContractStatusChangedTopicEvent.class);
				ep.addListener(this, ContractStatusModifiedEvent.class);
				ep.addListener(this, ContractModifiedEvent.class);
			}
			finally
			{
				writeLock.unlock();
			}
		}
	}

	/**
	 * Получение информации по договору
	 * @param connectionSet
	 * @param contractId
	 * @return
	 * @throws BGException
	 */
	public ContractRuntime getContractRuntime(final ConnectionSet connectionSet, final Integer contractId) throws BGException
	{
		// Delegates with the set's connection; the per-contract managers and DAOs are created in
		// the connection overload.
		return getContractRuntime(connectionSet.getConnection(), contractId);
	}

	/**
	 * Получение информации по договору
	 * @param con
	 * @param contractId
	 * @return
	 * @throws BGException
	 */
	public ContractRuntime getContractRuntime(final Connection con, final Integer contractId) throws BGException
	{
		// Fast path without any lock: a hit is returned as it is.
		ContractRuntime runtime = contractRuntimeMap.get(contractId);

		if (runtime == null)
		{
			final ContractRuntime newRuntime;

			try
			{
				final ContractManager contractManager = new ContractManager(con);
				final ContractLabelManager labelManager = new ContractLabelManager(con);

				// With an initial date the status, tariff option and product period DAOs are
				// opened so the new entry gets its history, and the ProductPeriodDao is closed by
				// try-with-resources once the entry is built. Without a date, nulls are passed and
				// newRuntime does not use them.
				if (initialDate != null)
				{
					try (ProductPeriodDao productPeriodDao = new ProductPeriodDao(con, 0))
					{
						final ContractStatusDao contractStatusDao = new ContractStatusDao(con);
						final ContractTariffOptionDao contractTariffOptionDao = new ContractTariffOptionDao(con);

						newRuntime = newRuntime(contractManager, labelManager, contractStatusDao,
								contractTariffOptionDao, productPeriodDao, contractId);
					}
				}
				else
				{
					newRuntime = newRuntime(contractManager, labelManager, null, null, null, contractId);
				}
			}
			catch (Exception ex)
			{
				// Every failure is wrapped in BGException, and nothing is cached in that case.
				throw new BGException(ex);
			}

			// Null means the contract was not found; nothing is stored and null is returned, so
			// the next call queries the database again.
			if (newRuntime != null)
			{
				try
				{
					// If two threads built the same contract, putIfAbsent keeps the first stored
					// instance, both callers return it and the second build is discarded. Holding
					// the read lock keeps notify waiting until the entry is in place.
					readLock.lock();
					runtime = contractRuntimeMap.putIfAbsent(contractId, newRuntime);

					if (runtime == null)
						runtime = newRuntime;
				}
				finally
				{
					readLock.unlock();
				}
			}
		}

		return runtime;
	}

	/**
	 * Поиск контракта в кэше или формирование нового ContractRuntime
	 * @param contractManager
	 * @param labelManager
	 * @param contractStatusDao
	 * @param contractTariffOptionDao
	 * @param productPeriodDao
	 * @param contractId
	 * @return
	 * @throws Exception
	 */
	public ContractRuntime getContractRuntime(final ContractManager contractManager,
			final ContractLabelManager labelManager, final ContractStatusDao contractStatusDao,
			final ContractTariffOptionDao contractTariffOptionDao, final ProductPeriodDao productPeriodDao,
			final Integer contractId) throws Exception
	{
		// Same cache-then-build path as the connection overload, but with caller-supplied managers
		// and DAOs and no exception wrapping; newRuntime calls it recursively to resolve a super
		// contract with the same DAOs.
		ContractRuntime runtime = contractRuntimeMap.get(contractId);

		if (runtime == null)
		{
			final ContractRuntime newRuntime = newRuntime(contractManager, labelManager, contractStatusDao,
					contractTariffOptionDao, productPeriodDao, contractId);

			if (newRuntime != null)
			{
				try
				{
					readLock.lock();
					runtime = contractRuntimeMap.putIfAbsent(contractId, newRuntime);

					if (runtime == null)
						runtime = newRuntime;
				}
				finally
				{
					readLock.unlock();
				}
			}
		}

		return runtime;
	}

	/**
	 * Builds a runtime from the database and returns null when the contract is missing. For a
	 * subcontract with sub mode 0 the super contract's runtime is fetched or built first, so a
	 * chain A→B caches B before A is stored. A contract without a super ID that is itself super
	 * records its dependent subcontract IDs.
	 */
	private ContractRuntime newRuntime(final ContractManager contractManager,
			final ContractLabelManager labelManager,
			final ContractStatusDao contractStatusDao,
			final ContractTariffOptionDao contractTariffOptionDao,
			final ProductPeriodDao productPeriodDao,
			final int contractId) throws Exception
	{
		Contract contract = contractManager.getContractById(contractId);
		if (contract == null)
		{
			getLogger().warn("Contract ID#{} not found", contractId);
			return null;
		}

		ContractRuntime runtime = new ContractRuntime(contractId);
		final int superContractId = contract.getSuperId();

		if (superContractId > 0)
		{
			// The superContractId != contractId test stops a contract that names itself as super
			// from recursing without end.
			if (contract.getSubMode() == 0 && superContractId != contractId)
			{
				final ContractRuntime superContractRuntime = getContractRuntime(contractManager, labelManager,
						contractStatusDao, contractTariffOptionDao, productPeriodDao, superContractId);
				runtime.setSuperContract(superContractRuntime);
			}
		}
		else if (contract.isSuper())
		{
			runtime.setDependSubContractIds(contract.getDependSubList());
			runtime.setSuper(true);
		}

		runtime.contractTitle = contract.getTitle();
		runtime.domainId = contract.getDomainId();
		runtime.contractGroups = contract.getGroups();
		runtime.contractMode = contract.getBalanceMode();
		runtime.contractStatus = contract.getStatus();

		// метки контракта
		if (labelManager != null)
			runtime.contractLabelIds = labelManager.getContractLabelIds(contractId);

		// текущее состояние контракта (статусы, тарифные опции, периоды продуктов)
		if (initialDate != null)
		{
			// Statuses are read as of initialDate and passed to load with the option and period
			// DAOs. This needs non-null DAOs, which the connection overload opens whenever
			// initialDate is set.
			final List<ContractStatus> statusList = contractStatusDao.getStatusList(contractId, initialDate);

			runtime.load(statusList, contractTariffOptionDao, productPeriodDao, initialDate,
					new GregorianCalendar());
		}

		return runtime;
	}

	@Override
	public void notify(final Event e, final EventListenerContext ctx) throws Exception
	{
		// Handlers run one at a time under the exclusive lock. A write-lock holder may also take
		// the read lock in ReentrantReadWriteLock, so updateContractRuntime can build a missing
		// super contract from inside this lock.
		writeLock.lock();
		try
		{
			getLogger().info("Taked event: {}", e);

			// Dispatch by runtime type; an event matching no branch is only logged.
			if (e instanceof ContractStatusChangedTopicEvent)
				onContractStatusChanged((ContractStatusChangedTopicEvent) e);
			else if (e instanceof ContractStatusModifiedEvent)
				onContractStatusModified((ContractStatusModifiedEvent) e);
			else if (e instanceof ContractTariffOptionChangedEvent)
				onContractTariffOptionChanged((ContractTariffOptionChangedEvent) e);
			else if (e instanceof ProductPeriodModifiedEvent)
				onProductPeriodModified((ProductPeriodModifiedEvent) e);
			else if (e instanceof ContractModifiedEvent)
				onContractModified((ContractModifiedEvent) e, ctx);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	private void onContractModified(final ContractModifiedEvent contractModifiedEvent,
			final EventListenerContext ctx) throws Exception
	{
		updateContractRuntime(ctx, contractModifiedEvent.getContractId());
	}

	/**
	 * Refreshes one cached contract's attributes, labels and super-contract links from the
	 * database. A contract that is not cached is skipped and is built on its next lookup. Status,
	 * tariff option and product period histories are not reloaded here.
	 */
	public void updateContractRuntime(final ServerContext ctx, final int contractId) throws Exception
	{
		if (getLogger().isDebugEnabled())
			getLogger().debug("Updating runtime for contract ID#{}", contractId);

		final ContractRuntime runtime = contractRuntimeMap.get(contractId);

		if (runtime == null)
			return;

		final Connection con = ctx.getConnection();

		// The entry's lock is held while every field is rewritten and is released in finally,
		// including on the early return.
		runtime.internalLock();

		try
		{
			Contract contract = null;
			List<Integer> contractLabelIds = new ArrayList<>();

			// Load failures are only logged. If reading the contract fails it stays null and the
			// method returns with the entry unchanged; if only the labels fail, the entry gets an
			// empty label list.
			try
			{
				contract = new ContractManager(con).getContractById(contractId);
				contractLabelIds = new ContractLabelManager(con).getContractLabelIds(contractId);
			}
			catch (Exception ex)
			{
				getLogger().error(ex.getMessage());
			}

			if (contract == null)
			{
				getLogger().error("Contract ID#{} is absent in DB", contractId);
				return;
			}

			runtime.contractTitle = contract.getTitle();
			runtime.domainId = contract.getDomainId();
			runtime.contractGroups = contract.getGroups();
			runtime.contractMode = contract.getBalanceMode();
			runtime.contractStatus = contract.getStatus();
			runtime.moduleIds = null;// нет события для обновления данных о модулях
			runtime.contractLabelIds = contractLabelIds;

			final int superContractId = contract.getSuperId();

			// A subcontract is unmarked as super and loses its dependent list; a super contract
			// loses any super link; a plain contract has neither. A subcontract with sub mode 0
			// whose super ID differs from its own links to the super runtime, building it through
			// ctx's connection set if needed. Any other sub mode drops the link and keeps only the
			// ID in independentSuperContractId.
			if (superContractId > 0)
			{
				runtime.setSuper(false);

				if (superContractId != runtime.contractId)
				{
					if (contract.getSubMode() == 0)
					{
						final ContractRuntime superContractRuntime = getContractRuntime(ctx.getConnectionSet(), superContractId);

						runtime.setSuperContract(superContractRuntime);
					}
					else
					{
						runtime.setSuperContract(null);
						runtime.independentSuperContractId = superContractId;
					}
				}

				runtime.setDependSubContractIds(null);
			}
			else if (contract.isSuper())
			{
				runtime.setDependSubContractIds(contract.getDependSubList());
				runtime.setSuper(true);
				runtime.setSuperContract(null);
				runtime.independentSuperContractId = 0;
			}
			else
			{
				runtime.setDependSubContractIds(null);
				runtime.setSuper(false);
				runtime.setSuperContract(null);
				runtime.independentSuperContractId = 0;
			}
		}
		finally
		{
			runtime.internalUnlock();

			if (getLogger().isDebugEnabled())
				getLogger().debug("Updating completed");
		}
	}

	/**
	 * Sets only the current status code, without the entry's internal lock; the status history is
	 * changed by the ContractStatusModifiedEvent handler.
	 */
	private void onContractStatusChanged(final ContractStatusChangedTopicEvent e)
	{
		final ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());

		if (runtime == null)
			return;

		final ContractStatus contractStatus = e.getStatus();
		runtime.contractStatus = contractStatus.getStatus();

		if (getLogger().isDebugEnabled())
			getLogger().debug("New contract status {}", contractStatus.getStatus());
	}

	private void onContractStatusModified(final ContractStatusModifiedEvent e)
	{
		final ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());

		if (runtime == null)
			return;

		final ContractStatus oldContractStatus = e.getOldContractStatus();
		final ContractStatus newContractStatus = e.getNewContractStatus();
		final Calendar utilCalendar = new GregorianCalendar();

		runtime.internalLock();
		try
		{
			// The old interval is removed before the new one is applied, so a moved status period
			// is handled as a removal plus an update. Either side may be null, for a pure insert
			// or removal. Nothing changes while the entry's status list is null.
			if (oldContractStatus != null)
			{
				long millisFrom = TimeUtils.convertDateToMillisFrom(utilCalendar, oldContractStatus.getDateFrom());
				long millisTo = TimeUtils.convertDateToMillisTo(utilCalendar, oldContractStatus.getDateTo());

				final ContractStatusList2 contractStatuses = runtime.contractStatuses;
				if (contractStatuses != null)
				{
					// remove and update return the list to keep, and it is written back to the
					// field.
					runtime.contractStatuses = contractStatuses.remove(oldContractStatus.getId(), millisFrom,
							millisTo, oldContractStatus.getStatus());
				}
			}

			if (newContractStatus != null)
			{
				long millisFrom = TimeUtils.convertDateToMillisFrom(utilCalendar, newContractStatus.getDateFrom());
				long millisTo = TimeUtils.convertDateToMillisTo(utilCalendar, newContractStatus.getDateTo());

				final ContractStatusList2 contractStatuses = runtime.contractStatuses;
				if (contractStatuses != null)
				{
					runtime.contractStatuses = contractStatuses.update(newContractStatus.getId(), millisFrom,
							millisTo, newContractStatus.getStatus());
				}
			}
		}
		finally
		{
			runtime.internalUnlock();
		}

		if (getLogger().isDebugEnabled() && runtime.contractStatuses != null)
			getLogger().debug("New contract status list:\n" + runtime.contractStatuses);
	}

	private void onContractTariffOptionChanged(final ContractTariffOptionChangedEvent e)
	{
		// State 1 adds a new activation, 3 reactivates by updating the existing record, 2
		// deactivates by updating it, and 4 removes it; any other code is ignored.
		switch (e.getState())
		{
			case 1:
				onTariffOptionActivated(e, false);
			break;
			case 2:
				onTariffOptionDeactivated(e);
			break;
			case 3:
				onTariffOptionActivated(e, true);
			break;
			case 4:
				onTariffOptionDeleted(e);
			break;

			default:
			break;
		}
	}

	private void onTariffOptionActivated(final ContractTariffOptionChangedEvent e, final boolean reactivated)
	{
		final ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());

		if (runtime != null)
		{
			final ContractTariffOption tariffOption = e.getContractTariffOption();

			Date from = tariffOption.getTimeFrom();
			Date to = tariffOption.getTimeTo();
			// A missing bound becomes 0. A present end time is moved back one millisecond: an
			// option ending at 10:00:00.000 is stored as ending at 09:59:59.999.
			long timeFrom = (from != null) ? from.getTime() : 0;
			long timeTo = (to != null) ? (to.getTime() - 1) : 0;

			if (getLogger().isDebugEnabled())
			{
				getLogger().debug("Tariff option was activated: " + tariffOption.getOptionId()
						+ " " + TimeUtils.format(new Date(timeFrom), "dd.MM.yyyy HH:mm:ss.S") + " - "
						+ TimeUtils.format(new Date(timeTo), "dd.MM.yyyy HH:mm:ss.S"));
			}

			runtime.internalLock();

			try
			{
				// Applied only when the entry already has a tariff option list; the returned list
				// replaces the field while the entry's lock is held.
				ContractTariffOptionList tariffOptions = runtime.tariffOptions;
				if (tariffOptions != null)
				{
					if (reactivated)
					{
						runtime.tariffOptions = tariffOptions.update(tariffOption.getOptionId(),
								tariffOption.getId(), timeFrom, timeTo);
					}
					else
					{
						runtime.tariffOptions = tariffOptions.add(tariffOption.getOptionId(),
								tariffOption.getId(), timeFrom, timeTo);
					}
				}
			}
			finally
			{
				runtime.internalUnlock();
			}
		}
	}

	private void onTariffOptionDeactivated(final ContractTariffOptionChangedEvent e)
	{
		final ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());

		if (runtime != null)
		{
			final ContractTariffOption tariffOption = e.getContractTariffOption();

			final Date from = tariffOption.getTimeFrom();
			final Date to = tariffOption.getTimeTo();
			// Same bound conversion as for activation: null becomes 0, and a present end time
			// loses one millisecond.
			long timeFrom = (from != null) ? from.getTime() : 0;
			long timeTo = (to != null) ? (to.getTime() - 1) : 0;

			runtime.internalLock();

			try
			{
				final ContractTariffOptionList tariffOptions = runtime.tariffOptions;
				if (tariffOptions != null)
				{
					// Deactivation updates the record matching option ID and record ID instead of
					// removing it, so the record stays in the list with its new bounds.
					runtime.tariffOptions = tariffOptions.update(tariffOption.getOptionId(),
							tariffOption.getId(), timeFrom, timeTo);
				}
			}
			finally
			{
				runtime.internalUnlock();
			}
		}
	}

	private void onTariffOptionDeleted(final ContractTariffOptionChangedEvent e)
	{
		final ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());

		if (runtime != null)
		{
			final ContractTariffOption tariffOption = e.getContractTariffOption();

			final Date from = tariffOption.getTimeFrom();
			final Date to = tariffOption.getTimeTo();
			long timeFrom = (from != null) ? from.getTime() : 0;
			long timeTo = (to != null) ? (to.getTime() - 1) : 0;

			runtime.internalLock();

			try
			{
				final ContractTariffOptionList tariffOptions = runtime.tariffOptions;
				if (tariffOptions != null)
				{
					// Deletion removes the record matching option ID, record ID and the converted
					// bounds.
					runtime.tariffOptions = tariffOptions.remove(tariffOption.getOptionId(),
							tariffOption.getId(), timeFrom, timeTo);
				}
			}
			finally
			{
				runtime.internalUnlock();
			}
		}
	}

	private void onProductPeriodModified(final ProductPeriodModifiedEvent e)
	{
		final ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());

		if (runtime == null)
			return;

		// The entry applies the product period change itself while its internal lock is held.
		runtime.internalLock();
		try
		{
			runtime.updateProductPeriods(e);
		}
		finally
		{
			runtime.internalUnlock();
		}
	}

	@Override
	public String toString()
	{
		// Class name plus identity hash; no cached data is included.
		return getClass().getSimpleName() + "@" + System.identityHashCode(this);
	}

	/**
	 * Bitmask of contract groups already prefetched; all 64 bits set means every group has been
	 * loaded.
	 */
	private long fetchedGroups = 0L;

	/**
	 * synchronized serializes calls and their updates to fetchedGroups. Adds entries for contracts
	 * in groups not yet prefetched, then fills module IDs for cached entries that lack them. At
	 * the end a mask of 0 is recorded as all groups; otherwise the loaded bits are ORed into
	 * fetchedGroups.
	 */
	public synchronized void prefetch(final ConnectionSet connectionSet, long groups) throws BGException
	{
		getLogger().info("Starting prefetching ContractRuntimeMap.");
		final long time = System.currentTimeMillis();

		// только новые группы.
		if (groups != 0L || fetchedGroups != 0L)
		{
			if (groups == 0L)
				groups = 0xFFFFFFFFFFFFFFFFL;

			groups = groups ^ fetchedGroups;

			if (groups == 0L)
				return;
		}

		final ContractDao contractDao = new ContractDao(connectionSet.getConnection(), 0);

		final ContractFilters contractFilters = ContractFilters.builder()
				.setFaceType(-1)
				.setGroupMask(groups)
				.setSubContracts(true)
				.build();

		// Subcontracts are included and the list is requested ordered by "scid"; a subcontract
		// with sub mode 0 is added only if its super contract is already cached when it is
		// reached.
		final List<ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract> contractList = contractDao.list(contractFilters, null, "scid", null);

		for (ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract contract : contractList)
		{
			final int contractId = contract.getId();

			// Contracts already cached are skipped, so prefetch does not overwrite an entry built
			// on demand or by an earlier run.
			boolean needUpdate = contractRuntimeMap.containsKey(contractId);

			if (!needUpdate)
			{
				final ContractRuntime newRuntime = new ContractRuntime(contract.getId());

				final int superContractId = contract.getSuperCid();
				if (superContractId > 0)
				{
					if (contract.getBalanceSubMode() == 0
							&& superContractId != contractId)
					{
						final ContractRuntime superContractRuntime = contractRuntimeMap.get(superContractId);
						// Without the super contract's entry the subcontract is not added here and
						// is built later on demand.
						if (superContractRuntime == null)
							continue;

						newRuntime.setSuperContract(superContractRuntime);
					}
				}
				else if (contract.isSuper())
				{
					newRuntime.setDependSubContractIds(contract.getDependSubList());
					newRuntime.setSuper(true);
				}

				newRuntime.contractTitle = contract.getTitle();
				newRuntime.domainId = contract.getDomainId();
				newRuntime.contractGroups = contract.getGroups();
				newRuntime.contractMode = contract.getBalanceMode();
				newRuntime.contractStatus = contract.getStatus();
				newRuntime.moduleIds = null;

				// Same shared read lock as the on-demand path, so no event is applied mid-insert;
				// putIfAbsent keeps an entry that another thread stored first.
				readLock.lock();
				try
				{
					contractRuntimeMap.putIfAbsent(contractId, newRuntime);
				}
				finally
				{
					readLock.unlock();
				}
			}
		}

		contractList.clear();

		// в процессе prefetch некоторые ContractRuntime могли быть получены поштучно и всё ещё не содержат информации по moduleIds
		// поэтому после создания записей обязательная загрузка moduleIds.
		contractDao.close();

		final ContractModuleManager contractModuleManager = new ContractModuleManager(connectionSet.getConnection());

		for (Map.Entry<Integer, Set<Integer>> e : contractModuleManager.getContractModuleMap().entrySet())
		{
			ContractRuntime runtime = this.contractRuntimeMap.get(e.getKey());

			if (runtime != null && !runtime.isModuleIdsFetched())
				runtime.setModuleIds(e.getValue());
		}

		// записываем факт загрузки групп.
		if (groups == 0L)
			fetchedGroups = 0xFFFFFFFFFFFFFFFFL;
		else
			fetchedGroups |= groups;

		getLogger().info("Prefetching ContractRuntimeMap done for {} ms.",
				(System.currentTimeMillis() - time));
	}


	/** Формирование карты по всем договорам в БД
	 */
	private void preload()
	{
		getLogger().info("Start loadContracts");

		int contractCount = 0;
		final long start = System.currentTimeMillis();

		// Opens its own connection, closed together with the DAO. Any exception is logged and ends
		// loading, leaving the entries already stored in the map.
		try (final Connection con = Setup.getSetup().getDBConnection();
				final ContractDao contractDao = new ContractDao(con, 0))
		{
			final ContractFilters contractFilters = ContractFilters.builder()
					.setFaceType(-1)
					.setSubContracts(true)
					.build();

			getLogger().debug("Load contract list");
			final Map<Integer, ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract> contractSuperMap = new HashMap<>();
			// The first pass creates an entry for every contract, including subcontracts, and
			// remembers those with a super ID. Links are made in a second pass so a subcontract
			// can point at a super contract listed after it.
			for (ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract contract : contractDao.list(contractFilters, null, "scid", null))
			{
				final int contractId = contract.getId();
				final ContractRuntime runtime = new ContractRuntime(contractId);
				runtime.contractTitle = contract.getTitle();
				runtime.domainId = contract.getDomainId();
				runtime.contractGroups = contract.getGroups();
				runtime.contractMode = contract.getBalanceMode();
				runtime.contractStatus = contract.getStatus();
				runtime.moduleIds = null;
				runtime.setPeriodDataStart(initialDate.getTime());

				if (contract.isSuper())
				{
					runtime.setSuper(true);
					runtime.setDependSubContractIds(contract.getDependSubList());
				}

				contractRuntimeMap.put(contractId, runtime);

				if (contract.getSuperCid() > 0)
					contractSuperMap.put(contractId, contract);

				contractCount++;
			}

			// A subcontract with sub mode 0 is linked to its super contract's entry; if that super
			// contract was not loaded, the subcontract stays unlinked.
			for (Entry<Integer, ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract> e : contractSuperMap.entrySet())
			{
				ContractRuntime runtime = contractRuntimeMap.get(e.getKey());
				if (runtime != null)
				{
					int superContractId = e.getValue().getSuperCid();
					if (e.getValue().getBalanceSubMode() == 0 && superContractId != e.getKey())
					{
						ContractRuntime superContractRuntime = contractRuntimeMap.get(superContractId);
						if (superContractRuntime != null)
							runtime.setSuperContract(superContractRuntime);
					}
				}
			}

			getLogger().debug("Set contract moduleIds");
			for (Entry<Integer, Set<Integer>> e : new ContractModuleManager(con).getContractModuleMap().entrySet())
			{
				ContractRuntime runtime = contractRuntimeMap.get(e.getKey());
				// Module sets are written only to entries that have not fetched theirs yet.
				if (runtime != null && !runtime.isModuleIdsFetched())
					runtime.moduleIds = e.getValue();
			}

			getLogger().debug("Set contract labelIds");
			for (Entry<Integer, List<Integer>> e : new ContractLabelManager(con).getContractListWithLabels().entrySet())
			{
				ContractRuntime runtime = contractRuntimeMap.get(e.getKey());

				if (runtime != null)
					runtime.contractLabelIds = e.getValue();
			}

			// Histories are bulk-loaded per contract as of initialDate; contracts without rows get
			// nothing here, and rows for contracts not in the map are ignored.
			if (initialDate != null)
			{
				getLogger().debug("Set contract statusList");
				for (Entry<Integer, List<ContractStatus>> e : new ContractStatusDao(con)
						.getContractStatusListMap(initialDate).entrySet())
				{
					ContractRuntime runtime = contractRuntimeMap.get(e.getKey());

					if (runtime != null)
						runtime.contractStatuses = new ContractStatusList2(e.getValue(), TimeUtils.convertDateToCalendar(initialDate));
				}

				getLogger().debug("Set contract tariffOptions");
				for (Entry<Integer, ContractTariffOptionList> e : new ContractTariffOptionDao(con)
						.getContractRealtimeTariffOptionListMap(initialDate).entrySet())
				{
					ContractRuntime runtime = contractRuntimeMap.get(e.getKey());
					if (runtime != null)
						runtime.tariffOptions = e.getValue();
				}

				getLogger().debug("Set contract productPeriods");
				try (ProductPeriodDao productPeriodDao = new ProductPeriodDao(con, 0))
				{
					for (Entry<Integer, List<ProductPeriod>> e : productPeriodDao.contractProductPeriodListMap(initialDate).entrySet())
					{
						ContractRuntime runtime = contractRuntimeMap.get(e.getKey());

						if (runtime != null)
						{
							List<ProductPeriod> fullProductPeriodList = e.getValue();
							// contractProductPeriodItemList keeps only periods with account ID 0,
							// while productPeriodItemList keeps the contract's full list.
							runtime.contractProductPeriodItemList = ProductPeriodRuntimeList.newInstance(fullProductPeriodList.stream().filter(a -> a.getAccountId() == 0).toList());
							runtime.productPeriodItemList = ProductPeriodRuntimeList.newInstance(fullProductPeriodList);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			logError(ex);
		}

		// Elapsed whole seconds, raised to 1 to avoid dividing by zero. The rate uses integer
		// division: 2500 contracts in 2.7 s give time 2 and speed 1250.00, and in 0.4 s give time
		// 1 and speed 2500.00.
		long time = (System.currentTimeMillis() - start) / 1000;
		time = (time == 0) ? 1 : time;

		getLogger().info("Finish loadContracts (load contract: {}; time: {}s; speed: {}c/s )",
				contractCount,
				time,
				new BigDecimal(contractCount / time).setScale(2).toPlainString());
	}

	/**
	 * ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so a thread holding only
	 * the read lock would block forever here; that case throws BGException instead. A thread that
	 * already holds the write lock may take it again.
	 */
	private void writeLock(WriteLock writeLock) throws BGException
	{
		if (lock.getReadHoldCount() > 0)
		{
			getLogger().error("lock.getReadHoldCount() > 0");

			if (lock.getWriteHoldCount() == 0)
			{
				getLogger().error("lock.getWriteHoldCount() == 0");

				throw new BGException("lock.getReadHoldCount() > 0");
			}
		}

		writeLock.lock();
	}
}
