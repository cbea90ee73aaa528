/*
 * Serves the contract tariff web service: contract tariff records, customer-driven tariff changes
 * and cancellations, tariff-group assignment, tariff variables, personal tariffs, tariff counters
 * and the tariff master. Reads and writes go through DAOs built lazily on the service's
 * connection. Most writes first pass ClosedDateChecker checks for their action, then queue a
 * ContractTariffChangedEvent plus a more specific event that is published after commit. Several
 * operations first send a request event through EventProcessor, so a handler can reject the call
 * with an error, supply the answer itself, or mark the work as processed so the built-in logic is
 * skipped. A customer change ends the old record the day before the chosen date and creates a new
 * record that points back to it, and a customer cancel later reverses that pair.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.BGPaymentModule;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.tariff.TariffTreeBuilder;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffChangeData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffCounter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffEntry;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.contract.api.server.ContractTariffMasterDataDefaultHandler;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffEntryDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffGroupDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffMasterDataHandler;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.CancelTariffEvent;
import ru.seltevo.bgbilling.kernel.event.events.ChangeTariffByTaskEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffGroupListEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetChangeTariffDatesEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetTariffListEvent;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffCounterType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffBeforeUpdateEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffModuleTree;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeCache;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNodeHolder;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNodeMetaData;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Period;

/**
 * Web service endpoint bound to the ContractTariffService interface. userId, moduleId, context and
 * getConnection() come from AbstractService and are shared by every operation below.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService")
public class ContractTariffServiceImpl
    extends AbstractService
    implements ContractTariffService
{
	/**
	 * These three DAO fields start as null and are filled by their getters on first use, so one
	 * instance of each is reused for the life of this service object.
	 */
	private ContractTariffDao contractTariffDao;
	private ContractTariffGroupDao contractTariffGroupDao;
	private ContractTariffEntryDao contractTariffEntryDao;

	/**
	 * Creates the DAO on the first call with the current connection and returns the same instance
	 * on every later call. The other two getters follow the same pattern.
	 */
	private ContractTariffDao getContractTariffDao() {
		if (contractTariffDao == null)
			contractTariffDao = new ContractTariffDao(getConnection());
		return contractTariffDao;
	}

	private ContractTariffGroupDao getContractTariffGroupDao() {
		if (contractTariffGroupDao == null)
			contractTariffGroupDao = new ContractTariffGroupDao(getConnection());
		return contractTariffGroupDao;
	}

	private ContractTariffEntryDao getContractTariffEntryDao() {
		if (contractTariffEntryDao == null)
			contractTariffEntryDao = new ContractTariffEntryDao(getConnection());
		return contractTariffEntryDao;
	}

    @Override
    public List<ContractTariff> contractTariffList(int contractId, Date date, int entityModuleId, int entityId) throws Exception
    {
        // The java.util.Date argument is converted to LocalDate here because the DAO list method
        // takes LocalDate. Entity module and entity ids narrow the list to tariffs bound to one
        // entity.
        return getContractTariffDao().list(contractId, TimeUtils.convertDateToLocalDate(date), entityModuleId, entityId);
    }

    @Override
    public ContractTariff contractTariffGet(int id) throws Exception
    {
        return getContractTariffDao().get(id);
    }

    @Override
    public int contractTariffUpdate(ContractTariff contractTariff) throws Exception
    {
        // Handlers of the before-update event can veto the save by setting an error. Any non-null
        // error aborts the call before validation or writing, and nothing is published.
        ContractTariffBeforeUpdateEvent beforeActivate = EventProcessor.getInstance()
                .request(
                        new ContractTariffBeforeUpdateEvent(
                                contractTariff.getContractId(),
                                userId,
                                contractTariff));

        if (beforeActivate.getError() != null) {
            throw new BGMessageException(beforeActivate.getError());
        }

        // An id below 1 marks a new record. The flag is taken before update because the returned
        // id is read back from the same object after the update call, and the flag is passed on in
        // ContractTariffUpdateEvent.
        boolean isAdd = contractTariff.getId() < 1;

        // Validates the new period's bounds before any closed-period or database work.
        ServerUtils.checkPeriod(contractTariff.getPeriod().getDateFrom(), contractTariff.getPeriod().getDateTo());
        Calendar closedDate = null;
        // The closed-period check runs only when ClosedDateChecker returns a date for this action,
        // module and user. For a new record the lookup by id finds nothing, so the old dates stay
        // null and only the new period is checked.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractTariffPlan", moduleId, userId)) != null) {
            ContractTariff old = getContractTariffDao().get(contractTariff.getId());
            Date olddate1 = null, olddate2 = null;
            if (old != null) {
                olddate1 = old.getPeriod().getDateFrom();
                olddate2 = old.getPeriod().getDateTo();
            }

            ClosedDateChecker.checkDatesForUpdate(closedDate, olddate1, olddate2, contractTariff.getPeriod().getDateFrom(), contractTariff.getPeriod().getDateTo());
            // Switching the tariff plan on an existing record also checks the range from the old
            // start up to today against the closed date. This blocks a plan change that would
            // alter billing inside a closed period.
            if (old != null && contractTariff.getTariffPlanId() != old.getTariffPlanId()) {
                ClosedDateChecker.checkDatesForUpdate(closedDate, olddate1, new Date());
            }
        }

        getContractTariffDao().update(contractTariff);

        // Both events are queued until the transaction commits, so listeners never see a change
        // that later rolls back.
        context.publishAfterCommit(new ContractTariffChangedEvent(contractTariff.getContractId()));
        context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractTariff.getContractId(), contractTariff, isAdd));

        return contractTariff.getId();
    }

    @Override
    public void contractTariffDelete(int id) throws Exception
    {
        Calendar closedDate = null;
        // Closed-period checking compares only the start date of the stored record with the closed
        // date. If no record exists for the id, the check is skipped.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionDeleteContractTariffPlan", moduleId, userId)) != null) {
            ContractTariff tar = getContractTariffDao().get(id);
            if (tar != null) {
                ClosedDateChecker.checkDatesForDelete(closedDate, tar.getPeriod().getDateFrom());
            }
        }

        // getAndDelete returns the removed row so the contract id is known for the events after
        // the row is gone.
        ContractTariff contractTariff = getContractTariffDao().getAndDelete(id);
        context.publishAfterCommit(new ContractTariffChangedEvent(contractTariff.getContractId()));
        context.publishAfterCommit(new ContractTariffDeleteEvent(userId, contractTariff.getContractId(), id));
    }

    /**
     * Private overload used by the customer change flow when the caller already holds the record.
     * It runs the same closed-period check but deletes by id through delete, taking the contract
     * id from the passed object.
     */
    private void contractTariffDelete(ContractTariff contractTariff) throws Exception
    {
        Calendar closedDate = null;
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionDeleteContractTariffPlan", moduleId, userId)) != null) {
            ContractTariff tar = getContractTariffDao().get(contractTariff.getId());
            if (tar != null) {
                ClosedDateChecker.checkDatesForDelete(closedDate, tar.getPeriod().getDateFrom());
            }
        }

        getContractTariffDao().delete(contractTariff.getId());
        context.publishAfterCommit(new ContractTariffChangedEvent(contractTariff.getContractId()));
        context.publishAfterCommit(new ContractTariffDeleteEvent(userId, contractTariff.getContractId(), contractTariff.getId()));
    }

    @Override
    public List<ContractTariffEntry> contractTariffEntryList(int contractId, Date date, int entityMid, int entityId) throws Exception
    {
        // Entries list both plain and personal tariffs for the contract, optionally restricted to
        // a date and an entity.
        List<ContractTariffEntry> result = getContractTariffEntryDao()
                .list(contractId, date, entityMid, entityId);

        Date now = new Date();

        for (ContractTariffEntry e : result) {
            // An entry is marked cancellable only when it is not personal, replaced an earlier
            // contract tariff, and its start lies after now according to TimeUtils.dateBefore.
            // These are the same conditions contractTariffCancelByCustomer relies on, since it
            // needs a positive replaced-from id.
            if (!e.isPersonal() && e.getReplacedFromContractTariffId() > 0 && TimeUtils.dateBefore(now, e.getDateFrom())) {
                e.setCanCancel(true);
            }
        }

        return result;
    }

    @Override
    public String contractTariffChangeByCustomer(int contractId, ContractTariffChangeData data) throws Exception
    {
        String message = null;

        ContractTariff fromContractTariff = contractTariffGet(data.getFromContractTariffId());
        // The source record must exist and belong to the given contract. Otherwise the call fails
        // before any event or write.
        if (fromContractTariff == null || fromContractTariff.getContractId() != contractId) throw new BGIllegalArgumentException();

        Date nowDate = new Date();

        TariffGroup tariffGroup = context.getDirectory(TariffGroup.class, 0).get(data.getTariffGroupId());
        // Validation uses the current moment, so the target plan must be in the group today, not
        // at the requested change date.
        checkTariffGroup(tariffGroup, data.getToTariffPlanId(), nowDate);

        TariffPlan toTariff = context.getDirectory(TariffPlan.class, 0).get(data.getToTariffPlanId());
        if (toTariff == null) throw new BGIllegalArgumentException();

        // The change event lets a handler take over the whole change. An error aborts, a message
        // is returned to the caller, and isProcessed skips the built-in record changes below.
        ChangeTariffByTaskEvent event = new ChangeTariffByTaskEvent(userId, contractId, tariffGroup,
                fromContractTariff, toTariff, data.getFromDate());
        event = EventProcessor.getInstance().request(event);

        if (Utils.notBlankString(event.getError())) throw new BGMessageException(event.getError());
        if (Utils.notBlankString(event.getMessage())) message = event.getMessage();

        if (!event.isProcessed() && fromContractTariff != null) {
            // завершение старого тарифа
            fromContractTariff.getPeriod().setDateTo(TimeUtils.getPrevDay(data.getFromDate()));
            // If the new start is on or before the old tariff's own start (for example a change
            // from Mar 1 on a tariff that also begins Mar 1, giving an end of Feb 28), the
            // shortened period would be empty, so the old record is deleted instead of updated.
            if (TimeUtils.dateBefore(fromContractTariff.getPeriod().getDateTo(), fromContractTariff.getPeriod().getDateFrom())) {
                contractTariffDelete(fromContractTariff);

            } else {
                // Going through contractTariffUpdate rather than the DAO means the before-update
                // event, period validation and closed-period checks all apply to the shortened
                // record.
                contractTariffUpdate(fromContractTariff);
            }

            // создание нового тарифа
            contractTariffUpdate(
                    ContractTariff.builder()
                            .setContractId(contractId)
                            .setPeriod(new Period(data.getFromDate(), null))
                            .setComment(data.getComment())
                            .setPosition(tariffGroup.getPos())
                            .setTariffGroupId(fromContractTariff.getTariffGroupId())
                            .setTariffPlanId(data.getToTariffPlanId())
                            .setReplacedFromContractTariffId(fromContractTariff.getId())
                            .build());
        }

        // Published even when an event handler processed the change, so listeners refresh in every
        // successful case.
        context.publishAfterCommit(new ContractTariffChangedEvent(contractId));

        return message;
    }

    /**
     * Accepts the target plan only if the group lists it with a membership window that contains
     * nowDate. It throws a user-facing message if the group is null or no matching window exists.
     */
    private void checkTariffGroup(TariffGroup tariffGroup, int toTariffPlanId, Date nowDate) throws Exception
    {
        if (tariffGroup == null) throw new BGMessageException("Тарифная группа не найдена.");

        boolean toFound = false;

        for (TariffGroupTariff groupTariff : tariffGroup.getPlanList()) {
            // A plan listed several times with different windows passes as soon as any one window
            // covers nowDate.
            if (TimeUtils.dateInRange(nowDate, groupTariff.getDate1(), groupTariff.getDate2())
                    && groupTariff.getId() == toTariffPlanId) {
                toFound = true;
                break;
            }
        }

        if (!toFound) throw new BGMessageException("Целевой тариф не из указанной группы.");
    }

    @Override
    public MapHolder<Integer, List<Integer>> contractTariffChangeAvailableMap(int contractId) throws Exception
    {
        // Builds a map from each eligible contract tariff record id to the plan ids it may switch
        // to. Records with no options get no key.
        Date now = new Date();

        Map<Integer, List<Integer>> result = new HashMap<>();

        Directory<TariffGroup> tariffGroupDirectory = context.getDirectory(TariffGroup.class, 0);

        // Zero entity module and entity ids ask for the contract's tariff records without entity
        // narrowing.
        List<ContractTariff> contractTariffs = contractTariffList(contractId, null, 0, 0);

        for (ContractTariff contractTariff : contractTariffs) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("contractTariff = " + contractTariff);
                getLogger().debug("contractTariff.getDateTo() = " + contractTariff.getPeriod().getDateTo());
                getLogger().debug("contractTariff.getDateFrom() = " + contractTariff.getPeriod().getDateFrom());
            }
            // отбрасываем уже перенесённые или ещё не активные
            if (contractTariff.getPeriod().getDateTo() == null &&
                    (contractTariff.getPeriod().getDateFrom() == null || !TimeUtils.dateBefore(now, contractTariff.getPeriod().getDateFrom()))) {
                // The group id is resolved through getTariffGroupId, so a record with a negative
                // group id uses the contract-level group. A group missing from the directory skips
                // the record.
                TariffGroup tariffGroup = tariffGroupDirectory.get(getTariffGroupId(contractTariff));
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("tariffGroup = " + tariffGroup);
                }
                if (tariffGroup == null) continue;

                // A handler may supply the list of target plans. A non-null list, even an empty
                // one, replaces the built-in group lookup for this record.
                GetTariffListEvent tariffListEvent = new GetTariffListEvent(contractId, contractTariff, tariffGroup, userId);
                tariffListEvent = EventProcessor.getInstance().request(tariffListEvent);
                
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("tariffListEvent = " + tariffListEvent);
                }
                
                List<TariffPlan> tariffListFromEvent = tariffListEvent.getTariffList();
                
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("tariffListFromEvent = " + tariffListFromEvent);
                }

                if (tariffListFromEvent != null) {
                    if (tariffListFromEvent.size() > 0) {
                        // The list is placed in the map before it is filled. Because the map holds
                        // the same list object, the ids added afterwards still appear in the
                        // result.
                        List<Integer> ids = new ArrayList<>(tariffListFromEvent.size());
                        if (getLogger().isDebugEnabled()) {
                            getLogger().debug("(event)contractTariff.getId() = " + contractTariff.getId());
                            getLogger().debug("(event)ids = " + ids);
                        }

                        result.put(contractTariff.getId(), ids);

                        for (TariffPlan tariff : tariffListFromEvent) {
                            ids.add(tariff.getId());
                        }
                    }

                    continue;
                }

                // Built-in path, used when no event list was given: each plan of the group is
                // loaded to check its usage flag.
                try (TariffPlanDao tariffPlanDao = new TariffPlanDao(getConnection())) {
                    List<Integer> ids = new ArrayList<>();
                    for (TariffGroupTariff tariffGroupTariff : Utils.maskNull(tariffGroup.getPlanList())) {
                        if (getLogger().isDebugEnabled()) {
                            getLogger().debug("TariffGroupTariff = " + tariffGroupTariff);
                            getLogger().debug("now = " + now);
                            getLogger().debug("groupTariff.getDate1() = " + tariffGroupTariff.getDate1());
                            getLogger().debug("groupTariff.getDate2() = " + tariffGroupTariff.getDate2());
                        }
                        TariffPlan tariffPlan = tariffPlanDao.get(tariffGroupTariff.getId());

                        // отбрасываем неиспользуемые и уже подключённый тариф
                        if (tariffPlan != null && tariffPlan.isUsed() && tariffGroupTariff.getId() != contractTariff.getTariffPlanId() &&
                                TimeUtils.dateInRange(now, tariffGroupTariff.getDate1(), tariffGroupTariff.getDate2())) {
                            ids.add(tariffGroupTariff.getId());
                        }
                    }

                    if (ids != null && ids.size() > 0) result.put(contractTariff.getId(), ids);
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("contractTariff.getId() = " + contractTariff.getId());
                        getLogger().debug("ids = " + ids);
                    }
                }
            }
        }

        return new MapHolder<>(result);
    }

    /**
     * A negative tariff group id on a record means "use the contract's group", which is read from
     * the contract-level tariff group row. If the contract has none, the negative id is returned
     * unchanged.
     */
    private int getTariffGroupId(ContractTariff contractTariff) throws Exception
    {
        int tariffGroupId = contractTariff.getTariffGroupId();

        if (tariffGroupId < 0) {
            ContractTariffGroup contractTariffGroup = getContractTariffGroupDao().get(contractTariff.getContractId());

            if (contractTariffGroup != null) {
                tariffGroupId = contractTariffGroup.getTariffGroupId();
            }
        }

        return tariffGroupId;
    }

    @Override
    public List<Date> contractTariffChangeAvailableDateList(int contractId, int tariffGroupId, int fromTariffPlanId, int toTariffPlanId) throws Exception
    {
        List<Date> result = new ArrayList<>();

        Date nowDate = new Date();

        // The target plan is validated against the group as of now, the same way the customer
        // change does.
        TariffGroup tariffGroup = context.getDirectory(TariffGroup.class, 0).get(tariffGroupId);
        checkTariffGroup(tariffGroup, toTariffPlanId, nowDate);

        GetChangeTariffDatesEvent event = new GetChangeTariffDatesEvent(
                userId, contractId, tariffGroup, new Date(), fromTariffPlanId, toTariffPlanId);
        // A handler can provide the whole date list. Only a null list falls back to the
        // calculation below driven by the group's transfer mode and days-forward settings.
        event = EventProcessor.getInstance().request(event);

        if (event.getDateList() != null) {
            result = event.getDateList();

        } else {
            // определение периода для выбора даты

            Calendar now = new GregorianCalendar();
            // The first offered date depends on the mode. Mode 1 starts from the current moment,
            // mode 4 from tomorrow, mode 2 from Monday of the next week as this calendar's week
            // fields define it, and every other value from the first of next month. The time of
            // day is never cleared, so each date keeps the current clock time.
            int transferMode = tariffGroup.getTransferMode();

            if (transferMode != 1) {
                if (transferMode == 4) {
                    now.add(Calendar.DAY_OF_YEAR, 1);

                } else if (transferMode == 2) {
                    now.add(Calendar.WEEK_OF_YEAR, 1);
                    now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

                } else {
                    now.add(Calendar.MONTH, 1);
                    now.set(Calendar.DAY_OF_MONTH, 1);
                }
            }

            // определение даты перехода

            Calendar limitDate = (Calendar) now.clone();
            // The window ends daysForward days after the first offered date and is exclusive. Zero
            // or a negative value gives an empty list.
            limitDate.add(Calendar.DAY_OF_YEAR, tariffGroup.getDaysForward());

            // Steps are one day for modes 1 and 4, one week for mode 2 and one month otherwise.
            // For example, monthly mode on Jan 15 with 60 days forward starts at Feb 1, limits at
            // Apr 2, and yields Feb 1, Mar 1 and Apr 1.
            while (now.before(limitDate)) {
                result.add(now.getTime());

                if (transferMode == 1 || transferMode == 4) {
                    now.add(Calendar.DAY_OF_YEAR, 1);

                } else if (transferMode == 2) {
                    now.add(Calendar.WEEK_OF_YEAR, 1);

                } else {
                    now.add(Calendar.MONTH, 1);
                }
            }
        }

        return result;
    }

    @Override
    public String contractTariffCancelByCustomer(int contractId, int contractTariffId) throws Exception
    {
        String result = null;

        // The checks require an existing record owned by this contract that replaced another
        // record. The replaced record must still exist as well.
        ContractTariff contractTariff = contractTariffGet(contractTariffId);
        if (contractTariff == null) {
            throw new BGMessageException("Не найдена запись о тарифе (contractTariffId=" + contractTariffId + ")");

        } else if (contractTariff.getContractId() != contractId) {
            throw new BGMessageException("Это не ваш тариф");

        } else if (contractTariff.getReplacedFromContractTariffId() <= 0) {
            throw new BGMessageException("Нет информации на что отменять");
        }

        ContractTariff contractTariffPrevious = contractTariffGet(contractTariff.getReplacedFromContractTariffId());
        if (contractTariffPrevious == null) {
            throw new BGMessageException("Не найдена запись о предыдущем тарифе (contractTariffId=" + contractTariff.getReplacedFromContractTariffId() + ")");
        }

        // As with the change event, a handler can reject the cancel, return a message, or mark it
        // processed to skip the built-in reversal.
        CancelTariffEvent event = new CancelTariffEvent(userId, contractId, contractTariff, contractTariffPrevious);
        event = EventProcessor.getInstance().request(event);

        if (Utils.notBlankString(event.getError())) {
            throw new BGMessageException(event.getError());
        }

        if (Utils.notBlankString(event.getMessage())) {
            result = event.getMessage();
        }

        // The built-in reversal reopens the previous record by clearing its end date and removes
        // the replacing record. Both writes go straight to the DAO, so the before-update event and
        // closed-period checks of the public update and delete methods do not run here.
        if (!event.isProcessed()) {
            contractTariffPrevious.getPeriod().setDateTo(null);
            getContractTariffDao().update(contractTariffPrevious);
            getContractTariffDao().delete(contractTariff.getId());
        }

        // All three events are queued even when a handler processed the cancel. The update event
        // carries isAdd false because the previous record already existed.
        context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
        context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariffPrevious, false));
        context.publishAfterCommit(new ContractTariffDeleteEvent(userId, contractId, contractTariff.getId()));

        return result;
    }

    @Override
    public List<IdTitle> contractTariffListByParam(int contractId, int tariffPlanId, int moduleId, boolean showUsed, boolean useFilter, int tariffGroupId) throws Exception
    {
        List<IdTitle> contractTariffs = new ArrayList<>();

        // -1 asks for the contract's own tariff group, which becomes 0 when none is set. A group
        // id of 0 then turns group filtering off in both listing helpers.
        if (tariffGroupId == -1)
        {
            ContractTariffGroup contractTariffGroup = getContractTariffGroupDao().get(contractId);
            tariffGroupId = contractTariffGroup != null ? contractTariffGroup.getTariffGroupId() : 0;
        }

        // Without useFilter every plan is considered. With it, plans are pre-selected by the
        // contract's labels, person type and title. When useFilter is set but contractId is not
        // positive, an empty list is returned.
        if (!useFilter) {
            listAvaliableTariffPlans(contractTariffs, contractId, tariffPlanId, showUsed, tariffGroupId != 0, tariffGroupId, moduleId);

        } else if (contractId > 0) {
            try (ContractDao contractDao = new ContractDao(getConnection(), 0)) {
                Contract contract = contractDao.get(contractId);
                List<Integer> contractLabelIds = new ContractLabelManager(getConnection()).getContractLabelIds(contractId);
                listAvaliableTariffPlans(contractTariffs, contractId, tariffPlanId, showUsed, moduleId, contractLabelIds, contract.getPersonType(), contract.getTitle(), tariffGroupId != 0, tariffGroupId);
            }
        }

        return contractTariffs;
    }

    /**
     * Appends to contractTariffs the plans that pass the filters, in DAO list order. The default
     * plan id is added without any checks, so the currently assigned plan always appears.
     */
    private void listAvaliableTariffPlans(List<IdTitle> contractTariffs, int contractId, int defaultTariffPlanId, boolean getUsed, boolean tariffGroupFilter, int tariffGroupId, int moduleId) throws Exception
    {
        Connection con = getConnection();

        try (TariffPlanDao tariffPlanDao = new TariffPlanDao(con)) {
            try (TariffGroupDao tariffGroupDao = new TariffGroupDao(con)) {
                for (TariffPlan tariffPlan : tariffPlanDao.list()) {
                    // тариф по умолчанию включается всегда
                    if (tariffPlan.getId() != defaultTariffPlanId) {
                        // With getUsed, plans not marked used are dropped. A negative moduleId
                        // disables the module filter, while a non-negative one keeps only plans
                        // that use that module.
                        if ((getUsed && !tariffPlan.isUsed()) || (!tariffPlanDao.usesModule(tariffPlan.getId(), moduleId) && moduleId >= 0))
                            continue;

                        if (tariffGroupFilter && !isPlanInContractTariffGroup(contractId, tariffPlan.getId(), tariffGroupId, tariffGroupDao)) {
                            continue;
                        }
                    }

                    contractTariffs.add(new IdTitle(tariffPlan.getId(), tariffPlan.getTitle()));
                }
            }
        }
    }

    /**
     * Same filtering as the unfiltered overload, but the starting set comes from getTariffPlanList
     * with the default plan, contract labels, person type and title. Both DAOs share one
     * connection.
     */
    private void listAvaliableTariffPlans(List<IdTitle> contractTariffs, int contractId, int defaultTariffPlanId, boolean getUsed, int moduleId, List<Integer> contractLabelIds, int face, String title, boolean tariffGroupFilter, int tariffGroupId) throws Exception
    {
        Connection con = getConnection();

        try (TariffPlanDao tariffPlanDao = new TariffPlanDao(con)) {
            try (TariffGroupDao tariffGroupDao = new TariffGroupDao(con)) {
                for (TariffPlan plan : tariffPlanDao.getTariffPlanList(defaultTariffPlanId, contractLabelIds, face, title)) {
                    // тариф по умолчанию включается всегда
                    if (plan.getId() != defaultTariffPlanId) {
                        if ((getUsed && !plan.isUsed()) || (!tariffPlanDao.usesModule(plan.getId(), moduleId) && moduleId >= 0)) {
                            continue;
                        }

                        if (tariffGroupFilter && !isPlanInContractTariffGroup(contractId, plan.getId(), tariffGroupId, tariffGroupDao)) {
                            continue;
                        }
                    }

                    contractTariffs.add(new IdTitle(plan.getId(), plan.getTitle()));
                }
            }
        }
    }

    /**
     * Returns true when the group, loaded by id, lists the plan with a membership window
     * containing the current moment. A missing group gives false. contractId is not used in the
     * check.
     */
    private boolean isPlanInContractTariffGroup(int contractId, int tariffPlanId, int tariffGroupId, TariffGroupDao tariffGroupDao) throws Exception
    {
        boolean result = false;
        Date dt = new Date();

        TariffGroup tariffGroup = tariffGroupDao.get(tariffGroupId);
        if (tariffGroup != null) {
            List<TariffGroupTariff> tariffGroupItems = tariffGroup.getPlanList();
            for (TariffGroupTariff tariffItem : tariffGroupItems) {
                if (TimeUtils.dateInRange(dt, tariffItem.getDate1(), tariffItem.getDate2())) {
                    if (tariffItem.getId() == tariffPlanId) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void groupOperationSetTariffGroup(String contractIds, String mode, int tariffPlanId, int tariffGroupId) throws Exception
    {
        // contractIds is a string parsed by Utils.toIntArray. Today's date selects which contract
        // tariff records count in "tariff" mode.
        LocalDate date = LocalDate.now();

        for (int contractId : Utils.toIntArray(contractIds)) {
            // "tariff" mode sets the group only on records active today with the given plan.
            // "group" mode sets the contract-level group. Any other mode leaves every contract
            // unchanged.
            if ("tariff".equals(mode)) {
                for (ContractTariff contractTariff : getContractTariffDao().list(contractId, date)) {
                    if (contractTariff.getTariffPlanId() == tariffPlanId) {
                        contractTariff.setTariffGroupId(tariffGroupId);
                        getContractTariffDao().update(contractTariff);
                    }
                }

            } else if ("group".equals(mode)) {
                // Writes the contract-level group row, the same row getTariffGroupId and
                // contractTariffListByParam read when a record or request uses a negative group
                // id.
                getContractTariffGroupDao().update(
                        ContractTariffGroup.builder()
                                .setContractId(contractId)
                                .setTariffGroupId(tariffGroupId)
                                .build());
            }
        }
    }

    @Override
    public ContractTariffGroup contractTariffGroupGet(int contractId) throws Exception
    {
        return getContractTariffGroupDao().get(contractId);
    }

    @Override
    public void contractTariffGroupSet(int contractId, int tariffGroupId) throws Exception {
        getContractTariffGroupDao()
                .update(
                        ContractTariffGroup.builder()
                                .setContractId(contractId)
                                .setTariffGroupId(tariffGroupId)
                                .build());
    }

    @Override
    public List<TariffGroup> contractTariffGroupList(int contractId) throws Exception
    {
        // The contract's domain decides which real groups the "domain" option lists and is stamped
        // on the two pseudo-groups. An unknown contract falls back to domain 0.
        Contract contract = context.getService(ContractService.class, 0).contractGet(contractId);
        int domainId = contract != null ? contract.getDomainId() : 0;

        List<TariffGroup> tariffGroups = new ArrayList<>();

        // The setup key is a list of options whose order sets the order of the result, defaulting
        // to "default,noSet,domain". Unknown options are ignored, and overlapping options such as
        // "domain,all" add the same groups more than once.
        for (String value : Utils.toList(getSetup().get("contract.tariff.group", "default,noSet,domain"))) {
            TariffGroup tariffGroup = null;

            switch (value) {
                case "default": {
                    tariffGroup = new TariffGroup();
                    // The pseudo-group with id -1 stands for "use the contract's group", matching
                    // the negative-id handling in getTariffGroupId. Id 0 below means no group,
                    // which disables group filtering.
                    tariffGroup.setId(-1);
                    tariffGroup.setDomainId(domainId);
                    tariffGroup.setTitle("<по умолчанию>");
                    tariffGroups.add(tariffGroup);

                    break;
                }

                case "noSet": {
                    tariffGroup = new TariffGroup();
                    tariffGroup.setId(0);
                    tariffGroup.setDomainId(domainId);
                    tariffGroup.setTitle("<не установлена>");
                    tariffGroups.add(tariffGroup);

                    break;
                }

                case "domain": {
                    context.getService(TariffService.class, 0)
                            .tariffGroupList()
                            .stream()
                            .filter(a -> a.getDomainId() == domainId)
                            .forEach(a -> tariffGroups.add(a));

                    break;
                }

                case "nodomain": {
                    context.getService(TariffService.class, 0)
                            .tariffGroupList()
                            .stream()
                            .filter(a -> a.getDomainId() == 0)
                            .forEach(a -> tariffGroups.add(a));

                    break;
                }

                case "all": {
                    context.getService(TariffService.class, 0)
                            .tariffGroupList().forEach(a -> tariffGroups.add(a));

                    break;
                }
            }
        }

        // Handlers may reshape the assembled list. The method returns whatever list the event
        // holds afterwards.
        ContractTariffGroupListEvent event = new ContractTariffGroupListEvent(userId, contractId, tariffGroups);
        event = EventProcessor.getInstance().request(event);

        return event.getTariffGroups();
    }

    @Override
    public List<ContractTariffVar> contractTariffVars(int contractTariffId) throws Exception
    {
        return getContractTariffDao().getContractTariffVars(contractTariffId);
    }

    @Override
    public void contractTariffVarUpdate(ContractTariffVar contractTariffVar) throws Exception
    {
        getContractTariffDao().updateContractTariffVar(contractTariffVar);
    }

    @Override
    public void contractTariffVarDelete(ContractTariffVar contractTariffVar) throws Exception
    {
        getContractTariffDao().deleteContractTariffVar(contractTariffVar);
    }

    @Override
    public PersonalTariff personalTariffGet(int id) throws Exception
    {
        // Each personal tariff call builds a fresh manager on the current connection. No personal
        // tariff state is cached in this service.
        return new PersonalTariffManager(getConnection()).getPersonalTariff(id);
    }

    @Override
    public int personalTariffUpdate(int contractId, PersonalTariff personalTariff) throws Exception
    {
        PersonalTariffManager manager = new PersonalTariffManager(getConnection());

        Calendar closedDate = null;
        // Personal tariff closed-period checks use module 0 and compare the stored dates with the
        // new ones. A new record has no stored dates, so only the new ones are checked.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdatePersonalTariff", 0, userId)) != null) {
            PersonalTariff tariff = manager.getPersonalTariff(personalTariff.getId());
            Calendar oldDate1 = null, oldDate2 = null;
            if (tariff != null) {
                oldDate1 = tariff.getDate1();
                oldDate2 = tariff.getDate2();
            }
            ClosedDateChecker.checkDatesForUpdate(closedDate, oldDate1, oldDate2, personalTariff.getDate1(), personalTariff.getDate2());
        }
        manager.updatePersonalTariff(personalTariff);

        context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
        context.publishAfterCommit(new PersonalTariffUpdateEvent(userId, contractId, personalTariff.getId()));

        return personalTariff.getId();
    }

    @Override
    public int personalTariffDelete(int contractId, int personalTariffId) throws Exception
    {
        PersonalTariffManager manager = new PersonalTariffManager(getConnection());
        // An unknown id makes the call a no-op. The method returns 0 in every case.
        PersonalTariff tariff = manager.getPersonalTariff(personalTariffId);
        if (tariff != null) {
            Calendar closedDate = null;
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionDeletePersonalTariff", 0, userId)) != null) {
                ClosedDateChecker.checkDatesForDelete(closedDate, tariff.getDate1());
            }

            // The order matters: the tariff tree is removed first, and a non-blank error aborts
            // before the link rows and the personal tariff row are touched. After that,
            // contract_tree_link rows pointing at the tree are deleted, then the personal tariff
            // itself.
            String error = new TariffTreeBuilder(getConnection()).deleteTree(tariff.getTreeId());

            if (Utils.notBlankString(error)) throw new BGMessageException(error);

            String query = "DELETE FROM contract_tree_link WHERE tree_id=?";

            try (PreparedStatement ps = getConnection().prepareStatement(query)) {
                ps.setInt(1, tariff.getTreeId());
                ps.executeUpdate();
            }

            manager.deletePersonalTariff(personalTariffId);

            context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
            context.publishAfterCommit(new PersonalTariffDeleteEvent(userId, contractId, personalTariffId));
        }

        return 0;
    }

    @Override
    public List<PersonalTariff> personalTariffList(int contractId) throws Exception
    {
        return new PersonalTariffManager(getConnection()).getPersonalTariffList(contractId);
    }

    @Override
    public List<IdTitle> contractTariffModuleList(int contractId) throws Exception
    {
        // Collects the contract's module ids that are not payment modules, then lists them in
        // ModuleCache order with some module names excluded.
        Set<Integer> ids = new HashSet<>();

        // исключаемые модули
        Set<String> moduleExclude = new HashSet<>(Arrays.asList("bill", "card", "email", "license"));

        // платёжные модули не включаются
        new ContractModuleManager(getConnection()).getContractModuleSet(contractId).forEach(a -> {
            try {
                // A module counts as a payment module when the class named by its server package
                // plus ".Module" carries BGPaymentModule. A module whose class cannot be loaded or
                // found raises an exception, which is caught, so that module is left out.
                Class<?> clazz = Class.forName(ModuleCache.getInstance().getModule(a).getInstalledModule().getPackageServer() + ".Module");
                if (!clazz.isAnnotationPresent(BGPaymentModule.class)) {
                    ids.add(a);
                }
            } catch (Exception e) {
            }
        });

        return ModuleCache.getInstance()
                .getModulesList()
                .stream()
                .filter(a -> ids.contains(a.getId()) && !moduleExclude.contains(a.getName()))
                .map(IdTitle::toIdTitle)
                .toList();
    }

    @Override
    public List<ContractTariffCounter> contractTariffCounters(int contractTariffId) throws Exception {
        List<ContractTariffCounter> counters = new ArrayList<>();
        // Counters are read from the tariff tree of the record's plan: the plan's tree id leads to
        // per-module trees, and each module tree is walked for range nodes.
        try (TariffPlanDao tariffPlanDao = new TariffPlanDao(getConnection())) {
            ContractTariffDao contractTariffDao = new ContractTariffDao(getConnection());
            ContractTariff contractTariff = contractTariffDao.get(contractTariffId);
            if (contractTariff != null) {
                int entityId = contractTariff.getEntityId();

                int treeId = tariffPlanDao.getTariffPlanTreeId(contractTariff.getTariffPlanId());
                Map<Integer, Integer> moduleTreesMap = tariffPlanDao.getModuleTrees(treeId);

                for (Map.Entry<Integer, Integer> entry : moduleTreesMap.entrySet()) {
                    // For a record bound to an entity, only the module tree whose value matches
                    // the record's entity module is used. Otherwise every module tree is walked.
                    if (entityId > 0 && contractTariff.getEntityMid() != entry.getValue()) continue;

                    // Modules missing from ModuleCache are skipped silently. The counter type is
                    // ACCOUNT for entity-bound records and CONTRACT otherwise.
                    ModuleCache.getInstance().optModule(entry.getValue()).ifPresent(module -> {

                        TariffModuleTree tariffModuleTree = TariffTreeCache.getInstance()
                            .getModuleTree(getConnection(), treeId, entry.getValue(), module.getName()).get();

                        if (tariffModuleTree != null) {
                            buildTariffCounterList(counters, tariffModuleTree.getRootNode(),
                                entityId > 0 ? TariffCounterType.ACCOUNT : TariffCounterType.CONTRACT, entry.getValue(), entityId);
                        }
                    });
                }
            }
        }

        return counters;
    }

    /**
     * Depth-first, parent-before-children walk that adds one counter for each node whose metadata
     * marks it as a range. The node's tree id becomes the counter id and the range title its
     * title.
     */
    private void buildTariffCounterList(List<ContractTariffCounter> counters, TariffTreeNodeHolder treeNodeHolder, TariffCounterType counterType, int moduleId,
        int entityId) {

        TariffTreeNodeMetaData metaData = treeNodeHolder.node.getMetaData();
        if (metaData != null && metaData.isRange()) {
            ContractTariffCounter counter = ContractTariffCounter.builder()
                .setId((int) (treeNodeHolder.treeNodeId & ~0))
                .setModuleId(moduleId)
                .setEntityId(entityId)
                .setCounterType(counterType)
                .setTitle(metaData.getRangeTitle())
                .build();
            counters.add(counter);
        }

        if (treeNodeHolder.children != null) {
            for (TariffTreeNodeHolder childTreeNodeHolder : treeNodeHolder.children) {
                buildTariffCounterList(counters, childTreeNodeHolder, counterType, moduleId, entityId);
            }
        }
    }

    @Override
    public void contractTariffCounterUpdate(ContractTariffCounter contractTariffCounter) throws Exception {

    }

    @Override
    public void contractTariffCounterDelete(ContractTariffCounter contractTariffCounter) throws Exception {

    }

    @Override
    public List<KeyValue> contractTariffMasterFilters(ContractTariffMasterDataParam contractTariffMasterDataParam) throws Exception
    {
        // The setup key names a handler class that is created anew on each call through
        // DynamicClassManager. When the key is absent, the built-in default handler is used
        // instead.
        String handlerClassName = Setup.getSetup().get("contract.tariff.master.class");

        if (handlerClassName != null) {
            return
                    DynamicClassManager.getInstance()
                            .newInstance(ContractTariffMasterDataHandler.class, handlerClassName)
                            .filters(contractTariffMasterDataParam, userId);
        } else {
            return new ContractTariffMasterDataDefaultHandler().filters(contractTariffMasterDataParam, userId);
        }
    }

    @Override
    public ContractTariffMasterData contractTariffMasterDataGet(ContractTariffMasterDataParam contractTariffMasterDataParam) throws Exception
    {
        // Uses the same handler choice as contractTariffMasterFilters, so a configured class
        // supplies both the filters and the master data.
        String handlerClassName = Setup.getSetup().get("contract.tariff.master.class");

        if (handlerClassName != null) {
            return
                    DynamicClassManager.getInstance()
                            .newInstance(ContractTariffMasterDataHandler.class, handlerClassName)
                            .get(contractTariffMasterDataParam, userId);
        } else {
            return new ContractTariffMasterDataDefaultHandler().get(contractTariffMasterDataParam, userId);
        }
    }
}
