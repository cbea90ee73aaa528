package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.common.model.IdTitle;

/**
 * ContractGroupOperation picks contracts by titles (AdminService.getContractEntries) and
 * runs its operations on all of them: status (ChangeStatus), limit (ChangeLimit), group
 * (AddContractGroup).
 */
public class ContractGroupOperationTest
	extends ServerTestBase
{
	@Test
	public void operationsApplyToEveryChosenContract()
		throws Exception
	{
		String title = "W" + System.nanoTime();
		int first = ContractCardTest.newContract( title + "a" );
		int second = ContractCardTest.newContract( title + "b" );

		// a file of titles, one a line; an unknown title is left out
		List<IdTitle> chosen = ContractPatternTest.port( AdminService.class ).getContractEntries( title + "a\n" + title + "b\n" + title + "x", true );
		assertEquals( List.of( first, second ), chosen.stream().map( IdTitle::getId ).toList() );
		String cids = first + "," + second;

		ContractPatternTest.port( ContractStatusService.class ).changeContractStatus( new int[] { first, second }, 0, 4, new Date(), null, "group", true );
		assertEquals( 4, ContractPatternTest.port( ContractStatusService.class ).contractStatusOnDate( second, new Date() ).getStatus() );

		ContractLimitService limits = ContractPatternTest.port( ContractLimitService.class );
		limits.updateContractLimitPeriodGroupOperation( cids, new BigDecimal( "-77" ), 0 );
		assertEquals( 0, new BigDecimal( "-77" ).compareTo( limits.contractLimitGet( first ) ) );
		assertEquals( 0, new BigDecimal( "-77" ).compareTo( limits.contractLimitGet( second ) ) );

		Document doc = send( transfer( "admin", "admin" ), action( "contract", "ContractGroupOperation" ).setAttribute( "type", "addToGroup" )
			.setAttribute( "cids", cids ).setAttribute( "mids", "5" ) );
		assertNotEquals( "error", doc.getDocumentElement().getAttribute( "status" ) );
		ContractService contracts = ContractPatternTest.port( ContractService.class );
		assertEquals( 1L << 5, contracts.contractGet( first ).getGroups() & ( 1L << 5 ) );
		send( transfer( "admin", "admin" ), action( "contract", "ContractGroupOperation" ).setAttribute( "type", "deleteFromGroup" )
			.setAttribute( "cids", cids ).setAttribute( "mids", "5" ) );
		assertEquals( 0L, contracts.contractGet( second ).getGroups() & ( 1L << 5 ) );
	}
}
