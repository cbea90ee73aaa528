package seltevo.billing.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Assume;
import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.TransferData;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.common.XMLUtils;

/**
 * Server start, request dispatch in Executer, login, the SOAP endpoints and the admin port.
 */
public class ServerStartTest
	extends ServerTestBase
{
	private static String status( Document doc )
	{
		return doc.getDocumentElement().getAttribute( "status" );
	}

	private static String text( Document doc )
	{
		return doc.getDocumentElement().getTextContent();
	}

	@Test
	public void startedServerSendsMenuToLoggedInUser()
		throws Exception
	{
		Document doc = send( transfer( "admin", "admin" ), action( "admin", "MenuAndToolBar" ) );

		assertNotEquals( text( doc ), "error", status( doc ) );
		assertEquals( "1", doc.getDocumentElement().getAttribute( "userId" ) );
		// the menu of data/menu.xml
		assertNotNull( XMLUtils.selectNode( doc, "/data/menuBar/menu[@id='contract']/menuItem" ) );
		assertNotNull( XMLUtils.selectNode( doc, "/data/toolBar" ) );
	}

	@Test
	public void refusedLoginGetsErrorAndNoMenu()
		throws Exception
	{
		Document doc = send( transfer( "admin", "wrong" ), action( "admin", "MenuAndToolBar" ) );
		assertEquals( "error", status( doc ) );
		assertEquals( "Неверное имя пользователя или пароль", text( doc ) );
		assertNull( XMLUtils.selectNode( doc, "//menuBar" ) );

		doc = send( transfer( null, null ), action( "admin", "MenuAndToolBar" ) );
		assertEquals( "error", status( doc ) );
		assertEquals( "Нет параметра(ов) user и/или pswd", text( doc ) );
	}

	@Test
	public void unknownModuleOrActionIsAnError()
		throws Exception
	{
		TransferData transferData = transfer( "admin", "admin" );

		Document doc = send( transferData, action( null, "MenuAndToolBar" ) );
		assertEquals( "error", status( doc ) );
		assertEquals( "Модуль \"null\" - не найден!", text( doc ) );

		doc = send( transferData, action( "admin", "noSuchAction" ) );
		assertEquals( "error", status( doc ) );
		assertTrue( text( doc ), text( doc ).contains( "Action NOT FOUND ! module:admin class: ActionNoSuchAction" ) );
	}

	@Test
	public void soapServiceImplIsFoundAndCalledAsTheLoggedInUser()
		throws Exception
	{
		// the client's port lookup: /executer/<module>/<Service> of the active server, login in the SOAP header
		ClientSetup.initSetup( ClientSetup.class.getResource( "/client.properties" ) );
		DBInfoManager.getManager().setActiveDBInfo( server( "admin", "admin" ) );
		UserService service = ClientContext.getKernelContext().getPort( UserService.class );

		// the admin of sql/data.sql has an empty e-mail; an unknown caller would get null
		assertEquals( "", service.getCurrentUserEmail() );
		assertEquals( "admin", service.getUser( 1 ).getLogin() );

		DBInfoManager.getManager().setActiveDBInfo( server( "admin", "wrong" ) );
		try
		{
			service.getCurrentUserEmail();
			fail( "a wrong password was let in" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Неверное имя пользователя или пароль" ) );
		}
		finally
		{
			DBInfoManager.getManager().setActiveDBInfo( null );
		}
	}

	@Test
	public void adminPortAnswersStatusCommand()
		throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut( new PrintStream( buffer, true, StandardCharsets.ISO_8859_1 ) );
		try
		{
			Server.main( new String[] { "status" } );
			Server.main( new String[] { "noSuchCommand" } );
			Server.main( new String[] { "stackTrace" } );
		}
		finally
		{
			System.setOut( out );
		}
		String reply = buffer.toString( StandardCharsets.ISO_8859_1 );
		assertTrue( reply, reply.startsWith( "BGBillingServer v " ) );
		assertTrue( reply, reply.contains( "Uptime:" ) );
		assertTrue( reply, reply.contains( "Unknown admin command: noSuchCommand" ) );
		// the thread dump, which the command also writes to the log
		assertTrue( reply, reply.contains( "Threads: " ) );
		assertFalse( reply, reply.contains( "NullPointerException" ) );
		assertFalse( reply, reply.contains( "unavailable" ) );
	}

	@Test
	public void adminPortListensOnTheLoopbackAddressOnly()
		throws Exception
	{
		// another address of this machine: its port stays free only while the admin port is bound to the loopback
		InetAddress other = null;
		for( NetworkInterface ni : Collections.list( NetworkInterface.getNetworkInterfaces() ) )
			for( InetAddress address : Collections.list( ni.getInetAddresses() ) )
				if( other == null && ni.isUp() && address instanceof Inet4Address && !address.isLoopbackAddress() )
					other = address;
		Assume.assumeNotNull( other );
		// nothing is sent: the socket is only bound and closed
		try( DatagramSocket socket = new DatagramSocket( new InetSocketAddress( other, ADMIN_PORT ) ) )
		{
			assertTrue( socket.isBound() );
		}
	}
}
