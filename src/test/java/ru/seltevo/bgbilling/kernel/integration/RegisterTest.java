package ru.seltevo.bgbilling.kernel.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.ContractBalanceTest;
import ru.seltevo.bgbilling.kernel.contract.ContractCardTest;
import ru.seltevo.bgbilling.kernel.contract.ContractPatternTest;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.bgbilling.kernel.integration.common.service.IntegrationService;
import ru.seltevo.common.io.Base64;
import ru.seltevo.common.model.Period;

/**
 * The payment and charge register tabs (RegistryLoad): load patterns of the settings, the
 * registers of a period and the rows of a register. Loading itself needs a pattern in the settings.
 */
public class RegisterTest
	extends ServerTestBase
{
	@Test
	public void registerTabsListPatternsAndRegisters()
		throws Exception
	{
		IntegrationService service = ContractPatternTest.port( IntegrationService.class );
		Period period = new Period( new Date( System.currentTimeMillis() - 40L * 86400000 ), new Date() );
		for( int type : new int[] { 0, 1 } )
		{
			assertNotNull( service.getLoadPatternList( type ) );
			assertNotNull( service.searchRegistersRowList( type, period ).getList() );
		}
		try
		{
			service.registerItems( Integer.MAX_VALUE );
			fail( "rows of a missing register" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Реестр с данным кодом не найден" ) );
		}
	}

	@Test
	public void paymentRegisterLoadsByPatternAndMakesPayments()
		throws Exception
	{
		String title = "P" + System.nanoTime();
		int cid = ContractCardTest.newContract( title );
		PaymentService paymentService = ContractPatternTest.port( PaymentService.class );
		int paymentType = paymentService.paymentTypeUpdate( new PaymentType( 0, "реестр", 0, true, null ) );
		String key = "t" + System.nanoTime();
		String prefix = "payment.load.pattern." + key;
		String config = "payment.load.pattern.keys=" + key + "\n" + prefix + "=Тест\n" + prefix + ".payment_type=" + paymentType
			+ "\n" + prefix + ".position_sum=2\n" + prefix + ".position_comment=3\n" + prefix + ".search.1.type=title\n" + prefix + ".search.1.pos=1";
		// fields "contract title;sum;comment"; the last line names no contract
		String file = title + ";150,50;первый\n" + title + ";49.50;второй\nнет такого " + title + ";10;третий\n";

		IntegrationService service = ContractPatternTest.port( IntegrationService.class );
		// RegistryLoad: the load button with the pattern chosen, then processing of the register
		int id = ContractBalanceTest.withKernelConfig( config, prefix, () -> service.loadRegister( key, 0,
			Base64.encode( new ByteArrayInputStream( file.getBytes( StandardCharsets.UTF_8 ) ) ), new Date(), "реестр" ) );
		List<RegisterItem> items = service.registerItems( id ).getList();
		assertEquals( 2, items.size() );
		assertTrue( items.stream().allMatch( item -> item.getContractId() == cid && item.getBalanceItemTypeId() == paymentType ) );
		service.processRegister( 0, id );

		List<Payment> payments = paymentService.paymentList( cid, new Period( new Date( System.currentTimeMillis() - 86400000L ), new Date( System.currentTimeMillis() + 86400000L ) ), 1 ).getList();
		assertEquals( 2, payments.size() );
		assertEquals( 0, new BigDecimal( "200.00" ).compareTo( payments.stream().map( Payment::getSum ).reduce( BigDecimal.ZERO, BigDecimal::add ) ) );
		assertTrue( payments.stream().anyMatch( p -> "первый".equals( p.getComment() ) ) );
	}

	@Test
	public void searchReplaceWithUnmatchedOptionalGroupFindsContract()
		throws Exception
	{
		String digits = String.valueOf( System.nanoTime() );
		int cid = ContractCardTest.newContract( "P" + digits );
		// "$2" of the replace names a group that the plain number leaves out
		List<RegisterItem> items = load( ".search.1.type=title\n.search.1.pos=1\n.search.1.replace=^([0-9]+)(-[0-9]+)?$=>P$1$2", digits + ";10;x\n" );
		assertEquals( 1, items.size() );
		assertEquals( cid, items.get( 0 ).getContractId() );
	}

	@Test
	public void andSearchWithFailingCriterionTakesNoContract()
		throws Exception
	{
		String title = "A" + System.nanoTime();
		ContractCardTest.newContract( title );
		// the second criterion has no position, so its lookup fails
		assertEquals( 0, load( ".search.mode=and\n.search.1.type=title\n.search.1.pos=1\n.search.2.type=title", title + ";10;x\n" ).size() );
	}

	private static List<RegisterItem> load( String search, String file )
		throws Exception
	{
		PaymentService paymentService = ContractPatternTest.port( PaymentService.class );
		int paymentType = paymentService.paymentTypeUpdate( new PaymentType( 0, "реестр", 0, true, null ) );
		String key = "t" + System.nanoTime();
		String prefix = "payment.load.pattern." + key;
		String config = "payment.load.pattern.keys=" + key + "\n" + prefix + "=Тест\n" + prefix + ".payment_type=" + paymentType
			+ "\n" + prefix + ".position_sum=2\n" + prefix + ".position_comment=3\n" + prefix + search.replace( "\n.", "\n" + prefix + "." );
		IntegrationService service = ContractPatternTest.port( IntegrationService.class );
		int id = ContractBalanceTest.withKernelConfig( config, prefix, () -> service.loadRegister( key, 0,
			Base64.encode( new ByteArrayInputStream( file.getBytes( StandardCharsets.UTF_8 ) ) ), new Date(), "реестр" ) );
		return service.registerItems( id ).getList();
	}
}
