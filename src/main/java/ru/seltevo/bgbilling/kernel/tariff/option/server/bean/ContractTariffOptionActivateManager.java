/*
 * Runs the life cycle of a contract's tariff options: activation by a chosen mode, deactivation,
 * reactivation and deletion, all over one JDBC connection. Activation checks that the option is
 * available and that the mode is valid. It then works out the validity window, builds an optional
 * charge, and checks dependencies and incompatibilities with the contract's other options.
 * Listeners may veto or alter the result, and the funds are checked before the charge and the
 * option record are written. Deactivation and deletion close or remove the record, check the
 * dependency rules again and may delete the linked charge. The DAOs and the dependency helper are
 * built lazily and cached per instance, and every change event is queued through
 * publishAfterCommit.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.ContractTariffOptionChangedEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionActivatedEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionBeforeActivateEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionDeactivatedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Tied;
import ru.seltevo.common.util.Ranger;

/**
 * Each instance is bound to the connection it was built with. Repeated calls on one instance share
 * the lazily created DAOs and the cached dependency helper from getTieUtils.
 */
public class ContractTariffOptionActivateManager
    extends BGLogger
{
    /**
     * Every DAO, BalanceUtils and ChargeDao in this class is built on this connection, so all
     * writes from one call share whatever transaction the caller opened on it.
     */
    private final Connection con;
    private ContractManager contractManager;
    private TariffOptionDao tariffOptionDao;
    private ContractTariffOptionDao contractTariffOptionDao;

    /**
     * The caller owns the connection. This class never commits it, and it closes only the
     * BalanceUtils instances it creates itself.
     */
    public ContractTariffOptionActivateManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Created on the first call and reused for the rest of this manager's life. getTieUtils also
     * depends on it.
     */
    private TariffOptionDao getTariffOptionDao()
    {
        if( tariffOptionDao == null )
            tariffOptionDao = new TariffOptionDao( con );

        return tariffOptionDao;
    }

    /**
     * Lazily created like the other DAO getters. Activation uses it to load the contract, which
     * supplies the balance limit and the id for events.
     */
    private ContractManager getContractManager()
    {
        if( contractManager == null )
            contractManager = new ContractManager( con );

        return contractManager;
    }

    /**
     * Shared by activation, deactivation, reactivation and deletion, so one instance serves every
     * operation run through this manager.
     */
    private ContractTariffOptionDao getContractTariffOptionDao()
    {
        if( contractTariffOptionDao == null )
            contractTariffOptionDao = new ContractTariffOptionDao( con );

        return contractTariffOptionDao;
    }
    
    /**
     * Same as activateOptionWhithSum, except that the returned charge id is discarded.
     */
    public void activateOption( final TariffOptionService tariffOptionService, int userId, ContractTariffOptionData contractTariffOptionActivate )
        throws Exception, BGMessageException
    {
        activateOptionWhithSum( tariffOptionService, userId, contractTariffOptionActivate );
    }
    
    /**
     * Returns the id of the charge created for the activation, or 0 when no charge was made. All
     * the work happens in activateOptionWhithSumAndPeriod.
     */
    public int activateOptionWhithSum( final TariffOptionService tariffOptionService, int userId, ContractTariffOptionData contractTariffOptionActivate )
        throws Exception, BGMessageException
    {
        return activateOptionWhithSumAndPeriod( tariffOptionService, userId, contractTariffOptionActivate );
    }

    /**
     * Активация тарифной опции выбранным режимом.
     */
    public int activateOptionWhithSumAndPeriod( final TariffOptionService tariffOptionService, int userId, ContractTariffOptionData contractTariffOptionActivate )
        throws Exception, BGMessageException
    {
        // All three ids must be positive. Otherwise the final else throws
        // BGIllegalArgumentException before any database access.
        if( contractTariffOptionActivate.getContractId() > 0 && contractTariffOptionActivate.getOptionId() > 0 && contractTariffOptionActivate.getModeId() > 0 )
        {
            // The current time, rounded to whole seconds. It is used as the availability date, the
            // default start of the option and the charge date. It also serves as the base for the
            // "now+" end rule, and the balance is recalculated from it.
            Date date = new Date( TimeUtils.rountToSeconds( System.currentTimeMillis() ) );

            ContractTariffOptionDao contractTariffOptionDao = getContractTariffOptionDao();
            // Not cached like the other DAOs; a new one is built on every activation.
            TariffOptionActivateModeDao tariffOptionActivateModeDao = new TariffOptionActivateModeDao( con );

            TariffOption option = null;
            
            final Setup setup = Setup.getSetup();

            int contractId = contractTariffOptionActivate.getContractId();
            int optionId = contractTariffOptionActivate.getOptionId();
            int modeId = contractTariffOptionActivate.getModeId();
            boolean web = contractTariffOptionActivate.isWeb();
            BigDecimal sum = contractTariffOptionActivate.getChargeSum();
            Period period = contractTariffOptionActivate.getPeriod();
            
            // Options that are active on the contract at this moment. They are passed to the
            // availability check, which receives the already active options as context.
            List<ContractTariffOption> currentOptionList = contractTariffOptionDao.list( contractId, date );
            // если включена опция "Разрешить параллельную подключаемость", очищаем список действующих опций у данного договора
            if( setup.getBoolean( "tariffOption.dontCheckOnActivateAlreadyActivated",
                    setup.getBoolean( "allow.parallel.option.activate", false ) ) )
            {
                // The first setting key is read first, and allow.parallel.option.activate only
                // supplies its default. So an explicit false in the first key wins over true in
                // the second. An empty list means the availability check sees no existing options.
                currentOptionList = new ArrayList<>();
            }
            // The requested option must appear in the list the service returns for this contract
            // and moment. The loop stops at the first entry with a matching id.
            List<TariffOption> availableOptions = tariffOptionService.tariffOptionListAvailable( contractId, date, currentOptionList, true, web );
            for( TariffOption availableOption : availableOptions )
            {
                if( availableOption.getId() == optionId )
                {
                    option = availableOption;
                    break;
                }
            }

            if( option == null )
                throw new BGMessageException( "Активация данной опции невозможна." );

            // The mode is loaded by id, but it is accepted only if it belongs to the requested
            // option. A missing or foreign mode falls to the "mode not found" message at the end.
            TariffOptionActivateMode mode = tariffOptionActivateModeDao.get( modeId );

            if( mode != null && mode.getOptionId() == optionId )
            {
                // The mode's own validity range is checked against the current time. A requested
                // period is checked separately further down.
                if( !TimeUtils.dateInRange( date, mode.getDateFrom(), mode.getDateTo() ) )
                    throw new BGMessageException( "Активация данного режима запрещена!" );

                ContractManager contractManager = getContractManager();
                // The contract is needed later for its balance limit and its id in the balance and
                // option events.
                Contract contract = contractManager.getContractById( contractId );
                if( contract == null )
                    throw new BGMessageException( "Договор с кодом " + contractId + " не найден!" );

                // timeFrom starts as the rounded current time, while activatedTime is a fresh,
                // unrounded Date. The period logic below may move timeFrom and set timeTo.
                ContractTariffOption contractOption = ContractTariffOption.builder()
                    .setActivatedTime( new Date() )
                    .setActivatedMode( modeId )
                    .setUserId( userId )
                    .setContractId( contractId )
                    .setTimeFrom( date )
                    .setOptionId( option.getId() )
                    .setOptionComment( contractTariffOptionActivate.getComment() )
                    .build();

                Charge charge = null;
                // A charge object is created when either the explicit sum or the mode's sum is
                // non-zero, and its sum is filled in later at the charge-sum step. For example,
                // with no explicit sum and a mode sum of 100, a charge is built and later receives
                // 100.
                if( ( sum != null && sum.compareTo( BigDecimal.ZERO ) != 0 ) || 
                        mode.getChargeSumma().compareTo( BigDecimal.ZERO ) != 0 )
                {
                    charge = Charge.builder()
                        .setContractId( contractId )
                        .setComment( "Активация тарифной опции " + option.getTitle() )
                        .setTypeId( mode.getChargeTypeId() )
                        .setDate( date )
                        .setUserId( userId )
                        .build();
                }
                
                // An explicit period with a start date overrides both the mode's textual
                // activation pattern and its period-mode code.
                if( period != null && period.getDateFrom() != null ) 
                {
                    if( period.getDateTo() != null )
                    {
                        // A start equal to the end is allowed; only a start after the end is
                        // rejected.
                        if( period.getDateFrom().after( period.getDateTo() ) )
                            throw new BGMessageException( "Не верный период!" );
                    }
                    
                    // The requested start must fall inside the mode's own validity range. The end
                    // date is not checked against that range.
                    if( !TimeUtils.dateInRange( period.getDateFrom(), mode.getDateFrom(), mode.getDateTo() ) )
                        throw new BGMessageException( "ТО не доступна для активации на выбранную дату!" );
                        
                    contractOption.setTimeFrom( period.getDateFrom() );
                    // The end date is pushed forward by 86399 seconds, so a midnight end date
                    // covers that whole day. For example, an end of 00:00:00 on the 10th becomes
                    // 23:59:59 on the 10th.
                    contractOption.setTimeTo( period.getDateTo() == null ? null : new Date( period.getDateTo().getTime() 
                            + (24 * 3600 - 1) * 1000 ) );
                }
                else
                {
                    // The pattern is split on "-" into a start part and an end part, and each part
                    // is split on "_". Both parts must be present, or the index into the split
                    // array fails. A start part reads now+_N_unit_alignment. Unknown unit words
                    // fall to months, and an unknown alignment leaves the time unchanged.
                    String activatePeriod = mode.getActivatePeriod();
                    if( activatePeriod != null)
                    {
                        String[] startEnd = activatePeriod.split("-");
                        String[] start = startEnd[0].split("_");
                        String[] end = startEnd[1].split("_");
                        // time begins at the option's current start, which is the rounded current
                        // time. The start rule moves it, and the "on" and "start+" end rules add
                        // to that moved value.
                        LocalDateTime time = TimeUtils.convertDateToLocalDateTime(contractOption.getTimeFrom());
                        
                        // If the start part does not begin with "now+", the option starts at the
                        // current time and time keeps that value for the end rules.
                        if( "now+".equals( start[0] ) )
                        {
                            int val = Utils.parseInt( start[1] );
                            
                            switch( start[2] )
                            {
                                case "min":
                                    time = time.plusMinutes( val );
                                    break;
                                case "hour":
                                    time = time.plusHours( val );
                                    break;
                                case "day":
                                    time = time.plusDays( val );
                                    break;
                                case "week":
                                    time = time.plusWeeks( val );
                                    break;
                                case "year":
                                    time = time.plusYears( val );
                                    break;
                                default:
                                    time = time.plusMonths(val);
                                    break;
                            }
                            
                            // Alignment is applied after the shift. Only the fields listed are
                            // zeroed, and date was already rounded to whole seconds.
                            switch( start[3] )
                            {
                                case "no":
                                    break;
                                case "minStart":
                                    time = time.withSecond(0);
                                    break;
                                case "hourStart":
                                    time = time.withMinute(0).withSecond(0);
                                    break;
                                case "dayStart":
                                    time = time.withHour(0).withMinute(0).withSecond(0);
                                    break;
                                case "weekStart":
                                    // with(MONDAY) moves within the same Monday-to-Sunday week,
                                    // which can go backwards. For example, Wednesday 10:15 becomes
                                    // Monday 00:00:00 of that week.
                                    time = time.with(DayOfWeek.MONDAY)
                                            .withHour(0).withMinute(0).withSecond(0);
                                    break;
                                case "monthStart":
                                    time = time.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);
                                    break;
                                case "yearStart":
                                    time = time.withDayOfYear(1).withHour(0).withMinute(0).withSecond(0);
                                    break;
                            }
                            // The shifted and aligned time replaces the start and also stays in
                            // time as the base for the end rules.
                            contractOption.setTimeFrom(TimeUtils.convertLocalDateTimeToDate(time));
                        }
                        
                        // "on" adds N units to the already computed start and applies no
                        // alignment. For example, a start rule now+_1_day_dayStart at 14:00 gives
                        // 00:00 next day, and an end rule on_2_hour gives 02:00 that day.
                        if( "on".equals( end[0] ) )
                        {
                            int val = Utils.parseInt( end[1] );
                            
                            switch( end[2] )
                            {
                                case "min":
                                    time = time.plusMinutes( val );
                                    break;
                                case "hour":
                                    time = time.plusHours( val );
                                    break;
                                case "day":
                                    time = time.plusDays( val );
                                    break;
                                case "week":
                                    time = time.plusWeeks( val );
                                    break;
                                case "year":
                                    time = time.plusYears( val );
                                    break;
                                default:
                                    time = time.plusMonths(val);
                                    break;
                            }
                            contractOption.setTimeTo( TimeUtils.convertLocalDateTimeToDate( time ) );
                        }
                        else if( "unlim".equals( end[1] ) )
                        {
                            contractOption.setTimeTo(null);
                        }
                        else if( "start+".equals( end[1] ) )
                        {
                            int val = Utils.parseInt( end[2] );
                            
                            switch( end[3] )
                            {
                                case "min":
                                    time = time.plusMinutes( val );
                                    break;
                                case "hour":
                                    time = time.plusHours( val );
                                    break;
                                case "day":
                                    time = time.plusDays( val );
                                    break;
                                case "week":
                                    time = time.plusWeeks( val );
                                    break;
                                case "year":
                                    time = time.plusYears( val );
                                    break;
                                default:
                                    time = time.plusMonths(val);
                                    break;
                            }
                            switch( end[4] )
                            {
                                case "no":
                                        break;
                                case "minEnd":
                                    time = time.withSecond(59);
                                    break;
                                case "hourEnd":
                                    time = time.withMinute(59).withSecond(59);
                                    break;
                                case "dayEnd":
                                    time = time.withHour(23).withMinute(59).withSecond(59);
                                    break;
                                case "weekEnd":
                                    // with(SUNDAY) moves forward to the Sunday of the same
                                    // Monday-based week. A Sunday stays on the same day.
                                    time = time.with(DayOfWeek.SUNDAY).withHour(23)
                                            .withMinute(59).withSecond(59);
                                    break;
                                case "monthEnd":
                                    // The month length is taken with the leap-year flag, so
                                    // February ends on the 29th in leap years and on the 28th
                                    // otherwise, always at 23:59:59.
                                    time = time.withDayOfMonth(time.getMonth().length(time.toLocalDate().isLeapYear()))
                                            .withHour(23).withMinute(59).withSecond(59);
                                    break;
                                case "yearEnd":
                                    // Going to January 1 of the next year and stepping back one
                                    // second gives December 31 at 23:59:59 of the current year.
                                    time = time.plusYears(1).withDayOfYear(1).withHour(0).withMinute(0).withSecond(0)
                                            .minusSeconds( 1 );
                                    break;
                            }
                            contractOption.setTimeTo( TimeUtils.convertLocalDateTimeToDate(time));
                        }
                        else if( "now+".equals( end[1] ) )
                        {
                            // Resetting time here is what separates this rule from "start+"; the
                            // rest of the branch matches it exactly.
                            time = TimeUtils.convertDateToLocalDateTime( date );
                            int val = Utils.parseInt( end[2] );
                            
                            switch( end[3] )
                            {
                                case "min":
                                    time = time.plusMinutes( val );
                                    break;
                                case "hour":
                                    time = time.plusHours( val );
                                    break;
                                case "day":
                                    time = time.plusDays( val );
                                    break;
                                case "week":
                                    time = time.plusWeeks( val );
                                    break;
                                case "year":
                                    time = time.plusYears( val );
                                    break;
                                default:
                                    time = time.plusMonths(val);
                                    break;
                            }
                            switch( end[4] )
                            {
                                case "no":
                                        break;
                                case "minEnd":
                                    time = time.withSecond(59);
                                    break;
                                case "hourEnd":
                                    time = time.withMinute(59).withSecond(59);
                                    break;
                                case "dayEnd":
                                    time = time.withHour(23).withMinute(59).withSecond(59);
                                    break;
                                case "weekEnd":
                                    time = time.with(DayOfWeek.SUNDAY).withHour(23)
                                            .withMinute(59).withSecond(59);
                                    break;
                                case "monthEnd":
                                    time = time.withDayOfMonth(time.getMonth().length(time.toLocalDate().isLeapYear()))
                                            .withHour(23).withMinute(59).withSecond(59);
                                    break;
                                case "yearEnd":
                                    time = time.plusYears(1).withDayOfYear(1).withHour(0).withMinute(0).withSecond(0)
                                            .minusSeconds( 1 );
                                    break;
                            }
                            contractOption.setTimeTo( TimeUtils.convertLocalDateTimeToDate(time));
                        }
                    }
                    else
                    {
                        // With no textual pattern, the mode's period code is decoded into three
                        // numbers: the calendar unit, the start rule and the end rule.
                        int[] modeValue = TariffOptionActivateMode.mode(mode.getPeriodMode());
                        int modeField = modeValue[0];
                        int modeBegin = modeValue[1];
                        int modeEnd = modeValue[2];

                        int calendarField;
                        // Codes 1 to 6 map to minute, hour, day, week, month and year, and any
                        // other code is treated as month.
                        switch( modeField )
                        {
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
                            case 6:
                                calendarField = Calendar.YEAR;
                                break;
                            default:
                                calendarField = Calendar.MONTH;
                                break;
                        }
    
                        // One calendar carries both the start and the end. The end is computed
                        // from the already adjusted start.
                        Calendar calendar = TimeUtils.convertDateToCalendar( contractOption.getTimeFrom() );
    
                        // Rule 2 floors the start to the current unit and rule 3 moves it to the
                        // next unit. Rule 4 moves it to the next whole hour whatever the unit, and
                        // other values leave it as is. Example: with day units, rule 3 and a 14:30
                        // start, the start becomes 00:00 next day.
                        if( modeBegin == 2 || modeBegin == 3 )
                        {
                            TimeUtils.floor( calendar, calendarField );
    
                            if( modeBegin == 3 )
                                calendar.add( calendarField, 1 );
                        }
                        else if( modeBegin == 4 )
                        {
                            TimeUtils.clear_MIN_MIL_SEC( calendar );
                            calendar.add( Calendar.HOUR_OF_DAY, 1 );
                        }
    
                        // The start is always rewritten here, even when no rule changed the
                        // calendar.
                        contractOption.setTimeFrom( TimeUtils.convertCalendarToDate( calendar ) );
    
                        // конец действия параметра подключения
                        if( mode.getPeriodCol() == 0 )
                        {
                            contractOption.setTimeTo( null );
                        }
                        else
                        {
                            // End rule 2 floors the calendar before adding periodCol units. For
                            // example, with month units, start rule 2 and periodCol 1, a start of
                            // the 15th at 10:00 becomes the 1st at 00:00, and the end is the 1st
                            // of the next month.
                            if( modeEnd == 2 )
                                TimeUtils.floor( calendar, calendarField );
    
                            calendar.add( calendarField, mode.getPeriodCol() );
                            contractOption.setTimeTo( TimeUtils.convertCalendarToDate( calendar ) );
                        }
                    }
                }
                // The sum is set only now, after the period is known. An explicit sum is used
                // whenever it is not null; otherwise the mode's sum is used.
                if( charge != null )
                    charge.setSum( sum != null ? sum : mode.getChargeSumma() );

                try
                {
                    // The new record is checked against the contract's stored options with
                    // millisecond precision. Unmet dependencies or conflicts are turned into a
                    // readable message by processTieException.
                    getTieUtils().checkAdd( contractTariffOptionDao.list( contractId, null, false, false ),
                        contractOption, Calendar.MILLISECOND );
                }
                catch( Tied.TieUnresolvedException ex )
                {
                    processTieException( ex, contractId );
                }

                // Listeners get the contract, option, mode, charge and record before anything is
                // written. They can refuse with a message, or replace the charge and the record
                // that are used from here on.
                TariffOptionBeforeActivateEvent beforeActivate = EventProcessor.getInstance().request(
                    new TariffOptionBeforeActivateEvent( contractId, userId, contract, option, mode,
                        charge, contractOption, true )
                );
                if( !beforeActivate.isActivate() )
                    throw new BGMessageException( beforeActivate.getMessage() );

                // After this point the charge may be null or differ from the one built above, so
                // every later step uses the values returned by the event.
                charge = beforeActivate.getCharge();
                contractOption = beforeActivate.getContractTariffOption();

                if( charge != null )
                {
                    try( BalanceUtils balanceUtils = new BalanceUtils( con ) )
                    {
                        // The balance is taken at the option's start, which may be in the future.
                        // The check fails only when balance minus charge is strictly below the
                        // limit. Example: with balance 100 and limit 0, a charge of 80 leaves 20
                        // and passes, while a charge of 120 leaves -20 and is rejected.
                        BigDecimal balance = balanceUtils.getBalance( contractOption.getTimeFrom(), contractId );
                        if( balance.subtract( charge.getSum() ).compareTo( contract.getBalanceLimit() ) < 0 )
                        {
                            // закрыть соединение
                            balanceUtils.close();
                            throw new BGMessageException( "Недостаточно средств для активации опции!" );
                        }

                        // The charge is stored before the option so that its id can be copied into
                        // the option record next.
                        new ChargeDao( con ).update( charge );
                        contractOption.setChargeId( charge.getId() );
                        contractOption.setSum( charge.getSum() );

                        // The balance is recalculated from the activation date, not from the
                        // option start used for the funds check.
                        balanceUtils.updateBalance( date, contractId );

                        // Both balance events are queued with publishAfterCommit instead of being
                        // sent at once.
                        EventProcessor.getInstance().publishAfterCommit(
                            new ChargeEvent( userId, charge ) );

                        EventProcessor.getInstance().publishAfterCommit(
                            new ContractBalanceChangedEvent( contract.getId(),
                                4, charge.getSum() ) );
                    }
                }

                // The option is written last, after any charge link and sum have been set on it.
                contractTariffOptionDao.update( contractOption );

                EventProcessor ep = EventProcessor.getInstance();
                ep.publishAfterCommit(
                    new TariffOptionActivatedEvent( userId, contractOption, mode, option, false ) );
                // Activation passes 1 here, while deactivation, reactivation and deletion pass 2,
                // 3 and 4.
                ep.publishAfterCommit(
                    new ContractTariffOptionChangedEvent( contract.getId(), userId,
                        1, contractOption ) );
                // This is the value returned through activateOptionWhithSum, and 0 means that no
                // charge was stored.
                return charge != null ? charge.getId() : 0;
            }
            else
                throw new BGMessageException( "Не найден режим с кодом " + modeId + "." );
        }
        else
            throw new BGIllegalArgumentException();
    }

    /**
     * Collects one line for each unmet dependency and one for each incompatibility into a single
     * message, then always throws. It throws even if both maps are empty, with an empty message.
     * It is protected, so subclasses can change the wording.
     */
    protected void processTieException( Tied.TieUnresolvedException ex, int contractId )
        throws BGMessageException
    {
        StringBuilder sb = new StringBuilder();
        if( ex.getDependsUnresolved().size() > 0 )
        {
            // The choice pattern picks the singular noun for a count of 1 and the plural with a
            // colon for more. For example, two missing options read "опции:" followed by their
            // titles on separate lines.
            for( Map.Entry<? extends Tied, Set<Object>> e : ex.getDependsUnresolved().entrySet() )
                sb.append( MessageFormat.format(
                    "Для подписки на опцию {0} необходима подписка на {2,choice,1#опцию|1<опции:} {1} (договор " + contractId + ").",
                    ( (IdTitle)e.getKey() ).getGuiTitle(), Utils.toString( e.getValue(), "\n" ),
                    e.getValue().size() ) ).append( "\n" );
        }
        if( ex.getIncompatibleUnresolved().size() > 0 )
        {
            for( Map.Entry<? extends Tied, Set<Object>> e : ex.getIncompatibleUnresolved().entrySet() )
                sb.append( MessageFormat.format(
                    "Опция {0} несовместима с {2,choice,1#опцией|1<опциями:} {1} (договор " + contractId + ") .",
                    ( (IdTitle)e.getKey() ).getGuiTitle(), Utils.toString( e.getValue(), "\n" ),
                    e.getValue().size() ) ).append( "\n" );
        }
        // Only the trailing newline after the last entry is removed.
        if( sb.length() > 0 )
            sb.setLength( sb.length() - 1 );

        throw new BGMessageException( sb.toString() );
    }

    /**
     * Деактивация тарифной опции, выбранным режимом.
     */
    public void deactivateOption( int userId, int cid, int contractOptionId )
        throws Exception
    {
        if( cid > 0 && contractOptionId > 0 )
        {
            ContractTariffOptionDao ctom = getContractTariffOptionDao();

            Date now = new Date();

            ContractTariffOption contractOption = ctom.get( contractOptionId );
            if( contractOption != null && contractOption.getContractId() == cid )
            {
                if( contractOption.getTimeTo() == null )
                {
                    deactivateOptionImpl( userId, cid, contractOptionId, contractOption, ctom, now, true, false );
                }
                else
                {
                    throw new BGMessageException( "Деактивация данной опции запрещена!" );
                }
            }
            else
                throw new BGMessageException( "Не найдена активированная опция с кодом " + contractOptionId + "." );
        }
        else
            throw new BGIllegalArgumentException();
    }

    /**
     * Проверяет, включена ли опция, и если да - отключает её.
     */
    public boolean tryDeactivateOption( int userId, int cid, int contractOptionId, boolean checkDeactivated,
            boolean deactivateNow )
        throws Exception
    {
        if( cid > 0 && contractOptionId > 0 )
        {
            ContractTariffOptionDao ctom = getContractTariffOptionDao();

            Date now = new Date();

            ContractTariffOption contractOption = ctom.get( contractOptionId );
            if( contractOption != null && contractOption.getContractId() == cid )
            {
                // An open-ended option always goes on to deactivation, so this branch is left
                // empty on purpose.
                if( contractOption.getTimeTo() == null )
                {
                }
                else if( checkDeactivated )
                {
                    // With checkDeactivated set, an option that already has an end time is left
                    // untouched.
                    return false;
                }
                else if( now.before( contractOption.getTimeTo() ) )
                {
                    // опция ещё действует - деактивируем
                }
                else
                {
                    return false;
                }

                deactivateOptionImpl( userId, cid, contractOptionId, contractOption, ctom, now, checkDeactivated,
                    deactivateNow );

                return true;
            }

            return false;
        }
        else
            throw new BGIllegalArgumentException();
    }

    /**
     * Checks that the option and its mode still exist and belong together, then chooses the end
     * time. A record that has not started yet is closed at the current time and checked as a
     * removal. A running record is closed now or at the next unit boundary set by the mode, and is
     * checked as a close.
     */
    private void deactivateOptionImpl( int userId, int cid, int contractOptionId,
            ContractTariffOption contractOption, ContractTariffOptionDao ctom, Date now, boolean checkDeactivated,
            boolean deactivateNow )
        throws Exception
    {
        TariffOptionDao tom = getTariffOptionDao();
        TariffOptionActivateModeDao amm = new TariffOptionActivateModeDao( con );
        TariffOption option = tom.get( contractOption.getOptionId() );

        if( option == null )
            throw new BGMessageException( "Не найдена опция с кодом " + contractOption.getOptionId() + "." );

        TariffOptionActivateMode mode = amm.get( contractOption.getActivatedMode() );

        if( mode == null || mode.getOptionId() != contractOption.getOptionId() )
            throw new BGMessageException( "Не найден режим с кодом " + contractOption.getActivatedMode() + "." );

        Calendar calendar = new GregorianCalendar();
        try
        {
            // Milliseconds are cleared, so the end time and the deactivation time are whole
            // seconds.
            calendar.setTime( now );
            calendar.set( Calendar.MILLISECOND, 0 );
            now = calendar.getTime();

            // If the start is after now, the end is set to now, which is earlier than the start.
            // The dependency check then treats the record as removed.
            if( contractOption.getTimeFrom().compareTo( now ) > 0 )
            {
                Date close = now;
                contractOption.setTimeTo( close );
                getTieUtils().checkRemove( ctom.list( cid, null, false, false ), contractOption,
                    Calendar.MILLISECOND );
            }
            else
            {
                Date close = now;
                // deactivateNow skips the mode's rounding and closes at the current second.
                if( !deactivateNow )
                {
                    calendar.setTime( close );
                    calendar.set( Calendar.MILLISECOND, 0 );

                    // Each case moves the end forward to a boundary. For example, with mode 4,
                    // 14:25:10 becomes 15:00:00. An unknown mode code throws
                    // BGIllegalArgumentException, which the catch below does not handle.
                    switch( mode.getDeactivationMode() )
                    {
                        case 0:
                            // по умолчанию - закрытие сразу.
                            break;
                        case 1:
                            // действует до следующего дня.
                            TimeUtils.clear_HOUR_MIN_MIL_SEC( calendar );
                            calendar.add( Calendar.DATE, 1 );
                            break;
                        case 2:
                            // действует до следующей недели.
                            TimeUtils.clear_HOUR_MIN_MIL_SEC( calendar );
                            // The first day of the week comes from the default locale of new
                            // GregorianCalendar(), so a week boundary may be a Monday or a Sunday.
                            calendar.set( Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek() );
                            calendar.add( Calendar.WEEK_OF_YEAR, 1 );
                            break;
                        case 3:
                            // действует до следующего месяца.
                            TimeUtils.clear_HOUR_MIN_MIL_SEC( calendar );
                            calendar.set( Calendar.DATE, 1 );
                            calendar.add( Calendar.MONTH, 1 );
                            break;
                        case 5:
                            // действует до следующего года.
                            TimeUtils.clear_HOUR_MIN_MIL_SEC( calendar );
                            calendar.set( Calendar.DAY_OF_MONTH, 1 );
                            calendar.set( Calendar.MONTH, Calendar.JANUARY );
                            calendar.add( Calendar.YEAR, 1 );
                            break;
                        case 4:
                            // действует до следующего часа.
                            TimeUtils.clear_MIN_MIL_SEC( calendar );
                            calendar.add( Calendar.HOUR_OF_DAY, 1 );
                            break;
                        default:
                            throw new BGIllegalArgumentException();
                    }

                    close = TimeUtils.convertCalendarToDate( calendar );
                }

                contractOption.setTimeTo( close );
                getTieUtils().checkClose( ctom.list( cid, null, false, false ), contractOption, close,
                    Calendar.MILLISECOND );
            }
        }
        catch( Tied.TieUnresolvedException ex )
        {
            processTieException( ex, cid );
        }

        // The deactivation time is the current rounded second, even when the end time was moved to
        // a later boundary.
        contractOption.setDeactivatedTime( now );
        ctom.update( contractOption, checkDeactivated );

        EventProcessor ep = EventProcessor.getInstance();
        ep.publishAfterCommit(
            new TariffOptionDeactivatedEvent( userId, contractOption, mode, option ) );
        ep.publishAfterCommit(
            new ContractTariffOptionChangedEvent( contractOption.getContractId(), userId,
                2, contractOption ) );
    }

    /**
     * Реактивация тарифной опции.
     */
    public void reactivateOption( int userId, int cid, int contractOptionId )
        throws Exception
    {
        if( cid > 0 && contractOptionId > 0 )
        {
            TariffOptionDao tom = getTariffOptionDao();
            ContractTariffOptionDao ctom = getContractTariffOptionDao();
            TariffOptionActivateModeDao amm = new TariffOptionActivateModeDao( con );

            ContractTariffOption contractOption = ctom.get( contractOptionId );
            if( contractOption != null && contractOption.getContractId() == cid )
            {
                TariffOption option = tom.get( contractOption.getOptionId() );
                if( option != null )
                {
                    TariffOptionActivateMode mode = amm.get( contractOption.getActivatedMode() );
                    if( mode != null && mode.getOptionId() == contractOption.getOptionId() )
                    {
                        if( mode.getReactivationMode() == 1
                            && contractOption.getTimeTo() != null && contractOption.getDeactivatedTime() != null
                            && contractOption.getTimeTo().after( new Date() ) )
                        {
                            contractOption.setDeactivatedTime( null );
                            contractOption.setTimeTo( null );

                            // The same record is overwritten; no new record or charge is created.
                            ctom.update( contractOption );

                            EventProcessor ep = EventProcessor.getInstance();
                            ep.publishAfterCommit( new TariffOptionActivatedEvent( userId, contractOption, mode,
                                option, true ) );
                            ep.publishAfterCommit(
                                new ContractTariffOptionChangedEvent( contractOption.getContractId(), userId,
                                    3, contractOption ) );
                        }
                        else
                            throw new BGMessageException( "Реактивация данной опции не возможна!" );
                    }
                    else
                        throw new BGMessageException( "Не найден режим с кодом " + contractOption.getActivatedMode() + "." );
                }
                else
                    throw new BGMessageException( "Не найдена опция с кодом " + contractOption.getOptionId() + "." );
            }
            else
                throw new BGMessageException(
                    "Не найдена активированная опция с кодом " + contractOptionId + "." );
        }
        else
            throw new BGIllegalArgumentException();
    }

    /**
     * Built once per manager by getTieUtils and reused by every later activation, deactivation and
     * deletion on this instance.
     */
    private Tied.Utils<ContractTariffOption, TariffOption> tiedUtils = null;

    public Tied.Utils<ContractTariffOption, TariffOption> getTieUtils()
        throws Exception
    {
        if( tiedUtils != null )
            return tiedUtils;

        // The option map is a snapshot taken on the first call. Options added or changed later are
        // not seen by this manager's helper.
        final Map<Integer, TariffOption> map = Id.<TariffOption>newMap( getTariffOptionDao().list( (Date)null ) );
        return tiedUtils = new Tied.Utils<ContractTariffOption, TariffOption>(
            new Tied.TieResolver<ContractTariffOption, TariffOption>()
        {
            @Override
            public TariffOption resolve( ContractTariffOption t )
            {
                // A contract record resolves to its option through the option id. An id missing
                // from the snapshot gives null.
                return map.get( resolveId( t ) );
            }

            @Override
            public int resolveId( ContractTariffOption t )
            {
                return t.getOptionId();
            }

            @Override
            public TariffOption resolve( Integer id )
            {
                return map.get( id );
            }
        },
        new Ranger<ContractTariffOption, Date>()
        {
            @Override
            public Date getMaxValue( ContractTariffOption r )
            {
                // A missing end time makes the record's range unbounded above.
                if( r.getTimeTo() == null )
                    return null;

                // The upper bound is one second before the end time. For example, an end of
                // 15:00:00 gives 14:59:59, so a record starting at 15:00:00 does not overlap it.
                Calendar cal = TimeUtils.convertDateToCalendar( r.getTimeTo() );
                cal.add( Calendar.SECOND, -1 );

                return cal.getTime();
            }

            @Override
            public Date getMinValue( ContractTariffOption r )
            {
                return r.getTimeFrom();
            }
        } );
    }

    /**
     * Удаление опции
     */
    public void deleteOption( int userId, int contractId, int contractOptionId, boolean customer )
        throws Exception, BGMessageException
    {
        if( contractId > 0 && contractOptionId > 0 )
        {
            ContractTariffOptionDao contractTariffOptionDao = getContractTariffOptionDao();

            Date now = new Date();

            ContractTariffOption contractOption = contractTariffOptionDao.get( contractOptionId );
            if( contractOption != null && contractOption.getContractId() == contractId )
            {
                deleteOptionImpl( userId, contractId, contractOptionId, contractOption, contractTariffOptionDao,
                    now, customer );
            }
            else
                throw new BGMessageException(
                    "Не найдена активированная опция с кодом " + contractOptionId + "." );
        }
        else
            throw new BGIllegalArgumentException();
    }

    /**
     * Удаляет опцию, если она ещё не закрыта или ещё не начала действовать.
     */
    public boolean tryDeleteOption( int userId, int contractId, int contractOptionId, boolean customer )
        throws Exception, BGMessageException
    {
        if( contractId > 0 && contractOptionId > 0 )
        {
            ContractTariffOptionDao ctom = getContractTariffOptionDao();

            Date now = new Date();

            ContractTariffOption contractOption = ctom.get( contractOptionId );
            if( contractOption != null && contractOption.getContractId() == contractId )
            {
                // An open-ended record is always passed on, and deleteOptionImpl can still refuse
                // it for customers or by delete mode.
                if( contractOption.getTimeTo() == null )
                {
                    deleteOptionImpl( userId, contractId, contractOptionId, contractOption, ctom, now, customer );

                    return true;
                }
                else if( !now.before( contractOption.getTimeFrom() ) )
                {
                    return false;
                }

                deleteOptionImpl( userId, contractId, contractOptionId, contractOption, ctom, now, customer );

                return true;
            }

            return false;
        }
        else
            throw new BGIllegalArgumentException();
    }

    /**
     * Checks permissions by the mode's delete code, runs the dependency check as a removal,
     * deletes the record, and may delete the linked charge.
     */
    private void deleteOptionImpl( int userId, int contractId, int contractOptionId,
            ContractTariffOption contractOption, ContractTariffOptionDao contractTariffOptionDao, Date now,
            boolean customer )
        throws Exception, BGMessageException
    {
        TariffOptionDao tariffOptionDao = getTariffOptionDao();
        TariffOptionActivateModeDao tariffOptionActivateModeDao = new TariffOptionActivateModeDao( con );

        TariffOption option = tariffOptionDao.get( contractOption.getOptionId() );
        if( option == null )
            throw new BGMessageException(
                "Не найдена опция с кодом " + contractOption.getOptionId() + "." );

        TariffOptionActivateMode mode = tariffOptionActivateModeDao.get( contractOption.getActivatedMode() );

        if( mode == null || mode.getOptionId() != contractOption.getOptionId() )
            throw new BGMessageException( "Не найден режим с кодом " + contractOption.getActivatedMode() + "." );

        // Customers may cancel only under delete code 2, and only before the option starts. Other
        // callers may delete under code 1 or code 2 at any time.
        if( customer )
        {
            if( mode.getDeleteMode() == 2 )
            {
                if( !now.before( contractOption.getTimeFrom() ) )
                    throw new BGMessageException( "Отмена опции невозможна." );
            }
            else
                throw new BGMessageException( "Отмена опции невозможна." );
        }
        else
        {
            if( mode.getDeleteMode() != 1
                && mode.getDeleteMode() != 2 )
            {
                throw new BGMessageException( "Удаление опции запрещено." );
            }
        }

        Calendar calendar = new GregorianCalendar();
        try
        {
            calendar.setTime( now );
            calendar.set( Calendar.MILLISECOND, 0 );
            now = calendar.getTime();

            Date close = now;
            // The end time is set to now before the check, so the dependency helper sees the
            // record ending at this moment.
            contractOption.setTimeTo( close );

            getTieUtils().checkRemove( contractTariffOptionDao.list( contractId, null, false, false ),
                contractOption, Calendar.MILLISECOND );
        }
        catch( Tied.TieUnresolvedException ex )
        {
            processTieException( ex, contractId );
        }

        // The record is deleted from the database, but the in-memory object keeps its new times
        // for the queued events.
        contractOption.setDeactivatedTime( now );
        contractTariffOptionDao.delete( contractOption.getId() );

        EventProcessor eventProcessor = EventProcessor.getInstance();
        eventProcessor.publishAfterCommit(
            new TariffOptionDeactivatedEvent( userId, contractOption, mode, option ) );
        eventProcessor.publishAfterCommit(
            new ContractTariffOptionChangedEvent( contractOption.getContractId(), userId,
                4, contractOption ) );

        if( contractOption.getChargeId() > 0 )
        {
            // The charge is removed under delete-charge code 2 always, and under code 1 only if
            // the option has not started yet.
            if( mode.getDeleteChargeMode() == 2
                || ( mode.getDeleteChargeMode() == 1
                    && now.before( contractOption.getTimeFrom() ) ) )
            {
                try( BalanceUtils bu = new BalanceUtils( con ) )
                {
                    ChargeDao chargeDao = new ChargeDao( con );
                    Charge charge = chargeDao.get( contractOption.getChargeId() );
                    if( charge != null )
                    {
                        //Начисление по ссылке удалим, если такой плагин "Бонус" есть.
                        try
                        {
                            // When the class cannot be loaded or the call fails, the exception is
                            // caught and ignored, and the charge is still deleted below.
                            final Class<?> bonusDaoClass =
                                Class.forName( "ru.seltevo.bgbilling.plugins.bonus.server.dao.BonusDao" );

                            if( bonusDaoClass != null )
                            {
                                final Object bonusDao =
                                    bonusDaoClass.getConstructor( Connection.class ).newInstance( con );

                                final Method method =
                                    bonusDaoClass.getMethod( "deleteChargeAccordingToContractChargeId", int.class );

                                if( method != null )
                                {
                                    method.invoke( bonusDao, contractOption.getChargeId() );
                                }
                            }
                        }
                        catch( Exception e )
                        {
                        }

                        // After the charge is deleted, the in-memory record drops its link to it
                        // and its sum.
                        chargeDao.delete( charge.getId() );

                        contractOption.setChargeId( -1 );
                        contractOption.setSum( BigDecimal.ZERO );

                        // The balance is recalculated from the charge's own date, so the change
                        // reaches back to when the charge was made.
                        bu.updateBalance( charge.getDate(), contractId );

                        // The event carries the negated charge sum, the opposite of the amount
                        // reported on activation.
                        eventProcessor.publishAfterCommit( new ContractBalanceChangedEvent( contractId,
                            4, charge.getSum().negate() ) );
                    }
                }
            }
        }
    }
}
