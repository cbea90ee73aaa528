/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

/**
 * Counter64.
 */
public class AsnUnsInteger64
	extends AsnObject
{
	private final long value;

	public AsnUnsInteger64( long value )
	{
		this.value = value;
		this.type = COUNTER64;
	}

	public long getValue()
	{
		return value;
	}

	@Override
	byte[] contents()
	{
		byte[] signed = fromLong( value );
		if( value < 0 )
		{
			byte[] result = new byte[9];
			for( int i = 0; i < 8; i++ )
			{
				result[i + 1] = (byte)( value >> ( ( 7 - i ) * 8 ) );
			}
			return result;
		}
		return signed;
	}

	@Override
	public String toString()
	{
		return Long.toUnsignedString( value );
	}
}
