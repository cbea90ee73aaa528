package ru.seltevo.bgbilling.kernel.event;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Preferences;

/**
 * Job 31: a request over the bus (EventProcessor.request) that no listener serves, here the event of a
 * module added to a contract while no module is installed, returns instead of holding the call forever.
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
}
