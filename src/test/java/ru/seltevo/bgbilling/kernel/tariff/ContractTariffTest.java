package ru.seltevo.bgbilling.kernel.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractTariffMasterDataMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Tariffs of a contract (ContractCommonTariff, its variables panel, ContractPersonalTariff) and
 * tariff options (TariffOptionServiceConfig, ContractTariffOptionEditor), through the services the
 * screens call.
 */
public class ContractTariffTest
	extends TariffTestBase
{
	private static final long DAY = 24L * 3600 * 1000;

	@Test
	public void contractGetsTariffPlanThroughTariffEditor()
		throws Exception
	{
		int contractId = newContract( "ct" );
		int planId = newPlan( "ct plan" );
		ContractTariffService service = port( ContractTariffService.class );

		// the editor opens with the first filter of the list selected
		ContractTariffMasterData master = service.contractTariffMasterDataGet( new ContractTariffMasterDataParam()
			.setContractId( contractId )
			.setMode( ContractTariffMasterDataMode.NEW )
			.setFilterKey( service.contractTariffMasterFilters( null ).get( 0 ).getKey() )
			.setContractTariffId( 0 ) );
		assertTrue( "used plan offered", master.getTariffs() != null && master.getTariffs().stream().anyMatch( t -> t.getId() == planId ) );

		ContractTariff contractTariff = master.getContractTariff()
			.setTariffPlanId( planId )
			.setTariffGroupId( 0 )
			.setPeriod( new Period( new Date(), null ) )
			.setPosition( 0 )
			.setComment( "first" );
		int id = service.contractTariffUpdate( contractTariff );

		List<ContractTariff> list = service.contractTariffList( contractId, null, 0, 0 );
		assertEquals( 1, list.size() );
		assertEquals( id, list.get( 0 ).getId() );
		assertEquals( planId, list.get( 0 ).getTariffPlanId() );
		assertEquals( "first", list.get( 0 ).getComment() );
		assertEquals( "ct plan " + SUFFIX, service.contractTariffEntryList( contractId, new Date(), 0, 0 ).get( 0 ).getTitle() );

		// a plan with contracts on it is not deleted by the plan editor
		String text = error( action( "tariff", "DeleteTariffPlan" ).setAttribute( "tpid", planId ) );
		assertTrue( text, text.contains( "есть договора ссылающиеся на него" ) );

		service.contractTariffDelete( id );
		assertTrue( service.contractTariffList( contractId, null, 0, 0 ).isEmpty() );
	}

	@Test
	public void tariffPeriodEndingBeforeItsStartIsRefused()
		throws Exception
	{
		int contractId = newContract( "ctp" );
		int planId = newPlan( "ctp plan" );
		ContractTariffService service = port( ContractTariffService.class );

		ContractTariff contractTariff = new ContractTariff()
			.setContractId( contractId )
			.setTariffPlanId( planId )
			.setPeriod( new Period( new Date(), new Date( System.currentTimeMillis() - 3 * DAY ) ) );
		try
		{
			service.contractTariffUpdate( contractTariff );
			fail( "a period ending before its start was saved" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Некорректно указан период!" ) );
		}
		assertTrue( service.contractTariffList( contractId, null, 0, 0 ).isEmpty() );
	}

	@Test
	public void tariffOptionIsActivatedOnceAndDeactivated()
		throws Exception
	{
		int contractId = newContract( "opt" );
		int planId = newPlan( "opt plan" );
		port( ContractTariffService.class ).contractTariffUpdate( new ContractTariff()
			.setContractId( contractId )
			.setTariffPlanId( planId )
			.setPeriod( new Period( new Date( System.currentTimeMillis() - DAY ), null ) ) );

		TariffOptionService service = port( TariffOptionService.class );
		TariffOptionActivateMode mode = new TariffOptionActivateMode();
		mode.setTitle( "mode" );
		mode.setChargeSumma( BigDecimal.ZERO );
		List<TariffOptionActivateMode> modes = new ArrayList<>();
		modes.add( mode );
		String title = "option " + SUFFIX;
		// as the option editor saves it
		service.tariffOptionUpdate( TariffOption.builder()
			.setTitle( title )
			.setTariffIdSet( Set.of( planId ) )
			.setContractLabels( new HashSet<>() )
			.setActivateModeList( modes )
			.setDepends( new HashSet<>() )
			.setIncompatible( new HashSet<>() )
			.setHideForContractLabels( new HashSet<>() )
			.setComment( "" )
			.setDescription( "" )
			.setConfig( "" )
			.build() );
		TariffOption option = service.tariffOptionList().stream().filter( o -> title.equals( o.getTitle() ) ).findFirst().orElseThrow();
		option = service.tariffOptionGet( option.getId() );
		assertEquals( Set.of( planId ), option.getTariffIdSet() );
		assertEquals( 1, option.getActivateModeList().size() );

		final int optionId = option.getId();
		assertTrue( service.tariffOptionListAvailable( contractId, null, null, false, false ).stream().map( IdTitle::getId ).anyMatch( i -> i == optionId ) );

		ContractTariffOptionData data = new ContractTariffOptionData();
		data.setContractId( contractId );
		data.setOptionId( optionId );
		data.setModeId( option.getActivateModeList().get( 0 ).getId() );
		data.setComment( "on" );
		service.contractTariffOptionActivate( data );

		List<ContractTariffOption> active = service.contractTariffOptionList( contractId, new Date() );
		assertEquals( 1, active.size() );
		assertEquals( optionId, active.get( 0 ).getOptionId() );

		// an option already on the contract is not activated twice
		try
		{
			service.contractTariffOptionActivate( data );
			fail( "the option was activated twice" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Активация данной опции невозможна." ) );
		}

		service.contractTariffOptionDeactivate( contractId, active.get( 0 ).getId() );
		assertTrue( service.contractTariffOptionList( contractId, new Date() ).isEmpty() );
	}

	@Test
	public void contractOverridesTariffVariable()
		throws Exception
	{
		int contractId = newContract( "var" );
		int planId = newPlan( "var plan" );
		ContractTariffService service = port( ContractTariffService.class );
		int contractTariffId = service.contractTariffUpdate( new ContractTariff()
			.setContractId( contractId )
			.setTariffPlanId( planId )
			.setPeriod( new Period( new Date(), null ) ) );
		int varId = port( TariffService.class ).tariffVarUpdate( TariffVar.builder().setTitle( "var " + SUFFIX ).setTariffPlanId( planId )
			.setType( TariffVarType.COST ).setDefaultValue( "10" ).build() );

		// the variables tab of the contract tariff: the plan's variable, not overridden yet
		List<ContractTariffVar> vars = service.contractTariffVars( contractTariffId );
		assertEquals( 1, vars.size() );
		assertEquals( varId, vars.get( 0 ).getTariffVar().getId() );
		assertEquals( "10", vars.get( 0 ).getTariffVar().getDefaultValue() );
		assertNull( vars.get( 0 ).getValue() );

		ContractTariffVar var = vars.get( 0 );
		var.setValue( "15" );
		service.contractTariffVarUpdate( var );
		assertEquals( "15", service.contractTariffVars( contractTariffId ).get( 0 ).getValue() );

		// a value equal to the default is not kept: the panel deletes the override
		service.contractTariffVarDelete( var );
		assertNull( service.contractTariffVars( contractTariffId ).get( 0 ).getValue() );
	}

	@Test
	public void contractGetsPersonalTariffWithItsOwnTree()
		throws Exception
	{
		int contractId = newContract( "pers" );
		ContractTariffService service = port( ContractTariffService.class );

		// as the personal tariff dialog saves a new one
		PersonalTariff personalTariff = new PersonalTariff();
		personalTariff.setContractId( contractId );
		personalTariff.setDate1( new GregorianCalendar() );
		personalTariff.setTitle( "personal " + SUFFIX );
		personalTariff.setTitleWeb( "" );
		personalTariff.setConfig( "" );
		service.personalTariffUpdate( contractId, personalTariff );

		List<PersonalTariff> list = service.personalTariffList( contractId );
		assertEquals( 1, list.size() );
		PersonalTariff saved = service.personalTariffGet( list.get( 0 ).getId() );
		assertEquals( "personal " + SUFFIX, saved.getTitle() );
		// the dialog opens the tariff tree of the personal tariff
		assertTrue( saved.getTreeId() > 0 );
		ok( action( "tariff", "TariffTreeInfo" ).setAttribute( "tree_id", saved.getTreeId() ) );

		service.personalTariffDelete( contractId, saved.getId() );
		assertTrue( service.personalTariffList( contractId ).isEmpty() );
	}
}
