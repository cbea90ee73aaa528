package ru.seltevo.bgbilling.kernel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.network.snmp.SnmpClient;

/**
 * SNMP polling: SnmpClient (as the SNMP data loggers poll devices) against an SNMP agent that
 * the test plays on loopback. The agent answers GET and SET of SNMPv1/v2c for the community "private",
 * with noSuchName (v1 error 2) for an OID it does not know, and stays silent for another community.
 */
public class SnmpClientTest
{
	private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
	private static final String IF_NUMBER = "1.3.6.1.2.1.2.1.0";

	/** OID (encoded) -> value TLV (encoded) of the agent. */
	private static final Map<String, byte[]> MIB = new ConcurrentHashMap<>();
	/** OID (encoded) -> the next OID (dotted) of the agent, for GETNEXT. */
	private static final Map<String, String> NEXT = new ConcurrentHashMap<>();
	private static DatagramSocket agent;
	private static volatile int requests;

	/** A BER element: tag, the whole encoding, the content. */
	private static class Tlv
	{
		int tag;
		byte[] whole;
		byte[] value;
	}

	private static List<Tlv> parse( byte[] data )
	{
		List<Tlv> result = new ArrayList<>();
		int i = 0;
		while( i < data.length )
		{
			int start = i;
			int tag = data[i++] & 0xFF;
			int length = data[i++] & 0xFF;
			if( length > 0x80 )
			{
				int n = length & 0x7F;
				length = 0;
				for( int k = 0; k < n; k++ )
				{
					length = ( length << 8 ) | ( data[i++] & 0xFF );
				}
			}
			Tlv tlv = new Tlv();
			tlv.tag = tag;
			tlv.value = Arrays.copyOfRange( data, i, i + length );
			i += length;
			tlv.whole = Arrays.copyOfRange( data, start, i );
			result.add( tlv );
		}
		return result;
	}

	private static byte[] tlv( int tag, byte[]... parts )
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for( byte[] part : parts )
		{
			content.write( part, 0, part.length );
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( tag );
		int length = content.size();
		if( length < 0x80 )
		{
			out.write( length );
		}
		else
		{
			out.write( 0x82 );
			out.write( length >> 8 );
			out.write( length & 0xFF );
		}
		byte[] bytes = content.toByteArray();
		out.write( bytes, 0, bytes.length );
		return out.toByteArray();
	}

	private static byte[] oid( String dotted )
	{
		String[] parts = dotted.split( "\\." );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( Integer.parseInt( parts[0] ) * 40 + Integer.parseInt( parts[1] ) );
		for( int i = 2; i < parts.length; i++ )
		{
			long v = Long.parseLong( parts[i] );
			int shift = 28;
			boolean started = false;
			for( ; shift > 0; shift -= 7 )
			{
				int b = (int)( ( v >> shift ) & 0x7F );
				if( b != 0 || started )
				{
					out.write( b | 0x80 );
					started = true;
				}
			}
			out.write( (int)( v & 0x7F ) );
		}
		return tlv( 0x06, out.toByteArray() );
	}

	private static byte[] integer( int value )
	{
		return tlv( 0x02, value < 0x80 ? new byte[] { (byte)value } : new byte[] { (byte)( value >> 8 ), (byte)value } );
	}

