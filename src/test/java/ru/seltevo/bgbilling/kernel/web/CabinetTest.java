package ru.seltevo.bgbilling.kernel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 29: the subscriber cabinet (/webexecuter behind BGAuthFilter). A contract logs in with the web
 * password set on its card (login mode 0:1 - by contract title) and works in its own session.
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
}
