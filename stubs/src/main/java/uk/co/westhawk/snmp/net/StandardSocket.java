/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * UDP socket of an SNMP context, connected to the agent.
 */
public class StandardSocket
{
	private final DatagramSocket soc;
	private final InetAddress address;
	private final int port;

	public StandardSocket( String host, int port )
		throws IOException
	{
		this.address = InetAddress.getByName( host );
		this.port = port;
		this.soc = new DatagramSocket();
	}

	public void send( byte[] data )
		throws IOException
	{
		soc.send( new DatagramPacket( data, data.length, address, port ) );
	}

	/**
	 * Next datagram from the agent, or null after timeout ms.
	 */
	public byte[] receive( int timeout )
		throws IOException
	{
		byte[] buf = new byte[65536];
		DatagramPacket packet = new DatagramPacket( buf, buf.length );
		long end = System.currentTimeMillis() + timeout;
		while( true )
		{
			long left = end - System.currentTimeMillis();
			if( left <= 0 )
			{
				return null;
			}
			soc.setSoTimeout( (int)left );
			try
			{
				soc.receive( packet );
			}
			catch( SocketTimeoutException ex )
			{
				return null;
			}
			if( packet.getAddress().equals( address ) )
			{
				byte[] result = new byte[packet.getLength()];
				System.arraycopy( buf, 0, result, 0, result.length );
				return result;
			}
		}
	}

	public void close()
	{
		soc.close();
	}

	public boolean isClosed()
	{
		return soc.isClosed();
	}
}
