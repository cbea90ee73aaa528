/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * OBJECT IDENTIFIER.
 */
public class AsnObjectId
	extends AsnObject
{
	private long[] oid;

	public AsnObjectId( long[] oid )
	{
		this.oid = oid != null ? oid.clone() : new long[0];
		this.type = ASN_OBJECT_ID;
	}

	public AsnObjectId( String oid )
	{
		this.type = ASN_OBJECT_ID;
		String s = oid.trim();
		if( s.startsWith( "." ) )
		{
			s = s.substring( 1 );
		}
		if( s.isEmpty() )
		{
			this.oid = new long[0];
		}
		else
		{
			String[] parts = s.split( "\\." );
			this.oid = new long[parts.length];
			for( int i = 0; i < parts.length; i++ )
			{
				this.oid[i] = Long.parseLong( parts[i].trim() );
			}
		}
	}

	/** Appends one sub-identifier. */
	public void add( long subId )
	{
		oid = Arrays.copyOf( oid, oid.length + 1 );
		oid[oid.length - 1] = subId;
	}

	public long[] getOid()
	{
		return oid.clone();
	}

	public int getSize()
	{
		return oid.length;
	}

	public long getElementAt( int i )
	{
		return oid[i];
	}

	public boolean startsWith( AsnObjectId prefix )
	{
		if( prefix.oid.length > oid.length )
		{
			return false;
		}
		for( int i = 0; i < prefix.oid.length; i++ )
		{
			if( prefix.oid[i] != oid[i] )
			{
				return false;
			}
		}
		return true;
	}

	@Override
	byte[] contents()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if( oid.length >= 2 )
		{
			writeSubId( out, oid[0] * 40 + oid[1] );
			for( int i = 2; i < oid.length; i++ )
			{
				writeSubId( out, oid[i] );
			}
		}
		else if( oid.length == 1 )
		{
			writeSubId( out, oid[0] * 40 );
		}
		return out.toByteArray();
	}

	private static void writeSubId( ByteArrayOutputStream out, long value )
	{
		int n = 1;
		for( long v = value >>> 7; v != 0; v >>>= 7 )
		{
			n++;
		}
		for( int i = n - 1; i >= 0; i-- )
		{
			int b = (int)( ( value >>> ( i * 7 ) ) & 0x7F );
			out.write( i > 0 ? b | 0x80 : b );
		}
	}

	static AsnObjectId decode( byte[] c )
	{
		long[] tmp = new long[c.length + 1];
		int n = 0;
		long value = 0;
		for( int i = 0; i < c.length; i++ )
		{
			value = ( value << 7 ) | ( c[i] & 0x7F );
			if( ( c[i] & 0x80 ) == 0 )
			{
				if( n == 0 )
				{
					long first = Math.min( value / 40, 2 );
					tmp[n++] = first;
					tmp[n++] = value - first * 40;
				}
				else
				{
					tmp[n++] = value;
				}
				value = 0;
			}
		}
		return new AsnObjectId( Arrays.copyOf( tmp, n ) );
	}

	@Override
	public boolean equals( Object o )
	{
		return o instanceof AsnObjectId && Arrays.equals( oid, ( (AsnObjectId)o ).oid );
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode( oid );
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < oid.length; i++ )
		{
			if( i > 0 )
			{
				sb.append( '.' );
			}
			sb.append( oid[i] );
		}
		return sb.toString();
	}
}
