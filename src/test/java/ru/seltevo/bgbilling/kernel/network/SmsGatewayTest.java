package ru.seltevo.bgbilling.kernel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.CookieManager;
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
 * SMS gateways: the access restore of the subscriber's pages sends its code by SMS through the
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

	/** The access restore step (its form's fields) of the subscriber's public pages; the page. */
	private static String restoreStep( String title, String fields )
		throws Exception
	{
		String url = "http://127.0.0.1:" + HTTP_PORT + "/bgbilling/pubexecuter?module=contract.function&action=AccessRestore&restoreMode=sms&"
			+ fields + "&contract=" + URLEncoder.encode( title, StandardCharsets.UTF_8 );
		return HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( url ) ).GET().build(), HttpResponse.BodyHandlers.ofString() ).body();
	}

	private static String code( String title )
		throws Exception
	{
		try( Connection con = Setup.getSetup().getDBConnectionFromPool();
			 PreparedStatement ps = con.prepareStatement( "SELECT password FROM contract_password_once WHERE contract_title=?" ) )
		{
			ps.setString( 1, title );
			ResultSet rs = ps.executeQuery();
			assertTrue( rs.next() );
			return rs.getString( 1 );
		}
	}

	@Test
	public void accessRestoreCodeComesBySms()
		throws Exception
	{
		Setup.getSetup().set( "sms.url", "http://127.0.0.1:" + gateway.getPort() + "/send?phone={phone}&text={text}" );
		String title = contractWithPhone( "79051112233" );

		restoreStep( title, "step=checkPhone&phone=79051112233" );
		SmsGateway.Message message = last();
		assertEquals( "79051112233", message.phone );
		assertTrue( message.text, message.text.contains( "Код подтверждения - " + code( title ) + "\n" ) );
		assertTrue( message.text, message.text.contains( title ) );

		// a phone that is not the contract's gets no SMS
		int before = gateway.getMessages().size();
		restoreStep( title, "step=checkPhone&phone=79050000000" );
		assertEquals( before, gateway.getMessages().size() );
	}

	@Test
	public void accessRestoreCodeTakesFewAttempts()
		throws Exception
	{
		Setup.getSetup().set( "sms.url", "http://127.0.0.1:" + gateway.getPort() + "/send?phone={phone}&text={text}" );
		String title = contractWithPhone( "79051112255" );
		restoreStep( title, "step=checkPhone&phone=79051112255" );
		String code = code( title );

		// a mistyped code leaves the sent one valid
		restoreStep( title, "step=checkCode&phone=79051112255&code=" + code + "x" );
		String page = restoreStep( title, "step=checkCode&phone=79051112255&code=" + code );
		assertTrue( page, page.contains( "name=\"passwordOnce\" value=\"" + code + "\"" ) );

		// after the third wrong code the sent one is no longer taken
		restoreStep( title, "step=checkCode&phone=79051112255&code=" + code + "x" );
		restoreStep( title, "step=checkCode&phone=79051112255&code=" + code + "x" );
		page = restoreStep( title, "step=checkCode&phone=79051112255&code=" + code );
		assertFalse( page, page.contains( "name=\"passwordOnce\"" ) );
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

	@Test
	public void restoredAccessLogsIntoTheCabinetWithTheCode()
		throws Exception
	{
		Setup.getSetup().set( "sms.url", "http://127.0.0.1:" + gateway.getPort() + "/send?phone={phone}&text={text}" );
		String title = contractWithPhone( "79051112244" );

		// the pages of the steps: the phone (without it: asked again), the code, the login form
		String page = restoreStep( title, "step=checkPhone" );
		assertTrue( page, page.contains( "введите номер телефона" ) && page.contains( "name=\"phone\"" ) );
		page = restoreStep( title, "step=checkPhone&phone=79051112244" );
		assertTrue( page, page.contains( "name=\"step\" value=\"checkCode\"" ) && page.contains( "name=\"code\"" ) );
		String code = code( title );
		page = restoreStep( title, "step=checkCode&phone=79051112244&code=" + code );
		assertTrue( page, page.contains( "name=\"passwordOnce\" value=\"" + code + "\"" ) );

		// the login with the one-time code (BGAuthFilter: no password)
		HttpClient browser = HttpClient.newBuilder().cookieHandler( new CookieManager() ).followRedirects( HttpClient.Redirect.NORMAL ).build();
		HttpResponse<String> login = browser.send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + HTTP_PORT + "/bgbilling/webexecuter" ) )
			.header( "Content-Type", "application/x-www-form-urlencoded" ).POST( HttpRequest.BodyPublishers.ofString( "passwordOnce=" + code ) ).build(),
			HttpResponse.BodyHandlers.ofString() );
		assertEquals( login.body(), 200, login.statusCode() );
		assertTrue( login.body(), login.body().contains( "Договор: " + title ) );
	}
}

