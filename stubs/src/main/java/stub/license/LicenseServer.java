/*
 * Stand-in for the maker's remote licence server and its download site (module and plugin sets),
 * which cannot be had here. Written from its callers: LicenseRemoteDao (setting license.server.url,
 * "?action=list" and "?action=licenseText" with the headers name, password, copyId, licenseId) and
 * ModuleServiceImpl (setting component.download.url, "<version>/sets/<set>/files.dat" and
 * "<version>/sets/<set>/<zip>"). It knows no licence contract and hands out no file: every request
 * is read and refused with 403, the reason in the "ErrorMessage" header and in the text of the reply.
 *
 * Start: java -cp ... stub.license.LicenseServer [port]  (port 18990 unless given; listens on 127.0.0.1)
 */
package stub.license;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LicenseServer
{
	public static final int DEFAULT_PORT = 18990;

	public static void main( String[] args )
		throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : DEFAULT_PORT;
		start( port );
		System.out.println( "Licence server stand-in on 127.0.0.1:" + port + " (refuses every request)" );
	}

	/** Starts the stand-in on 127.0.0.1:port in a thread of its own. */
	public static HttpServer start( int port )
		throws IOException
	{
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", LicenseServer::handle );
		server.start();
		return server;
	}

	private static void handle( HttpExchange exchange )
		throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String action = query( exchange.getRequestURI().getRawQuery(), "action" );
		String reason;
		if( action != null )
		{
			// licence server: the contract of the headers is looked up among the contracts it knows - none
			String name = exchange.getRequestHeaders().getFirst( "name" );
			if( !"list".equals( action ) && !"licenseText".equals( action ) )
			{
				reason = "Unknown action: " + action;
			}
			else if( name == null || name.isBlank() )
			{
				reason = "No licence contract given";
			}
			else if( "licenseText".equals( action ) )
			{
				reason = "Licence " + exchange.getRequestHeaders().getFirst( "licenseId" ) + " of contract " + name + " refused: contract unknown to this licence server";
			}
			else
			{
				reason = "Licence list of contract " + name + " refused: contract unknown to this licence server";
			}
		}
		else
		{
			// download site: <prefix>/<version>/sets/<set>/<file>
			String[] parts = path.split( "/" );
			int sets = path.lastIndexOf( "/sets/" );
			if( sets < 0 || parts.length < 4 )
			{
				reason = "Not found: " + path;
			}
			else
			{
				String file = parts[parts.length - 1];
				String set = parts[parts.length - 2];
				String version = parts[parts.length - 4];
				reason = "Download of " + file + " (version " + version + ", set " + set + ") refused: no licence for this copy";
			}
		}

		byte[] body = ( "Отказано: " + reason + "\n" ).getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "ErrorMessage", reason );
		exchange.getResponseHeaders().set( "Content-Type", "text/plain; charset=UTF-8" );
		exchange.sendResponseHeaders( 403, body.length );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
		}
	}

	private static String query( String rawQuery, String key )
	{
		if( rawQuery == null )
		{
			return null;
		}
		for( String pair : rawQuery.split( "&" ) )
		{
			int eq = pair.indexOf( '=' );
			if( eq > 0 && key.equals( pair.substring( 0, eq ) ) )
			{
				return URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 );
			}
		}
		return null;
	}
}
