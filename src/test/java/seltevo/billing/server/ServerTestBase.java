package seltevo.billing.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.junit.BeforeClass;
import org.w3c.dom.Document;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.TransferData;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.common.Preferences;

/**
 * Starts the real server once per test JVM, from the project directory (the server home with data/),
 * against the MariaDB database of data/database.properties, on its own ports (-Dport.http, -Dport.admin,
 * 18080 and 12005 unless given; the bus connector on a free port unless -Dmq.url is given) so that it
 * does not clash with a running dev server.
 */
public abstract class ServerTestBase
{
	public static final int HTTP_PORT = Integer.parseInt( System.getProperty( "port.http", "18080" ) );
	public static final int ADMIN_PORT = Integer.parseInt( System.getProperty( "port.admin", "12005" ) );
	public static final String EXECUTER_URL = "http://127.0.0.1:" + HTTP_PORT + "/bgbilling/executer";

	private static Throwable startError;
	private static boolean started;

	@BeforeClass
	public static synchronized void startServer()
		throws Exception
	{
		if( started )
			return;
		if( startError != null )
			throw new IllegalStateException( "server did not start", startError );

		// the settings read these JVM properties over data/*.properties
		System.setProperty( "port.http", String.valueOf( HTTP_PORT ) );
		System.setProperty( "port.admin", String.valueOf( ADMIN_PORT ) );
		System.setProperty( "dynamic.checkOnStart", "0" );
		// the bus connector on a free port of its own (data/activemq.properties names a fixed one)
		System.setProperty( "mq.url", System.getProperty( "mq.url", "vm:(broker:(tcp://127.0.0.1:0)?brokerName=localhost&persistent=false&useJmx=false)" ) );
		System.setProperty( "java.awt.headless", "true" );

		Thread thread = new Thread( () -> {
			try
			{
				Server.main( new String[] { "start" } );
			}
			catch( Throwable e )
			{
				startError = e;
			}
		}, "test-server" );
		thread.setDaemon( true );
		thread.start();

		long end = System.currentTimeMillis() + 180_000;
		while( !portAnswers() )
		{
			if( startError != null || System.currentTimeMillis() > end )
				throw new IllegalStateException( "server did not start on port " + HTTP_PORT, startError );
			Thread.sleep( 250 );
		}
		// the port opens inside start(); the constructor returns when the whole start is done
		thread.join( Math.max( 1, end - System.currentTimeMillis() ) );
		if( startError != null )
			throw new IllegalStateException( "server did not start", startError );
		started = true;
	}

	private static boolean portAnswers()
	{
		try( Socket socket = new Socket() )
		{
			socket.connect( new InetSocketAddress( "127.0.0.1", HTTP_PORT ), 500 );
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	/** The client's entry of the test server, as the runner hands it over (dbInfo=, dbAuth=). */
	protected static DBInfo server( String login, String password )
	{
		DBInfo dbInfo = new DBInfo();
		dbInfo.setDbServerURL( EXECUTER_URL );
		dbInfo.setDbServerLogin( login );
		dbInfo.setDbServerPassword( password );
		return dbInfo;
	}

	/** The client's channel to the test server, logged in as the given user. */
	protected static TransferData transfer( String user, String password )
		throws Exception
	{
		TransferData transferData = new TransferData( new URL( EXECUTER_URL ) );
		transferData.setUser( user, password );
		return transferData;
	}

	/** Sends the request through the client's channel and returns the reply document. */
	protected static Document send( TransferData transferData, Request request )
		throws Exception
	{
		transferData.postData( request );
		return transferData.getDocument();
	}

	protected static Request action( String module, String action )
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( action );
		return request;
	}

	/** A SOAP service of the test server through the client's WSClient, logged in as admin. */
	protected static <T> T port( Class<T> serviceClass )
	{
		return port( serviceClass, 0 );
	}

	/** The same for the service of a module. */
	protected static <T> T port( Class<T> serviceClass, int mid )
	{
		Preferences params = new Preferences();
		params.set( "system.username", "admin" );
		params.set( "system.password", "admin" );
		return new WSClient( params ).getPort( EXECUTER_URL, serviceClass, mid );
	}

	/** XML action as admin. */
	protected static Document send( Request request )
		throws Exception
	{
		return send( transfer( "admin", "admin" ), request );
	}

	/** XML action as admin; the reply must not be an error. */
	protected static Document ok( Request request )
		throws Exception
	{
		Document doc = send( request );
		assertNotEquals( doc.getDocumentElement().getTextContent(), "error", doc.getDocumentElement().getAttribute( "status" ) );
		return doc;
	}

	/** Error text of an XML action as admin whose reply must be an error. */
	protected static String error( Request request )
		throws Exception
	{
		Document doc = send( request );
		assertEquals( "error", doc.getDocumentElement().getAttribute( "status" ) );
		return doc.getDocumentElement().getTextContent();
	}
}
