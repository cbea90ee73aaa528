/*
 * Reacts to contract status changes, convergent-balance changes, payments, payment deletions,
 * charges and limit changes by telling the contract's modules to lock or unlock their services.
 * The constructor turns on convergent-balance event generation and subscribes this single listener
 * to all six event types. notify locks the contract runtime and takes the contract's modules in
 * processing order. It routes status events to processStatus and every other event to
 * processBalance, repeating the balance step for each dependent sub-contract before committing.
 * processBalance derives balance, saldo and limit, then chooses credit activation, unlock,
 * immediate unlock or immediate lock; activation rewrites status records according to setup keys.
 */
package ru.seltevo.bgbilling.kernel.event.processors;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalanceManager;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ConvergenceBalanceEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentDeletedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/*
 * Обработка событий связанных со сменой конвергентного баланса, платежами, начислениями, изменением лимита
 * или статуса договора
 */
class BalanceEventProcessor extends BGLogger implements EventListener<Event>
{
    /**
     * Server configuration, read on every credit-activation attempt for the do.not.open.* and
     * credit.contract.* keys.
     */
    private final DefaultServerSetup setup;
    private final StatusCache statusCache = StatusCache.getInstance();
    private final ModuleCache moduleCache = ModuleCache.getInstance();

    /**
     * processBalance chooses the value and lockUnlock acts on it. Unlock and UnlockNow release
     * only modules active in the runtime status. LockNow locks every module whatever its status.
     */
    private enum ActionType
    {
        Unlock,
        UnlockNow,
        LockNow;
    }

    public BalanceEventProcessor( final Setup setup ) throws BGException
    {
        this.setup = setup;

        // Result discarded; the runtime map singleton is obtained before the listeners below are
        // registered.
        ContractRuntimeMap.getInstance();

        // запускаем поддержку создания объекта конвергентного баланса
        ConvergenceBalanceManager.setGenerateConvergenceBalanceEvents( true );
        // The generation flag is set before the manager instance is obtained.
        ConvergenceBalanceManager.getInstance();

        EventProcessor eventProcessor = EventProcessor.getInstance();
        // One instance listens to all six types, and notify tells them apart with instanceof.
        eventProcessor.addListener( this, ContractStatusChangedEvent.class );
        eventProcessor.addListener( this, ConvergenceBalanceEvent.class );
        eventProcessor.addListener( this, PaymentEvent.class );
        eventProcessor.addListener( this, PaymentDeletedEvent.class );
        eventProcessor.addListener( this, ChargeEvent.class );
        eventProcessor.addListener( this, LimitChangedEvent.class );
    }

    /**
     * Событие наступило
     */
    @Override
    public void notify( final Event event, final EventListenerContext ctx ) throws BGException
    {
        int contractId = event.getContractId();
        getLogger().info( "Process event " + "contractId:" + contractId + "; event:" + event.toString() );
        try
        {
            ConnectionSet connectionSet = ctx.getConnectionSet();

            ContractRuntimeMap contractRuntimeMap = ContractRuntimeMap.getInstance();
            // The runtime is looked up through this listener context's connection set, the same
            // set the later steps use.
            ContractRuntime contractRuntime = contractRuntimeMap.getContractRuntime( connectionSet, contractId );

            // The parent runtime stays locked for the whole pass, sub-contracts included. The
            // finally block releases it even when processing throws.
            contractRuntime.lock();
            try
            {
                Set<Integer> moduleSet = contractRuntime.getModuleIds();
                // Modules come back in processing order, which is the order in which lock and
                // unlock calls reach them.
                List<BGModule> moduleEventList = moduleCache.getModulesListProcessSorted( moduleSet );

                // Status events skip the sub-contract loop; only balance-type events are applied
                // to dependent sub-contracts.
                if( event instanceof ContractStatusChangedEvent )
                {
                    processStatus( (ContractStatusChangedEvent)event, ctx, connectionSet, moduleEventList, contractId, contractRuntime );
                }
                else
                {
                    processBalance( event, ctx, connectionSet, moduleEventList, contractId, contractRuntime );

                    // Only the parent runtime is locked here. Each dependent sub-contract gets its
                    // own runtime and module list, and the same event is applied to it. A null
                    // array means there are none.
                    int[] dependSubContractsIds = contractRuntime.getDependSubContractIds();
                    if( dependSubContractsIds != null )
                    {
                        int size = dependSubContractsIds.length;
                        for( int i = 0; i < size; i++ )
                        {
                            int subContractId = dependSubContractsIds[i];
                            getLogger().info( "Processing balance event for depend sub contract " + subContractId );

                            ContractRuntime subContractRuntime = contractRuntimeMap.getContractRuntime( connectionSet, subContractId );

                            moduleSet = subContractRuntime.getModuleIds();
                            moduleEventList = moduleCache.getModulesListProcessSorted( moduleSet );

                            processBalance( event, ctx, connectionSet, moduleEventList, subContractId, subContractRuntime );
                        }
                    }
                }

                // Reached only after the parent and every sub-contract are processed; an exception
                // before this line skips the commit.
                ctx.commit();
            }
            finally
            {
                contractRuntime.unlock();
            }
        }
        catch( Exception ex )
        {
            // Errors are logged and not rethrown, so notify returns normally to the event
            // processor.
            logError( ex );
        }
    }

