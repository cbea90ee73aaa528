/*
 * Serves a contract's tariff options in the web cabinet: it lists current and available options,
 * and it activates, deactivates, cancels and reactivates them and shows their history. Each
 * operation reads request parameters, calls TariffOptionService or the DAOs on the action's
 * connection, sets result parameters and dispatches to a template or to the shared popup message.
 * Both list and available get their options from availableOptions, which also publishes a map from
 * contract option id to its activated mode. When the bonus plugin is loaded, activation first asks
 * it whether bonuses must or may pay for the option. If so, activation forwards to the bonus
 * payment operation instead of activating. Activation holds the contract runtime lock around the
 * service call and the commit.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import seltevo.billing.server.ActionResultContentType;

import jakarta.annotation.Resource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebAction;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionMessage;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionDao;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

@WebAction( title = "Тарифные опции")
public class ActionTariffOption
    extends AbstractAction
{
    /**
     * Injected service behind every activation, listing, deactivation and history call in this
     * action.
     */
    @Resource
    private TariffOptionService tariffOptionService;

    public ActionTariffOption()
    {
        super( "contract" );
    }

    @WebOperation( title = "Основная страница")
    @Override
    public void execute()
        throws BGException
    {
        setResultParam( "jspPage", "contract/tariff_option.jsp" );
        // Without getBody=true only the JSP page name is returned, and the body template is
        // rendered only when the caller asks for it.
        if( req.getBoolean( "getBody", false ) )
        {
            requestDispatcher( moduleName, "../contract/tariff_option");
        }
    }

    @WebOperation( title = "Текущие")
    public void list()
        throws Exception
    {
        // A -1 default means nothing was chosen; the value is settled below against the available
        // options.
        int optionId = req.getInt( "option_id", -1 );
        int modeId = req.getInt( "mode_id", -1 );
        setResultParam( "option_id", optionId );
        setResultParam( "mode_id", modeId );

        Date now = new Date();

        TariffOptionDao tariffOptionDao = new TariffOptionDao( con );
        ContractTariffOptionDao contractTariffOptionDao = new ContractTariffOptionDao( con );

        List<ContractTariffOption> currentContractOptionList = contractTariffOptionDao.list( contractId, now );

        List<TariffOption> availableOptions = availableOptions( now, currentContractOptionList );

        // With no available options both ids become 0, so no available_modes parameter is set at
        // all.
        if( availableOptions.size() == 0 )
        {
            optionId = modeId = 0;
        }
        else if( optionId <= 0 )
        {
            // With no explicit choice the first available option is preselected. For example, with
            // no option_id and available ids [7, 9], optionId becomes 7 and the modes of option 7
            // are published.
            optionId = availableOptions.get( 0 ).getId();
        }

        if( optionId > 0 )
        {
            // The loop does not break, so if ids repeat, the modes of the last match are the ones
            // published.
            for( TariffOption option : availableOptions )
            {
                if( option.getId() == optionId )
                {
                    setResultParam( "available_modes", option.getActivateModeList() );
                }
            }
        }
        setResultParam( "availableTariffOptions", availableOptions );

        // Keyed by contract option id, this holds entries from the current list whose start time
        // is still after now, so the page can tell scheduled options from running ones.
        Map<Integer, ContractTariffOption> futureOptions = new HashMap<>();
        for( ContractTariffOption option : currentContractOptionList )
        {
            if( now.before( option.getTimeFrom() ) )
            {
                futureOptions.put( option.getId(), option );
            }
        }

        // Collects the ids of the contract's tariff options flagged hideForWeb, so the current
        // list below can drop them; futureOptions is built from the unfiltered list.
        Set<Integer> tariffOptions = tariffOptionDao.list(
            currentContractOptionList.stream()
                .map( contractOption -> contractOption.getOptionId() )
                .toList()
        )
            .stream()
            .filter( tariffOption -> tariffOption.isHideForWeb() )
            .map( tariffOption -> tariffOption.getId() )
            .collect( Collectors.toSet() );

        setResultParam(
            "currentTariffOptions",
            currentContractOptionList.stream()
                .filter( contractOption -> !tariffOptions.contains( contractOption.getOptionId() ) )
                .toList()
        );
        setResultParam( "futureOptions", futureOptions );

        requestDispatcher( moduleName, "tariff_option_list" );
    }

    @WebOperation( title = "Активация")
    public void activate()
        throws Exception
    {
        int tariffOptionId = req.getInt( "tariffOptionId", -1 );
        int tariffOptionModeId = req.getInt( "tariffOptionModeId", -1 );

        // The message starts with the success text; each failure path replaces it with setError
        // and switches the follow-up operation to "available".
        ActionMessage message = new ActionMessage( "tariffOptionRoot", "list", "tariffOptionQuery", "Опция активирована" );

        // Both ids must be positive; a missing parameter defaults to -1 and ends in the error
        // branch below.
        if( tariffOptionId > 0 && tariffOptionModeId > 0 )
        {
            // Bonus rules are checked only while the bonus plugin is loaded; otherwise activation
            // proceeds directly.
            if( BGPluginManagerServer.getManager().getPlugin( "ru.seltevo.bgbilling.plugins.bonus" ) != null )
            {
                if( isPayOnlyBonus( tariffOptionModeId, tariffOptionId ) )
                {
                    // A bonus-only option requested with a redirect parameter is refused outright,
                    // without checking the balance.
                    if( req.get( "redirect") != null )
                    {
                        throw new BGMessageException( "Оплатить данную тарифную опцию можно было только бонусами." );
                    }
                    TariffOptionActivateMode mode = tariffOptionService.tariffOptionActivateModeGet( tariffOptionId, tariffOptionModeId );
                    BigDecimal sum = bonusSummaMax( mode.getChargeSumma() );
                    // Forwards only if the plugin allows bonus payment and the bonus amount covers
                    // the charge. For example, with a charge of 100, a sum of 100 forwards, while
                    // a sum of 80 throws the message quoting both amounts.
                    if( isPayBonus( tariffOptionModeId, tariffOptionId ) && sum.compareTo( mode.getChargeSumma() ) >= 0 )
                    {
                        redirectToBonus( tariffOptionModeId, tariffOptionId );
                        return;
                    }
                    throw new BGMessageException( "Данную тарифную опцию можно активировать только бонусами, но у вас их недостаточно. У вас - "
                        + Utils.formatCost( sum ) + ", необходимо - " + Utils.formatCost( mode.getChargeSumma() ) + "." );
                }
                // An option that is not bonus-only but may be paid with bonuses is forwarded to
                // the bonus flow once; with a redirect parameter it falls through to normal
                // activation.
                if( isPayBonus( tariffOptionModeId, tariffOptionId ) && req.get( "redirect") == null )
                {
                    redirectToBonus( tariffOptionModeId, tariffOptionId );
                    return;
                }
            }

            ContractRuntime contractRuntime = ContractRuntimeMap.getInstance().getContractRuntime( context.getConnectionSet(), Integer.valueOf( contractId ) );
            // The lock is taken before the try, and the finally unlocks it on success and on
            // failure alike.
            contractRuntime.lock(); // блокировка контракта на время активации

            try
            {
                ContractTariffOptionData optionActivate = new ContractTariffOptionData();
                optionActivate.setContractId( contractId );
                optionActivate.setOptionId( tariffOptionId );
                optionActivate.setModeId( tariffOptionModeId );
                optionActivate.setWeb( true );

                tariffOptionService.contractTariffOptionActivate( optionActivate );

                // The commit runs inside the lock, so the activation is stored before another
                // operation can lock this contract.
                context.commit();

                message.setTabClick( "tariffOptionTab1" );
            }
            catch( Exception ex )
            {
                message.setError( "Опция не активирована <br>[" + ex.getLocalizedMessage() + "]" );
                message.setOperation( "available" );
            }
            finally
            {
                contractRuntime.unlock();
            }
        }
        else
        {
            message.setError( "Тарифная опция или режим активации не найден" );
            message.setOperation( "available" );
        }

        setResultParam( "message", message );
        // Every activation outcome that does not forward or throw is rendered through the same
        // popup template.
        requestDispatcher( "include", "popup_message" );
    }

    @WebOperation( title = "Доступные опции")
    public void available()
        throws Exception
    {
        Date today = new Date();

        ContractTariffOptionDao contractTariffOptionDao = new ContractTariffOptionDao( con );

        List<ContractTariffOption> currentContractOptionList = contractTariffOptionDao.list( contractId, today );
        // Besides availableList, the call also sets optionActivateModeMap as a side effect.
        setResultParam( "availableList", availableOptions( today, currentContractOptionList ) );
        requestDispatcher( moduleName, "tariff_option_available" );
    }

    private List<TariffOption> availableOptions( Date today, List<ContractTariffOption> currentContractOptionList )
        throws Exception
    {
        // The tariffOption key wins; allow.parallel.option.activate serves only as its default,
        // and with both absent the result is false.
        boolean dontCheckOnActivateAlreadyActivated = setup.getBoolean( "tariffOption.dontCheckOnActivateAlreadyActivated", setup.getBoolean( "allow.parallel.option.activate", false ) );
        // When the check is disabled, the service receives an empty list instead of the contract's
        // current options.
        List<TariffOption> options = tariffOptionService.tariffOptionListAvailable( contractId, today, dontCheckOnActivateAlreadyActivated ? new ArrayList<>() : currentContractOptionList, false, true );
        List<TariffOption> availableOptions = new ArrayList<TariffOption>();
        // Only enabled options are returned to callers.
        for( TariffOption option : options )
        {
            if( option.isEnable() )
            {
                availableOptions.add( option );
            }
        }

        Map<Integer, TariffOption> tariffOptionMap = new HashMap<>();
        Map<Integer, TariffOptionActivateMode> optionActivateModeMap = new HashMap<>();

        // The lookup map holds every option the service returned, disabled ones included, so modes
        // of disabled options can still be resolved.
        options.forEach( o -> tariffOptionMap.put( o.getId(), o ) );

        for( ContractTariffOption contractTariffOption : currentContractOptionList )
        {
            for( TariffOptionActivateMode tariffOptionActivateMode : tariffOptionMap.get( contractTariffOption.getOptionId() ).getActivateModeList() )
            {
                // Takes the first mode whose id equals the contract option's activated mode; a
                // contract option with no matching mode gets no entry.
                if( tariffOptionActivateMode.getId() == contractTariffOption.getActivatedMode() )
                {
                    optionActivateModeMap.put( contractTariffOption.getId(), tariffOptionActivateMode );
                    break;
                }
            }
        }

        setResultParam( "optionActivateModeMap", optionActivateModeMap );

        return availableOptions;
    }

    @WebOperation( title = "Деактивация")
    public void deactivate()
        throws BGException
    {
        // Unlike activate, this takes no lock and does not check the id; a missing tariffOptionId
        // is passed to the service as -1.
        ActionMessage message = new ActionMessage( "tariffOptionRoot", "list", "tariffOptionQuery", "Опция деактивирована" );

        try
        {
            tariffOptionService.contractTariffOptionDeactivate( contractId, req.getInt( "tariffOptionId", -1 ) );
        }
        catch( Exception ex )
        {
            // The exception text is embedded inside HTML markup in the error message.
            message.setError( "Опция не деактивирована<br>[" + ex.getLocalizedMessage() + "]" );
        }

        setResultParam( "message", message );
        requestDispatcher( "include", "popup_message" );
    }

    @WebOperation( title = "Отмена")
    public void delete()
        throws BGException
    {
        ActionMessage message = new ActionMessage( "tariffOptionRoot", "list", "tariffOptionQuery", "Опция отменена" );

        try
        {
            tariffOptionService.contractTariffOptionDelete( contractId, req.getInt( "tariffOptionId", -1 ), true );
        }
        catch( Exception ex )
        {
            message.setError( "Опция не отменена<br>[" + ex.getLocalizedMessage() + "]" );
        }

        setResultParam( "message", message );
        requestDispatcher( "include", "popup_message" );
    }

    @WebOperation( title = "Реактивация")
    public void reactivate()
        throws BGException
    {
        ActionMessage message = new ActionMessage( "tariffOptionRoot", "list", "tariffOptionQuery", "Опция реактивирована" );

        try
        {
            // Same pattern as deactivate: any exception from the service becomes the popup's error
            // text.
            tariffOptionService.contractTariffOptionReactivate( contractId, req.getInt( "tariffOptionId", -1 ) );
        }
        catch( Exception ex )
        {
            message.setError( "Опция не реактивирована<br>[" + ex.getLocalizedMessage() + "]" );
        }

        setResultParam( "message", message );
        requestDispatcher( "include", "popup_message" );
    }

    @WebOperation( title = "История")
    public void history()
        throws Exception
    {
        // Without a date parameter the history is taken as of the current moment.
        Date date = req.getDateTime( "date", new Date() );

        setResultParam( "tariffOptions", tariffOptionService.contractTariffOptionHistory( contractId, date, true ) );

        requestDispatcher( moduleName, "tariff_option_history" );
    }

    private boolean isPayBonus( int modeId, int optionId )
        throws Exception
    {
        // Passes the option's modes valid now, along with contract, mode and option ids, to the
        // bonus plugin's cross-component query.
        List<TariffOptionActivateMode> listMode = tariffOptionService.tariffOptionActivateModeList( optionId, new Date() );

        Map<String, Object> result = EventProcessor.getInstance().doCrossComponentQuery(
            "ru.seltevo.bgbilling.plugins.bonus", 0, "isPayBonus", contractId, listMode, modeId, optionId );

        // The answer is read under the plugin's key; a missing key gives "false", and any value
        // other than a case-insensitive "true" yields false.
        return Boolean.valueOf( String.valueOf( result.getOrDefault( "ru.seltevo.bgbilling.plugins.bonus", "false" ) ) );
    }

    private BigDecimal bonusSummaMax( BigDecimal modeChargeSumma )
        throws Exception
    {
        Map<String, Object> result = EventProcessor.getInstance().doCrossComponentQuery( "ru.seltevo.bgbilling.plugins.bonus", 0, "bonusSummaMax", contractId, 0, modeChargeSumma, false );
        // A missing answer yields zero; a value whose string form is not numeric makes the
        // BigDecimal constructor throw NumberFormatException.
        return new BigDecimal( String.valueOf( result.getOrDefault( "ru.seltevo.bgbilling.plugins.bonus", "0" ) ) );
    }

    private boolean isPayOnlyBonus( int modeId, int optionId )
        throws BGException
    {
        Preferences setup = BGPluginManagerServer.getManager().getPlugin( "ru.seltevo.bgbilling.plugins.bonus" ).getSetup();
        // The mode id plays no part here, so a listed option is bonus-only in every mode. For
        // example, if the setting lists 3 and 5, optionId 5 returns true; entries that fail to
        // parse become -1 and never match a positive id.
        List<String> list = Utils.toList( setup.get( "tariffOptionsPaymentOnlyWithBonuses") );
        for( String optionIdString : list )
        {
            if( Utils.parseInt( optionIdString, -1 ) == optionId )
            {
                return true;
            }
        }
        return false;
    }

    private void redirectToBonus( int modeId, int optionId )
        throws Exception
    {
        Preferences setup = BGPluginManagerServer.getManager().getPlugin( "ru.seltevo.bgbilling.plugins.bonus" ).getSetup();
        String uri = setup.get( "redirectUrl");
        if( uri == null )
            uri = context.getRequest().getRequestURI();

        // The forward goes to the bonus action's payTariffOption operation with the chosen option
        // and mode ids.
        String url = "/webexecuter?action=Bonus&module=ru.seltevo.bgbilling.plugins.bonus&mid=0&operation=payTariffOption&optionId=" + optionId + "&modeId=" + modeId;

        // The forward content type makes the result a forward rather than a rendered page; callers
        // return right after, so no popup message is set.
        setResultParam( "contentType", ActionResultContentType.forward );
        setResultParam( "forward", url );
    }
}
