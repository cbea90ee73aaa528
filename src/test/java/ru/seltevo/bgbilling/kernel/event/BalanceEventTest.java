package ru.seltevo.bgbilling.kernel.event;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;

/**
 * A payment goes as PaymentEvent over the JMS bus of the in-process broker to the balance
 * processing (BalanceEventProcessor), which opens a closed credit contract whose balance is now in order;
 * a change of the limit (LimitChangedEvent) is processed the same way.
 */
public class BalanceEventTest
	extends ServerTestBase
{

	/** A credit contract (the default mode) from yesterday with the given status from today. */
	private static int contractWithStatus( int status )
		throws Exception
	{
		ContractCreateData data = new ContractCreateData();
		data.setTitle( "BAL-" + System.nanoTime() );
		data.setDateFrom( new Date( System.currentTimeMillis() - 86_400_000L ) );
		int contractId = port( ContractService.class ).contractCreate( data );
		port( ContractStatusService.class ).contractStatusChange( contractId,
			ContractStatus.builder().setContractId( contractId ).setStatus( status ).setDateFrom( new Date() ).setComment( "test" ).build(), false, true );
		assertEquals( status, status( contractId ) );
		return contractId;
	}

	private static int status( int contractId )
		throws Exception
	{
		return port( ContractService.class ).contractGet( contractId ).getStatus();
	}

	private static void pay( int contractId, String sum )
		throws Exception
	{
		PaymentService service = port( PaymentService.class );
		int typeId = service.paymentTypeUpdate( PaymentType.builder().setId( -1 ).setTitle( "test" ).setType( 0 ).setEditable( true ).setParentId( 0 ).build() );
		service.paymentUpdate( Payment.builder().setId( -1 ).setContractId( contractId ).setTypeId( typeId ).setDate( new Date() )
			.setSum( new BigDecimal( sum ) ).setComment( "test" ).build(), null );
	}

	/** Waits for the event to be processed: the status becomes the expected one or the time runs out. */
	private static int awaitStatus( int contractId, int expected )
		throws Exception
	{
		long end = System.currentTimeMillis() + 15_000;
		int status = status( contractId );
		while( status != expected && System.currentTimeMillis() < end )
		{
			Thread.sleep( 200 );
			status = status( contractId );
		}
		return status;
	}

	@Test
	public void paymentOpensClosedCreditContract()
		throws Exception
	{
		int contractId = contractWithStatus( 3 );
		pay( contractId, "100" );
		assertEquals( 0, awaitStatus( contractId, 0 ) );
	}

	@Test
	public void paymentOpensOnlyStatusesOfTheOpenList()
		throws Exception
	{
		// credit.contract.open.by.payment.status defaults to 2,3: status 1 stays
		int kept = contractWithStatus( 1 );
		int opened = contractWithStatus( 2 );
		pay( kept, "100" );
		pay( opened, "100" );
		assertEquals( 0, awaitStatus( opened, 0 ) );
		Thread.sleep( 1000 );
		assertEquals( 1, status( kept ) );
	}

	@Test
	public void balanceBelowLimitKeepsContractClosedUntilLimitIsLowered()
		throws Exception
	{
		int contractId = contractWithStatus( 3 );
		ContractLimitService limits = port( ContractLimitService.class );
		limits.updateContractLimit( contractId, new BigDecimal( "500" ), "test" );
		// the change of the limit is itself an event: wait until it has been processed
		Thread.sleep( 1000 );

		pay( contractId, "100" );
		Thread.sleep( 2000 );
		assertEquals( 3, status( contractId ) );

		limits.updateContractLimit( contractId, new BigDecimal( "50" ), "test" );
		assertEquals( 0, awaitStatus( contractId, 0 ) );
	}
}
