package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.service.ConfigService;
import ru.seltevo.bgbilling.server.util.Setup;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.PeriodWithTime;

/**
 * The balance tab of the card (ContractSubPanel_Balance with PaymentAndChargeEditor and its
 * PaymentDistributePanel), reserves, the transfer dialog and autopayment.
 */
public class ContractBalanceTest
	extends ServerTestBase
{
	static final Period PERIOD = new Period( new Date( System.currentTimeMillis() - 40L * 86400000 ), new Date( System.currentTimeMillis() + 40L * 86400000 ) );

	@Test
	public void paymentsAndChargesMakeTheMonthBalance()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "B" + System.nanoTime() );
		PaymentService paymentService = ContractPatternTest.port( PaymentService.class );
		ChargeService chargeService = ContractPatternTest.port( ChargeService.class );
		int paymentType = paymentService.paymentTypeUpdate( new PaymentType( 0, "касса", 0, true, null ) );
		int chargeType = chargeService.chargeTypeUpdate( new ChargeType( 0, "услуга", 0, true, null, false ) );
		assertTrue( paymentType > 0 && chargeType > 0 );

		// PaymentAndChargeEditor.fill
		Payment payment = new Payment();
		payment.setId( -1 );
		payment.setContractId( cid );
		payment.setTypeId( paymentType );
		payment.setDate( new Date() );
		payment.setSum( new BigDecimal( "500" ) );
		payment.setComment( "test" );
		paymentService.paymentUpdate( payment, "" );
		Charge charge = new Charge();
		charge.setId( -1 );
		charge.setContractId( cid );
		charge.setTypeId( chargeType );
		charge.setDate( new Date() );
		charge.setSum( new BigDecimal( "120" ) );
		charge.setComment( "test" );
		chargeService.chargeUpdate( charge );

		List<Payment> payments = paymentService.paymentList( cid, PERIOD, 1 ).getList();
		assertEquals( 1, payments.size() );
		assertEquals( 0, new BigDecimal( "500" ).compareTo( payments.get( 0 ).getSum() ) );
		List<Charge> charges = chargeService.chargeList( cid, 0, PERIOD, 1 ).getList();
		assertEquals( 1, charges.size() );
		// the "Время изменения" column of both tables
		assertNotNull( payments.get( 0 ).getTimeChange() );
		assertNotNull( charges.get( 0 ).getTimeChange() );

		Calendar now = Calendar.getInstance();
		BalanceService balanceService = ContractPatternTest.port( BalanceService.class );
		ContractBalance balance = balanceService.contractBalanceGet( cid, now.get( Calendar.YEAR ), now.get( Calendar.MONTH ) + 1 );
		assertEquals( 0, new BigDecimal( "500" ).compareTo( balance.getPayments() ) );
		assertEquals( 0, new BigDecimal( "120" ).compareTo( balance.getCharges() ) );

		// a payment made by a user that has since been deleted
		try( Connection con = Setup.getSetup().getDBConnectionFromPool();
			PreparedStatement ps = con.prepareStatement( "UPDATE contract_payment SET uid=? WHERE cid=?" ) )
		{
			ps.setInt( 1, 999999 );
			ps.setInt( 2, cid );
			assertEquals( 1, ps.executeUpdate() );
		}

		// the balance report of the card (ContractBalanceAll)
		String today = new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() );
		Document doc = ok( action( "contract", "ContractBalanceAll" ).setContractId( cid ).setAttribute( "date1", today ).setAttribute( "date2", today ) );
		Element table = XMLUtils.selectElement( doc, "//month/payment/table" );
		assertNotNull( table );
		assertEquals( "500.00", table.getAttribute( "summa" ) );
		assertNotNull( XMLUtils.selectElement( table, "data/row" ) );

		paymentService.paymentDelete( cid, payments.get( 0 ).getId() );
		assertEquals( 0, paymentService.paymentList( cid, PERIOD, 1 ).getList().size() );
	}

	@Test
	public void reserveHoldsMoneyUntilClosed()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "R" + System.nanoTime() );
		ReserveService reserveService = ContractPatternTest.port( ReserveService.class );
		int typeId = reserveService.reserveTypeUpdate( new ReserveType( 0, "резерв", true ) );
		assertTrue( "new reserve type got no id", typeId > 0 );

		int reserveId = reserveService.updateReserve( Reserve.builder().setId( 0 ).setContractId( cid ).setTypeId( typeId )
			.setSum( new BigDecimal( "30" ) ).setComment( "test" ).setPeriod( new PeriodWithTime( new Date(), (Date)null ) ).build() );
		assertEquals( 0, new BigDecimal( "30" ).compareTo( reserveService.reserveSum( cid ) ) );
		reserveService.closeReserve( reserveId );
		assertEquals( 0, BigDecimal.ZERO.compareTo( reserveService.reserveSum( cid ) ) );
	}

	@Test
	public void transferNeedsItsTypesInSettingsAndAutopaymentSwitches()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "A" + System.nanoTime() );
		int other = ContractCardTest.newContract( "A" + System.nanoTime() );
		// BalanceTransferPanel
		Document doc = send( transfer( "admin", "admin" ), action( "contract", "ContractBalanceTransfer" ).setContractId( cid )
			.setAttribute( "date", new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() ) ).setAttribute( "distribution", other + ":100.00" ) );
		assertEquals( "error", doc.getDocumentElement().getAttribute( "status" ) );
		assertTrue( doc.getDocumentElement().getTextContent().contains( "transfer.payment.type" ) );

		ContractAutopaymentService autopayment = ContractPatternTest.port( ContractAutopaymentService.class );
		assertEquals( false, autopayment.isEnabled( cid ) );
		autopayment.setEnabled( cid, true );
		assertEquals( true, autopayment.isEnabled( cid ) );
	}

	@Test
	public void transferMovesMoneyToIndependentSubContract()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "T" + System.nanoTime() );
		int sub = ContractCardTest.newContract( "T" + System.nanoTime() );
		// HierarchyPanel: an independent sub-contract (sub_mode 1)
		send( transfer( "admin", "admin" ), action( "contract.hierarchy", "AddSub" ).setAttribute( "super", cid )
			.setAttribute( "sub", sub ).setAttribute( "sub_mode", "1" ) );
		int paymentType = ContractPatternTest.port( PaymentService.class ).paymentTypeUpdate( new PaymentType( 0, "перенос", 0, true, null ) );
		int chargeType = ContractPatternTest.port( ChargeService.class ).chargeTypeUpdate( new ChargeType( 0, "перенос", 0, true, null, false ) );

		Document doc = withKernelConfig( "transfer.payment.type=" + paymentType + "\ntransfer.charge.type=" + chargeType, "transfer.charge.type",
			() -> send( transfer( "admin", "admin" ), action( "contract", "ContractBalanceTransfer" ).setContractId( cid )
				.setAttribute( "date", new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() ) ).setAttribute( "distribution", sub + ":75.50" ) ) );
		// "message" carries the licence notice of the executer while the action still runs
		assertNotEquals( doc.getDocumentElement().getTextContent(), "error", doc.getDocumentElement().getAttribute( "status" ) );

		Calendar now = Calendar.getInstance();
		BalanceService balanceService = ContractPatternTest.port( BalanceService.class );
		ContractBalance from = balanceService.contractBalanceGet( cid, now.get( Calendar.YEAR ), now.get( Calendar.MONTH ) + 1 );
		ContractBalance to = balanceService.contractBalanceGet( sub, now.get( Calendar.YEAR ), now.get( Calendar.MONTH ) + 1 );
		assertEquals( 0, new BigDecimal( "75.50" ).compareTo( from.getCharges() ) );
		assertEquals( 0, new BigDecimal( "75.50" ).compareTo( to.getPayments() ) );
	}

	@Test
	public void newPaymentIsDistributedOverIndependentSubContracts()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "X" + System.nanoTime() );
		int sub = ContractCardTest.newContract( "X" + System.nanoTime() );
		ok( action( "contract.hierarchy", "AddSub" ).setAttribute( "super", cid ).setAttribute( "sub", sub ).setAttribute( "sub_mode", "1" ) );
		PaymentService service = ContractPatternTest.port( PaymentService.class );
		Payment payment = new Payment();
		payment.setId( -1 );
		payment.setContractId( cid );
		payment.setTypeId( service.paymentTypeUpdate( new PaymentType( 0, "распределение", 0, true, null ) ) );
		payment.setDate( new Date() );
		payment.setSum( new BigDecimal( "100" ) );
		payment.setComment( "test" );

		// the rows of PaymentDistributePanel.getDistribution; a contract that is gone is refused
		try
		{
			service.paymentUpdate( payment, cid + ":60.00," + ( sub + 1000000 ) + ":40.00" );
			fail( "a payment to a missing contract was taken" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Не найден договор с кодом" ) );
		}
		assertEquals( 0, service.paymentList( cid, PERIOD, 1 ).getList().size() );
		assertEquals( 2, service.paymentUpdate( payment, cid + ":60.00," + sub + ":40.00" ).size() );
		assertEquals( 0, new BigDecimal( "60" ).compareTo( service.paymentList( cid, PERIOD, 1 ).getList().get( 0 ).getSum() ) );
		assertEquals( 0, new BigDecimal( "40" ).compareTo( service.paymentList( sub, PERIOD, 1 ).getList().get( 0 ).getSum() ) );

		// a distribution without a usable pair leaves the payment whole to its own contract, which is checked as without one
		ContractPatternTest.port( ContractService.class )
			.contractDateToUpdate( sub, new Date( System.currentTimeMillis() - 3L * 86400000 ) );
		payment.setContractId( sub );
		try
		{
			service.paymentUpdate( payment, sub + ":0" );
			fail( "a payment to a closed contract was taken" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "неактивен в момент платежа" ) );
		}
	}

	/**
	 * Runs the call with the lines added to the active kernel configuration, as the administrator
	 * does it in ConfigService; the configuration active before is restored afterwards.
	 */
	public static <T> T withKernelConfig( String lines, String key, Callable<T> call )
		throws Exception
	{
		ConfigService service = ContractPatternTest.port( ConfigService.class );
		ConfigData active = service.moduleConfigActiveGet( 0 );
		String before = Setup.getSetup().get( key, null );
		ConfigData data = new ConfigData();
		data.setModuleId( 0 );
		data.setTitle( "test " + System.nanoTime() );
		data.setLastEdited( new Date() );
		data.setConfig( ( active != null && active.getConfig() != null ? active.getConfig() + "\n" : "" ) + lines );
		int id = service.moduleConfigUpdate( 0, data );
		try
		{
			service.moduleConfigActiveSet( 0, id );
			waitForSetting( key, value -> value != null );
			return call.call();
		}
		finally
		{
			if( active != null )
			{
				service.moduleConfigActiveSet( 0, active.getId() );
			}
			service.moduleConfigDelete( 0, id );
			waitForSetting( key, value -> Objects.equals( value, before ) );
		}
	}

	/** The settings are reloaded on the event of the change: waits for it. */
	private static void waitForSetting( String key, Predicate<String> reloaded )
		throws InterruptedException
	{
		for( long end = System.currentTimeMillis() + 15_000; !reloaded.test( Setup.getSetup().get( key, null ) ) && System.currentTimeMillis() < end; )
		{
			Thread.sleep( 100 );
		}
	}
}
