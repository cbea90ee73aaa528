/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.westhawk.snmp.net.StandardSocket;

/**
 * Connection to one SNMP agent: community, version and the UDP socket. Requests through one
 * context are exchanged one at a time.
 */
public abstract class AbstractSnmpContext
{
	private static final AtomicInteger requestIds = new AtomicInteger( (int)( System.nanoTime() & 0x3FFFFFFF ) );

	protected final String host;
	protected final int port;
	protected String community = "public";
	private StandardSocket soc;
	private volatile boolean destroyed = false;

	protected AbstractSnmpContext( String host, int port )
		throws IOException
	{
		this.host = host;
		this.port = port;
		this.soc = new StandardSocket( host, port );
	}

	/** 0 - SNMP v1, 1 - SNMP v2c. */
	public abstract int getVersion();

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getCommunity()
	{
		return community;
	}

	public void setCommunity( String community )
	{
		this.community = community;
	}

	public boolean isDestroyed()
	{
		return destroyed;
	}

	public void destroy()
	{
		destroyed = true;
		soc.close();
	}

	/**
	 * Sends the request and waits for the response with the same request id, resending after
	 * each interval. Fills the pdu response fields; returns false after the last interval.
	 */
	synchronized boolean exchange( Pdu pdu )
		throws IOException, PduException
	{
		if( destroyed )
		{
			throw new PduException( "Context destroyed" );
		}
		int requestId = requestIds.incrementAndGet() & 0x7FFFFFFF;
		byte[] message = encode( pdu, requestId );
		for( int timeout : pdu.getRetryIntervals() )
		{
			soc.send( message );
			long end = System.currentTimeMillis() + timeout;
			while( true )
			{
				int left = (int)( end - System.currentTimeMillis() );
				if( left <= 0 )
				{
					break;
				}
				byte[] answer = soc.receive( left );
				if( answer == null )
				{
					break;
				}
				try
				{
					if( decode( pdu, answer, requestId ) )
					{
						return true;
					}
				}
				catch( RuntimeException ex )
				{
					// not an SNMP message, wait further
				}
			}
		}
		return false;
	}

	private byte[] encode( Pdu pdu, int requestId )
	{
		ByteArrayOutputStream vbs = new ByteArrayOutputStream();
		for( varbind vb : pdu.getRequestVarbinds() )
		{
			ByteArrayOutputStream one = new ByteArrayOutputStream();
			vb.getOid().write( one );
			vb.getValue().write( one );
			AsnObject.writeTlv( vbs, AsnObject.ASN_SEQUENCE, one.toByteArray() );
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		new AsnInteger( requestId ).write( body );
		// для GETBULK: non-repeaters и max-repetitions вместо error-status и error-index
		new AsnInteger( pdu.getPduType() == Pdu.GETBULK ? 0 : 0 ).write( body );
		new AsnInteger( pdu.getPduType() == Pdu.GETBULK ? pdu.getMaxRepetitions() : 0 ).write( body );
		AsnObject.writeTlv( body, AsnObject.ASN_SEQUENCE, vbs.toByteArray() );

		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		new AsnInteger( getVersion() ).write( msg );
		new AsnOctets( community ).write( msg );
		AsnObject.writeTlv( msg, (byte)( 0xA0 | pdu.getPduType() ), body.toByteArray() );

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AsnObject.writeTlv( out, AsnObject.ASN_SEQUENCE, msg.toByteArray() );
		return out.toByteArray();
	}

	private boolean decode( Pdu pdu, byte[] answer, int requestId )
	{
		ByteBuffer bb = ByteBuffer.wrap( answer );
		if( bb.get() != AsnObject.ASN_SEQUENCE )
		{
			return false;
		}
		AsnObject.readLength( bb );
		AsnObject.read( bb ); // version
		AsnObject.read( bb ); // community
		byte pduTag = bb.get();
		if( pduTag != (byte)0xA2 )
		{
			return false;
		}
		AsnObject.readLength( bb );
		int id = ( (AsnInteger)AsnObject.read( bb ) ).getValue();
		if( id != requestId )
		{
			return false;
		}
		int errorStatus = ( (AsnInteger)AsnObject.read( bb ) ).getValue();
		int errorIndex = ( (AsnInteger)AsnObject.read( bb ) ).getValue();
		if( bb.get() != AsnObject.ASN_SEQUENCE )
		{
			return false;
		}
		int length = AsnObject.readLength( bb );
		int end = bb.position() + length;
		java.util.List<varbind> list = new java.util.ArrayList<>();
		while( bb.position() < end )
		{
			bb.get(); // SEQUENCE
			AsnObject.readLength( bb );
			AsnObjectId oid = (AsnObjectId)AsnObject.read( bb );
			AsnObject value = AsnObject.read( bb );
			list.add( new varbind( oid, value ) );
		}
		pdu.setResponse( errorStatus, errorIndex, list.toArray( new varbind[list.size()] ) );
		return true;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + host + ":" + port + "]";
	}
}