	/** The agent: one GetResponse for each GET or SET of the right community. */
	private static void serve()
	{
		byte[] buffer = new byte[4096];
		while( !agent.isClosed() )
		{
			try
			{
				DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
				agent.receive( packet );
				requests++;
				List<Tlv> message = parse( parse( Arrays.copyOf( packet.getData(), packet.getLength() ) ).get( 0 ).value );
				Tlv version = message.get( 0 );
				String community = new String( message.get( 1 ).value, StandardCharsets.UTF_8 );
				Tlv pdu = message.get( 2 );
				if( !"private".equals( community ) )
				{
					continue;
				}
				List<Tlv> fields = parse( pdu.value );
				List<Tlv> varbinds = parse( fields.get( 3 ).value );

				int errorStatus = 0, errorIndex = 0;
				ByteArrayOutputStream answerBinds = new ByteArrayOutputStream();
				for( int i = 0; i < varbinds.size(); i++ )
				{
					List<Tlv> bind = parse( varbinds.get( i ).value );
					String key = Arrays.toString( bind.get( 0 ).whole );
					byte[] name = bind.get( 0 ).whole;
					byte[] value;
					if( pdu.tag == 0xA3 )
					{
						MIB.put( key, bind.get( 1 ).whole );
						value = bind.get( 1 ).whole;
					}
					else if( pdu.tag == 0xA1 )
					{
						String next = NEXT.get( key );
						name = next != null ? oid( next ) : name;
						value = next != null ? MIB.get( Arrays.toString( name ) ) : null;
					}
					else
					{
						value = MIB.get( key );
					}
					if( value == null )
					{
						// noSuchName
						errorStatus = 2;
						errorIndex = i + 1;
						value = bind.get( 1 ).whole;
					}
					byte[] answerBind = tlv( 0x30, name, value );
					answerBinds.write( answerBind, 0, answerBind.length );
				}
				byte[] answer = tlv( 0x30, version.whole, tlv( 0x04, community.getBytes( StandardCharsets.UTF_8 ) ),
					tlv( 0xA2, fields.get( 0 ).whole, integer( errorStatus ), integer( errorIndex ), tlv( 0x30, answerBinds.toByteArray() ) ) );
				agent.send( new DatagramPacket( answer, answer.length, packet.getSocketAddress() ) );
			}
			catch( SocketException closed )
			{
				return;
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	@BeforeClass
	public static void startAgent()
		throws Exception
	{
		MIB.put( Arrays.toString( oid( SYS_NAME ) ), tlv( 0x04, "switch-7".getBytes( StandardCharsets.UTF_8 ) ) );
		MIB.put( Arrays.toString( oid( IF_NUMBER ) ), integer( 26 ) );
		agent = new DatagramSocket( 0, InetAddress.getByName( "127.0.0.1" ) );
		Thread thread = new Thread( SnmpClientTest::serve, "snmp-test-agent" );
		thread.setDaemon( true );
		thread.start();
	}

	@AfterClass
	public static void stopAgent()
	{
		agent.close();
	}

	private static SnmpClient client( int version, String community )
		throws BGException
	{
		SnmpClient client = new SnmpClient( "127.0.0.1", agent.getLocalPort(), version, community );
		client.setRetryIntervals( new int[] { 300, 300 } );
		return client;
	}

	@Test
	public void deviceValuesAreReadAndSet()
		throws Exception
	{
		for( int version : new int[] { 1, 2 } )
		{
			SnmpClient client = client( version, "private" );
			try
			{
				assertEquals( "switch-7", client.get( SYS_NAME, String.class ) );
				assertEquals( Long.valueOf( 26 ), Long.valueOf( ( (Number)client.get( IF_NUMBER, Object.class ) ).longValue() ) );
				// the oid as numbers with the last number apart, as the loggers ask for table cells
				assertEquals( "switch-7", client.get( new long[] { 1, 3, 6, 1, 2, 1, 1, 5 }, 0, String.class ) );
			}
			finally
			{
				client.destroy();
			}
		}

		SnmpClient client = client( 2, "private" );
		try
		{
			assertTrue( client.set( SYS_NAME, "switch-8" ) );
			assertEquals( "switch-8", client.get( SYS_NAME, String.class ) );
		}
		finally
		{
			MIB.put( Arrays.toString( oid( SYS_NAME ) ), tlv( 0x04, "switch-7".getBytes( StandardCharsets.UTF_8 ) ) );
			client.destroy();
		}
	}

	@Test
	public void walkPassesEntriesOfTheSubtreeWithShorterOids()
		throws Exception
	{
		String[] walk = { "1.3.6.1.4.1.99", "1.3.6.1.4.1.99.1.1.1", "1.3.6.1.4.1.99.2", "1.3.6.1.4.1.100.1" };
		for( int i = 1; i < walk.length; i++ )
		{
			MIB.put( Arrays.toString( oid( walk[i] ) ), integer( i ) );
			NEXT.put( Arrays.toString( oid( walk[i - 1] ) ), walk[i] );
		}
		SnmpClient client = client( 2, "private" );
		try
		{
			List<String> seen = new ArrayList<>();
			client.walk( SnmpClient.oidFromString( walk[0] ), Object.class, ( oid, value ) -> seen.add( SnmpClient.oidToString( oid ) ) );
			assertEquals( Arrays.asList( walk[1], walk[2] ), seen );
		}
		finally
		{
			client.destroy();
		}
	}

	@Test
	public void unknownOidIsAnErrorAndWrongCommunityGetsNoAnswer()
		throws Exception
	{
		SnmpClient client = client( 1, "private" );
		try
		{
			client.get( "1.3.6.1.2.1.1.99.0", String.class );
			fail( "an oid the device does not have was read" );
		}
		catch( BGException expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().startsWith( "PDU get error=" ) );
		}
		finally
		{
			client.destroy();
		}

		client = client( 2, "public" );
		int before = requests;
		try
		{
			client.get( SYS_NAME, String.class );
			fail( "a device that does not answer gave a value" );
		}
		catch( BGException expected )
		{
			// asked again after each retry interval
			assertTrue( requests - before >= 2 );
		}
		finally
		{
			client.destroy();
		}
	}
}
