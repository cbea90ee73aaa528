/*
 * Shows a contract's status and lets a web user change it or cancel a scheduled status task.
 * status() first runs the optional Change or Cancel command. In its finally block it always
 * rereads the contract, recomputes the allowed start and end dates and a canchange code, and then
 * publishes the status data and active future status tasks to status_form. Allowed dates come from
 * a GetContractStatusChangeDatesEvent. When that gives no list, they come from a 30-day window
 * starting at the rule's from-date. log() shows the status history.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.contract.status.server.WebStatusChangeRules;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetContractStatusChangeDatesEvent;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;

public class ActionStatus extends AbstractAction
{
	/**
	 * These codes are sent to the page as "canchange" and are chosen in the finally block of
	 * status().
	 */
	private static final int CANCHANGE_DISABLED = 1;	// нельзя сменить статус, недоступна кнопка
	private static final int CANCHANGE_DISABLED_BADSTATUS = 2;	// нельзя сменить статус, недоступна кнопка
	private static final int CANCHANGE_DO = 3;	// всё нормально, можно менять статус
	private static final int CANCHANGE_CANCEL_ALLOW = 4;	// возможно отменить смену статуса
	private static final int CANCHANGE_CANCEL_DENY = 5;	// нельзя отменить смену статуса, незапрашиваемый переход

	public ActionStatus()
	{
		super( "contract" );
	}

	@Override
	public void execute() throws BGException
	{
		setResultParam( "jspPage", "contract/status.jsp" );

		if( req.getBoolean( "getBody", false ) )
			requestDispatcher( moduleName, "../contract/status" );
	}

	/**
	 * Errors from the command are shown as the "error" parameter rather than thrown, so the form
	 * is still rendered with fresh data.
	 */
	public void status() throws Exception
	{
		// One instant is used for the event queries and for deciding which statuses are still in
		// the future.
		Date curdate = new Date();

		ContractManager contractManager = new ContractManager( con );
		BGFutureTaskDao futureTaskDao = new BGFutureTaskDao(con);
		Contract contract = contractManager.getContractById( contractId );
		int statusint = contract.getStatus();

		WebStatusChangeRules changeRules = StatusCache.getInstance().getWebStatusChangeRules();
		// This set serves two checks: whether the current status may be changed, and whether
		// scheduled future statuses may be cancelled.
		Set<Integer> changeableStatusSet = changeRules.getChangeableStatusIds();

		try {
			String command = context.getRequest().getParameter( "command" );
			if( "Change".equals( command ) ) {
				// Event handlers may return from and to date lists. A null list means no list was
				// given, and checkDateList then builds a window from the rule date.
				GetContractStatusChangeDatesEvent dateListEvent = new GetContractStatusChangeDatesEvent( userId, contractId, statusint, curdate );
				dateListEvent = EventProcessor.getInstance().request( dateListEvent );

				List<Date> changeDateFromList = dateListEvent.getDateList();
				List<Date> changeDateToList = dateListEvent.getDateToList();

				Calendar changeFrom = TimeUtils.convertDateToCalendar( changeRules.getFromStatusChangeDate( statusint ) );
				Calendar changeTo = changeFrom != null ? TimeUtils.plusPeriod( changeFrom, Calendar.MONTH, 1 ) : null;

				// These calls also publish fromDates and toDates. The finally block recomputes and
				// publishes them again for the status the contract has afterwards.
				changeDateFromList = checkDateList( changeDateFromList, changeFrom, "fromDates" );
				changeDateToList = checkDateList( changeDateToList, changeTo, "toDates" );

				actionContractStatusChangeDoAction( contract, changeRules, TimeUtils.convertCalendarToDate( changeFrom ), changeDateFromList, changeDateToList );
			} else if( "Cancel".equals( command ) ) {
				String date = context.getRequest().getParameter( "date" );
				// A date in any other format is silently ignored.
				if( date.matches( "\\d{2}\\.\\d{2}\\.\\d{4}" ) ) {
					LocalDate localDate = TimeUtils.parseLocalDate( date, "dd.MM.yyyy" );
					// Only active contract-status tasks with creator id -1 whose start day equals
					// the given date qualify, and the first match is taken.
					BGFutureTask futureTask = futureTaskDao.list( moduleId,
																  ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType.CONTRACT_STATUS,
																  ru.seltevo.bgbilling.common.bean.emuns.BGEntityType.CONTRACT,
																  contractId,
																  ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus.ACTIVE )
																	 .stream()
																	 .filter( a -> a.getCreateUserId() == -1 )
																	 .filter( a -> a.getStartTime().toLocalDate().compareTo( localDate ) == 0 )
																	 .findFirst()
																	 .orElse( null );
					// If no task matches, nothing is cancelled and no error is reported.
					if( futureTask != null ) {
						futureTaskDao.cancel( ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType.CONTRACT_STATUS, futureTask.getId() );
					}
				}
			}
		} catch( Exception ex ) {
			setResultParam( "error", ex.getLocalizedMessage() );
		} finally {
			// This is a three-state flag. null means no status starts after curdate. Once any
			// future status is not changeable, the flag stays FALSE. For example, future statuses
			// that are changeable, then not, then changeable give true, false, false.
			Boolean canCancel = null;
			try {
				ContractStatusDao contractStatusDao = new ContractStatusDao( con );
				for( ContractStatus status : contractStatusDao.getStatusList( contractId ) ) {
					// Only statuses whose start lies after curdate count as scheduled.
					if( TimeUtils.dateBefore( curdate, status.getDateFrom() ) ) {
						if( canCancel != Boolean.FALSE ) {
							canCancel = changeableStatusSet.contains( status.getStatus() );
						}
					}
				}
			} catch( Exception ex ) {
				// This replaces any error already set by the command.
				setResultParam( "error", ex.getLocalizedMessage() );
			}

			// The contract is reread because the command may have changed its status.
			contract = contractManager.getContractById( contractId );
			statusint = contract.getStatus();

			GetContractStatusChangeDatesEvent dateListEvent = new GetContractStatusChangeDatesEvent( userId, contractId, statusint, curdate );
			dateListEvent = EventProcessor.getInstance().request( dateListEvent );

			List<Date> changeDateFromList = dateListEvent.getDateList();
			List<Date> changeDateToList = dateListEvent.getDateToList();

			Calendar changeFrom = TimeUtils.convertDateToCalendar( changeRules.getFromStatusChangeDate( statusint ) );
			Calendar changeTo = changeFrom != null ? TimeUtils.plusPeriod( changeFrom, Calendar.MONTH, 1 ) : null;

			changeDateFromList = checkDateList( changeDateFromList, changeFrom, "fromDates" );
			changeDateToList = checkDateList( changeDateToList, changeTo, "toDates" );

			// The checks run in order of precedence. An empty from-date list gives DISABLED.
			// Otherwise a current status outside the changeable set gives BADSTATUS. Otherwise a
			// scheduled future status gives CANCEL_ALLOW or CANCEL_DENY. A null from-date list
			// does not disable the change.
			int canchange = CANCHANGE_DO; // уже с расчётом что можно сменить
			if( changeDateFromList != null && changeDateFromList.isEmpty() )
				canchange = CANCHANGE_DISABLED;

			if( canchange == CANCHANGE_DO && !changeableStatusSet.contains( statusint ) )
				canchange = CANCHANGE_DISABLED_BADSTATUS;

			if( canchange == CANCHANGE_DO && canCancel != null )
				canchange = canCancel ? CANCHANGE_CANCEL_ALLOW : CANCHANGE_CANCEL_DENY;

			setResultParam( "canchange", String.valueOf( canchange ) );
		}

		// statusint holds the value reread in the finally block, so it reflects any change just
		// made.
		setResultParam( "statusstr", StatusCache.getInstance().getStatusTitle( statusint ) );
		setResultParam( "statusint", String.valueOf( statusint ) );
		setResultParam( "curdate", curdate );

		// активные задачи на смену статуса: задача, дата запуска, название статуса
		setResultParam( "statusFutureTasks", futureTaskDao.list( moduleId,
																 ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType.CONTRACT_STATUS,
																 ru.seltevo.bgbilling.common.bean.emuns.BGEntityType.CONTRACT,
																 contractId,
																 ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus.ACTIVE )
														.stream()
														.map( a -> new Object[]{
															a,
															TimeUtils.convertLocalDateTimeToDate( a.getStartTime() ),
															StatusCache.getInstance().getStatusTitle( new JSONObject( a.getData() ).optInt( "status" ) )
														} )
														.toList() );

		// The form is dispatched even when the command failed, and the error is shown through the
		// "error" parameter.
		requestDispatcher( moduleName, "status_form" );

	}

	/**
	 * The history is published in reverse of the DAO's order. statusMap holds one title per
	 * distinct status id found in it.
	 */
	public void log() throws Exception
	{
		StatusCache statusCache = StatusCache.getInstance();
		List<ContractStatus> list = new ContractStatusDao( con ).getStatusList( contractId );
		Collections.reverse( list );
		setResultParam( "statuses", list );

		Map<Integer, String> statusMap = new HashMap<>();
		list.forEach( status -> statusMap.put( status.getStatus(), statusCache.getStatusTitle( status.getStatus() ) ) );

		setResultParam( "statusMap", statusMap );

		requestDispatcher( moduleName, "status_log" );
	}

	/**
	 * The new status, start date and optional end date come from the request parameters status,
	 * dateFrom and dateTo.
	 */
	public void actionContractStatusChangeDoAction( Contract contract, WebStatusChangeRules changeRules, Date fromDate, List<Date> dateList,
			List<Date> dateToList ) throws Exception
	{
		int newStatus = req.getInt( "status", -1 );

		Date date2 = null;

		String comment = "Изменено пользователем";

		Date date1 = req.getDate( "dateFrom", null );

		date2 = req.getDate( "dateTo", null );

		// The period is checked before the id and status guards, so a bad period fails first.
		TimeUtils.checkPeriod( date1, date2 );

		// A missing status parameter becomes -1 and leads to BGIllegalArgumentException.
		if( contractId > 0 && newStatus >= 0 ) {
			if( date1 == null )
				throw new BGMessageException( "Не задана дата начала статуса." );

			int currentStatus = contract.getStatus();

			if( !changeRules.isStatusChangeAllow( currentStatus, newStatus ) )
				throw new BGMessageException( "Данный переход запрещён." );

			// contains uses Date equality, and the allowed dates are truncated to midnight, so
			// date1 must match one of them exactly. It also must not be earlier than the rule's
			// from-date.
			if( (dateList != null && !dateList.contains( date1 )) || (fromDate != null && !TimeUtils.dateBeforeOrEq( fromDate, date1 )) )
				throw new BGMessageException( "Переход с данной даты запрещён." );

			// An open-ended status with no dateTo skips the to-date check.
			if( dateToList != null && date2 != null && !dateToList.contains( date2 ) )
				throw new BGMessageException( "Переход ДО данной даты запрещён." );

			ContractStatus status = ContractStatus.builder().setContractId( contractId ).setStatus( newStatus ).setDateFrom( date1 ).setDateTo( date2 )
					.setComment( comment ).build();
			Calendar closedDate = null;
			// The closed-period check applies only when checking is enabled for this action key,
			// module and user.
			if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionContractStatus", moduleId, userId )) != null ) {
				ClosedDateChecker.checkDatesForUpdate( closedDate, null, null, date1, date2 );
			}
			// Dates are validated before anything is written, so a rejected request changes
			// nothing.
			new ContractStatusDao( con ).changeStatus( status, -1 );
		}
		else
			throw new BGIllegalArgumentException();
	}

	/**
	 * This cancels scheduled statuses by reapplying the current status from curdate with no end.
	 * Any scheduled non-changeable status aborts the whole cancel.
	 */
	public void actionContractStatusCancelAction( Contract contract, Date curdate, WebStatusChangeRules changeRules, Set<Integer> changeableStatusSet )
			throws Exception
	{
		boolean canCancel = false;

		ContractStatusDao contractStatusDao = new ContractStatusDao( con );
		for( ContractStatus status : contractStatusDao.getStatusList( contractId ) ) {
			if( TimeUtils.dateBefore( curdate, status.getDateFrom() ) ) {
				if( changeableStatusSet.contains( status.getStatus() ) )
					canCancel = true;
				else
					throw new BGMessageException( "Запланирована установка непрерываемого статуса." );
			}
		}

		if( canCancel ) {
			// нашли что удалять
			Date date2 = null;
			// The current status is written open-ended from curdate, with a comment marking it as
			// a cancellation.
			ContractStatus status = ContractStatus.builder().setContractId( contractId ).setStatus( contract.getStatus() ).setDateFrom( curdate )
					.setDateTo( date2 ).setComment( "Изменено пользователем (отмена смены статуса)" ).build();
			Calendar closedDate = null;
			if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionContractStatus", moduleId, userId )) != null )
				ClosedDateChecker.checkDatesForUpdate( closedDate, null, null, curdate, date2 );

			new ContractStatusDao( con ).changeStatus( status, -1 );
		}
		else
			throw new BGMessageException( "Нечего отменять." );
	}

	/**
	 * The list is replaced in place, so the caller's list, such as the event's, ends up holding
	 * midnight-truncated dates. The list must therefore be mutable.
	 */
	private void clearDates( List<Date> dates )
	{
		if( dates != null ) {
			List<Date> list = new ArrayList<>();
			dates.forEach( date -> list.add( TimeUtils.clear_HOUR_MIN_MIL_SEC( date ) ) );
			dates.clear();
			dates.addAll( list );
		}
	}

	/**
	 * There are three cases. A given non-empty list is truncated and published. A given empty list
	 * is returned unpublished, which status() treats as DISABLED. A null list with a base date
	 * becomes 30 consecutive midnights. For example, a base of 15.05 14:30 yields 15.05 to 13.06.
	 */
	private List<Date> checkDateList( List<Date> dates, Calendar date, String key )
	{
		clearDates( dates );
		if( dates != null ) {
			if( !dates.isEmpty() ) {
				setResultParam( key, dates );
			}
		} else if( date != null ) {
			// The Calendar is cloned so that the caller's Calendar is not moved by the loop.
			Calendar cal = (Calendar)date.clone();
			TimeUtils.clear_HOUR_MIN_MIL_SEC( cal );

			dates = new ArrayList<Date>();
			for( int i = 0; i < 30; ++i ) {
				dates.add( cal.getTime() );
				cal.add( Calendar.DATE, 1 );
			}
			setResultParam( key, dates );
		}

		return dates;
	}
}
