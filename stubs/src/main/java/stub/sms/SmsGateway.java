/*
 * Stand-in for the outside SMS gateways, which cannot be had here. Written from the callers in this
 * tree: RestoreBySms (setting sms.url, a GET to a URL template with {phone} and {text} filled in),
 * SmsAero (setting sms.smsaero.url, GET "?user=&password=&to=&text=&from=[&from2=][&date=]") and
 * SmsAeroV2 (setting sms.smsaero.v2.url, GET "?number=&text=&sign=[&dateSend=][&callbackUrl=]
 * [&callbackFormat=]" with HTTP Basic authentication on the gateway's challenge). It takes each
 * message, numbers it and keeps it; GET /messages lists what it keeps (one message a line, tab
 * separated: id, time, phone, sender, text).
 *
 * Paths: /send (generic: phone|to|number and text; user and password checked when given),
 * /v2/sms/send (Basic authentication, answer in JSON), /messages.
 * Accounts (login:password) given on the command line are checked; with none, every login passes.
 *
 * Start: java -cp ... stub.sms.SmsGateway [port [login:password ...]]  (port 18991 unless given;
 * listens on 127.0.0.1). Then e.g. sms.url=http://127.0.0.1:18991/send?phone={phone}&text={text}
 */
package stub.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SmsGateway
{
	public static final int DEFAULT_PORT = 18991;

	/** A message the gateway took. */
	public static class Message
	{
		public final int id;
		public final long time;
		public final String phone;
		public final String sender;
		public final String text;
		public final String login;

		Message( int id, String phone, String sender, String text, String login )
		{
			this.id = id;
			this.time = System.currentTimeMillis();
			this.phone = phone;
			this.sender = sender;
			this.text = text;
			this.login = login;
		}

		@Override
		public String toString()
		{
			return id + "\t" + time + "\t" + phone + "\t" + ( sender != null ? sender : "" ) + "\t" + text.replace( '\n', ' ' );
		}
	}

	private final Map<String, String> accounts = new HashMap<>();
	private final List<Message> messages = Collections.synchronizedList( new ArrayList<>() );
	private final AtomicInteger nextId = new AtomicInteger();
	private final HttpServer server;

	public static void main( String[] args )
		throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : DEFAULT_PORT;
		SmsGateway gateway = new SmsGateway( port );
		for( int i = 1; i < args.length; i++ )
		{
			int colon = args[i].indexOf( ':' );
			gateway.addAccount( args[i].substring( 0, colon ), args[i].substring( colon + 1 ) );
		}
		System.out.println( "SMS gateway stand-in on 127.0.0.1:" + gateway.getPort() );
	}

	/** Starts the gateway on 127.0.0.1:port (0 - any free port) in threads of its own. */
	public SmsGateway( int port )
		throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/send", this::send );
		server.createContext( "/v2/sms/send", this::sendV2 );
		server.createContext( "/messages", this::list );
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void addAccount( String login, String password )
	{
		accounts.put( login, password );
	}

	/** The messages taken so far, oldest first. */
	public List<Message> getMessages()
	{
		synchronized( messages )
		{
			return new ArrayList<>( messages );
		}
	}

	public void stop()
	{
		server.stop( 0 );
	}

	private boolean allowed( String login, String password )
	{
		return accounts.isEmpty() || ( login != null && password != null && password.equals( accounts.get( login ) ) );
	}

	private Message take( String phone, String sender, String text, String login )
	{
		Message message = new Message( nextId.incrementAndGet(), phone, sender, text, login );
		messages.add( message );
		System.out.println( "SMS " + message );
		return message;
	}

	private void send( HttpExchange exchange )
		throws IOException
	{
		Map<String, String> q = query( exchange );
		String phone = first( q, "phone", "to", "number" );
		String text = q.get( "text" );
		String login = q.get( "user" );
		if( login != null && !allowed( login, q.get( "password" ) ) )
		{
			reply( exchange, 403, "error: wrong login or password" );
		}
		else if( phone == null || phone.isBlank() || text == null || text.isEmpty() )
		{
			reply( exchange, 400, "error: phone and text are required" );
		}
		else if( !phone.replaceAll( "[+\\-() ]", "" ).matches( "\\d{5,15}" ) )
		{
			reply( exchange, 400, "error: bad phone " + phone );
		}
		else
		{
			Message message = take( phone, q.get( "from" ), text, login );
			reply( exchange, 200, message.id + " accepted" );
		}
	}

	private void sendV2( HttpExchange exchange )
		throws IOException
	{
		String login = null;
		String password = null;
		String authorization = exchange.getRequestHeaders().getFirst( "Authorization" );
		if( authorization != null && authorization.startsWith( "Basic " ) )
		{
			String pair = new String( Base64.getDecoder().decode( authorization.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
			int colon = pair.indexOf( ':' );
			login = colon >= 0 ? pair.substring( 0, colon ) : pair;
			password = colon >= 0 ? pair.substring( colon + 1 ) : "";
		}
		if( login == null || !allowed( login, password ) )
		{
			exchange.getResponseHeaders().set( "WWW-Authenticate", "Basic realm=\"sms\"" );
			reply( exchange, 401, "{\"success\":false,\"message\":\"Unauthorized\"}" );
			return;
		}
		Map<String, String> q = query( exchange );
		String number = q.get( "number" );
		String text = q.get( "text" );
		if( number == null || !number.matches( "\\d{5,15}" ) || text == null || text.isEmpty() )
		{
			reply( exchange, 400, "{\"success\":false,\"message\":\"number and text are required\"}" );
			return;
		}
		Message message = take( number, q.get( "sign" ), text, login );
		reply( exchange, 200, "{\"success\":true,\"data\":{\"id\":" + message.id + ",\"number\":\"" + number + "\",\"status\":\"accepted\"}}" );
	}

	private void list( HttpExchange exchange )
		throws IOException
	{
		String phone = query( exchange ).get( "phone" );
		StringBuilder sb = new StringBuilder();
		for( Message message : getMessages() )
		{
			if( phone == null || phone.equals( message.phone ) )
			{
				sb.append( message ).append( '\n' );
			}
		}
		reply( exchange, 200, sb.toString() );
	}

	private static String first( Map<String, String> q, String... names )
	{
		for( String name : names )
		{
			if( q.get( name ) != null )
			{
				return q.get( name );
			}
		}
		return null;
	}

	private static Map<String, String> query( HttpExchange exchange )
	{
		Map<String, String> result = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if( raw != null )
		{
			for( String pair : raw.split( "&" ) )
			{
				int eq = pair.indexOf( '=' );
				if( eq > 0 )
				{
					result.put( URLDecoder.decode( pair.substring( 0, eq ), StandardCharsets.UTF_8 ),
						URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
				}
			}
		}
		return result;
	}

	private static void reply( HttpExchange exchange, int code, String body )
		throws IOException
	{
		byte[] data = body.getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "Content-Type", body.startsWith( "{" ) ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8" );
		exchange.sendResponseHeaders( code, data.length );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( data );
		}
	}
}
