/*
 * Base for payment-system web actions, holding the entered sum, its bounds and the customer
 * address. The constructor finds a per-module Constants class by reflection. Its static
 * <MODULE>_SUM_MIN and <MODULE>_SUM_MAX ints supply the default limits that payCheckSum applies
 * when module setup gives none. pay and autopayment perform only the shared entry steps: they
 * check that the module is connected to the contract and fill the logging context. autopaymentImpl
 * reads the requested mode and closes or reuses the current autopayment record. It fills the
 * record through the mode handlers, saves it, sends a mode-change event and calls the
 * autopaymentRegisterOrder and autopaymentRedirect hooks, which do nothing here.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import seltevo.billing.server.contract.bean.ContractModuleManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;

import org.apache.logging.log4j.ThreadContext;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractUtils;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.ContractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.AutopaymentModeEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.PeriodWithTime;

/**
 * Базовый класс действия для оплаты услуг.
 */
public abstract class AbstractPaymentAction
    extends AbstractAction
{
    /**
     * Stays null when the lookup in the constructor fails, because that failure is only logged.
     */
    private Class<?> constantsClass = null;

    /**
     * Сумма платежа.
     */
    protected BigDecimal sum = BigDecimal.ZERO;

    /**
     * Минимальная сумма платежа.
     */
    protected BigDecimal sumMin = BigDecimal.ZERO;

    /**
     * Максимальная сумма платежа.
     */
    protected BigDecimal sumMax = null;

    /**
     * Адрес абонента.
     */
    protected String customerAddress = null;

    /**
     * Создаёт действие для платежной системы.
     *
     * @param module - имя модуля
     */
    public AbstractPaymentAction( String module )
    {
        super( module );

        try
        {
            // The class name is built from the module name, so each payment module must ship
            // ru.seltevo.bgbilling.modules.<module>.server.bean.Constants.
            constantsClass = Class.forName( "ru.seltevo.bgbilling.modules." + module + ".server.bean.Constants" );
        }
        catch (Exception ex)
        {
            // The exception is swallowed, so the action is still created and only the limit lookup
            // in payCheckSum depends on this class.
            getLogger().error("Constants class for module \"{}\" not found", module);
        }
    }

    /**
     * Основная страница.
     */
    @Override
    @WebOperation(title = "Основная страница")
    public void execute() throws Exception
    {
        // execute is also reached from check and from payCheckSum on a bad sum, so those paths
        // render the same page with these parameters.
        setResultParam( "pageTitle", getPageTitle( 1, moduleName, moduleId ) );
        setResultParam( "jspPage", "include/payment.jsp" );

        // The request is forwarded to the module's payment include only when getBody=true;
        // otherwise just the result parameters are set.
        if ( req.getBoolean( "getBody", false ) )
            requestDispatcher( moduleName, "../include/payment" );
    }

    /**
     * Проверка статусов.
     */
    @WebOperation(title = "Проверка статусов")
    public void check()
        throws Exception
    {
        execute();
    }

    /**
     * Платеж.
     *
     */
    @WebOperation(title = "Платеж")
    public void pay() throws Exception
    {
        // The payment is refused unless the module is enabled on the contract; the message
        // exception ends the request before any data is written.
        if (!new ContractModuleManager(con).getContractModuleSet(contractId).contains(moduleId))
        {
            throw new BGMessageException("Оплата не доступна, модуль не подключен на договор.");
        }

        // подготовка для mdc
        ThreadContext.put( "componentName", moduleName );
        // These keys go into the log4j MDC, which ActionHandler clears with clearMap after the
        // operation, so they last only for this call.
        ThreadContext.put( "moduleId", String.valueOf( moduleId ) );
        ThreadContext.put( "contractId", String.valueOf( contractId ) );

        // The address is kept in the field so later steps of the same request can read it.
        customerAddress = req.get( "customerAddress" );

        // The address is saved under this module's id first.
        ContractUtils.saveCustomerAddress(con, moduleId, contractId, customerAddress);

        // адрес также сохраняется без привязки к модулю
        ContractUtils.saveCustomerAddress(con, 0, contractId, customerAddress);
    }

    /**
     * Проверка суммы.
     *
     */
    protected BigDecimal payCheckSum() throws Exception
    {
        // Constant names are derived from the module name, e.g. module "pay" reads PAY_SUM_MIN and
        // PAY_SUM_MAX.
        String prefixUpperCase = moduleName.toUpperCase();

        // Static fields are read with get(null) and cast to Integer, so they must be int-typed; a
        // missing field throws NoSuchFieldException to the caller.
        int defSumMin = (Integer) constantsClass.getDeclaredField(prefixUpperCase + "_SUM_MIN" ).get(null);
        int defSumMax = (Integer) constantsClass.getDeclaredField(prefixUpperCase + "_SUM_MAX" ).get(null);

        // The sum is rounded to two decimals half-even: 10.005 becomes 10.00 and 10.015 becomes
        // 10.02; a missing parameter becomes 0.00, which fails the check below.
        sum = req.getBigDecimal( "sum", BigDecimal.ZERO ).setScale( 2, RoundingMode.HALF_EVEN );
        // The setup keys "<module>.sum.min" and "<module>.sum.max" override the constants.
        sumMin = moduleSetup.getBigDecimal( moduleName + ".sum.min", new BigDecimal( defSumMin ) );
        sumMax = moduleSetup.getBigDecimal( moduleName + ".sum.max", new BigDecimal( defSumMax ) );

        // The sum must be positive and within inclusive bounds; with min 10 and max 15000, 10.00
        // and 15000.00 pass, 9.99 fails, and 0 fails even when min is 0.
        if ( sum.compareTo( BigDecimal.ZERO ) > 0 && sum.compareTo( sumMin ) >= 0 && sum.compareTo( sumMax ) <= 0 )
        {
            return sum;
        }

        String errorMessage = "Некорректно введена сумма!";
        // The error is put into the result first, so the page rendered by execute can show it
        // before the exception ends the operation.
        setResultParam( "errorMessage", errorMessage );

        execute();

        throw new BGMessageException( errorMessage );
    }

    /**
     * Автоплатеж
     */
    @WebOperation(title = "Автоплатеж")
    public void autopayment() throws Exception
    {
        // проверка доступности модуля
        if (!new ContractModuleManager(con).getContractModuleSet(contractId).contains(moduleId))
        {
            // This uses the same module-on-contract guard as pay, with its own message.
            throw new BGMessageException("Операция не доступна, модуль не подключен на договор.");
        }

        // подготовка для mdc
        ThreadContext.put( "componentName", moduleName );
        ThreadContext.put( "moduleId", String.valueOf( moduleId ) );
        ThreadContext.put( "contractId", String.valueOf( contractId ) );
    }

    /**
     * Автоплатеж
     */
    protected void autopaymentImpl( String prefix, AbstractAutopaymentManager autopaymentManager,
        Class<?> constantClass ) throws Exception
    {
        // Both the module setup flag (default false) and the contract-level flag must be on;
        // otherwise the method returns without changing anything.
        boolean autopaymentEnable = moduleSetup.getBoolean( prefix + ".autopayment.enable", false );

        // проверка на бизнес-логику
        if ( !autopaymentEnable || !ContractAutopaymentManager.isContractAutopaymentEnabled( con, moduleId, contractId ) )
            return;

        // A missing mode parameter reads as 0.
        int mode = req.getInt( "mode", 0 );

        // Only codes 0 to 3 proceed; any other value is ignored silently.
        if ( mode <= -1 || mode >= 4 )
            return;

        Autopayment autopayment = autopaymentManager.getCurrentAutopayment( contractId );

        if ( autopayment != null )
        {
            // если включён (не в статусе "выключен") - то выключить
            if ( autopayment.getMode() != AutopaymentMode.OFF )
            {
                // An active record is switched off first, even when the requested mode is the
                // same.
                autopaymentManager.autopaymentOff( autopayment );
            }

            // если режим в запросе изменился - текущая запись закрывается и создаётся новая
            if ( mode != autopayment.getMode().getCode() )
            {
                // When the mode changes, the old record's period is closed at the current time and
                // saved, and the null forces a new record below; when the mode is unchanged, the
                // old record is reused and rewritten.
                autopayment.getPeriod().setLocalDateTimeTo(LocalDateTime.now());
                autopaymentManager.updateAutopayment( autopayment );
                autopayment = null;
            }
        }

        if ( autopayment == null )
        {
            // A new record carries only the contract id; mode, sum and period are set by the
            // branches below.
            autopayment = Autopayment.builder()
                .setContractId( contractId )
                .build();
        }

        // для записи события об изменении режима автоплатежа
        AutopaymentModeEvent autopaymentModeEvent = new AutopaymentModeEvent(
            contractId, moduleId, AutopaymentMode.OFF );

        // параметры автоплатежа
        Preferences modeDataMap = autopayment.getModeData() != null
            ? new Preferences( autopayment.getModeData(), "\n" )
            : new Preferences();

        // The event starts as OFF, so an OFF request sends OFF without setting the event mode.
        if ( mode == AutopaymentMode.OFF.getCode() )
        {
            // Turning off zeroes the sum, opens an unbounded period from now and drops the access
            // token; the order and address steps of the else branch are skipped.
            autopayment.setMode( AutopaymentMode.OFF );
            autopayment.setSum( BigDecimal.ZERO );
            autopayment.setPeriod( new PeriodWithTime( LocalDateTime.now(), null ) );
            autopayment.setAccessToken( null );
        }
        else
        {
            String prefixUpperCase = prefix.toUpperCase();

            // Each mode handler fills the record and modeDataMap, and the event mode is then set
            // to match.
            if ( mode == AutopaymentMode.WEEK.getCode() )
            {
                autopaymentWeek( prefixUpperCase, modeDataMap, autopayment, constantClass );
                autopaymentModeEvent.setAutopaymentMode( AutopaymentMode.WEEK );
            }
            else if ( mode == AutopaymentMode.MONTH.getCode() )
            {
                autopaymentMonth( prefixUpperCase, modeDataMap, autopayment, constantClass );
                autopaymentModeEvent.setAutopaymentMode( AutopaymentMode.MONTH );
            }
            else if ( mode == AutopaymentMode.AUTO.getCode() )
            {
                autopaymentAuto( prefixUpperCase, modeDataMap, autopayment, constantClass );
                autopaymentModeEvent.setAutopaymentMode( AutopaymentMode.AUTO );
            }

            // The address is saved under this module's id and the returned value is handed to the
            // order hook.
            String customerAddress = ContractUtils.saveCustomerAddress(con, moduleId, contractId, req.get( "customerAddress" ));

            // The hook gets the sum as set by the mode handler just run.
            autopaymentRegisterOrder( autopayment.getSum(), customerAddress );
        }

        // The mode data, possibly changed by the handler, is written back into the record before
        // the single save, which covers both new and reused records.
        autopayment.setModeData( modeDataMap.toString() );
        autopaymentManager.updateAutopayment( autopayment );

        // отправка события об изменении режима автоплатежа
        EventProcessor.getInstance().request( autopaymentModeEvent );

        // The redirect flag is true only when the resulting mode is not OFF.
        autopaymentRedirect( autopayment.getMode().getCode() != AutopaymentMode.OFF.getCode() );
    }

    /**
     * Регистрация заказа на автоплатеж.
     *
     */
    protected void autopaymentRegisterOrder( BigDecimal sum, String customerAddress ) throws Exception
    {
    }

    /**
     * Перенаправление после изменения автоплатежа.
     */
    protected void autopaymentRedirect( boolean redirect ) throws Exception
    {
    }
}
