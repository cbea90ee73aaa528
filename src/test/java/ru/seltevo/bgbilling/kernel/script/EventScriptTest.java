package ru.seltevo.bgbilling.kernel.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.bgbilling.kernel.wifi.common.service.WiFiActivateService;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Period;

/**
 * An event script (a dynamic class bound to an event in EventFunctionsPanel) runs when its event
 * happens; here the event is the creation of a contract through ContractService.
 */
public class EventScriptTest
	extends ServerTestBase
{
	private static final String EVENT_KEY = "0_ContractCreatedEvent";

	/** Saves and compiles an event script that acts only on contracts whose title starts with the prefix. */
	private static void saveCreatedScript( String simpleName, String prefix, String body )
		throws Exception
	{
		saveScript( simpleName, "ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent",
			"		if( !e.getContract().getTitle().startsWith( \"" + prefix + "\" ) ) return;\n" + body );
	}

	private static void saveScript( String simpleName, String eventClass, String body )
		throws Exception
	{
		DynamicCodeService dynamic = port( DynamicCodeService.class );
		dynamic.updateSource( "test.ev." + simpleName, "package test.ev;\n"
			+ "import java.sql.PreparedStatement;\n"
			+ "import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;\n"
			+ "import ru.seltevo.bgbilling.server.util.Setup;\n"
			+ "import ru.seltevo.common.sql.ConnectionSet;\n"
			+ "public class " + simpleName + " extends EventScriptBase<" + eventClass + ">\n{\n"
			+ "	public void onEvent( " + eventClass + " e, Setup setup, ConnectionSet connectionSet ) throws Exception\n	{\n"
			+ body + "\n	}\n}\n" );
		assertTrue( dynamic.compile( "test.ev." + simpleName ).getErrors().isEmpty() );
	}

	private static int link( EventScriptService service, String simpleName )
		throws Exception
	{
		return link( service, simpleName, EVENT_KEY );
	}

	private static int link( EventScriptService service, String simpleName, String eventKey )
		throws Exception
	{
		EventScriptLink link = new EventScriptLink();
		link.setTitle( simpleName );
		link.setClassName( "test.ev." + simpleName );
		link.setEventKey( eventKey );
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

		saveCreatedScript( "MarkCreated", "EVS-", "		try( PreparedStatement ps = connectionSet.getConnection().prepareStatement( \"UPDATE contract SET comment=? WHERE id=?\" ) )\n"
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
	public void scriptAnswersTheRequestOfTheWiFiPortal()
		throws Exception
	{
		// WiFiActivateService requests WiFiActivateEvent, which only a linked script answers
		EventScriptService service = port( EventScriptService.class );
		saveScript( "WiFiPay", "ru.seltevo.bgbilling.kernel.wifi.common.event.WiFiActivateEvent", "		e.setPayUrl( \"pay:\" + e.getParams().get( \"phone\" ) );" );
		int linkId = link( service, "WiFiPay", "0_WiFiActivateEvent" );
		try
		{
			assertEquals( "pay:79001234567", port( WiFiActivateService.class ).activateWithForward( 0, new MapHolder<>( Map.of( "phone", "79001234567" ) ) ) );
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

		saveCreatedScript( "RefuseCreated", "EVR-", "		throw new IllegalStateException( \"script refused\" );" );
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

	private static void pay( int contractId, String sum )
		throws Exception
	{
		PaymentService payments = port( PaymentService.class );
		int typeId = payments.paymentTypeUpdate( PaymentType.builder().setId( -1 ).setTitle( "test" ).setType( 0 ).setEditable( true ).setParentId( 0 ).build() );
		payments.paymentUpdate( Payment.builder().setId( -1 ).setContractId( contractId ).setTypeId( typeId ).setDate( new Date() )
			.setSum( new BigDecimal( sum ) ).setComment( "test" ).build(), null );
	}

	/** Waits until the contract has the comment or the time runs out; returns the last comment. */
	private static String awaitComment( int contractId, String expected )
		throws Exception
	{
		ContractService contracts = port( ContractService.class );
		long end = System.currentTimeMillis() + 15_000;
		String comment = contracts.contractGet( contractId ).getComment();
		while( !expected.equals( comment ) && System.currentTimeMillis() < end )
		{
			Thread.sleep( 200 );
			comment = contracts.contractGet( contractId ).getComment();
		}
		return comment;
	}

	/** A script on PaymentEvent that writes "paid <sum>" into the comment of contracts titled with the prefix. */
	private static void savePaidScript( String simpleName, String prefix )
		throws Exception
	{
		saveScript( simpleName, "ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent",
			"		try( PreparedStatement ps = connectionSet.getConnection().prepareStatement( \"UPDATE contract SET comment=? WHERE id=? AND title LIKE '" + prefix + "%'\" ) )\n"
			+ "		{ ps.setString( 1, \"paid \" + e.getPayment().getSum().intValue() ); ps.setInt( 2, e.getContractId() ); ps.executeUpdate(); }" );
	}

	@Test
	public void scriptRunsOnEventFromTheBus()
		throws Exception
	{
		// PaymentEvent is a queue event: it reaches the script through the JMS queue of the broker
		EventScriptService service = port( EventScriptService.class );
		savePaidScript( "MarkPaid", "EVP-" );
		int linkId = link( service, "MarkPaid", "0_PaymentEvent" );
		try
		{
			int contractId = port( ContractService.class ).contractCreate( contract( "EVP-" + System.nanoTime() ) );
			pay( contractId, "42" );
			assertEquals( "paid 42", awaitComment( contractId, "paid 42" ) );
		}
		finally
		{
			service.deleteEventScriptLink( linkId );
		}
	}

	@Test
	public void behaviourScriptRunsOnlyForContractsItIsGivenTo()
		throws Exception
	{
		// a behaviour script of the directory (as the contract directory editor adds it)
		String title = "EVB-" + System.nanoTime();
		send( transfer( "admin", "admin" ), action( "admin", "UpdateDirectoryItem" ).setAttribute( "mode", 15 )
			.setAttribute( "id", "new" ).setAttribute( "title", title ) );
		EventScriptService service = port( EventScriptService.class );
		int scriptId = service.getScriptList().stream().filter( s -> title.equals( s.getTitle() ) ).mapToInt( IdTitle::getId ).findFirst().getAsInt();

		ContractService contracts = port( ContractService.class );
		int given = contracts.contractCreate( contract( "EVB-" + System.nanoTime() ) );
		int other = contracts.contractCreate( contract( "EVB-" + System.nanoTime() ) );
		port( ContractScriptService.class ).contractScriptUpdate( new ContractScript().setId( -1 ).setContractId( given ).setScriptId( scriptId )
			.setPeriod( new Period( new Date(), null ) ).setComment( "test" ) );

		savePaidScript( "MarkPaidBehaviour", "EVB-" );
		EventScriptLink link = new EventScriptLink();
		link.setTitle( "MarkPaidBehaviour" );
		link.setClassName( "test.ev.MarkPaidBehaviour" );
		link.setEventKey( "0_PaymentEvent" );
		link.setScriptId( scriptId );
		service.updateEventScriptLink( link );
		Thread.sleep( 2000 );
		int linkId = service.getEventLinksByScript( scriptId ).get( 0 ).getId();
		try
		{
			pay( other, "7" );
			pay( given, "8" );
			assertEquals( "paid 8", awaitComment( given, "paid 8" ) );
			Thread.sleep( 1000 );
			assertEquals( "", contracts.contractGet( other ).getComment() );
		}
		finally
		{
			service.deleteEventScriptLink( linkId );
		}
	}
}
