package ru.seltevo.bgbilling.kernel.event;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.wifi.common.event.WiFiActivateEvent;
import ru.seltevo.bgbilling.kernel.wifi.common.service.WiFiActivateService;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.MapHolder;

/**
 * A request over the bus (EventProcessor.request) that no listener serves, here the event of a
 * module added to a contract while no module is installed, returns instead of holding the call forever;
 * the WiFi portal's activation request (WiFiActivateService) goes over the bus to its handler and back.
 */
public class EventRequestTest
	extends ServerTestBase
{
	@Test( timeout = 60_000 )
	public void requestWithoutListenerReturns()
		throws Exception
	{
		Preferences params = new Preferences();
		params.set( "system.username", "admin" );
		params.set( "system.password", "admin" );
		ContractService service = new WSClient( params ).getPort( EXECUTER_URL, ContractService.class, 0 );

		ContractCreateData data = new ContractCreateData();
		data.setTitle( "REQ-" + System.nanoTime() );
		data.setDateFrom( new Date() );
		int contractId = service.contractCreate( data );

		// the call must come back (the test time-out catches a request that waits for an answer forever)
		service.contractModuleAdd( contractId, Collections.singletonList( 1 ) );
		service.contractModuleDelete( contractId, Collections.singletonList( 1 ) );
	}

	@Test( timeout = 60_000 )
	public void wifiActivationIsAnsweredByItsListener()
		throws Exception
	{
		// the handler of the WiFi portal's requests, as an event script would serve it
		EventProcessor.getInstance().addListener( ( WiFiActivateEvent e, EventListenerContext ctx ) -> e.setSuccessMessage( "Доступ открыт" ),
			WiFiActivateEvent.class );
		assertEquals( "Доступ открыт", port( WiFiActivateService.class ).activate( 0, new MapHolder<>( Map.of( "phone", "79001234567" ) ) ) );
	}

	@Test
	public void listenerQueryOfModuleZeroStaysAValidSelector()
	{
		// module id 0 adds no filter, so the listener's own query is the whole selector
		assertEquals( "a=1", EventProcessor.getQuery( 0, -1, "a=1" ) );
		assertEquals( "moduleId=5 AND (a=1)", EventProcessor.getQuery( 5, -1, "a=1" ) );
	}
}
