package ru.seltevo.bgbilling.kernel.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.log.common.bean.ConnectionLogEntry;
import ru.seltevo.bgbilling.kernel.log.server.bean.ConnectionLogEntryDao;
import ru.seltevo.bgbilling.kernel.network.dhcp.DhcpListener;
import ru.seltevo.bgbilling.kernel.network.dhcp.DhcpListenerWorker;
import ru.seltevo.bgbilling.kernel.network.dhcp.DhcpOption;
import ru.seltevo.bgbilling.kernel.network.dhcp.DhcpPacket;
import ru.seltevo.bgbilling.kernel.network.dhcp.DhcpProcessor;
import ru.seltevo.bgbilling.kernel.network.dhcp.datalog.hourly.DhcpHourlyDataLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * DHCP and the connection log: the DHCP listener of the kernel takes packets over loopback,
 * its worker hands them to the module's processor (played by the test: one address per client, as a
 * module assigns them) and sends the answer; the raw request and answer go to the hourly packet log of
 * the device and the connection log entry that points at them (DhcpProcessor.writeLog) is read back
 * with ConnectionLogEntryDao.list, as the connection log of a session is looked up.
 */
public class DhcpConnectionLogTest
	extends ServerTestBase
{
	private static final int DEVICE_ID = 7151;
	private static final Idable DEVICE = () -> DEVICE_ID;

	private static DhcpListener listener;
	private static int port;
	private static Path logDir;

	static class TestProcessor
		extends DhcpProcessor<Idable>
	{
		TestProcessor( Setup setup )
		{
			super( setup, "dhcptest", 0 );
		}

		@Override
		public void processRequest( DhcpListenerWorker<Idable> req, SocketAddress clientAddress, DhcpPacket request )
			throws Exception
		{
			byte type = request.getMessageType();
			if( type != DhcpPacket.DHCPDISCOVER && type != DhcpPacket.DHCPREQUEST )
			{
				return;
			}
			DhcpPacket reply = request.createReply( type == DhcpPacket.DHCPDISCOVER ? DhcpPacket.DHCPOFFER : DhcpPacket.DHCPACK );
			reply.yiaddr = new byte[] { 10, 51, 0, request.chaddr[5] };
			reply.setOption( new DhcpOption( DhcpOption.LEASE_TIME, new byte[] { 0, 0, 2, 88 } ) );
			req.device = DEVICE;
			req.interfaceId = request.chaddr[5];
			req.connectionId = 0x51000000L + request.chaddr[5];
			req.setConnectionModified( type == DhcpPacket.DHCPREQUEST );
			req.sendResponse( reply );
		}
	}

	@BeforeClass
	public static void startListener()
		throws Exception
	{
		Setup setup = Setup.getSetup();
		logDir = Files.createTempDirectory( "dhcplog" );
		Preferences logSetup = new Preferences();
		logSetup.set( DhcpHourlyDataLogger.LOG_DIR_KEY, logDir.toString() );
		DhcpHourlyDataLogger dataLogger = new DhcpHourlyDataLogger( logSetup, Executors.newSingleThreadScheduledExecutor() );

		try( DatagramSocket probe = new DatagramSocket( 0, InetAddress.getLoopbackAddress() ) )
		{
			port = probe.getLocalPort();
		}
		listener = new DhcpListener( "127.0.0.1", port, 64 * 1024, new TestProcessor( setup ), dataLogger, 2, 16, Boolean.FALSE );
		listener.init();
		listener.startListener();
	}

	@AfterClass
	public static void stopListener()
	{
		if( listener != null )
		{
			listener.shutdown();
		}
	}

	private static byte[] packet( int xid, int type, int client, int magic )
	{
		ByteBuffer bb = ByteBuffer.allocate( 300 );
		bb.put( (byte)1 ).put( (byte)1 ).put( (byte)6 ).put( (byte)0 ).putInt( xid ).putInt( 0 );
		bb.put( new byte[16] ).put( new byte[] { 0x02, 0, 0x5e, 0x51, 0, (byte)client } ).put( new byte[10 + 64 + 128] );
		bb.putInt( magic ).put( (byte)53 ).put( (byte)1 ).put( (byte)type ).put( (byte)255 );
		return bb.array();
	}

	private static DhcpPacket exchange( byte[] data )
		throws Exception
	{
		try( DatagramSocket socket = new DatagramSocket( 0, InetAddress.getLoopbackAddress() ) )
		{
			socket.setSoTimeout( 3000 );
			socket.send( new DatagramPacket( data, data.length, InetAddress.getLoopbackAddress(), port ) );
			DatagramPacket answer = new DatagramPacket( new byte[1500], 1500 );
			try
			{
				socket.receive( answer );
			}
			catch( SocketTimeoutException e )
			{
				return null;
			}
			return DhcpPacket.parse( ByteBuffer.wrap( answer.getData(), 0, answer.getLength() ) );
		}
	}

	private static List<ConnectionLogEntry> entries( Date from, long connectionId )
		throws Exception
	{
		ConnectionSet connectionSet = ConnectionSet.newInstance( Setup.getSetup(), true );
		try( ConnectionLogEntryDao dao = new ConnectionLogEntryDao( connectionSet, 0 ) )
		{
			return dao.list( from, new Date(), DEVICE_ID, 0, null, connectionId, null );
		}
		finally
		{
			connectionSet.close();
		}
	}

	@Test
	public void acknowledgedRequestIsInTheConnectionLogWithItsPackets()
		throws Exception
	{
		Date from = new Date();
		// the last MAC byte is the port, read as a signed byte: 128 would be -128
		int client = (int)( System.nanoTime() & 0x3F ) + 1;
		int xid = (int)System.nanoTime();

		DhcpPacket offer = exchange( packet( xid, DhcpPacket.DHCPDISCOVER, client, DhcpPacket.MAGIC_COOKIE ) );
		assertEquals( DhcpPacket.DHCPOFFER, offer.getMessageType() );
		assertEquals( xid, offer.xid );
		assertArrayEquals( new byte[] { 10, 51, 0, (byte)client }, offer.yiaddr );

		DhcpPacket ack = exchange( packet( xid + 1, DhcpPacket.DHCPREQUEST, client, DhcpPacket.MAGIC_COOKIE ) );
		assertEquals( DhcpPacket.DHCPACK, ack.getMessageType() );

		// only the acknowledged request is written (the offer does not mark the connection)
		List<ConnectionLogEntry> log = entries( from, 0x51000000L + client );
		for( int i = 0; i < 20 && log.isEmpty(); i++ )
		{
			Thread.sleep( 100 );
			log = entries( from, 0x51000000L + client );
		}
		assertEquals( 1, log.size() );
		ConnectionLogEntry entry = log.get( 0 );
		assertEquals( Integer.toHexString( xid + 1 ), entry.getAcctSessId() );
		assertEquals( 5, entry.getLogType() );
		assertEquals( client, entry.getDevicePort() );
		assertNotEquals( entry.getRequestPosition(), entry.getResponsePosition() );

		// the request packet is in the device's hourly log at the position the entry gives
		byte[] expected = packet( xid + 1, DhcpPacket.DHCPREQUEST, client, DhcpPacket.MAGIC_COOKIE );
		boolean found = false;
		try( Stream<Path> files = Files.walk( logDir ) )
		{
			for( Path file : (Iterable<Path>)files.filter( Files::isRegularFile )::iterator )
			{
				try( RandomAccessFile raf = new RandomAccessFile( file.toFile(), "r" ) )
				{
					if( raf.length() < entry.getRequestPosition() + 10 + expected.length )
					{
						continue;
					}
					raf.seek( entry.getRequestPosition() + 8 );
					byte[] record = new byte[raf.readUnsignedShort()];
					raf.readFully( record );
					found |= Arrays.equals( expected, record );
				}
			}
		}
		assertTrue( "request packet not in the hourly log", found );
	}

	@Test
	public void brokenPacketsGetNoAnswerAndTheListenerGoesOn()
		throws Exception
	{
		assertNull( exchange( packet( 1, DhcpPacket.DHCPDISCOVER, 1, 0x12345678 ) ) );
		assertNull( exchange( Arrays.copyOf( packet( 2, DhcpPacket.DHCPDISCOVER, 1, DhcpPacket.MAGIC_COOKIE ), 100 ) ) );
		assertEquals( DhcpPacket.DHCPOFFER, exchange( packet( 3, DhcpPacket.DHCPDISCOVER, 2, DhcpPacket.MAGIC_COOKIE ) ).getMessageType() );
	}
}
