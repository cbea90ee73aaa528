package ru.seltevo.bgbilling.kernel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;

/**
 * The subscriber cabinet (/webexecuter behind BGAuthFilter). A contract logs in with the web
 * password set on its card (login mode 0:1 - by contract title) and works in its own session. The
 * pages are the JSPs of webroot/WEB-INF/jspf: the menu comes from the kernel's module.xml.
 */
public class CabinetTest
	extends WebTestBase
{
	@BeforeClass
	public static void switchLoginByTitleOn()
		throws Exception
	{
		String title = "CAB0-" + SUFFIX;
		newContract( title, "Webpas7" );
		kernelConfig( "web.auth.modes=0:1" );
		waitFor( () -> {
			try
			{
				return !"loginNotFound".equals( loginError( browser(), title, "Webpas7" ) );
			}
			catch( Exception e )
			{
				return false;
			}
		} );
	}

	/** The error code of a refused login, null if the login was let in. */
	private static String loginError( HttpClient client, String login, String password )
		throws Exception
	{
		String body = get( client, "/webexecuter", "user", login, "pswd", password, "ct", "json",
			"module", "contract.basic", "action", "Password" ).body();
		JSONObject reply = new JSONObject( body );
		return "error".equals( reply.optString( "status" ) ) ? reply.getString( "errorCode" ) : null;
	}

	@Test
	public void contractLogsInAndChangesItsPassword()
		throws Exception
	{
		String title = "CAB1-" + SUFFIX;
		newContract( title, "Webpas7" );

		assertEquals( "passwordInvalid", loginError( browser(), title, "Wrong7" ) );

		HttpClient session = browser();
		assertEquals( null, loginError( session, title, "Webpas7" ) );
		// the session goes on without the password; the password page of the cabinet
		JSONObject page = new JSONObject( get( session, "/webexecuter", "ct", "json", "module", "contract.basic", "action", "Password" ).body() );
		assertEquals( "contract/password.jsp", page.getString( "jspPage" ) );

		// two different entries are refused and the password stays
		get( session, "/webexecuter", "ct", "json", "module", "contract.basic", "action", "Password", "operation", "password",
			"pswd1", "Newpas8", "pswd2", "Newpas9" );
		assertEquals( null, loginError( browser(), title, "Webpas7" ) );

		get( session, "/webexecuter", "ct", "json", "module", "contract.basic", "action", "Password", "operation", "password",
			"pswd1", "Newpas8", "pswd2", "Newpas8" );
		assertEquals( "passwordInvalid", loginError( browser(), title, "Webpas7" ) );
		assertEquals( null, loginError( browser(), title, "Newpas8" ) );
	}

	@Test
	public void unknownOrMissingLoginIsSentToTheLoginPage()
		throws Exception
	{
		assertEquals( "loginNotFound", loginError( browser(), "NOSUCH-" + SUFFIX, "Webpas7" ) );

		HttpResponse<String> reply = get( browser(), "/webexecuter", "module", "contract.basic", "action", "Password" );
		assertEquals( 302, reply.statusCode() );
		assertTrue( reply.headers().firstValue( "Location" ).orElse( "" ).endsWith( "/pubexecuter?module=admin&action=Login" ) );

		// the exit ends the session: the next request has to log in again
		String title = "CAB2-" + SUFFIX;
		newContract( title, "Webpas7" );
		HttpClient session = browser();
		assertEquals( null, loginError( session, title, "Webpas7" ) );
		reply = get( session, "/webexecuter", "ct", "json", "module", "contract.basic", "action", "Exit" );
		assertEquals( 302, reply.statusCode() );
		assertEquals( 302, get( session, "/webexecuter", "module", "contract.basic", "action", "Password" ).statusCode() );
	}

	/** The cabinet page of a menu item as the browser shows it after the login form. */
	private static String page( HttpClient session, String action )
		throws Exception
	{
		HttpResponse<String> reply = get( session, "/webexecuter", "module", "contract.basic", "action", action );
		assertEquals( 200, reply.statusCode() );
		return reply.body();
	}

	@Test
	public void cabinetPagesShowTheContractData()
		throws Exception
	{
		String title = "CAB3-" + SUFFIX;
		int contractId = newContract( title, "Webpas7" );
		port( PaymentService.class ).paymentUpdate( Payment.builder().setContractId( contractId ).setTypeId( 1 ).setDate( new Date() )
			.setSum( new BigDecimal( "150.5" ) ).setComment( "Оплата " + SUFFIX ).build(), null );

		HttpClient session = browser();
		// the login form posts the title and the password; the first page is the dashboard with the menu
		HttpResponse<String> reply = get( session, "/webexecuter", "user", title, "pswd", "Webpas7" );
		assertEquals( 200, reply.statusCode() );
		String body = reply.body();
		assertTrue( body, body.contains( "Договор: " + title ) );
		assertTrue( body, body.contains( "action=Balance\">Баланс</a>" ) && body.contains( "action=TariffPlan\">Тарифный план</a>" ) );
		assertTrue( body, body.contains( "Баланс: <b>150" ) );

		body = page( session, "Balance" );
		assertTrue( body, body.contains( "<td class=\"sum\">150.50</td><td>Оплата " + SUFFIX + "</td>" ) );

		// the contract switch of the contracts page answers with its message (kernel items have no module setup)
		body = get( session, "/webexecuter", "module", "contract.basic", "action", "Contracts", "operation", "changeContract" ).body();
		assertTrue( body, body.contains( "Переключение на договор " + title.toUpperCase() ) );
	}

	@Test
	public void wrongPasswordAndUnknownPagesAreShownAsErrors()
		throws Exception
	{
		String title = "CAB4-" + SUFFIX;
		newContract( title, "Webpas7" );

		// the login form with a wrong password gets the login page again with the reason
		String body = get( browser(), "/webexecuter", "user", title, "pswd", "Wrong7" ).body();
		assertTrue( body, body.contains( "Неверный пароль" ) && body.contains( "name=\"pswd\"" ) );

		HttpClient session = browser();
		assertEquals( null, loginError( session, title, "Webpas7" ) );
		body = page( session, "NoSuchPage" );
		assertTrue( body, body.contains( "Ошибка: action &quot;contract.basic.ActionNoSuchPage&quot; not found!" ) );

		// public pages: the services list and the access restore of a contract that does not exist
		body = get( browser(), "/pubexecuter", "module", "admin.navigation" ).body();
		assertTrue( body, body.contains( "action=AccessRestore\">Восстановление доступа в ЛК</a>" ) );
		body = get( browser(), "/pubexecuter", "module", "contract.function", "action", "AccessRestore", "contract", "NOSUCH-" + SUFFIX ).body();
		assertTrue( body, body.contains( "Ошибка: договор не найден" ) );
	}

	@Test
	public void statusChangeIsPlannedAndCancelledInTheCabinet()
		throws Exception
	{
		String title = "CAB5-" + SUFFIX;
		newContract( title, "Webpas7" );
		HttpClient session = browser();
		assertEquals( null, loginError( session, title, "Webpas7" ) );

		String body = page( session, "Status" );
		assertTrue( body, body.contains( "Текущий статус: <b>Активен</b>" ) && body.contains( "<option value=\"3\">" ) );

		// the form of the status page: a change from tomorrow is planned, a past date is refused
		String tomorrow = new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date( System.currentTimeMillis() + 86_400_000L ) );
		String[] form = { "module", "contract.basic", "action", "Status", "operation", "status", "command", "Change", "status", "3" };
		body = get( session, "/webexecuter", concat( form, "dateFrom", tomorrow ) ).body();
		assertTrue( body, body.contains( "Запланировано: Закрыт с " + tomorrow ) );
		body = get( session, "/webexecuter", concat( form, "dateFrom", "01.01.2020" ) ).body();
		assertTrue( body, body.contains( "Ошибка: Переход с данной даты запрещён." ) );

		body = get( session, "/webexecuter", "module", "contract.basic", "action", "Status", "operation", "status", "command", "Cancel", "date", tomorrow ).body();
		assertTrue( body, body.contains( "Текущий статус: <b>Активен</b>" ) && !body.contains( "Запланировано" ) );
	}

	private static String[] concat( String[] params, String... more )
	{
		String[] result = java.util.Arrays.copyOf( params, params.length + more.length );
		System.arraycopy( more, 0, result, params.length, more.length );
		return result;
	}

	@Test
	public void contractOverItsRequestLimitGetsTheCaptchaImage()
		throws Exception
	{
		String title = "CAB7-" + SUFFIX;
		int contractId = newContract( title, "Webpas7" );
		HttpClient session = browser();
		assertEquals( null, loginError( session, title, "Webpas7" ) );
		ok( action( "contract", "WebRequestLimit" ).setContractId( contractId ).setAttribute( "mode", "3" ).setAttribute( "limit", "1" ) );
		// the one request the limit lets through
		get( session, "/webexecuter", "ct", "json", "module", "contract.basic", "action", "Password" );

		HttpResponse<byte[]> reply = session.send( HttpRequest.newBuilder( URI.create( BASE_URL + "/webexecuter?getcaptcha=1" ) ).GET().build(),
			HttpResponse.BodyHandlers.ofByteArray() );
		assertEquals( 200, reply.statusCode() );
		assertTrue( reply.headers().firstValue( "Content-Type" ).orElse( "" ), reply.headers().firstValue( "Content-Type" ).orElse( "" ).startsWith( "image/" ) );
		assertNotNull( ImageIO.read( new ByteArrayInputStream( reply.body() ) ) );
	}
}
