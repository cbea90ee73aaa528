package ru.seltevo.bgbilling.kernel.tariff;

import java.util.Date;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;

/**
 * Calls of the tariff screens against the test server: SOAP services through the client's WSClient,
 * XML actions through the client's TransferData. Every test makes its own rows (names carry a
 * random suffix) so that the tests do not depend on each other.
 */
public abstract class TariffTestBase
	extends ServerTestBase
{
	protected static final String SUFFIX = Long.toString( System.nanoTime() % 1_000_000_000L, 36 );

	/** A contract made as the new-contract dialog makes it (no template). */
	protected static int newContract( String title )
		throws Exception
	{
		ContractCreateData data = new ContractCreateData();
		data.setPatternId( 0 );
		data.setTitle( title + "-" + SUFFIX );
		data.setDateFrom( new Date() );
		return port( ContractService.class ).contractCreate( data );
	}

	/** A used tariff plan made as the "new" action of the plan editor makes it. */
	protected static int newPlan( String title )
		throws Exception
	{
		return port( TariffService.class ).tariffPlanUpdate( TariffPlan.builder().setTitle( title + " " + SUFFIX ).setUsed( true ).build() );
	}
}
