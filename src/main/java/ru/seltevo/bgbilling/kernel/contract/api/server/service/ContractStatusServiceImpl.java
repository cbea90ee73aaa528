/*
 * Web service for contract statuses. It lists status definitions from the shared StatusCache,
 * reads status periods for a contract or one of its objects, and applies status changes through
 * contractStatusDao. Operator changes pass ServerStatusUtil checks and closed-period checks.
 * Customer changes must also satisfy the web change rules and the dates that
 * contractStatusChangeParametersGet computes. contractSearch needs a balance dump, held in the
 * static balanceDumpTime and shared by all instances, so createBalanceDump must be called first
 * and repeated within a day. For paged object histories, contractStatusSearch merges object
 * statuses over contract statuses in memory.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractStatusChangeParameters;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusLogDao;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.contract.status.server.ServerStatusUtil;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.contract.status.server.WebStatusChangeRules;
import ru.seltevo.bgbilling.kernel.contract.status.server.bean.ContractStatusMonitorDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetContractStatusChangeDatesEvent;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService")
public class ContractStatusServiceImpl
    extends AbstractService
    implements ContractStatusService
{
    /**
     * Set only in init. Every method that uses it relies on the container calling init after
     * construction.
     */
    private ContractStatusDao contractStatusDao;

    /**
     * Runs once the base class can supply a connection, so the DAO is bound to that connection for
     * this instance's lifetime.
     */
    @PostConstruct
    private void init()
    {
        contractStatusDao = new ContractStatusDao( getConnection() );
    }

    @Override
    public List<Status> statusList()
        throws Exception
    {
        return StatusCache.getInstance().getStatusList();
    }

    @Override
    public List<BGFutureTask> statusFutureTasks( BGEntityType entityType, int entityId, BGFutureTaskStatus status )
        throws Exception
    {
        // moduleId and userId are inherited from AbstractService. Tasks are filtered to the
        // contract-status task type for this module.
        return new BGFutureTaskDao( getConnection() ).list( moduleId, BGFutureTaskType.CONTRACT_STATUS,
                                                            entityType, entityId, status );
    }

    @Override
    public void statusFutureTaskCancel( int contractId, int id )
        throws Exception
    {
        // contractId is not passed on; the task is cancelled by its id and the contract-status
        // task type only.
        new BGFutureTaskDao( getConnection() ).cancel( BGFutureTaskType.CONTRACT_STATUS,
                                                       id );
    }

    @Override
    public List<ContractStatus> contractStatusList( int contractId, Date date )
        throws Exception
    {
        // objectId 0 selects statuses of the contract itself, the same value
        // buildContractObjectStatusList treats as a contract-level record.
        return contractObjectStatusList( contractId, 0, date );
    }

    @Override
    public ContractStatus contractStatusOnDate( int contractId, Date date )
        throws Exception
    {
        return contractObjectStatusOnDate( contractId, 0, date );
    }

    @Override
    public ContractStatusChangeParameters contractStatusChangeParametersGet( int contractId )
        throws Exception
    {
        Date curdate = new Date();

        // Changeable status ids decide both which targets a customer may pick and whether a single
        // planned change may be overridden.
        WebStatusChangeRules changeRules = StatusCache.getInstance().getWebStatusChangeRules();
        Set<Integer> changeableStatusSet = changeRules.getChangeableStatusIds();

        // The current status comes from the runtime map, not from the status table.
        int status = ContractRuntimeMap.getInstance().getContractRuntime( getConnectionSet(),contractId ).getStatus();

        GetContractStatusChangeDatesEvent dateListEvent = new GetContractStatusChangeDatesEvent( userId, contractId, status, curdate );
        // Event listeners may fill in a list of allowed change dates. A null list means none was
        // supplied, and the rule's from-date for the current status is used instead.
        dateListEvent = EventProcessor.getInstance().request( dateListEvent );

        List<Date> changeDateList = dateListEvent.getDateList();
        Calendar changeFrom = TimeUtils.convertDateToCalendar( changeRules.getFromStatusChangeDate( status ) );

        // Time parts are cleared so that a later contains() check against a date-only dateFrom can
        // match exactly.
        if( changeDateList != null ) {
            List<Date> _changeDateList = new ArrayList<>();
            for( Date date : changeDateList ) {
                _changeDateList.add( TimeUtils.clear_HOUR_MIN_MIL_SEC( date ) );
            }
            changeDateList = _changeDateList;
        }

        ContractStatusChangeParameters result = new ContractStatusChangeParameters();
        result.setChangeableStatuses( changeableStatusSet );

        // A non-empty list sets dateList; an empty list sets neither dateList nor date; a null
        // list sets date from the rules, which may itself be null.
        if( changeDateList != null ) {
            if( !changeDateList.isEmpty() ) {
                result.setDateList( changeDateList );
            }
        } else {
            result.setDate( changeFrom != null ? changeFrom.getTime() : null );
        }

        boolean hasFutureChange = false;
        boolean hasManyFutureChanges = false;
        boolean canCancel = false;
        // Only records that start after now count. The first sets hasFutureChange and makes
        // canCancel true if its status is changeable. A second one sets hasManyFutureChanges,
        // forces canCancel false and stops the loop. Example: one planned changeable status gives
        // true/false/true; two planned statuses give true/true/false.
        for( ContractStatus contractStatus : contractStatusDao.list( contractId, null ) ) {
            if( !TimeUtils.dateBefore( curdate, contractStatus.getDateFrom() ) ) {
                continue;
            }
            if( hasFutureChange ) {
                canCancel = false;
                hasManyFutureChanges = true;
                break;
            }
            hasFutureChange = true;
            if( changeableStatusSet.contains( contractStatus.getStatus() ) ) {
                canCancel = true;
            }
        }
        result.setHasFutureChange( hasFutureChange );
        result.setHasManyFutureChanges( hasManyFutureChanges );
        result.setCanCancel( canCancel );

        return result;
    }

    @Override
    public MapHolder<String, String> contractStatusChange( final int contractId, final ContractStatus contractStatus,
                                                           final boolean customer, boolean confirmChecked )
        throws Exception
    {
        // Negative status ids are rejected here, and the bean's contract id must be positive and
        // equal the path argument.
        if( contractStatus == null || contractStatus.getStatus() < 0 ) {
            throw new BGIllegalArgumentException( "contractStatus" );
        } else if( contractStatus.getContractId() <= 0 || contractStatus.getContractId() != contractId ) {
            throw new BGIllegalArgumentException( "contractId" );
        }

        // dateFrom is required. dateTo is optional but must not precede dateFrom; an equal date is
        // a one-day period.
        if( contractStatus.getDateFrom() == null )
        {
            throw new BGMessageException( "Не задана дата.", "contractStatusChange.dateFrom" );
        } else if( contractStatus.getDateTo() != null && !TimeUtils.dateBeforeOrEq( contractStatus.getDateFrom(), contractStatus.getDateTo() ) ) {
            throw new BGMessageException( "Указан неверный период", "contractStatusChange.wrongPeriod"  );
        }

        Map<String, String> result = new HashMap<>();
        // When the check fails, it has already filled result. That map is returned without any
        // change, so the caller sees its entries and can resubmit with confirmChecked.
        if( !ServerStatusUtil.checkStatusChange( contractId, userId, contractStatus, confirmChecked, result ) ) {
            return new MapHolder( result );
        }

        // Operator path. Customers go through the stricter rules in
        // contractStatusChangeByCustomer.
        if( !customer )
        {
            Calendar closedDate = null;
            // Only when closed-period checking is active for this action and user are the new
            // period's dates tested against the closed date.
            if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionContractStatusChange", 0, userId )) != null )
            {
                ClosedDateChecker.checkDatesForUpdate( closedDate, null, null, contractStatus.getDateFrom(), contractStatus.getDateTo() );
            }

            // The id is reset so the DAO treats the bean as a new record. The id read back
            // afterwards is whatever the DAO left in the object.
            contractStatus.setId( 0 );
            contractStatusDao.changeStatus( contractStatus, userId );

            result.put( "statusId", String.valueOf( contractStatus.getId() ) );
            return new MapHolder( result );
        } else {
            return contractStatusChangeByCustomer( contractStatus );
        }
    }

    @Override
    public List<ContractStatus> contractObjectStatusList( int contractId, int objectId, Date date )
        throws Exception
    {
        return contractStatusDao.list( contractId, objectId, TimeUtils.convertDateToLocalDate( date ));
    }

    @Override
    public ContractStatus contractObjectStatusOnDate( int contractId, int objectId, Date date )
        throws Exception
    {
        return contractStatusDao.getStatus( contractId, objectId, TimeUtils.convertDateToLocalDate( date ));
    }

    /**
     * Customer path. It uses user -1 for the closed-period lookup and the change itself, and it
     * accepts only open-ended periods, so a dateTo is rejected at once.
     */
    private MapHolder<String, String> contractStatusChangeByCustomer( final ContractStatus contractStatus )
        throws Exception
    {
        if( contractStatus.getDateTo() != null ) {
            throw new BGMessageException( "Данный переход запрещён.", "contractStatusChange.forbidden" );
        }

        WebStatusChangeRules changeRules = StatusCache.getInstance().getWebStatusChangeRules();
        Contract contract =  new ContractManager( getConnection() ).getContractById( contractStatus.getContractId() );
        int currentStatus = contract.getStatus();
        Date curdate = new Date();

        // Parameters are recomputed here with a fresh current date, so the checks below use the
        // same rules a client would have been shown.
        ContractStatusChangeParameters changeParams = contractStatusChangeParametersGet( contractStatus.getContractId() );

        // A request for today with the current status is treated as cancelling a planned change.
        // It passes only when canCancel is true; both future-change branches end in the same
        // blocked message.
        if( TimeUtils.dateEqual( contractStatus.getDateFrom(), curdate ) && currentStatus == contractStatus.getStatus() ) {
            contractStatus.setDateTo( null );
            if( !changeParams.isCanCancel() ) {
                if( changeParams.isHasFutureChange() ) {
                    throw new BGMessageException( "Запланирована установка неперекрываемого статуса.", "contractStatusChangeCancel.blockedByFutureChange" );
                } else if( changeParams.isHasManyFutureChanges() ) {
                    throw new BGMessageException( "Запланирована установка неперекрываемого статуса.", "contractStatusChangeCancel.blockedByFutureChange" );
                } else {
                    throw new BGMessageException( "Текущий статус совпадает со сменяемым.", "contractStatusChangeCancel.notFound" );
                }
            }
        } else {
            // For a real change the order is: the transition must be allowed, no change may
            // already be planned, then the start date must be in dateList if one exists, otherwise
            // on or after the rules' date. Example: rules date the 10th, request from the 9th,
            // rejected; from the 10th, accepted.
            if( !changeRules.isStatusChangeAllow( currentStatus, contractStatus.getStatus() ) ) {
                throw new BGMessageException( "Данный переход запрещён.", "contractStatusChange.forbidden" );
            } else if( changeParams.isHasFutureChange() ) {
                throw new BGMessageException( "Смена статуса уже присутствует.", "contractStatusChange.hasFutureChange" );
            } else if( changeParams.getDateList() != null && changeParams.getDateList().size() > 0 ) {
                // contains() relies on Date equality, so dateFrom must carry no time part to match
                // the truncated list entries.
                if( !changeParams.getDateList().contains( contractStatus.getDateFrom() ) ) {
                    throw new BGMessageException( "Переход с данной даты запрещён.", "contractStatusChange.dateFrom.forbidden" );
                }
            } else if( changeParams.getDate() == null ) {
                throw new BGMessageException( "Переход с данной даты запрещён.", "contractStatusChange.dateFrom.forbidden" );
            } else if( !TimeUtils.dateBeforeOrEq( changeParams.getDate(), contractStatus.getDateFrom() ) ) {
                throw new BGMessageException( "Переход с данной даты запрещён.", "contractStatusChange.dateFrom.forbidden" );
            }
        }

        Calendar closedDate = null;
        // The closed-period lookup uses a different action name and user -1, unlike the operator
        // path.
        if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionContractStatus", 0, -1 )) != null )
        {
            ClosedDateChecker.checkDatesForUpdate( closedDate, null, null, contractStatus.getDateFrom(), contractStatus.getDateTo() );
        }

        contractStatus.setId( 0 );
        contractStatusDao.changeStatus( contractStatus, -1 );
        Map<String, String> result = new HashMap<>();
        result.put( "statusId", String.valueOf( contractStatus.getId() ) );
        return new MapHolder( result );
    }
    
    /**
     * Static, so one dump time is shared by every service instance. It is null until
     * createBalanceDump runs.
     */
    protected static Calendar balanceDumpTime;
    
    @Override
    public void createBalanceDump() throws Exception {
    	// The DAO builds the dump and returns its time, which contractSearch later checks for age.
    	balanceDumpTime = new ContractStatusMonitorDao(getConnection()).createBalanceDump();
    }

    @Override
    public SearchResult<MonitorStatusResult> contractSearch(int mode, int statusPeriod, String statusPeriodUnit,
            Set<Integer> label, Set<Integer> notLabel, String status, String saldoFrom, String saldoTo, String sort,
            boolean subContract, Page page, int saldoAccountMonths, BigDecimal saldoAcconuntsMore,
            Set<Integer> serviceAccountMaxServices, float serviceMaxVal, boolean balanceLimit,
            boolean balancePrevLimit, int saldoShowMode) throws Exception {
		// Searching requires a dump made in the current session of the server process and less
		// than one day old by TimeUtils.daysDelta.
		if (balanceDumpTime == null) throw new BGMessageException("Необходимо сделать срез балансов!");
		
		if (TimeUtils.daysDelta(balanceDumpTime, new GregorianCalendar()) >= 1)
			throw new BGMessageException("Срез балансов устарел, сделайте его повторно");

		// A negative mode means the configured default, 1 if unset. The mode actually used is
		// echoed back in the result attribute.
		if (saldoShowMode < 0)
			saldoShowMode = getSetup().getInt("contract.status.monitor.saldo.show.mode", 1);

		ContractStatusMonitorDao dao = new ContractStatusMonitorDao(getConnection());
		// The service id set is passed to the DAO as a string built by Utils.toString; the other
		// filters go through unchanged.
		SearchResult<MonitorStatusResult> result = dao.contractSearch(saldoShowMode, saldoAccountMonths, serviceMaxVal,
				Utils.toString(serviceAccountMaxServices), status, mode, subContract, balanceLimit, balancePrevLimit,
				statusPeriod, statusPeriodUnit, label, notLabel, saldoFrom, saldoTo, saldoAcconuntsMore, sort, page);
		result.setAttribute("saldoShowMode", String.valueOf(saldoShowMode));
		return result;
	}

	@Override
	public List<Status> getStatusList(boolean onlyManual) throws Exception {
		List<Status> statusList = null;
		// onlyManual selects the cache's manual-status list instead of the full list.
		if (onlyManual) {
			statusList = StatusCache.getInstance().getManualStatusList();
		} else {
			statusList = StatusCache.getInstance().getStatusList();
		}

		return statusList;
	}

    @Override
    public MapHolder<String, String> changeContractStatus( int[] contractIds, int objectId, int statusId, Date dateFrom, Date dateTo,
                                                           String comment, boolean confirmChecked )
        throws Exception
    {
        // statusId may be -1 only when an object is targeted. Object changes are limited to one
        // contract, and dateTo, when given, must not precede dateFrom.
        if( contractIds == null || contractIds.length == 0 ) {
            throw new BGMessageException( "Ошибка параметров запроса: contractIds[] == null или пустой" );
        }

        if( dateFrom == null ) {
            throw new BGMessageException( "Ошибка параметров запроса: dateFrom == null" );
        } else if( statusId < (objectId > 0 ? -1 : 0) ) {
            throw new BGMessageException( "Ошибка параметров запроса: statusId - некорректное значение" );
        } else if( contractIds.length > 1 && objectId > 0 ) {
            throw new BGMessageException( "Ошибка параметров запроса: contractIds.length > 1 && objectId > 0" );
        } else if( dateTo != null && !TimeUtils.dateBeforeOrEq( dateFrom, dateTo ) ) {
            throw new BGMessageException( "Указан неверный период" );
        }

        Map<String, String> result = new HashMap<>();
        // The interactive check, with its confirmation messages, runs only for a single contract;
        // bulk changes skip it.
        if( contractIds.length == 1 && !ServerStatusUtil.checkStatusChange( contractIds[0], objectId, userId, statusId, dateFrom, dateTo, comment, confirmChecked, result ) ) {
            return new MapHolder( result );
        }

        Calendar closedDate = null;
        if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionContractStatusChange", 0, userId )) != null )
        {
            ClosedDateChecker.checkDatesForUpdate( closedDate, null, null, dateFrom, dateTo );
        }

        // One new record per contract is built from the same parameters, with no id set, and saved
        // under the current user.
        for( int i = 0; i < contractIds.length; i++ ) {
            contractStatusDao.changeStatus(
                    ContractStatus.builder()
                            .setComment(comment)
                            .setContractId(contractIds[i])
                            .setObjectId(objectId)
                            .setDateFrom(dateFrom)
                            .setDateTo(dateTo)
                            .setStatus(statusId)
                            .build(), userId );
        }
        result.put( "status", "ok" );
        return new MapHolder( result );
    }

	@Override
	public SearchResult<ContractStatusLog> contractStatusLogSearch(int contractId, int objectId, Page page) throws Exception {
		// The DAO fills both the page's list and its record count inside searchResult.
		SearchResult<ContractStatusLog> searchResult =  new SearchResult<>(page);
		new ContractStatusLogDao(getConnection()).searchContractStatusLog(searchResult, contractId, objectId);
		return searchResult;
    }

    @Override
    public SearchResult<ContractStatus> contractStatusSearch( int contractId, int objectId, Page page )
        throws Exception
    {
        SearchResult<ContractStatus> searchResult =  new SearchResult<>(page);
        // Contract-level history is paged by the DAO. Object history is merged in memory and then
        // paged with a one-based pageIndex, for example size 10, index 2 and 15 records gives
        // subList(10, 15).
        if (objectId == 0) {
        	contractStatusDao.searchContractStatus(searchResult, contractId, objectId);
        } else {
        	List<ContractStatus> statusList = new ArrayList<>();
        	// Default status 0 seeds the timeline. The merge emits only object statuses and
        	// clipped contract statuses, so this default never appears in the list.
        	statusList = buildContractObjectStatusList(contractStatusDao.list(contractId, objectId, null), contractId, objectId, 0);

        	// Reversed so the page shows the order opposite to the one the merge produced.
        	Collections.reverse(statusList);
        	
        	searchResult.getPage().setRecordCount(statusList.size());
        	searchResult.setList(statusList.subList(page.getPageSize() * (page.getPageIndex() - 1), Math.min(page.getPageSize() * page.getPageIndex(), statusList.size())));
        }

        return searchResult;
    }

    /**
     * Builds a new period record with id 0. A null date means the period is unbounded on that
     * side.
     */
    private ContractStatus addStatus(int contractId, int objectId, int status,
			Date date1, Date date2) {
		return ContractStatus.builder()
			.setId(0)
			.setContractId(contractId)
			.setObjectId(objectId)
			.setStatus(status)
			.setDateFrom(date1)
			.setDateTo(date2)
			.build();
	}

	/**
	 * Splits the timeline by the object's statuses and fills the remaining periods
	 * with the contract's own statuses clipped to those periods.
	 */
	private List<ContractStatus> buildContractObjectStatusList(List<ContractStatus> contractStatusList,
			int contractId, int objectId, int defaultStatus) {
		// Fails fast with NullPointerException on a null list.
		Objects.requireNonNull(contractStatusList);

		// Object-level records are those with a positive objectId; they are laid over the timeline
		// first.
		List<ContractStatus> oList = contractStatusList.stream().filter(item -> item.getObjectId() > 0).toList();

		// Starts from one unbounded contract-level period, which each object status then splits.
		List<ContractStatus> periods = Arrays.asList(addStatus(contractId, 0, defaultStatus, null, null));
		for (ContractStatus status : oList) {
			List<ContractStatus> newPeriods = new ArrayList<>();
			for (ContractStatus checkStatus : periods) {
				// No overlap, when the period starts after the status ends or ends before it
				// starts, keeps the period unchanged.
				if ((checkStatus.getDateFrom() != null && status.getDateTo() != null && checkStatus.getDateFrom().after(status.getDateTo())) ||
					(checkStatus.getDateTo() != null && status.getDateFrom() != null && checkStatus.getDateTo().before(status.getDateFrom()))) {
						newPeriods.add(checkStatus);
				} else {
    				// The head piece runs from the period start to the day before the status
    				// start. Example: an open period and a status from the 5th to the 10th give a
    				// head ending on the 4th, the status, and a tail from the 11th.
    				if ((checkStatus.getDateFrom() == null) || (status.getDateFrom() != null && checkStatus.getDateFrom().before(status.getDateFrom()))) {
    					LocalDate localDate = TimeUtils.convertDateToLocalDate(status.getDateFrom()).minusDays(1);
    					newPeriods.add(addStatus(contractId, 0, checkStatus.getStatus(), checkStatus.getDateFrom(), TimeUtils.convertLocalDateToDate(localDate)));
    				}
    				// The object status itself is added as it stands, not clipped to the period it
    				// overlaps.
    				newPeriods.add(status);

    				// The tail piece runs from the day after the status end to the period end.
    				// None exists when the status is open-ended.
    				if (status.getDateTo() != null &&
    					(checkStatus.getDateTo() == null || checkStatus.getDateTo().after(status.getDateTo()))) {
    					LocalDate localDate = TimeUtils.convertDateToLocalDate(status.getDateTo()).plusDays(1);
    					// This tail is built with objectId 0. The second pass therefore
    					// treats it as a gap and fills it from contract statuses.
    					newPeriods.add(addStatus(contractId, 0, checkStatus.getStatus(), TimeUtils.convertLocalDateToDate(localDate), checkStatus.getDateTo()));
    				}
				}
			}
			// The split timeline becomes the input for the next object status.
			periods = newPeriods;
		}

		List<ContractStatus> result = new ArrayList<>();
		// Contract-level records with objectId 0 fill the gaps left between object statuses.
		List<ContractStatus> cList = contractStatusList.stream().filter(item -> item.getObjectId() == 0).toList();
		for (ContractStatus status : periods) {
			// Object periods pass through unchanged; only objectId 0 gaps are filled.
			if (status.getObjectId() > 0) {
				result.add(status);
			} else {
				for (ContractStatus checkStatus : cList) {
					// Contract statuses wholly outside the gap are skipped. A gap no contract
					// status overlaps contributes nothing to the result.
					if ((checkStatus.getDateFrom() != null && status.getDateTo() != null && checkStatus.getDateFrom().after(status.getDateTo())) ||
						    (checkStatus.getDateTo() != null && status.getDateFrom() != null && checkStatus.getDateTo().before(status.getDateFrom())))
					{
						continue;
					} else {
						// A copy keeps the stored record's fields and id, and its dates are then
						// clipped to the gap. Example: a contract status from the 1st to the 20th
						// in a gap from the 11th, open-ended, becomes the 11th to the 20th.
						ContractStatus newStatus = checkStatus.clone();
						newStatus.setId(checkStatus.getId());
						if (checkStatus.getDateFrom() != null && status.getDateFrom() != null && checkStatus.getDateFrom().before(status.getDateFrom())) {
							newStatus.setDateFrom(status.getDateFrom());
						}

						if (status.getDateTo() != null &&
								(checkStatus.getDateTo() == null || checkStatus.getDateTo().after(status.getDateTo()))) {
								newStatus.setDateTo(status.getDateTo());
						}
						result.add(newStatus);
					}
				}
			}
		}

		return result;
	}
}