    private void processStatus( final ContractStatusChangedEvent event, final EventListenerContext ctx, final ConnectionSet connectionSet,
            final List<BGModule> moduleEventList, final int contractId, final ContractRuntime contractRuntime )
            throws BGException
    {
        // The balance is evaluated at the current moment.
        ConvergenceBalance balance = ConvergenceBalanceManager.getInstance().getBalance( connectionSet, contractId, System.currentTimeMillis() );

        // true here means the balance permits unlocking; false leaves active modules untouched in
        // the loop below.
        boolean balanceOk = balance.isBalanceExceedsLimit();

        ContractStatus status = event.getStatus();
        int statusCode = status.getStatus();

        // The runtime status is updated before the loop, so later lockUnlock checks on this
        // runtime read the new code.
        contractRuntime.setStatus( statusCode );

        for( BGModule module : moduleEventList )
        {
            // A module active in the new status is unlocked only when the balance is ok; with a
            // bad balance it is left as it is. A module not active in the new status is locked
            // whatever the balance.
            if( statusCache.isModuleActiveStatus( module.getId(), statusCode ) )
            {
                if( balanceOk )
                {
                    // приложение в статусе ACTIVE и баланс в норме - нужно отключить блокировку

                    ApplicationModule applicationModule = moduleCache.getApplicationModule( module.getName() );
                    if( applicationModule != null )
                    {
                        moduleCache.getApplicationModule( module.getName() ).unlockService(
                                connectionSet.getConnection(), module.getId(), contractRuntime, balance.getBalance(), balance.getLimit(), false );
                    }
                    else
                    {
                        getLogger().error( "moduleCache.getApplicationModule( \"{}\" ) = null", module.getName() );
                    }
                }
            }
            else
            {
                // информация о статусе изменилась и новый статус предполагает блокировку услуги

                // сообщаем в модуль что услуга будет выключена
                ApplicationModule applicationModule = moduleCache.getApplicationModule( module.getName() );
                if( applicationModule != null )
                {
                    // Passes false in the same position where lockUnlock passes its lightweight
                    // flag.
                    applicationModule.lockService( connectionSet.getConnection(), module.getId(),
                            contractRuntime, balance.getBalance(), balance.getLimit(), false );
                }
                else
                {
                    getLogger().error( "moduleCache.getApplicationModule( \"{}\" ) = null", module.getName() );
                }
            }
        }
    }

