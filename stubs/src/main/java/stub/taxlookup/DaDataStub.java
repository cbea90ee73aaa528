/*
 * Stand-in for the DaData party suggestion web service (POST .../suggestions/api/4_1/rs/suggest/party)
 * that CustomerParameterProviderDaData calls for the customer lookup by tax number. Own code written
 * from that caller: it answers from a CompanyRegistry and checks the "Authorization: Token <key>"
 * header against the key it was started with. The server reaches it through the kernel setting
 * dadata.url (with dadata.api.key holding the key).
 */
package stub.taxlookup;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: java stub.taxlookup.DaDataStub &lt;port&gt; &lt;api key&gt; &lt;companies.json&gt;; then
 * dadata.url=http://127.0.0.1:&lt;port&gt;/suggestions/api/4_1/rs/suggest/party.
 */
public class DaDataStub
{
	public static final String PATH = "/suggestions/api/4_1/rs/suggest/party";

	private final HttpServer server;
	private final CompanyRegistry registry;
	private final String apiKey;

	public DaDataStub( int port, String apiKey, CompanyRegistry registry )
		throws IOException
	{
		this.registry = registry;
		this.apiKey = apiKey;
		this.server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		this.server.createContext( PATH, this::handle );
	}

	public DaDataStub start()
	{
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop( 0 );
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	private void handle( HttpExchange exchange )
		throws IOException
	{
		try( exchange )
		{
			if( !"POST".equals( exchange.getRequestMethod() ) )
			{
				send( exchange, 405, error( "Method Not Allowed" ) );
				return;
			}
			String authorization = exchange.getRequestHeaders().getFirst( "Authorization" );
			if( authorization == null || !authorization.equals( "Token " + apiKey ) )
			{
				send( exchange, 403, error( "Forbidden" ) );
				return;
			}
			JSONObject body;
			try
			{
				body = new JSONObject( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );
			}
			catch( JSONException e )
			{
				send( exchange, 400, error( "Bad Request" ) );
				return;
			}
			int count = body.optInt( "count", 10 );
			JSONArray suggestions = new JSONArray();
			for( JSONObject company : registry.find( body.optString( "query" ) ) )
			{
				if( suggestions.length() >= count )
				{
					break;
				}
				suggestions.put( suggestion( company ) );
			}
			send( exchange, 200, new JSONObject().put( "suggestions", suggestions ) );
		}
	}

	private static JSONObject suggestion( JSONObject company )
	{
		JSONObject data = new JSONObject()
			.put( "inn", company.optString( "inn" ) )
			.put( "ogrn", company.optString( "ogrn" ) )
			.put( "kpp", company.optString( "kpp" ) )
			.put( "name", new JSONObject()
				.put( "short_with_opf", company.optString( "shortName" ) )
				.put( "full_with_opf", company.optString( "fullName" ) ) )
			.put( "state", new JSONObject()
				.put( "status", company.optBoolean( "active", true ) ? "ACTIVE" : "LIQUIDATED" )
				.put( "registration_date", company.optString( "regDate" ) ) )
			.put( "address", new JSONObject()
				.put( "value", company.optString( "address" ) ) )
			.put( "management", new JSONObject()
				.put( "name", company.optString( "managerName" ) )
				.put( "post", company.optString( "managerPost" ) ) );
		return new JSONObject()
			.put( "value", company.optString( "shortName" ) )
			.put( "unrestricted_value", company.optString( "fullName" ) )
			.put( "data", data );
	}

	private static JSONObject error( String reason )
	{
		return new JSONObject().put( "reason", reason );
	}

	private static void send( HttpExchange exchange, int status, JSONObject json )
		throws IOException
	{
		byte[] bytes = json.toString().getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
		exchange.sendResponseHeaders( status, bytes.length );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( bytes );
		}
	}

	public static void main( String[] args )
		throws Exception
	{
		if( args.length < 3 )
		{
			System.err.println( "usage: DaDataStub <port> <api key> <companies.json>" );
			System.exit( 1 );
		}
		DaDataStub stub = new DaDataStub( Integer.parseInt( args[0] ), args[1], CompanyRegistry.load( Path.of( args[2] ) ) ).start();
		System.out.println( "DaData stand-in at " + stub.getUrl() );
	}
}
