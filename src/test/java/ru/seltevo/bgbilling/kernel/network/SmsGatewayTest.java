package ru.seltevo.bgbilling.kernel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;
import stub.sms.SmsGateway;

import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.network.sms.smsaero.SmsAero;
import ru.seltevo.bgbilling.kernel.network.sms.smsaero.SmsAeroV2;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;

/**
 * Job 32, SMS gateways: the access restore of the subscriber's pages sends its code by SMS through the
 * gateway of the setting sms.url (RestoreBySms), and the gateway clients of the server (SmsAero, SmsAeroV2, used from scripts)
 * send through the gateway address of their settings (sms.smsaero.url, sms.smsaero.v2.url) to the
 * SMS gateway stand-in on loopback, which takes and keeps the messages of its accounts.
 */
public class SmsGatewayTest
	extends ServerTestBase
{
	private static SmsGateway gateway;

	@BeforeClass
	public static void startGateway()
		throws Exception
	{
		gateway = new SmsGateway( 0 );
		gateway.addAccount( "billing", "s3cret" );
		Setup.getSetup().set( "sms.smsaero.url", "http://127.0.0.1:" + gateway.getPort() + "/send/?" );
		Setup.getSetup().set( "sms.smsaero.v2.url", "http://127.0.0.1:" + gateway.getPort() + "/v2/sms/send?" );
	}

	@AfterClass
	public static void stopGateway()
	{
		gateway.stop();
	}

	private static SmsGateway.Message last()
	{
		List<SmsGateway.Message> messages = gateway.getMessages();
		return messages.isEmpty() ? null : messages.get( messages.size() - 1 );
	}

	/** A contract with a phone parameter (the one of contract.password.forgot.phone.param.id); its title. */
	private static String contractWithPhone( String phone )
		throws Exception
	{
		Preferences params = new Preferences();
		params.set( "system.username", "admin" );
		params.set( "system.password", "admin" );
		ContractCreateData data = new ContractCreateData();
		data.setPatternId( 0 );
		data.setTitle( "SMS-" + System.nanoTime() );
		data.setDateFrom( new Date() );
		int contractId = new WSClient( params, false ).getPort( EXECUTER_URL, ContractService.class, 0 ).contractCreate( data );
		try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
		{
			int pid;
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameters_pref (pt, title, sort, flags, script) VALUES (9, ?, 0, 0, '')",
				Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setString( 1, "SMS test phone" );
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				pid = rs.getInt( 1 );
			}
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_type_phone (pid, cid, value) VALUES (?, ?, ?)" ) )
			{
				ps.setInt( 1, pid );
				ps.setInt( 2, contractId );
				ps.setString( 3, phone );
				ps.executeUpdate();
			}
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_type_phone_item (pid, cid, n, phone, format, comment) VALUES (?, ?, 0, ?, '', '')" ) )
			{
				ps.setInt( 1, pid );
				ps.setInt( 2, contractId );
				ps.setString( 3, phone );
				ps.executeUpdate();
			}
			Setup.getSetup().set( "contract.password.forgot.phone.param.id", String.valueOf( pid ) );
		}
		return data.getTitle();
	}

	/** The access restore step of the subscriber's public pages. */
	private static void restoreStep( String title, String phone )
		throws Exception
	{
		String url = "http://127.0.0.1:" + HTTP_PORT + "/bgbilling/pubexecuter?module=contract.function&action=AccessRestore&restoreMode=sms&step=checkPhone"
			+ "&contract=" + URLEncoder.encode( title, StandardCharsets.UTF_8 ) + "&phone=" + phone;
		HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( url ) ).GET().build(), HttpResponse.BodyHandlers.ofString() );
	}

	@Test
	public void accessRestoreCodeComesBySms()
		throws Exception
	{
		Setup.getSetup().set( "sms.url", "http://127.0.0.1:" + gateway.getPort() + "/send?phone={phone}&text={text}" );
		String title = contractWithPhone( "79051112233" );

		restoreStep( title, "79051112233" );
		SmsGateway.Message message = last();
		assertEquals( "79051112233", message.phone );
		try( Connection con = Setup.getSetup().getDBConnectionFromPool();
			 PreparedStatement ps = con.prepareStatement( "SELECT password FROM contract_password_once WHERE contract_title=?" ) )
		{
			ps.setString( 1, title );
			ResultSet rs = ps.executeQuery();
			assertTrue( rs.next() );
			assertTrue( message.text, message.text.contains( "Код подтверждения - " + rs.getString( 1 ) + "\n" ) );
			assertTrue( message.text, message.text.contains( title ) );
		}

		// a phone that is not the contract's gets no SMS
		int before = gateway.getMessages().size();
		restoreStep( title, "79050000000" );
		assertEquals( before, gateway.getMessages().size() );
	}

	@Test
	public void messagesReachTheGatewayOfTheSettings()
		throws Exception
	{
		String answer = new SmsAero( "billing", "s3cret" ).sendMsg( "79001234567", "Баланс: 100 руб.", "ISP", null, null );
		SmsGateway.Message message = last();
		assertEquals( message.id + " accepted", answer );
		assertEquals( "79001234567", message.phone );
		assertEquals( "Баланс: 100 руб.", message.text );
		assertEquals( "ISP", message.sender );

		answer = new SmsAeroV2( "billing", "s3cret" ).sendMsg( "79007654321", "Код 4711", "ISP", null, null, null );
		message = last();
		assertTrue( answer, answer.contains( "\"id\":" + message.id ) );
		assertEquals( "79007654321", message.phone );
		assertEquals( "Код 4711", message.text );
		assertEquals( "billing", message.login );
	}

	@Test
	public void wrongCredentialsSendNothing()
		throws Exception
	{
		int before = gateway.getMessages().size();
		try
		{
			new SmsAero( "billing", "wrong" ).sendMsg( "79001234567", "text", "ISP", null, null );
			fail( "a refused message must fail" );
		}
		catch( IOException e )
		{
			assertTrue( e.getMessage(), e.getMessage().contains( "403" ) );
		}
		// the refused Basic authentication ends in an error that SmsAeroV2 logs: an empty answer
		assertEquals( "", new SmsAeroV2( "billing", "wrong" ).sendMsg( "79001234567", "text", "ISP", null, null, null ) );
		assertEquals( before, gateway.getMessages().size() );
	}
}
