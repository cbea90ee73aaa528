package ru.seltevo.bgbilling.kernel.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDateTime;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.ContractCardTest;
import ru.seltevo.bgbilling.kernel.contract.ContractPatternTest;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.model.Page;

/**
 * The customer of a contract (ContractPanel_Parameters, CustomerParamPanel,
 * CustomerSelectDialog, CustomerEditor): new customer, its parameters (the OGRN of the editor) and contacts, the search by tax number and
 * unlinking.
 */
public class CustomerTest
	extends ServerTestBase
{
	@Test
	public void customerOfContractIsEditedFoundAndUnlinked()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "U" + System.nanoTime() );
		CustomerService service = ContractPatternTest.port( CustomerService.class );
		int customerId = service.customerNewSet( cid );
		assertTrue( customerId > 0 );
		assertEquals( customerId, new JSONObject( service.customerParameterGet( cid ) ).getInt( "customerId" ) );

		String inn = String.valueOf( 100000000000L + System.nanoTime() % 899999999999L );
		JSONObject updated = new JSONObject( service.customerParameterUpdate( customerId, "/customer/inn", inn ) );
		assertEquals( inn, updated.getJSONObject( "customer" ).getString( "inn" ) );

		// CustomerManagerPanel finds the customer by its OGRN, CustomerEditor shows the company fields
		String ogrn = String.valueOf( 1000000000000L + System.nanoTime() % 8999999999999L );
		service.customerParameterUpdate( customerId, "/customer/ogrn", ogrn );
		Customer customer = service.searchCustomerList( Customer.CustomerType.FIZ_CUSTOMER, List.of( new KeyValue( "/customer/ogrn", ogrn ) ),
			new Page( 1, 25 ), null ).getList().get( 0 );
		assertEquals( customerId, customer.getId() );
		assertEquals( ogrn, customer.toCustomerU().getOgrn() );

		JSONArray found = new JSONArray( service.customerSearch( Customer.CustomerType.FIZ_CUSTOMER, inn ) );
		assertEquals( 1, found.length() );
		// text that is no tax or passport number finds nothing
		assertEquals( 0, new JSONArray( service.customerSearch( Customer.CustomerType.FIZ_CUSTOMER, "abc" ) ).length() );

		// CustomerParamEmailEditorDialog
		JSONArray emails = new JSONArray().put( new JSONObject().put( "name", "" ).put( "value", "u@example.org" ) );
		service.customerContactUpdate( customerId, CustomerContactType.EMAIL, emails.toString() );
		assertTrue( service.customerEmails( customerId, cid ).contains( "u@example.org" ) );

		assertEquals( 1, service.customerContracts( customerId, LocalDateTime.now() ).size() );
		assertTrue( service.customerUnlinkContract( cid, LocalDateTime.now().minusSeconds( 1 ) ) );
		assertFalse( new JSONObject( service.customerParameterGet( cid ) ).has( "customerId" ) );
	}

	@Test( timeout = 60000 )
	public void parameterOfMissingCustomerIsRefused()
		throws Exception
	{
		CustomerService service = ContractPatternTest.port( CustomerService.class );
		try
		{
			service.customerParameterUpdate( Integer.MAX_VALUE, "/customer/inn", "7700000000" );
			fail( "a parameter of a missing customer was taken" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Клиент не найден" ) );
		}
	}
}
