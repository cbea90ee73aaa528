package ru.seltevo.bgbilling.kernel.task;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.common.model.PeriodWithTime;

/**
 * The job scheduler (oss JobScheduler "reserve", started by the server on its own tables): a reserve
 * with an end time schedules a ReserveJob that closes the reserve when the time comes.
 */
public class JobSchedulerTest
	extends ServerTestBase
{

	@Test
	public void scheduledJobClosesReserveAtItsTime()
		throws Exception
	{
		ContractCreateData data = new ContractCreateData();
		data.setTitle( "JOB-" + System.nanoTime() );
		data.setDateFrom( new Date() );
		int contractId = port( ContractService.class ).contractCreate( data );

		ReserveService service = port( ReserveService.class );
		Date now = new Date();
		service.updateReserve( Reserve.builder().setContractId( contractId ).setTypeId( 0 ).setSum( new BigDecimal( "5" ) )
			.setComment( "test" ).setPeriod( new PeriodWithTime( now, new Date( now.getTime() + 3000 ) ) ).build() );
		assertEquals( 0, new BigDecimal( "5" ).compareTo( service.reserveSum( contractId ) ) );

		long end = System.currentTimeMillis() + 20_000;
		while( service.reserveSum( contractId ).signum() != 0 && System.currentTimeMillis() < end )
		{
			Thread.sleep( 250 );
		}
		assertEquals( 0, service.reserveSum( contractId ).signum() );
	}
}
