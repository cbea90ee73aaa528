package ru.seltevo.bgbilling.kernel.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.Preferences;

/**
 * Job 24: an event script (a dynamic class bound to an event in EventFunctionsPanel) runs when its event
 * happens; here the event is the creation of a contract through ContractService.
 */
public class EventScriptTest
	extends ServerTestBase
{
	private static final String EVENT_KEY = "0_ContractCreatedEvent";

	private static <T> T port( Class<T> clazz )
		throws Exception
	{
		Preferences params = new Preferences();
		params.set( "system.username", "admin" );
		params.set( "system.password", "admin" );
		return new WSClient( params ).getPort( EXECUTER_URL, clazz, 0 );
	}

	/** Saves and compiles an event script that acts only on contracts whose title starts with the prefix. */
	private static void saveScript( String simpleName, String prefix, String body )
		throws Exception
	{
		DynamicCodeService dynamic = port( DynamicCodeService.class );
		dynamic.updateSource( "test.ev." + simpleName, "package test.ev;\n"
			+ "import java.sql.PreparedStatement;\n"
			+ "import ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent;\n"
			+ "import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;\n"
			+ "import ru.seltevo.bgbilling.server.util.Setup;\n"
			+ "import ru.seltevo.common.sql.ConnectionSet;\n"
			+ "public class " + simpleName + " extends EventScriptBase<ContractCreatedEvent>\n{\n"
			+ "	public void onEvent( ContractCreatedEvent e, Setup setup, ConnectionSet connectionSet ) throws Exception\n	{\n"
			+ "		if( !e.getContract().getTitle().startsWith( \"" + prefix + "\" ) ) return;\n"
			+ body + "\n	}\n}\n" );
		assertTrue( dynamic.compile( "test.ev." + simpleName ).getErrors().isEmpty() );
	}

	private static int link( EventScriptService service, String simpleName )
		throws Exception
	{
		EventScriptLink link = new EventScriptLink();
		link.setTitle( simpleName );
		link.setClassName( "test.ev." + simpleName );
		link.setEventKey( EVENT_KEY );
		link.setScriptId( 0 );
		service.updateEventScriptLink( link );
		// the processor rereads the links when the change event comes over the bus
		Thread.sleep( 2000 );
		return service.getEventLinksByScript( 0 ).stream().filter( l -> l.getClassName().equals( link.getClassName() ) )
			.mapToInt( EventScriptLink::getId ).max().getAsInt();
	}

	private static ContractCreateData contract( String title )
	{
		ContractCreateData data = new ContractCreateData();
		data.setTitle( title );
		data.setDateFrom( new Date() );
		return data;
	}

	@Test
	public void savedScriptRunsOnItsEvent()
		throws Exception
	{
		EventScriptService service = port( EventScriptService.class );
		assertTrue( service.getEventTypeList( 0, true ).stream().anyMatch( t -> EVENT_KEY.equals( t.toKey() ) ) );

		saveScript( "MarkCreated", "EVS-", "		try( PreparedStatement ps = connectionSet.getConnection().prepareStatement( \"UPDATE contract SET comment=? WHERE id=?\" ) )\n"
			+ "		{ ps.setString( 1, \"script ran\" ); ps.setInt( 2, e.getContract().getId() ); ps.executeUpdate(); }" );
		int linkId = link( service, "MarkCreated" );
		try
		{
			ContractService contracts = port( ContractService.class );
			int contractId = contracts.contractCreate( contract( "EVS-" + System.nanoTime() ) );
			assertEquals( "script ran", contracts.contractGet( contractId ).getComment() );
		}
		finally
		{
			service.deleteEventScriptLink( linkId );
		}
	}

	@Test
	public void failingScriptFailsTheRequestAndIncompleteLinksAreRefused()
		throws Exception
	{
		EventScriptService service = port( EventScriptService.class );

		EventScriptLink incomplete = new EventScriptLink();
		incomplete.setTitle( "no class" );
		incomplete.setEventKey( EVENT_KEY );
		try
		{
			service.updateEventScriptLink( incomplete );
			fail( "a link without a class was saved" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Не указано имя класса." ) );
		}
		incomplete.setClassName( "test.ev.Any" );
		incomplete.setEventKey( "" );
		try
		{
			service.updateEventScriptLink( incomplete );
			fail( "a link without an event was saved" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Не указано событие." ) );
		}

		saveScript( "RefuseCreated", "EVR-", "		throw new IllegalStateException( \"script refused\" );" );
		int linkId = link( service, "RefuseCreated" );
		try
		{
			port( ContractService.class ).contractCreate( contract( "EVR-" + System.nanoTime() ) );
			fail( "the error of a script on a request event was lost" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "script refused" ) );
		}
		finally
		{
			service.deleteEventScriptLink( linkId );
		}
	}
}
