/*
 * Stand-in for the FNS "Прозрачный бизнес" web service (search-proc.json, company-proc.json) that
 * CustomerParameterProviderPB calls for the customer lookup by tax number. Own code written from
 * that caller: the four-step exchange (search id, search result with company tokens, company
 * request id and token, company data) answered from a CompanyRegistry. The server reaches it
 * through the kernel settings pb.search.url and pb.company.url.
 */
package stub.taxlookup;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: java stub.taxlookup.PbStub &lt;port&gt; &lt;companies.json&gt;; then
 * pb.search.url=http://127.0.0.1:&lt;port&gt;/search-proc.json and
 * pb.company.url=http://127.0.0.1:&lt;port&gt;/company-proc.json.
 */
public class PbStub
{
	private final HttpServer server;
	private final CompanyRegistry registry;

	/** search id -> query */
	private final Map<String, String> searches = new ConcurrentHashMap<>();
	/** token of a found company -> company */
	private final Map<String, JSONObject> companyTokens = new ConcurrentHashMap<>();
	/** company request id -> its token and company */
	private final Map<String, Object[]> companyRequests = new ConcurrentHashMap<>();

	public PbStub( int port, CompanyRegistry registry )
		throws IOException
	{
		this.registry = registry;
		this.server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		this.server.createContext( "/search-proc.json", this::search );
		this.server.createContext( "/company-proc.json", this::company );
	}

	public PbStub start()
	{
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop( 0 );
	}

	public String getSearchUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/search-proc.json";
	}

	public String getCompanyUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/company-proc.json";
	}

	private void search( HttpExchange exchange )
		throws IOException
	{
		try( exchange )
		{
			Map<String, String> form = form( exchange );
			if( form.containsKey( "queryAll" ) )
			{
				String id = UUID.randomUUID().toString();
				searches.put( id, form.get( "queryAll" ) );
				send( exchange, 200, new JSONObject().put( "id", id ) );
			}
			else if( "get-response".equals( form.get( "method" ) ) && searches.containsKey( form.get( "id" ) ) )
			{
				JSONArray ul = new JSONArray();
				for( JSONObject company : registry.find( searches.get( form.get( "id" ) ) ) )
				{
					String token = UUID.randomUUID().toString();
					companyTokens.put( token, company );
					ul.put( new JSONObject()
						.put( "token", token )
						.put( "inn", company.optString( "inn" ) )
						.put( "ogrn", company.optString( "ogrn" ) )
						.put( "namec", company.optString( "shortName" ) ) );
				}
				send( exchange, 200, new JSONObject()
					.put( "ul", new JSONObject().put( "data", ul ).put( "rowCount", ul.length() ) )
					.put( "ip", new JSONObject().put( "data", new JSONArray() ).put( "rowCount", 0 ) ) );
			}
			else
			{
				send( exchange, 400, error( "Неверный запрос поиска" ) );
			}
		}
	}

	private void company( HttpExchange exchange )
		throws IOException
	{
		try( exchange )
		{
			Map<String, String> form = form( exchange );
			String method = form.get( "method" );
			if( "get-request".equals( method ) && companyTokens.containsKey( form.get( "token" ) ) )
			{
				String id = UUID.randomUUID().toString();
				String token = UUID.randomUUID().toString();
				companyRequests.put( id, new Object[] { token, companyTokens.get( form.get( "token" ) ) } );
				send( exchange, 200, new JSONObject().put( "id", id ).put( "token", token ) );
				return;
			}
			Object[] request = form.get( "id" ) != null ? companyRequests.get( form.get( "id" ) ) : null;
			if( "get-response".equals( method ) && request != null && request[0].equals( form.get( "token" ) ) )
			{
				send( exchange, 200, new JSONObject().put( "vyp", vyp( (JSONObject)request[1] ) ) );
				return;
			}
			send( exchange, 400, error( "Неверный запрос сведений об организации" ) );
		}
	}

	private static JSONObject vyp( JSONObject company )
	{
		return new JSONObject()
			.put( "sulst_name_ex", company.optBoolean( "active", true ) ? "Действующая организация" : "Организация ликвидирована" )
			.put( "НаимЮЛСокр", company.optString( "shortName" ) )
			.put( "НаимЮЛПолн", company.optString( "fullName" ) )
			.put( "ДатаРег", company.optString( "regDate" ) )
			.put( "ОГРН", company.optString( "ogrn" ) )
			.put( "КПП", company.optString( "kpp" ) )
			.put( "ИНН", company.optString( "inn" ) )
			.put( "АдресРФ", company.optString( "address" ) )
			.put( "index", company.optString( "postIndex" ) )
			.put( "masruk", new JSONArray().put( new JSONObject()
				.put( "name", company.optString( "managerName" ) )
				.put( "position", company.optString( "managerPost" ) ) ) );
	}

	private static Map<String, String> form( HttpExchange exchange )
		throws IOException
	{
		Map<String, String> result = new HashMap<>();
		String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
		for( String pair : body.split( "&" ) )
		{
			int eq = pair.indexOf( '=' );
			if( eq > 0 )
			{
				result.put( URLDecoder.decode( pair.substring( 0, eq ), StandardCharsets.UTF_8 ),
					URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
			}
		}
		return result;
	}

	private static JSONObject error( String message )
	{
		return new JSONObject().put( "ERRORS", new JSONObject().put( "message", List.of( message ) ) );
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
		if( args.length < 2 )
		{
			System.err.println( "usage: PbStub <port> <companies.json>" );
			System.exit( 1 );
		}
		PbStub stub = new PbStub( Integer.parseInt( args[0] ), CompanyRegistry.load( Path.of( args[1] ) ) ).start();
		System.out.println( "PB stand-in at " + stub.getSearchUrl() + " and " + stub.getCompanyUrl() );
	}
}
