package ru.seltevo.bgbilling.kernel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * The custom API at /api (CustomApiExecutor). A REST class written in the dynamic code
 * (CustomApi with @CustomApiClass) answers /api/rest/&lt;mid&gt;/&lt;name&gt;/&lt;method&gt; once
 * rest.api.enable is on; /api/rest?operation= calls the kernel WebApi methods. A SOAP service of the
 * dynamic code (api.&lt;module&gt;.impl.&lt;Service&gt;Impl) answers /api/&lt;module&gt;/&lt;Service&gt; once api.enable is on.
 */
public class CustomApiTest
	extends WebTestBase
{
	private static final String CLASS_NAME = "api.rest.WebTestEchoApi";

	@BeforeClass
	public static void writeApiClass()
		throws Exception
	{
		DynamicCodeService service = port( DynamicCodeService.class );
		service.updateSource( CLASS_NAME, "package api.rest;\n"
			+ "import jakarta.servlet.http.HttpServletRequest;\n"
			+ "import jakarta.servlet.http.HttpServletResponse;\n"
			+ "import org.json.JSONObject;\n"
			+ "import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;\n"
			+ "import ru.seltevo.bgbilling.server.api.rest.*;\n"
			+ "import ru.seltevo.bgbilling.server.util.Setup;\n"
			+ "@CustomApiClass( name = \"echo" + SUFFIX + "\" )\n"
			+ "public class WebTestEchoApi implements CustomApi {\n"
			+ "  private final ServerContext context;\n"
			+ "  public WebTestEchoApi( HttpServletRequest rq, HttpServletResponse rs, ServerContext context, Setup setup ) { this.context = context; }\n"
			+ "  @CustomApiMethod( name = \"greet\", method = \"POST\" )\n"
			+ "  public JSONObject greet( JSONObject body ) { return new JSONObject().put( \"hello\", body.getString( \"name\" ) ).put( \"mid\", context.getModuleId() ); }\n"
			+ "}\n" );
		assertTrue( service.compile( CLASS_NAME ).getErrors().isEmpty() );

		kernelConfig( "rest.api.enable=true\napi.enable=true" );
		waitFor( () -> {
			try
			{
				return call( "/api/rest/0/echo" + SUFFIX + "/greet", "{\"name\":\"x\"}" ).statusCode() == 200;
			}
			catch( Exception e )
			{
				return false;
			}
		} );
	}

	@AfterClass
	public static void deleteApiClass()
		throws Exception
	{
		port( DynamicCodeService.class ).deleteClasses( CLASS_NAME );
	}

	private static HttpResponse<String> call( String path, String body )
		throws Exception
	{
		return post( browser(), path, body );
	}

	/**
	 * A POST whose body comes a moment after its headers, as over a slow network: the body is
	 * read to its end, not only the part that has already arrived.
	 */
	private static String slowPost( String path, String body )
		throws Exception
	{
		URI uri = URI.create( BASE_URL + path );
		byte[] data = body.getBytes( StandardCharsets.UTF_8 );
		try( Socket socket = new Socket( uri.getHost(), uri.getPort() ) )
		{
			OutputStream out = socket.getOutputStream();
			out.write( ( "POST " + uri.getPath() + " HTTP/1.1\r\nHost: " + uri.getHost() + "\r\nContent-Type: application/json\r\n"
				+ "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n" ).getBytes( StandardCharsets.US_ASCII ) );
			out.flush();
			Thread.sleep( 300 );
			out.write( data );
			out.flush();
			InputStream in = socket.getInputStream();
			String reply = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
			return reply.substring( reply.indexOf( "\r\n\r\n" ) + 4 );
		}
	}

	@Test
	public void restClassOfTheDynamicCodeAnswers()
		throws Exception
	{
		JSONObject json = new JSONObject( slowPost( "/api/rest/0/echo" + SUFFIX + "/greet", "{\"name\":\"Мир\"}" ) );
		assertEquals( "Мир", json.getString( "hello" ) );
		assertEquals( 0, json.getInt( "mid" ) );

		// no class of that name, and a path without the class and method
		HttpResponse<String> reply = call( "/api/rest/0/nosuch" + SUFFIX + "/greet", "{}" );
		assertEquals( 500, reply.statusCode() );
		assertTrue( reply.body(), reply.body().contains( "Class not found for classAnnotationValue: nosuch" + SUFFIX ) );
		assertEquals( 500, call( "/api/rest/0", "{}" ).statusCode() );

		// the kernel WebApi methods by operation=
		json = new JSONObject( get( browser(), "/api/rest", "operation", "find", "user", "admin", "pswd", "wrong", "title", "xx" ).body() );
		assertEquals( 1, json.getInt( "errorCode" ) );
	}

	/** Connections of the master pool that are taken and not given back. */
	private static int activeConnections()
	{
		Matcher matcher = Pattern.compile( "Active: (\\d+)" ).matcher( Setup.getSetup().getPoolStatus() );
		assertTrue( matcher.find() );
		return Integer.parseInt( matcher.group( 1 ) );
	}

	@Test
	public void restCallsGiveTheirConnectionsBack()
		throws Exception
	{
		int before = activeConnections();
		for( int i = 0; i < 20; i++ )
			assertEquals( 200, call( "/api/rest/0/echo" + SUFFIX + "/greet", "{\"name\":\"x\"}" ).statusCode() );
		int after = activeConnections();
		assertTrue( before + " -> " + after, after < before + 10 );
	}

	private static HttpResponse<String> soap( String path, String envelope )
		throws Exception
	{
		return browser().send( HttpRequest.newBuilder( URI.create( BASE_URL + path ) ).header( "Content-Type", "text/xml; charset=UTF-8" )
			.POST( HttpRequest.BodyPublishers.ofString( envelope, StandardCharsets.UTF_8 ) ).build(), HttpResponse.BodyHandlers.ofString( StandardCharsets.UTF_8 ) );
	}

	@Test
	public void soapServiceOfTheDynamicCodeAnswersAtApi()
		throws Exception
	{
		String module = "wst" + SUFFIX;
		String className = "api." + module + ".impl.EchoServiceImpl";
		DynamicCodeService service = port( DynamicCodeService.class );
		service.updateSource( className, "package api." + module + ".impl;\n@jakarta.jws.WebService\npublic class EchoServiceImpl {\n"
			+ "  public String echo( @jakarta.jws.WebParam( name = \"text\" ) String text ) { return \"echo \" + text; }\n}\n" );
		try
		{
			assertTrue( service.compile( className ).getErrors().isEmpty() );
			String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:echo xmlns:ns=\"http://impl." + module
				+ ".api/\"><text>Мир</text></ns:echo></S:Body></S:Envelope>";
			HttpResponse<String> reply = soap( "/api/" + module + "/EchoService", envelope );
			assertEquals( reply.body(), 200, reply.statusCode() );
			assertTrue( reply.body(), reply.body().contains( "<return>echo Мир</return>" ) );
			// no class behind the service name
			assertEquals( 404, soap( "/api/" + module + "/NoSuchService", envelope ).statusCode() );
		}
		finally
		{
			service.deleteClasses( className );
		}
	}
}