    private void processBalance( final Event event, final EventListenerContext ctx, final ConnectionSet connectionSet,
            final List<BGModule> moduleEventList, final int contractId, final ContractRuntime contractRuntime )
            throws Exception
    {
        // Convergent-balance events take values from ConvergenceBalance and use the runtime's
        // cached status with lightweight true. Every other event reads the stored monthly balance
        // and the contract's own status with lightweight false.
        if( event instanceof ConvergenceBalanceEvent )
        {
            ConvergenceBalance convergenceBalance =
                    ConvergenceBalanceManager.getInstance().getBalance( connectionSet, contractId, System.currentTimeMillis() );

            BigDecimal saldo = convergenceBalance.getSaldo();
            boolean balanceOk = convergenceBalance.isBalanceExceedsLimit();

            processBalance( connectionSet, contractRuntime, contractRuntime.getStatus(), balanceOk,
                    convergenceBalance.getBalance(), saldo, convergenceBalance.getLimit(), moduleEventList, true );
        }
        else
        {
            try( BalanceDao balanceDao = new BalanceDao( ctx.getConnection() ) )
            {
                // остальные события обрабатываются по балансу договора за текущий месяц

                ContractManager contractManager = new ContractManager( connectionSet.getConnection() );
                // The contract is loaded to get its status, balance limit and, for dependent
                // contracts, the parent id.
                Contract contract = contractManager.getContractById( contractId );

                Calendar calendar = new GregorianCalendar();
                int yy = calendar.get( Calendar.YEAR );
                // месяцы начинаются с нуля
                int mm = calendar.get( Calendar.MONTH ) + 1;

                // для зависимого договора берётся баланс родительского
                ContractBalance balance =
                        contract.isDependSub()
                                ? balanceDao.getContractBalance( contract.getSuperId(), yy, mm )
                                : balanceDao.getContractBalance( contractId, yy, mm );

                BigDecimal balanceValue = balance.toBalance();
                // balanceOk means balance >= limit. For example, balance -50 with limit -100 gives
                // compareTo 1, which is ok; balance -150 gives -1, which is not.
                boolean balanceOk = balanceValue.compareTo( contract.getBalanceLimit() ) >= 0;
                // The record's saldo is used only when the record is for the current year and
                // month. If the record is for another month, saldoValue equals balanceValue.
                BigDecimal saldoValue = balance.getYear() == yy && balance.getMonth() == mm
                                            ? balance.toSaldo()
                                            : balanceValue;

                processBalance( connectionSet, contractRuntime, contract.getStatus(), balanceOk, balanceValue,
                        saldoValue, contract.getBalanceLimit(), moduleEventList, false );
            }
        }
    }

    private void processBalance( final ConnectionSet connectionSet, final ContractRuntime contractRuntime, final int currentStatus,
            boolean balanceOk, BigDecimal balance, BigDecimal saldo, BigDecimal limit, List<BGModule> moduleEventList, boolean lightweight )
            throws SQLException, BGException
    {
        // Three outcomes. An ok balance with balance mode 0 (credit) tries activation and falls
        // back to an immediate unlock. An ok balance in any other mode gives a plain Unlock. A
        // balance below the limit gives LockNow.
        if( balanceOk )
        {
            // кредит
            if( contractRuntime.getBalanceMode() == 0 )
            {
                getLogger().debug( "Try to activate credit contract by balance." );
                // пробуем активировать кредитный договор
                if( !activateCreditContract( connectionSet, contractRuntime, currentStatus, saldo ) )
                {
                    // активация не удалась - снимаем блокировки с услуг
                    getLogger().debug( "Unlocking credit contract with now unlock." );
                    // Runs only when activation wrote no new status; after a successful activation
                    // no module is called from here.
                    lockUnlock( ActionType.UnlockNow, moduleEventList, connectionSet.getConnection(), contractRuntime,
                            balance, limit, lightweight );
                }
            }
            else // дебет
            {
                getLogger().debug( "Activating debet contract by balance." );
                lockUnlock( ActionType.Unlock, moduleEventList, connectionSet.getConnection(), contractRuntime,
                        balance, limit, lightweight );
            }
        }
        else
        {
            // блокируем услуги немедленно
            getLogger().debug( "Locking service in modules with now lock" );
            lockUnlock( ActionType.LockNow, moduleEventList, connectionSet.getConnection(), contractRuntime,
                    balance, limit, lightweight );
        }
    }

