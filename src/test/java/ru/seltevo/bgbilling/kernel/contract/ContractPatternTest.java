package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.bean.Writable;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractParameterData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

/**
 * The pattern editor saves a pattern (UpdateContractPattern), the new-contract dialog creates
 * contracts from it (ContractService.contractCreate), the wizard of a "master" pattern asks its
 * parameters (PatternMasterDialog), and a contract is re-issued (WrapContract).
 */
public class ContractPatternTest
	extends ServerTestBase
{
	public static <T> T port( Class<T> type )
	{
		Preferences params = new Preferences();
		params.set( "system.username", "admin" );
		params.set( "system.password", "admin" );
		return new WSClient( params ).getPort( EXECUTER_URL, type, 0 );
	}

	/** The pattern editor's OK: the attributes its tabs put into UpdateContractPattern. */
	static Request patternRequest( int pid, String title, int namePatternId )
	{
		return action( "contract", "UpdateContractPattern" )
			.setAttribute( "pid", pid )
			.setAttribute( "title", title )
			.setAttribute( "hidden", true )
			.setAttribute( "mode", "1" )
			.setAttribute( "tariff", "" )
			.setAttribute( "parameter", 0 )
			.setAttribute( "face", 0 )
			.setAttribute( "limit", "0" )
			.setAttribute( "name_pattern_id", namePatternId )
			.setAttribute( "modules", "<data/>" )
			.setAttribute( "plugins", "<plugins/>" );
	}

	static String status( Document doc )
	{
		return doc.getDocumentElement().getAttribute( "status" );
	}

	/** Saves a new pattern through the editor's action and returns its id from the pattern list. */
	public static int newPattern( String title, int namePatternId )
		throws Exception
	{
		Document doc = send( transfer( "admin", "admin" ), patternRequest( -1, title, namePatternId ) );
		assertTrue( doc.getDocumentElement().getTextContent(), !"error".equals( status( doc ) ) );
		for( IdTitle item : port( ContractPatternService.class ).contractPatterns( true ) )
		{
			if( title.equals( item.getTitle() ) )
			{
				return item.getId();
			}
		}
		fail( "saved pattern is not in the list: " + title );
		return -1;
	}

	/** As the modules and plugins tabs of the pattern editor hand their XML: a value that writes itself. */
	static Writable xml( String text )
	{
		return new Writable( Writer.class )
		{
			@Override
			public void write( Object w )
				throws IOException
			{
				((Writer)w).write( text );
			}
		};
	}

	@Test
	public void modulesAndPluginsOfThePatternEditorReachTheServer()
		throws Exception
	{
		String title = "pattern W" + System.nanoTime();
		Document saved = send( transfer( "admin", "admin" ), patternRequest( -1, title, 0 )
			.setAttribute( "modules", xml( "<data><module mid=\"1\"/></data>" ) ).setAttribute( "plugins", xml( "<plugins/>" ) ) );
		assertTrue( saved.getDocumentElement().getTextContent(), !"error".equals( status( saved ) ) );
		int patternId = port( ContractPatternService.class ).contractPatterns( true ).stream().filter( p -> title.equals( p.getTitle() ) )
			.findFirst().get().getId();

		Document info = send( transfer( "admin", "admin" ), action( "contract", "GetPatternInfo" ).setAttribute( "pid", patternId ) );
		assertNotNull( XMLUtils.selectNode( info, "//pattern/data/module[@mid='1']" ) );
	}

	@Test
	public void contractsFromPatternGetNumberedTitlesOfItsGenerator()
		throws Exception
	{
		String prefix = "P" + System.currentTimeMillis() % 100000000 + "-";
		ContractPatternService patternService = port( ContractPatternService.class );
		int generatorId = patternService.patternGeneratorUpdate( new BGGenerator( 0, prefix )
			.setPattern( prefix + "${N4}" ).setGeneratorType( BGGeneratorType.CONTRACT ) );
		assertTrue( generatorId > 0 );
		int patternId = newPattern( "pattern " + prefix, generatorId );

		ContractService contractService = port( ContractService.class );
		int first = contractService.contractCreate( ContractCreateData.builder().setPatternId( patternId ).setDateFrom( new Date() ).build() );
		int second = contractService.contractCreate( ContractCreateData.builder().setPatternId( patternId ).setDateFrom( new Date() ).build() );

		assertEquals( prefix + "0001", contractService.contractGet( first ).getTitle() );
		assertEquals( prefix + "0002", contractService.contractGet( second ).getTitle() );
		// the pattern's mode "1" (debit) reaches the contract
		assertEquals( 1, contractService.contractGet( first ).getBalanceMode() );

		// the editor reads the saved pattern back
		Document info = send( transfer( "admin", "admin" ), action( "contract", "GetPatternInfo" ).setAttribute( "pid", patternId ) );
		assertEquals( "pattern " + prefix, XMLUtils.selectElement( info, "//pattern" ).getAttribute( "title" ) );
		assertEquals( String.valueOf( generatorId ), XMLUtils.selectElement( info, "//pattern" ).getAttribute( "name_pattern_id" ) );

		// re-issue: a new contract from the pattern, the old one closed
		Document wrap = send( transfer( "admin", "admin" ), action( "contract", "WrapContract" ).setContractId( first )
			.setAttribute( "pattern_id", patternId ).setAttribute( "date", "01.01.2030" ).setAttribute( "sub_name", false ) );
		int wrapped = Integer.parseInt( XMLUtils.selectElement( wrap, "//contract" ).getAttribute( "id" ) );
		assertEquals( prefix + "0003", contractService.contractGet( wrapped ).getTitle() );
		assertNotNull( contractService.contractGet( first ).getDateTo() );
	}

	@Test
	public void patternWithoutModeOrContractWithTakenTitleIsRefused()
		throws Exception
	{
		Request noMode = action( "contract", "UpdateContractPattern" ).setAttribute( "pid", -1 ).setAttribute( "title", "no mode" )
			.setAttribute( "tariff", "" ).setAttribute( "parameter", 0 ).setAttribute( "modules", "<data/>" ).setAttribute( "plugins", "<plugins/>" );
		assertEquals( "error", status( send( transfer( "admin", "admin" ), noMode ) ) );

		String title = "T" + System.nanoTime();
		int patternId = newPattern( "pattern " + title, 0 );
		ContractService contractService = port( ContractService.class );
		int id = contractService.contractCreate( ContractCreateData.builder().setPatternId( patternId ).setDateFrom( new Date() ).setCustomTitle( title ).build() );
		Contract contract = contractService.contractGet( id );
		assertEquals( title, contract.getTitle() );
		try
		{
			contractService.contractCreate( ContractCreateData.builder().setPatternId( patternId ).setDateFrom( new Date() ).setCustomTitle( title ).build() );
			fail( "a second contract got the same title" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "уже существует" ) );
		}

		// a pattern without a title generator cannot re-issue a contract
		Document wrap = send( transfer( "admin", "admin" ), action( "contract", "WrapContract" ).setContractId( id )
			.setAttribute( "pattern_id", patternId ).setAttribute( "date", "01.01.2030" ).setAttribute( "sub_name", false ) );
		assertEquals( "error", status( wrap ) );
		assertTrue( wrap.getDocumentElement().getTextContent().contains( "Шаблон с кодом " + patternId + " не найден!" ) );
	}

	@Test
	public void masterPatternAsksItsParametersAndTheContractGetsThem()
		throws Exception
	{
		String title = "M" + System.nanoTime();
		int paramId = ContractSearchTest.parameter( "wizard " + title, 1 );
		// PatternGeneralPanel: mode "Мастер" with a required parameter
		Document saved = send( transfer( "admin", "admin" ), patternRequest( -1, "pattern " + title, 0 ).setAttribute( "patternMode", "master" )
			.setAttribute( "masterHandlerClass", "" ).setAttribute( "masterRequiredParameterIds", paramId ).setAttribute( "masterOptionalParameterIds", "" ) );
		assertTrue( !"error".equals( status( saved ) ) );
		int patternId = port( ContractPatternService.class ).contractPatterns( true ).stream().filter( p -> ( "pattern " + title ).equals( p.getTitle() ) )
			.findFirst().get().getId();

		// PatternMasterDialog: the parameter step, then "Создать"
		List<ContractParameterData> asked = port( ContractPatternService.class ).contractPatternContractParameterList( patternId );
		assertEquals( 1, asked.size() );
		assertEquals( paramId, asked.get( 0 ).getId() );
		assertTrue( asked.get( 0 ).isRequired() );
		ContractCreateData data = ContractCreateData.builder().setPatternId( patternId ).setDateFrom( new Date() ).setCustomTitle( title )
			.setContractParameters( List.<EntityAttr>of( new EntityAttrText( 0, paramId, "wizard value" ) ) ).build();
		ContractService service = port( ContractService.class );
		service.contractCreateValidateParameters( data );
		int cid = service.contractCreate( data );
		assertEquals( "wizard value", service.contractParameterGet( cid, paramId ).toString() );
	}

	@Test
	public void patternWithoutModulesOrPluginsIsSaved()
		throws Exception
	{
		String title = "pattern N" + System.nanoTime();
		ok( action( "contract", "UpdateContractPattern" ).setAttribute( "pid", -1 ).setAttribute( "title", title ).setAttribute( "mode", "0" )
			.setAttribute( "tariff", "" ).setAttribute( "parameter", 0 ).setAttribute( "modules", "<data/>" ) );
		ok( action( "contract", "UpdateContractPattern" ).setAttribute( "pid", -1 ).setAttribute( "title", title + "p" ).setAttribute( "mode", "0" )
			.setAttribute( "tariff", "" ).setAttribute( "parameter", 0 ).setAttribute( "plugins", "<plugins><plugin id=\"p1\"/></plugins>" ) );
		int patternId = port( ContractPatternService.class ).contractPatterns( true ).stream().filter( p -> ( title + "p" ).equals( p.getTitle() ) )
			.findFirst().get().getId();
		assertNotNull( XMLUtils.selectNode( ok( action( "contract", "GetPatternInfo" ).setAttribute( "pid", patternId ) ), "//pattern/data/plugins/plugin[@id='p1']" ) );
	}

	@Test
	public void reissuedContractTakesPersonalTariffWithModuleTreeAndOldOneIsClosed()
		throws Exception
	{
		ContractService contractService = port( ContractService.class );
		int cid = contractService.contractCreate( ContractCreateData.builder().setPatternId( 0 ).setDateFrom( new Date() ).setCustomTitle( "R" + System.nanoTime() ).build() );
		ContractTariffService tariffService = port( ContractTariffService.class );
		PersonalTariff personalTariff = new PersonalTariff();
		personalTariff.setContractId( cid );
		personalTariff.setDate1( new GregorianCalendar() );
		personalTariff.setTitle( "personal " + cid );
		personalTariff.setTitleWeb( "" );
		personalTariff.setConfig( "" );
		tariffService.personalTariffUpdate( cid, personalTariff );
		int treeId = tariffService.personalTariffList( cid ).get( 0 ).getTreeId();
		ok( action( "tariff", "CreateMtree" ).setAttribute( "tree", treeId ).setModuleId( 1 ).setAttribute( "parent_tree", "0" ) );

		Document wrap = ok( action( "contract", "WrapContract" ).setContractId( cid )
			.setAttribute( "pattern_id", 0 ).setAttribute( "date", "01.01.2030" ).setAttribute( "sub_name", false ) );
		int wrapped = Integer.parseInt( XMLUtils.selectElement( wrap, "//contract" ).getAttribute( "id" ) );
		int newTreeId = tariffService.personalTariffList( wrapped ).get( 0 ).getTreeId();
		assertNotNull( XMLUtils.selectNode( ok( action( "tariff", "GetMtree" ).setAttribute( "tree_id", newTreeId )
			.setAttribute( "mids", 1 ) ), "//treeItem" ) );
		// the old contract's personal tariff ends the day before the new one opens
		assertEquals( "2029-12-31", String.format( "%tF", tariffService.personalTariffList( cid ).get( 0 ).getDate2() ) );
	}
}
