package seltevo.billing.server.ext.dhcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.ext.ExtAdminSocketListener;

/**
 * DHCP: the DHCP server for relayed requests (DHCPSocketListener with the DHCPRelayProcessor
 * class it loads) gets its gates and port addresses from the billing through its admin port and
 * answers DISCOVER with OFFER and REQUEST with ACK (or NAK for another address) sent back to the
 * relay agent (giaddr, port 67). The relay agent is played by the test on 127.0.0.151:67, the leased
 * addresses are on loopback too (a renewal is answered to ciaddr:68).
 */
public class DhcpRelayServerTest
	extends ServerTestBase
{
	private static final byte[] RELAY = { 127, 0, 0, (byte)151 };
	private static final byte[] LEASE = { 127, 0, (byte)151, 5 };

	private static DHCPSocketListener listener;
	private static int port;
	private static int adminPort;
	private static DatagramSocket relay;
	private static int nextXid = 0x5100;

	@BeforeClass
	public static void startDhcpServer()
		throws Exception
	{
		DHCPSetup setup = new DHCPSetup( "data", "data" );
		setup.set( "dhcp.data.save.path", Files.createTempDirectory( "dhcp" ).toString() + "/" );
		setup.set( "dhcp.server.identifier", "127.0.0.1" );

		try( DatagramSocket probe = new DatagramSocket( 0, InetAddress.getLoopbackAddress() );
			 ServerSocket adminProbe = new ServerSocket( 0 ) )
		{
			port = probe.getLocalPort();
			adminPort = adminProbe.getLocalPort();
		}
		listener = new DHCPSocketListener( setup, port, "127.0.0.1", 4, true, DHCPRelayProcessor.class );
		listener.setDaemon( true );
		listener.start();

		ExtAdminSocketListener admin = new ExtAdminSocketListener( LoggerFactory.getLogger( DhcpRelayServerTest.class ), adminPort, setup,
			DHCPAdminSocketThread.newFactory( listener.getProcessor() ) );
		admin.setDaemon( true );
		admin.start();

		relay = new DatagramSocket( new InetSocketAddress( InetAddress.getByAddress( RELAY ), 67 ) );
		relay.setSoTimeout( 3000 );
	}

	@AfterClass
	public static void closeRelay()
	{
		if( relay != null )
		{
			relay.close();
		}
	}

	/** An admin command as the billing sends it: an XML document, the answer is read to the end. */
	private static String admin( String xml )
		throws Exception
	{
		try( Socket socket = new Socket( "127.0.0.1", adminPort ) )
		{
			socket.setSoTimeout( 5000 );
			OutputStream out = socket.getOutputStream();
			out.write( xml.getBytes( StandardCharsets.UTF_8 ) );
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for( int n; ( n = in.read( buf ) ) > 0; )
			{
				answer.write( buf, 0, n );
			}
			return answer.toString( StandardCharsets.UTF_8 );
		}
	}

	/** A BOOTREQUEST with the options given as code, value pairs, relayed from RELAY. */
	private static byte[] request( int xid, byte[] giaddr, byte[] ciaddr, Object... options )
	{
		ByteBuffer bb = ByteBuffer.allocate( 548 );
		bb.put( (byte)1 ).put( (byte)1 ).put( (byte)6 ).put( (byte)1 ).putInt( xid ).putShort( (short)0 ).putShort( (short)0 );
		bb.put( ciaddr ).put( new byte[4] ).put( new byte[4] ).put( giaddr );
		bb.put( new byte[] { 0x02, 0x00, 0x5e, 0x10, 0x00, 0x05 } ).put( new byte[10] ).put( new byte[64 + 128] );
		bb.putInt( 0x63825363 );
		for( int i = 0; i < options.length; i += 2 )
		{
			byte[] value = (byte[])options[i + 1];
			bb.put( ( (Integer)options[i] ).byteValue() ).put( (byte)value.length ).put( value );
		}
		bb.put( (byte)255 );
		return java.util.Arrays.copyOf( bb.array(), bb.position() );
	}

	/** Option 82 with the circuit id (sub-option 1) of a switch port: the port number is its 6th byte. */
	private static byte[] agentInformation( int switchPort )
	{
		return new byte[] { 1, 6, 0, 4, 0, 1, 0, (byte)switchPort, 2, 3, 's', 'w', '1' };
	}

	/** Sends the request to the server; the parsed answer that came to the socket, or null. */
	private static DHCPPacket exchange( DatagramSocket to, byte[] data )
		throws Exception
	{
		DatagramSocket from = new DatagramSocket( 0, InetAddress.getLoopbackAddress() );
		try
		{
			from.send( new DatagramPacket( data, data.length, InetAddress.getLoopbackAddress(), port ) );
		}
		finally
		{
			from.close();
		}
		DatagramPacket answer = new DatagramPacket( new byte[1500], 1500 );
		try
		{
			to.receive( answer );
		}
		catch( SocketTimeoutException e )
		{
			return null;
		}
		return DHCPPacket.getDHCPPacket( ByteBuffer.wrap( answer.getData(), 0, answer.getLength() ) );
	}

	@Test
	public void relayedClientGetsTheAddressOfItsSwitchPort()
		throws Exception
	{
		String answer = admin( "<data><gate id=\"sw1\" host=\"127.0.0.151\">"
			+ "<param id=\"dhcp.subnetMask\" value=\"255.255.255.0\"/><param id=\"dhcp.router\" value=\"127.0.151.1\"/>"
			+ "<param id=\"dhcp.ipAddressLeaseTime\" value=\"600\"/></gate>"
			+ "<port gateId=\"sw1\" id=\"5\" ip=\"7f 00 97 05\"/></data>" );
		assertEquals( "ok", answer.trim() );
		assertTrue( admin( "<data><list gateId=\"sw1\"/></data>" ).startsWith( "5\t127.0.151.5" ) );

		int xid = ++nextXid;
		DHCPPacket offer = exchange( relay, request( xid, RELAY, new byte[4], 53, new byte[] { 1 }, 82, agentInformation( 5 ) ) );
		assertNotNull( "no OFFER", offer );
		assertEquals( 2, offer.messageType );
		assertEquals( xid, offer.xid );
		assertArrayEquals( LEASE, offer.yiaddr );
		assertArrayEquals( new byte[] { (byte)255, (byte)255, (byte)255, 0 }, offer.getOption( (byte)1 ).value );
		assertArrayEquals( new byte[] { 127, 0, (byte)151, 1 }, offer.getOption( (byte)3 ).value );
		assertArrayEquals( new byte[] { 0, 0, 2, 88 }, offer.getOption( (byte)51 ).value );
		assertArrayEquals( new byte[] { 127, 0, 0, 1 }, offer.getOption( (byte)54 ).value );

		DHCPPacket ack = exchange( relay, request( ++nextXid, RELAY, new byte[4], 53, new byte[] { 3 }, 50, LEASE, 82, agentInformation( 5 ) ) );
		assertEquals( 5, ack.messageType );
		assertArrayEquals( LEASE, ack.yiaddr );

		// the client renews its lease straight to the server: the answer goes to ciaddr:68
		try( DatagramSocket client = new DatagramSocket( new InetSocketAddress( InetAddress.getByAddress( LEASE ), 68 ) ) )
		{
			client.setSoTimeout( 3000 );
			DHCPPacket renew = exchange( client, request( ++nextXid, new byte[4], LEASE, 53, new byte[] { 3 } ) );
			assertEquals( 5, renew.messageType );
			assertArrayEquals( LEASE, renew.yiaddr );
		}
	}

	@Test
	public void configuredOptionGoesOutWithItsOwnBytes()
		throws Exception
	{
		assertEquals( "ok", admin( "<data><gate id=\"sw3\" host=\"127.0.0.151\"><param id=\"dhcp.option.43\" value=\"8001\"/></gate>"
			+ "<port gateId=\"sw3\" id=\"8\" ip=\"7f 00 97 08\"/></data>" ).trim() );

		DHCPPacket offer = exchange( relay, request( ++nextXid, RELAY, new byte[4], 53, new byte[] { 1 }, 55, new byte[] { 43 }, 82, agentInformation( 8 ) ) );
		assertArrayEquals( new byte[] { (byte)0x80, 0x01 }, offer.getOption( (byte)43 ).value );
	}

	@Test
	public void anotherAddressIsRefusedAndUnknownPortsGetNoAnswer()
		throws Exception
	{
		assertEquals( "ok", admin( "<data><gate id=\"sw2\" host=\"127.0.0.151\"/><port gateId=\"sw2\" id=\"6\" ip=\"7f 00 97 06\"/></data>" ).trim() );

		// REQUEST for an address that is not the one of this port: NAK to the relay
		DHCPPacket nak = exchange( relay, request( ++nextXid, RELAY, new byte[4], 53, new byte[] { 3 }, 50, new byte[] { 127, 0, (byte)151, 9 }, 82,
			agentInformation( 6 ) ) );
		assertEquals( 6, nak.messageType );

		// a port without an address and a packet that is not DHCP: no answer
		assertNull( exchange( relay, request( ++nextXid, RELAY, new byte[4], 53, new byte[] { 1 }, 82, agentInformation( 7 ) ) ) );
		assertNull( exchange( relay, "not a dhcp packet".getBytes( StandardCharsets.US_ASCII ) ) );
	}
}
