/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * ASN.1 value with BER encoding.
 */
public abstract class AsnObject
{
	public static final byte ASN_INTEGER = 0x02;
	public static final byte ASN_OCTET_STR = 0x04;
	public static final byte ASN_NULL = 0x05;
	public static final byte ASN_OBJECT_ID = 0x06;
	public static final byte ASN_SEQUENCE = 0x30;
	public static final byte IPADDRESS = 0x40;
	public static final byte COUNTER = 0x41;
	public static final byte GAUGE = 0x42;
	public static final byte TIMETICKS = 0x43;
	public static final byte OPAQUE = 0x44;
	public static final byte COUNTER64 = 0x46;
	public static final byte SNMP_VAR_NOSUCHOBJECT = (byte)0x80;
	public static final byte SNMP_VAR_NOSUCHINSTANCE = (byte)0x81;
	public static final byte SNMP_VAR_ENDOFMIBVIEW = (byte)0x82;

	protected byte type;

	public byte getRespType()
	{
		return type;
	}

	/** Value contents without tag and length. */
	abstract byte[] contents();

	/** Full TLV encoding. */
	void write( ByteArrayOutputStream out )
	{
		writeTlv( out, type, contents() );
	}

	static void writeTlv( ByteArrayOutputStream out, byte tag, byte[] contents )
	{
		out.write( tag );
		writeLength( out, contents.length );
		out.write( contents, 0, contents.length );
	}

	static void writeLength( ByteArrayOutputStream out, int length )
	{
		if( length < 0x80 )
		{
			out.write( length );
		}
		else if( length < 0x100 )
		{
			out.write( 0x81 );
			out.write( length );
		}
		else if( length < 0x10000 )
		{
			out.write( 0x82 );
			out.write( length >> 8 );
			out.write( length );
		}
		else
		{
			out.write( 0x83 );
			out.write( length >> 16 );
			out.write( length >> 8 );
			out.write( length );
		}
	}

	static int readLength( ByteBuffer bb )
	{
		int b = bb.get() & 0xFF;
		if( b < 0x80 )
		{
			return b;
		}
		int n = b & 0x7F;
		int length = 0;
		for( int i = 0; i < n; i++ )
		{
			length = ( length << 8 ) | ( bb.get() & 0xFF );
		}
		return length;
	}

	static byte[] readContents( ByteBuffer bb, int length )
	{
		byte[] result = new byte[length];
		bb.get( result );
		return result;
	}

	static long toLong( byte[] c )
	{
		long v = c.length > 0 && c[0] < 0 ? -1 : 0;
		for( byte b : c )
		{
			v = ( v << 8 ) | ( b & 0xFF );
		}
		return v;
	}

	static long toUnsignedLong( byte[] c )
	{
		long v = 0;
		for( byte b : c )
		{
			v = ( v << 8 ) | ( b & 0xFF );
		}
		return v;
	}

	static byte[] fromLong( long value )
	{
		byte[] bytes = new byte[9];
		int n = 0;
		for( int i = 8; i >= 0; i-- )
		{
			bytes[n++] = (byte)( i == 8 ? ( value < 0 ? 0xFF : 0 ) : ( value >> ( i * 8 ) ) );
		}
		int start = 0;
		while( start < 8 && ( ( bytes[start] == 0 && bytes[start + 1] >= 0 ) || ( bytes[start] == (byte)0xFF && bytes[start + 1] < 0 ) ) )
		{
			start++;
		}
		byte[] result = new byte[9 - start];
		System.arraycopy( bytes, start, result, 0, result.length );
		return result;
	}

	/**
	 * Reads one value (tag, length, contents).
	 */
	static AsnObject read( ByteBuffer bb )
	{
		byte tag = bb.get();
		int length = readLength( bb );
		byte[] c = readContents( bb, length );
		switch( tag )
		{
			case ASN_INTEGER:
				return new AsnInteger( (int)toLong( c ) );
			case ASN_OCTET_STR:
			case IPADDRESS:
			case OPAQUE:
			{
				AsnOctets result = new AsnOctets( c );
				result.type = tag;
				return result;
			}
			case ASN_OBJECT_ID:
				return AsnObjectId.decode( c );
			case COUNTER:
			case GAUGE:
			case TIMETICKS:
			{
				AsnUnsInteger result = new AsnUnsInteger( toUnsignedLong( c ) );
				result.type = tag;
				return result;
			}
			case COUNTER64:
				return new AsnUnsInteger64( toUnsignedLong( c ) );
			default:
			{
				AsnNull result = new AsnNull();
				result.type = tag;
				return result;
			}
		}
	}
}
