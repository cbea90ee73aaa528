package ru.seltevo.bgbilling.kernel.contract.runtime;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractModuleManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalanceManager;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList2;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.util.CheckReentrantLock;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductPeriodDao;

/**
 * Runtime state of one contract, lazily loaded from the period start and guarded by its own lock
 * plus, when set, the super contract's lock.
 */
public class ContractRuntime extends CheckReentrantLock
{
	private static final Logger logger = LogManager.getLogger();

	public final int contractId;
	volatile String contractTitle;
	
    /**
     * ID родительского договора, если текущий договор зависим
     */
	private volatile int superContractId = 0;
	
	/**
	 * Если суперконтракт является не самостоятельным, в иначе этот id равен superContractId
	 */
	volatile int independentSuperContractId = 0;

	/**
	 * Родительский договор.
	 */
	private volatile ContractRuntime superContract;
	
	/**
	 * ID зависимых от текущего договоров.
	 */
	private volatile int[] dependSubContractIds;
	
	volatile int contractMode;
	volatile int contractStatus;
	
	/**
	 * Битовая маска групп договора.
	 */
	volatile long contractGroups;
	
	/**
	 * Список ID меток договора.
	 */
	volatile List<Integer> contractLabelIds;
	
	volatile int domainId;
	
	private volatile long periodDataStart = Long.MAX_VALUE;
	volatile ContractStatusList2 contractStatuses;

	volatile ContractTariffOptionList tariffOptions = new ContractTariffOptionList( new ArrayList<>() );

    /**
     * Все(?) привязки продуктов к договору.
     */
	volatile ProductPeriodRuntimeList contractProductPeriodItemList;

    /**
     * Все(?) привязки продуктов к договору и всем лицевым счетам на нем.
     */
	volatile ProductPeriodRuntimeList productPeriodItemList;

	volatile Set<Integer> moduleIds;

	boolean isSuper = false;

	public boolean isSuper()
	{
		return isSuper;
	}

	public void setSuper( boolean isSuper )
	{
		this.isSuper = isSuper;
	}

	protected ContractRuntime(final int contractId)
	{
		this.contractId = contractId;
	}

	/**
	 * Блокировка без проверки необходимости блокировки суперконтракта.
	 */
	/* package */ final void internalLock()
	{
		super.lock();
	}

	/**
	 * unlock без проверки необходимости блокировки/разблокировки суперконтракта.
	 */
	/* package */ final void internalUnlock()
	{
		super.unlock();
	}