    /**
     * Проходим по всем модулям для которых есть событие, и обрабатываем их
     */
    private void lockUnlock( ActionType mode, List<BGModule> moduleList, Connection con,
            ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight )
            throws BGException
    {
        // A module with no ApplicationModule is logged and skipped, and the loop continues with
        // the rest.
        for( BGModule module : moduleList )
        {
            ApplicationModule applicationModule = moduleCache.getApplicationModule( module.getName() );
            if( applicationModule == null )
            {
                getLogger().error( "Can't find application module: " + module.getName() );
                continue;
            }

            // Unlock and UnlockNow differ only in calling unlockService or unlockServiceNow; both
            // first check that the module is active in the runtime status.
            if( mode == ActionType.Unlock )
            {
                // приложение активно и баланс в норме - нужно отключить блокировку
                if( statusCache.isModuleActiveStatus( module.getId(), contractRuntime.getStatus() ) )
                {
                    applicationModule.unlockService( con, module.getId(), contractRuntime, balance, limit, lightweight );
                }

                // здесь мы не совершаем действий по блокировке услуг, т.к. включение баланса ни как не должно закрывать услуги
            }
            else if( mode == ActionType.UnlockNow )
            {
                // приложение активно и баланс в норме - нужно отключить блокировку
                if( statusCache.isModuleActiveStatus( module.getId(), contractRuntime.getStatus() ) )
                {
                    applicationModule.unlockServiceNow( con, module.getId(), contractRuntime, balance, limit, lightweight );
                }

                // здесь мы не совершаем действий по блокировке услуг, т.к. включение баланса ни как не должно закрывать услуги
            }
            else if( mode == ActionType.LockNow )
            {
                // баланс ниже лимита - блокируем услугу немедленно
                applicationModule.lockServiceNow( con, module.getId(), contractRuntime, balance, limit, lightweight );
            }
        }
    }

    /**
     * Пытается активировать кредитный договор.
     *
     * @return true - если удалось активировать договор
     */
    private boolean activateCreditContract( ConnectionSet connectionSet,
            ContractRuntime contractRuntime, final int currentStatus, final BigDecimal saldo ) throws SQLException, BGException
    {
        // Returns true only when a new active status was written from an openable status.
        // Rewriting future statuses for an already active contract still returns false.
        boolean wasActivate = false;

        // Any value other than "0" disables activation on payment entirely.
        if( !setup.get( "do.not.open.contract.on.payment", "0" ).equals( "0" ) )
        {
            return wasActivate;
        }

        String doNotOpenGroupsOnPayment = setup.get( "do.not.open.groups.on.payment", null );
        if( doNotOpenGroupsOnPayment != null )
        {
            // The configured group list becomes a bit mask; any bit shared with the contract's
            // groups blocks activation.
            long groups = Utils.enumToMask( doNotOpenGroupsOnPayment );
            if( ( contractRuntime.getContractGroups() & groups ) != 0 )
            {
                return wasActivate;
            }
        }

        // Defaults: active status 0, statuses 2 and 3 may be opened by payment, and a future
        // status 2 may be overridden to active.
        int creditActiveStatus = setup.getInt( "credit.contract.active.status", 0 );
        Set<Integer> creditMayByOpenStatus = Utils.toIntegerSet( setup.get( "credit.contract.open.by.payment.status", "2,3" ) );
        Set<Integer> overrideToActiveFutureStatus
                = Utils.toIntegerSet( setup.get( "credit.contract.override.future.to.active.status", "2" ) );

        Calendar date = new GregorianCalendar();

        // compareTo > -1 means saldo >= 0. A saldo of 0 passes; -0.01 does not.
        if( saldo.compareTo( BigDecimal.ZERO ) > -1 )
        {
            try
            {
                ContractStatusDao contractStatusDao = new ContractStatusDao( connectionSet.getConnection() );
                // From an openable status, a new status record with the active code is written
                // starting now.
                if( creditMayByOpenStatus.contains( currentStatus ) )
                {
                    ContractStatus contractStatus = ContractStatus.builder()
                                                                  .setDateFrom( date.getTime() )
                                                                  .setStatus( creditActiveStatus )
                                                                  .setContractId( contractRuntime.contractId )
                                                                  .build();
                    contractStatusDao.changeStatus( contractStatus, 0 );

                    wasActivate = true;
                }
                else if( currentStatus == creditActiveStatus )
                {
                    // The contract is already active. Each status record after now whose code is
                    // in the override set is rewritten to the active code with a server comment,
                    // so a scheduled status 2 becomes creditActiveStatus.
                    List<ContractStatus> statusList = contractStatusDao.getStatusListAfterDate( contractRuntime.contractId, date );
                    for( ContractStatus status : statusList )
                    {

                        if( overrideToActiveFutureStatus.contains( status.getStatus() ) )
                        {
                            status.setStatus( creditActiveStatus );
                            status.setComment( "Статус установлен сервером" );
                            contractStatusDao.changeStatus( status, 0 );
                        }
                    }
                }
            }
            catch( Exception ex )
            {
                // Any failure while reading or changing statuses is rethrown wrapped in
                // BGException.
                throw new BGException( ex );
            }
        }
        return wasActivate;
    }
}
