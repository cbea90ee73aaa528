/*
 * Serves tariff option operations through a web service endpoint. It reads, updates and deletes
 * option definitions together with their activation modes, works out which options a contract may
 * activate, and filters options and contract options for the web view. Activation, deactivation,
 * reactivation and deletion of contract options are handed to an activation manager. Every DAO and
 * manager is built once in init from getConnection, so the other methods depend on that
 * post-construct step having run. tariffOptionListAvailable is the central path: it narrows the
 * dated option list by the contract's tariffs and labels, marks the survivors enabled, lets event
 * listeners reshape the list, then attaches dated activation modes.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.service;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionActivateManager;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionActivateModeDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionListAvailableEvent;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Сервер услуги опций тарифного плана.
 *
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService" )
public class TariffOptionServiceImpl
    extends AbstractService
    implements TariffOptionService
{
    private TariffOptionDao tariffOptionDao;
    private TariffOptionActivateModeDao tariffOptionActivateModeDao;
    private ContractManager contractManager;
    private ContractTariffOptionDao contractTariffOptionDao;
    private PersonalTariffManager personalTariffManager;
    private ContractTariffOptionActivateManager contractTariffOptionActivateManager;
    private ContractLabelManager contractLabelManager;

    /**
     * Builds each DAO and manager on the connection from getConnection; until the container runs
     * this, the fields are null and every service method that uses them fails.
     */
    @PostConstruct
    protected void init()
        throws Exception
    {
        tariffOptionDao = new TariffOptionDao( getConnection() );
        tariffOptionActivateModeDao = new TariffOptionActivateModeDao( getConnection() );
        contractManager = new ContractManager( getConnection() );
        contractTariffOptionDao = new ContractTariffOptionDao( getConnection() );
        personalTariffManager = new PersonalTariffManager( getConnection() );
        contractTariffOptionActivateManager = new ContractTariffOptionActivateManager( getConnection() );
        contractLabelManager = new ContractLabelManager( getConnection() );
    }

    @Override
    public TariffOption tariffOptionGet( int id )
        throws Exception
    {
        // The chain works because setActivateModeList returns the option itself; here the mode
        // lookup gets null as its date, while the listing methods pass a concrete date.
        return tariffOptionDao.get( id ).
            setActivateModeList( tariffOptionActivateModeDao.getOptionActivateModeList( id, null ) );
    }

    @Override
    public List<TariffOption> tariffOptionList()
        throws Exception
    {
        // The cast makes the null argument resolve to the list overload that takes a Date.
        return tariffOptionDao.list( (Date)null );
    }

    @Override
    public List<TariffOption> tariffOptionListAvailable( int contractId, Date date,
                                                         List<ContractTariffOption> currentContractOptionList,
                                                         boolean onlyAvailable, boolean web )
        throws Exception
    {
        // A non-positive contract id is rejected before any lookup is made.
        if( contractId <= 0 )
        {
            throw new BGIllegalArgumentException();
        }
        if( date == null )
        {
            // A missing date becomes now, and that one date drives every dated lookup below,
            // including the activation modes attached at the end.
            date = new Date();
        }

        // при этом значении параметра не проверяем наличие уже активированных услуг
        if( getSetup().getBoolean( "tariffOption.dontCheckOnActivateAlreadyActivated", getSetup().getBoolean( "allow.parallel.option.activate", false ) ) )
        {
            // The second key is read only as the default for the first. An empty list here means
            // onlyAvailable removes nothing and the event receives no current options.
            currentContractOptionList = new ArrayList<>();
        }
        else
        {
            if( currentContractOptionList == null )
            {
                // A list supplied by the caller is used as given, even when it is empty; only null
                // triggers loading the contract's options on the date.
                currentContractOptionList = contractTariffOptionDao.list( contractId, date );
            }
        }

        List<TariffOption> fullOptionList = tariffOptionDao.list( date );
        // Current options become id-only TariffOption instances, and removeAll matches them
        // through TariffOption.equals against the full list.
        Set<TariffOption> currentOptionSet = new HashSet<>();
        for( ContractTariffOption cto : currentContractOptionList )
        {
            currentOptionSet.add( TariffOption.builder().setId( cto.getOptionId() ).build() );
        }

        if( onlyAvailable )
        {
            // With onlyAvailable, options already on the contract are dropped before filtering, so
            // they are neither enabled nor returned.
            fullOptionList.removeAll( currentOptionSet );
        }

        // Gathers tariff plan ids from the contract's tariffs on the date plus those from
        // getParentTreeTariffIds; the set stores an id reached both ways once.
        Set<Integer> tariffIds = new HashSet<>();

        ContractTariffDao contractTariffDao = new ContractTariffDao( getConnection() );
        for( ContractTariff contractTariff : contractTariffDao.list( contractId, TimeUtils.convertDateToLocalDate( date ) ) )
        {
            tariffIds.add( contractTariff.getTariffPlanId() );
        }

        tariffIds.addAll( personalTariffManager.getParentTreeTariffIds( contractId, date ) );

        // The contract is loaded only to be handed to the event listeners.
        final Contract contract = contractManager.getContractById( contractId );

        List<Integer> labelsOnContract = contractLabelManager.getContractLabelIds( contractId );

        // Each option that passes every check below gets setEnable(true); an option that is
        // skipped keeps whatever enable flag it came with.
        for( TariffOption option : fullOptionList )
        {
            // выбираем из полного списка услуг только те,
            // которые входят в тарифный план
            if( CollectionUtils.intersection( option.getTariffIdSet(), tariffIds ).size() == 0 )
                continue;

            // The label check applies only when both the contract and the option have labels, and
            // then at least one label must be shared. For example, option labels {3,7} with
            // contract labels {7} keep the option, while contract labels {5} skip it. The
            // orElse(-1) > 0 test also treats a shared label id of zero or below as no match.
            if( Utils.notEmptyCollection( labelsOnContract ) && Utils.notEmptyCollection( option.getContractLabels() ) ) {
                boolean allowOptionForContract = option.getContractLabels().stream().
                        filter( labelId-> labelsOnContract.stream().anyMatch( labelId::equals  ) ).
                        findAny().
                        orElse( (-1) ) > 0;
                if( !allowOptionForContract ) {
                    continue;
                }
            }

            // Web hiding in mode 0 skips the option when any of its hide labels is on the
            // contract. Any other mode keeps it only when the contract has all of them. With hide
            // labels {2,4}, contract {2} is skipped in both modes, contract {2,4} passes only in a
            // non-zero mode, and an empty hide list passes in both.
            if( web )
            {
                if( option.isHideForWeb() )
                    continue;
                if( option.getHideForContractGroupsMode() == 0 )
                {
                    boolean hideThisLabel = option.getHideForContractLabels().stream().
                            filter( labelId-> labelsOnContract.stream().anyMatch( labelId::equals  ) ).
                            findAny().
                            orElse( (-1) ) > 0;
                    if( hideThisLabel )
                        continue;
                }
                else
                {
                    if( !labelsOnContract.containsAll( option.getHideForContractLabels() ) )
                        continue;
                }
            }

            option.setEnable( true );
        }

        // Listeners get the filtered list with its context and may replace it; from here on, the
        // list taken from the event is used, not the local one.
        TariffOptionListAvailableEvent availableListEvent = EventProcessor.getInstance().request(
            new TariffOptionListAvailableEvent( contractId, userId, date, contract, tariffIds, currentContractOptionList, onlyAvailable,
                web, fullOptionList ) );

        fullOptionList = availableListEvent.getTariffOptionList();

        List<TariffOption> result;

        // With onlyAvailable, only enabled options are returned. Otherwise the whole list goes
        // back with disabled entries included, and callers can read isEnable.
        if( onlyAvailable )
        {
            result = new ArrayList<>();
            Iterator<TariffOption> itr = fullOptionList.iterator();
            while( itr.hasNext() )
            {
                TariffOption option = itr.next();
                if( option.isEnable() )
                {
                    result.add( option );
                }
            }
        }
        else
        {
            result = fullOptionList;
        }

        // Each returned option gets its modes for the same date, with one DAO call per option.
        for( TariffOption o : result )
        {
            o.setActivateModeList( tariffOptionActivateModeDao.getOptionActivateModeList( o.getId(), date ) );
        }

        return result;
    }

    @Override
    public List<TariffOption> tariffOptionWebList( int contractId, Date date, List<TariffOption> fullOptionList )
        throws Exception
    {
        // A null list is loaded for the date. No tariff or contract-label availability check is
        // made here, only the web hiding rules.
        if( fullOptionList == null )
        {
            fullOptionList = tariffOptionDao.list( date );
        }


        List<Integer> labelsOnContract = contractLabelManager.getContractLabelIds( contractId );

        List<TariffOption> result = new ArrayList<>();
        for( TariffOption option : fullOptionList )
        {
            if( option.isHideForWeb() )
                continue;
            // The same two hide modes as in tariffOptionListAvailable apply, after the hideForWeb
            // flag has been checked first.
            if( option.getHideForContractGroupsMode() == 0 )
            {
                boolean hideThisOption = option.getHideForContractLabels().stream().
                        filter( labelId-> labelsOnContract.stream().anyMatch( labelId::equals  ) ).
                        findAny().
                        orElse( (-1) ) > 0;
                if( hideThisOption )
                    continue;
            }
            else
            {
                if( !labelsOnContract.containsAll( option.getHideForContractLabels() ) )
                    continue;
            }
            result.add( option );
        }
        return result;
    }

    @Override
    public void tariffOptionUpdate( TariffOption option )
        throws Exception
    {
        // The option row is updated first, then the mode list carried on the option is passed for
        // the same option id.
        tariffOptionDao.update( option );

        tariffOptionActivateModeDao.updateTariffOptionActivateModeList( option.getId(), option.getActivateModeList() );
    }

    @Override
    public void tariffOptionDelete( int id )
        throws Exception
    {
        List<TariffOptionActivateMode> modeList = Collections.emptyList();

        tariffOptionDao.delete( id );
        // After the option is deleted, the mode update is called with an empty list for that id.
        tariffOptionActivateModeDao.updateTariffOptionActivateModeList( id, modeList );
    }


    @Override
    public List<TariffOptionActivateMode>
        tariffOptionActivateModeList( int optionId, Date date )
        throws Exception
    {
        // A non-positive option id is rejected before the DAO is called.
        if( optionId <= 0 )
        {
            throw new BGIllegalArgumentException();
        }
        return tariffOptionActivateModeDao.getOptionActivateModeList( optionId, date );
    }

    @Override
    public TariffOptionActivateMode tariffOptionActivateModeGet( int optionId, int modeId )
        throws Exception
    {
        // Searches the mode list that tariffOptionGet attaches and returns null when no mode has
        // the given id.
        TariffOption tariffOption = tariffOptionGet( optionId );
        List<TariffOptionActivateMode> list = tariffOption.getActivateModeList();

        TariffOptionActivateMode mode = null;
        for( TariffOptionActivateMode activateMode : list )
        {
            if( activateMode.getId() == modeId )
            {
                mode = activateMode;
                break;
            }
        }

        return mode;
    }

    @Override
    public List<ContractTariffOption> contractTariffOptionList( int contractId, Date date )
        throws Exception
    {
        return contractTariffOptionDao.list( contractId, date );
    }

    @Override
    public List<ContractTariffOption> contractTariffOptionListWeb( int contractId, Date date,
                                                                   List<ContractTariffOption> list )
        throws Exception
    {
        // Null and empty lists are treated alike: both are replaced by the contract's options on
        // the date.
        if( list == null || list.size() == 0 )
        {
            list = contractTariffOptionList( contractId, date );
        }

        // Visibility is decided by option id, checked against tariffOptionWebList for the same
        // contract and date.
        List<TariffOption> visibleOptions = tariffOptionWebList( contractId, date, null );
        Set<Integer> visibleOptionIds = new HashSet<>();
        for( TariffOption option : visibleOptions )
        {
            visibleOptionIds.add( option.getId() );
        }

        List<ContractTariffOption> result = new ArrayList<>();
        for( ContractTariffOption option : list )
        {
            if( visibleOptionIds.contains( option.getOptionId() ) )
            {
                result.add( option );
            }
        }
        return result;
    }

    @Override
    public void contractTariffOptionActivate( ContractTariffOptionData contractTariffOptionData )
        throws Exception
    {
        // Both activate entry points share one manager call; this one discards the int that call
        // returns.
        contractTariffOptionActivateManager.activateOptionWhithSumAndPeriod(
            this,
            userId,
            contractTariffOptionData );
    }

    @Override
    public int contractTariffOptionActivateWhithSum( ContractTariffOptionData contractTariffOptionData )
        throws Exception
    {
        // Returns the int produced by the manager's activation call unchanged.
        return contractTariffOptionActivateManager.activateOptionWhithSumAndPeriod(
            this,
            userId,
            contractTariffOptionData );
    }

    @Override
    public void contractTariffOptionDeactivate( int contractId, int contractOptionId )
        throws Exception
    {
        // The current userId is passed on with the ids, so the manager knows who made the change.
        contractTariffOptionActivateManager.deactivateOption( userId, contractId, contractOptionId );
    }

    @Override
    public void contractTariffOptionReactivate( int contractId, int contractOptionId )
        throws Exception
    {
        contractTariffOptionActivateManager.reactivateOption( userId, contractId, contractOptionId );
    }

    @Override
    public List<ContractTariffOption> contractTariffOptionHistory( int contractId, Date date, boolean web )
        throws Exception
    {
        // The DAO is called with both extra flags set, unlike the plain contractTariffOptionList
        // call.
        List<ContractTariffOption> result = contractTariffOptionDao.list( contractId, date, true, true );
        if( web )
        {
            // If the history is empty, contractTariffOptionListWeb reloads the current options
            // instead, so an empty history can come back as a non-empty web list.
            result = contractTariffOptionListWeb( contractId, date, result );
        }
        return result;
    }

    @Override
    public void contractTariffOptionDelete( int contractId, int id, boolean customer )
        throws Exception
    {
        // The customer flag is passed to the manager unchanged, together with the current userId.
        contractTariffOptionActivateManager.deleteOption( userId, contractId, id, customer );
    }

    @Override
    public String configOption() throws Exception {
        // Reports only the dontCheck key, read with a default of false, as a one-element JSON
        // array of name/value objects. Unlike tariffOptionListAvailable, it does not fall back to
        // allow.parallel.option.activate. So with the key absent and that fallback key true, this
        // reports false while the listing treats the setting as true.
        JSONArray array = new JSONArray();

        ParameterMap moduleSetup = getSetup();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "tariffOption.dontCheckOnActivateAlreadyActivated");
        jsonObject.put("value", moduleSetup.getBoolean("tariffOption.dontCheckOnActivateAlreadyActivated", false));
        array.put(jsonObject);

        return array.toString();
    }
}