    /**
     * Захват суперконтракта всегда осуществляется после захвата зависимого.
     */
	@Override
	public void lock()
	{
		super.lock();
		ContractRuntime superContract = this.superContract;
		if( superContract != null )
		{
			try
			{
				superContract.lock();
			}
			catch (RuntimeException ex)
			{
				super.unlock();
				throw ex;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean tryLock()
	{
		if (!super.tryLock())
		{
			return false;
		}
		ContractRuntime superContract = this.superContract;
		if (superContract != null && !superContract.tryLock())
		{
			super.unlock();
			return false;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean tryLock(final long timeout, final TimeUnit unit) throws InterruptedException
	{
		if (!super.tryLock(timeout, unit))
		{
			return false;
		}
		ContractRuntime superContract = this.superContract;
		if (superContract != null)
		{
			try
			{
				if (superContract.tryLock(timeout, unit))
				{
					return true;
				}
			}
			catch (InterruptedException e)
			{
				super.unlock();
				throw e;
			}
			super.unlock();
			return false;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void tryLockEx(final long timeout, final TimeUnit unit) throws InterruptedException
	{
		super.tryLockEx(timeout, unit);
		ContractRuntime superContract = this.superContract;
		if (superContract != null)
		{
			try
			{
				superContract.tryLockEx(timeout, unit);
			}
			catch (InterruptedException e)
			{
				super.unlock();
				throw e;
			}
		    catch (RuntimeException e)
			{
				super.unlock();
				throw e;
			}
		}
	}

    /**
     * Сначала разблокировать суперконтракт, потом этот контракт.
     */
	@Override
	public void unlock()
	{
		ContractRuntime superContract = this.superContract;
		if (superContract != null)
		{
			superContract.unlock();
		}
		super.unlock();
	}

	/**
	 * Задать родительский договор.
	 * @param superContractRuntime родительский договор
	 */
	public void setSuperContract(final ContractRuntime superContractRuntime)
	{
		// Only this contract's own lock is taken, so the super contract is not locked while the
		// link changes.
		super.lock();
		try
		{
			superContractId = superContractRuntime == null ? 0 : superContractRuntime.contractId;
			superContract = superContractRuntime;
		}
		finally
		{
			super.unlock();
		}
	}

	/**
	 * Задать список зависимых договоров (подчиненные).
	 * @param dependSubContractIdsString - строка с перечислением идентификаторов договоров, "12,53,65".
	 */
	/* package */ void setDependSubContractIds(final String dependSubContractIdsString)
	{
		// A null, empty or unparseable-to-empty string leaves the field null, never an empty
		// array.
		if (Utils.notEmptyString(dependSubContractIdsString))
		{
			List<Integer> dependSubContractIds = Utils.toIntegerList(dependSubContractIdsString);
			if (dependSubContractIds.size() > 0)
			{
				int size = dependSubContractIds.size();
				this.dependSubContractIds = new int[size];
				for (int i = 0; i < size; ++i)
				{
					this.dependSubContractIds[i] = dependSubContractIds.get(i);
				}
			}
			else
			{
				this.dependSubContractIds = null;
			}
		}
		else
		{
			this.dependSubContractIds = null;
		}
	}

	/**
	 * Вернуть идентификатор родительского контракта.
	 */
	public int getSuperContractId()
	{
		return superContractId;
	}

	public long getContractGroups()
	{
		return contractGroups;
	}

	public List<Integer> getContractLabelIds()
	{
		return contractLabelIds;
	}

	public int getDomainId()
	{
		return domainId;
	}

	/**
	 * Вернуть список идентификаторов зависимых договоров.
	 * @return массив идентификаторов.
	 */
	public int[] getDependSubContractIds()
	{
		return dependSubContractIds;
	}

	/**
     * Выдать список тарифных опций договора на указанную дату.
     * Если данные по запрашиваемой дате недоступны (они не загружались или загружались для более поздней даты),
     * то происходит их подгрузка
	 *
	 * @param date - дата на которую необходимо выдать тарифные опции
	 * @return список тарифных опций
	 * @throws BGException ошибка доступа к БД
	 */
	public ContractTariffOptionList getTariffOptions(final Date date) throws BGException
	{
		return getTariffOptions(date.getTime());
	}

	public void setPeriodDataStart(long periodDataStart)
	{
		this.periodDataStart = periodDataStart;
	}

	/**
     * Выдать список тарифных опций договора на указанную дату.
     * Если данные по запрашиваемой дате недоступны (они не загружались или загружались для более поздней даты),
     * то происходит их подгрузка
     *
     * @param millis - дата в миллисекундах, на которую необходимо выдать тарифные опции
     * @return список тарифных опций
     * @throws BGException ошибка доступа к БД
     */
	public ContractTariffOptionList getTariffOptions(final long millis) throws BGException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getTariffOptions: millis={}; periodDataStart={}; tariffOptions.size()={}", millis, periodDataStart, tariffOptions != null ? tariffOptions.size() : "null");
		}

		// Data is valid for any time at or after periodDataStart; the initial Long.MAX_VALUE
		// forces a load on first access. The fast path reads without locking and relies on the
		// volatile fields.
		if (millis >= periodDataStart)
		{
			return tariffOptions;
		}

		super.lock();
		try
		{
			// load() moves periodDataStart back to the first of the month containing millis.
			load(millis);
			return tariffOptions;
		}
		finally
		{
			super.unlock();
		}
	}

	/**
	 * Получить статусы договора на определенную дату.
	 *
	 * @param date дата отчета
	 * @return статусы договора
	 * @throws BGException
	 */
	public ContractStatusList2 getContractStatuses(final Date date) throws BGException
	{
		return getContractStatuses(date.getTime());
	}

	/**
	 * Получить статусы договора на определенную дату.
	 *
	 * @param millis дата отчета в миллисекундах (см. {@link Date#getTime()})
	 * @return статусы договора
	 * @throws BGException
	 */
	private ContractStatusList2 getContractStatuses(final long millis) throws BGException
	{
		if (millis >= periodDataStart)
		{
			return contractStatuses;
		}

		super.lock();
		try
		{
			load(millis);
			return contractStatuses;
		}
		finally
		{
			super.unlock();
		}
	}

	/**
	 * Вернуть список привязок продуктов к договору для переданной даты.
	 *
	 * @param date дата, для которой следует вернуть список
	 * @return привязки продуктов к договору для переданной даты
	 * @throws BGException
	 */
	public ProductPeriodRuntimeList getContractProductPeriods(final Date date) throws BGException
	{
		return getContractProductPeriods(date.getTime());
	}

	/**
	 * Вернуть список привязок продуктов к договору для переданной даты.
	 *
	 * @param millis дата, для которой следует вернуть список в миллисекундах (см. {@link Date#getTime()})
	 * @return привязки продуктов к договору для переданной даты
	 * @throws BGException
	 */
	public ProductPeriodRuntimeList getContractProductPeriods(final long millis) throws BGException
	{
		if (millis >= periodDataStart)
		{
			return contractProductPeriodItemList;
		}

		super.lock();
		try
		{
			load(millis);
			return contractProductPeriodItemList;
		}
		finally
		{
			super.unlock();
		}
	}

	/**
	 * Вернуть список привязок продуктов к договору и его лицевым счетам для переданной даты.
	 *
	 * @param date дата, для которой следует вернуть список
	 * @return список привязок продуктов для переданной даты
	 * @throws BGException
	 */
	public ProductPeriodRuntimeList getProductPeriods(final Date date) throws BGException
	{
		return getProductPeriods(date.getTime());
	}

	/**
	 * Вернуть список привязок продуктов к договору и его лицевым счетам для переданной даты.
	 *
	 * @param millis дата, для которой следует вернуть список в миллисекундах (см. {@link Date#getTime()})
	 * @return список привязок продуктов для заданной даты
	 * @throws BGException
	 */
	public ProductPeriodRuntimeList getProductPeriods(final long millis) throws BGException
	{
		if (millis >= periodDataStart)
		{
			return productPeriodItemList;
		}

		super.lock();
		try
		{
			load(millis);
			return productPeriodItemList;
		}
		finally
		{
			super.unlock();
		}
	}

    /**
     * Обновить загруженные привязки продуктов по событию их изменения.
     *
     * @param e событие
     */
	/* package */ void updateProductPeriods(final ProductPeriodModifiedEvent e)
	{
		// Callers must already hold this contract's lock.
		assert (isHeldByCurrentThread());

		// If nothing was loaded yet, the event is ignored; the next load reads current data.
		if (productPeriodItemList != null)
		{
			// A null new end time means the period was removed, so the old bounds identify the
			// entry.
			if (e.getNewProductPeriodTimeTo() != null)
			{
				productPeriodItemList = productPeriodItemList.update(
					e.getProductSpecId(),
					e.getProductId(),
					e.getProductPeriodId(),
					e.getNewProductPeriodTimeFrom(),
					e.getNewProductPeriodTimeTo(),
					e.getProlongationTime());

				// Account id 0 marks a binding to the contract itself; only those go into the
				// contract-level list.
				if (e.getAccountId() == 0)
				{
		            contractProductPeriodItemList = contractProductPeriodItemList.update(
						e.getProductSpecId(),
						e.getProductId(),
						e.getProductPeriodId(),
						e.getNewProductPeriodTimeFrom(),
						e.getNewProductPeriodTimeTo(),
						e.getProlongationTime());
				}
			}
			else
			{
				productPeriodItemList = productPeriodItemList.remove(
					e.getProductSpecId(),
					e.getProductId(),
					e.getProductPeriodId(),
					e.getOldProductPeriodTimeFrom(),
					e.getOldProductPeriodTimeTo(),
					e.getProlongationTime());

				if (e.getAccountId() == 0)
				{
		            contractProductPeriodItemList = contractProductPeriodItemList.remove(
						e.getProductSpecId(),
						e.getProductId(),
						e.getProductPeriodId(),
						e.getOldProductPeriodTimeFrom(),
						e.getOldProductPeriodTimeTo(),
						e.getProlongationTime());
				}
			}
		}
	}

    public void updateProductPeriods(int accountId, int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime)
    {
        assert( isHeldByCurrentThread() );

        // The lock is reentrant, so taking it again under the asserted hold is allowed.
        super.lock();
        try
        {
            productPeriodItemList = productPeriodItemList.update(productSpecId, productId, productPeriodId, timeFrom, timeTo, prolongationTime);
            if (accountId == 0)
            {
                contractProductPeriodItemList = contractProductPeriodItemList.update(productSpecId, productId, productPeriodId, timeFrom, timeTo, prolongationTime);
            }
        }
        finally
        {
            super.unlock();
        }
    }

	/* Кеш для уменьшения количества ссылок на одинаковые по содержимому Set<Integer> */
	private static ConcurrentMap<Set<Integer>, Set<Integer>> MODULEIDS_CACHE = new ConcurrentHashMap<>(64);

	/**
	 * Вернуть идентификаторы активированных модулей для данного контракта.
	 *
	 * @return идентификаторы активированных модулей
	 * @throws BGException
	 */
	public Set<Integer> getModuleIds() throws BGException
	{
		Set<Integer> moduleIds = this.moduleIds;
		if (moduleIds != null)
		{
			return moduleIds;
		}

		super.lock();
		try
		{
			// The thread's context connection is used when present; otherwise a pool connection is
			// taken and closed in the finally block.
			DefaultContext context = (DefaultContext) ThreadContext.get();
			Connection con;
			if (context != null)
			{
				con = context.getConnection();
			}
			else
			{
				con = Setup.getSetup().getDBConnectionFromPool();
			}
			try
			{
				moduleIds = new ContractModuleManager(con).getContractModuleSet(contractId);
				Set<Integer> cacheModuleIds = MODULEIDS_CACHE.get(moduleIds);
				if (cacheModuleIds == null)
				{
					// Если кеш повис на больших объемах, то можно делать чистку по времени
					if (MODULEIDS_CACHE.size() < 128)
					{
						// XXX: можно и перезаписывать, но в случае многопоточности выйдет путаница со ссылками
						cacheModuleIds = MODULEIDS_CACHE.putIfAbsent(moduleIds, moduleIds);
						if (cacheModuleIds != null)
						{
							// В мультипоточной обстановке мог появится другой объект, но со тем же содержимым, не занимаем лишнюю память
							moduleIds = cacheModuleIds;
						}
					}

					this.moduleIds = moduleIds;
				}
				else
				{
					this.moduleIds = cacheModuleIds;
				}
			}
			finally
			{
				if (context == null)
				{
					ServerUtils.closeConnection(con);
				}
			}

			return moduleIds;
		}
		finally
		{
			super.unlock();
		}
	}

	/**
	 * Same canonicalising as getModuleIds, for a set supplied by the caller.
	 */
	void setModuleIds(Set<Integer> moduleIds)
	{
		super.lock();
		try
		{
			Set<Integer> cacheModuleIds = MODULEIDS_CACHE.get(moduleIds);
			if (cacheModuleIds == null)
			{
				// Если кеш повис на больших объемах, то можно делать чистку по времени
				if (MODULEIDS_CACHE.size() < 128)
				{
					// XXX: можно и перезаписывать, но в случае многопоточности выйдет путаница со ссылками
					cacheModuleIds = MODULEIDS_CACHE.putIfAbsent(moduleIds, moduleIds);
					if (cacheModuleIds != null)
					{
						// В мультипоточной обстановке мог появится другой объект, но со тем же содержимым, не занимаем лишнюю память
						moduleIds = cacheModuleIds;
					}
				}

				this.moduleIds = moduleIds;
			}
			else
			{
				this.moduleIds = cacheModuleIds;
			}
		}
		finally
		{
			super.unlock();
		}
	}

	/**
	 * Вернуть флаг, были ли загружены модули для контракта.
	 * @return загружены ли модули для контракта
	 */
	/* package */ boolean isModuleIdsFetched()
	{
		return moduleIds != null;
	}

	/**
	 * Подгрузка данных в период начиная с начала месяца, содержащего millis.
	 * @param millis - метка, с которой начинать данные.
	 * @throws BGException
	 */
	private void load(final long millis) throws BGException
	{
		DefaultContext context = (DefaultContext) ThreadContext.get();
		Connection con = context != null ? context.getConnection() : Setup.getSetup().getDBConnectionFromPool();
		try (ProductPeriodDao productPeriodDao = new ProductPeriodDao(con, 0))
		{
			ContractStatusDao contractStatusDao = new ContractStatusDao( con );

			final Calendar utilCalendar = new GregorianCalendar();
			utilCalendar.setTimeInMillis(millis);
			TimeUtils.clear_HOUR_MIN_MIL_SEC( utilCalendar );
			utilCalendar.set( Calendar.DAY_OF_MONTH, 1 );
			final Date initialDate = utilCalendar.getTime();

			final List<ContractStatus> statusList = contractStatusDao.getStatusList(contractId, initialDate);

			final ContractTariffOptionDao contractTariffOptionDao = new ContractTariffOptionDao( con );

			load(statusList, contractTariffOptionDao, productPeriodDao, initialDate, utilCalendar);
		}
		finally
		{
			if (context == null)
			{
				ServerUtils.closeConnection(con);
			}
		}
	}

	void load(
		final List<ContractStatus> statusList,
		final ContractTariffOptionDao contractTariffOptionDao,
		final ProductPeriodDao productPeriodDao,
		final Date initialDate,
		final Calendar utilCalendar) throws BGException
	{
		// All lists are reloaded from initialDate and replace the earlier ones, so the loaded
		// range always runs from periodDataStart onward.
		try
		{
			contractStatuses = new ContractStatusList2(statusList, utilCalendar);

			tariffOptions = contractTariffOptionDao.getContractRealtimeTariffOptionList(contractId, initialDate);

			// Contract-level bindings (account id 0) are filtered out of the full list so both
			// lists come from one query.
			final List<ProductPeriod> fullProductPeriodList = productPeriodDao.list(-1, contractId, -1, true, null, initialDate, true);
            contractProductPeriodItemList = ProductPeriodRuntimeList.newInstance(
				fullProductPeriodList
					.stream()
					.filter(ppi -> ppi.getAccountId() == 0)
					.collect(Collectors.toList()));
            productPeriodItemList = ProductPeriodRuntimeList.newInstance(fullProductPeriodList);

			// XXX: но периоды с прошлых дат уже не будут доступны
			periodDataStart = initialDate.getTime();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Empty placeholder with contract id 0; it reports data loaded from one year before class
	 * initialisation, so recent dates never trigger a database load.
	 */
	public static final ContractRuntime STUB = new ContractRuntime(0);

	static
	{
		try
		{
			final Calendar utilCalendar = new GregorianCalendar();
			STUB.contractStatuses = new ContractStatusList2(new ArrayList<>(), utilCalendar);
			STUB.tariffOptions = new ContractTariffOptionList( new ArrayList() );
	        STUB.contractProductPeriodItemList = ProductPeriodRuntimeList.newInstance(new ArrayList<>());
	        STUB.productPeriodItemList = ProductPeriodRuntimeList.newInstance(new ArrayList<>());
			// Данные считаются загруженными с даты на год назад
			utilCalendar.add(Calendar.YEAR, -1);
			STUB.periodDataStart = utilCalendar.getTimeInMillis();
		}
		catch( Throwable t )
		{
			logger.error( t.getMessage(), t );
		}
	}

	/**
	 * Возвращает режим расчета контракта.
	 */
	public int getBalanceMode()
	{
		return contractMode;
	}

	/**
	 * Возвращает состояние договора.
	 */
	public int getStatus()
	{
		return contractStatus;
	}

	/**
	 * Устанавливает состояние договора.
	 */
	public void setStatus( int status )
	{
		contractStatus = status;
	}

   /**
    * Возвращает заголовок договора
    */
   public String getContractTitle()
   {
       return contractTitle;
   }

	/**
	 * Возвращает строку с идентификатором и идентификационным хеш-кодом.
	 */
	@Override
	public String toString()
	{
		return "ContractRuntime[" + contractId + "]@" + System.identityHashCode(this);
	}

	/**
	 * Создать {@link Contract} по данным этого объекта.
	 * @param connectionSet соединения с БД для получения баланса
	 * @param now текущее время в миллисекундах
	 * @throws BGException
	 */
	public Contract toContract(final ConnectionSet connectionSet, final long now) throws BGException
	{
		final Contract result = new Contract();

		result.setId(contractId);
		result.setTitle(contractTitle);
		if (dependSubContractIds != null)
		{
			result.setDependSubList(Utils.toString(Arrays.stream(dependSubContractIds).boxed().collect(Collectors.toList())));
		}
		else
		{
			result.setDependSubList("");
		}
		result.setDomainId(domainId);
		result.setGroups(contractGroups);
		result.setBalanceMode(contractMode);
		result.setStatus(contractStatus);

		// A direct super contract takes precedence (sub mode 0); otherwise the independent super
		// id is used with sub mode 1; if both are zero, no super is set.
		if (superContractId > 0)
		{
			result.setSuperId(superContractId);
			result.setSubMode(0);
		}
		else if (independentSuperContractId > 0)
		{
			result.setSuperId(independentSuperContractId);
			result.setSubMode(1);
		}

		// The balance limit is read live at toContract time, not cached here.
		final ConvergenceBalance convergenceBalance = ConvergenceBalanceManager.getInstance().getBalance(connectionSet, contractId, now);
		result.setBalanceLimit(convergenceBalance.getLimit());

		return result;
	}

	public int getIndependentSuperContractId()
	{
		return independentSuperContractId;
	}
}
