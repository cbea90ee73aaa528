package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService;
import ru.seltevo.common.model.Page;

/**
 * "Автоплатеж" of the contract card (ContractAutopaymentPanel): the state button switches
 * autopayment of the contract on and off, and the history lists each interval with its users.
 */
public class ContractAutopaymentTest
	extends ServerTestBase
{
	@Test
	public void stateButtonSwitchesAutopaymentAndHistoryKeepsIt()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "A" + System.nanoTime() );
		// the card's kernel context (module 0)
		ContractAutopaymentService service = port( ContractAutopaymentService.class );
		assertFalse( service.isEnabled( cid ) );

		// "РАЗРЕШИТЬ" sends the inverse of the state shown
		assertTrue( service.setEnabled( cid, true ) );
		assertTrue( service.isEnabled( cid ) );
		// the same state again changes nothing
		assertFalse( service.setEnabled( cid, true ) );
		assertTrue( service.setEnabled( cid, false ) );
		assertFalse( service.isEnabled( cid ) );

		// "История изменения состояния..."
		List<ContractAutopayment> history = service.searchContractAutopayment( cid, null, new String[] { "dateFrom:1" }, new Page( 1, 25 ) ).getList();
		assertEquals( 1, history.size() );
		assertNotNull( history.get( 0 ).getPeriod().getDateFrom() );
		assertNotNull( history.get( 0 ).getPeriod().getDateTo() );
		assertEquals( 1, history.get( 0 ).getUserFromId() );
		assertEquals( 1, history.get( 0 ).getUserToId() );
	}
}
