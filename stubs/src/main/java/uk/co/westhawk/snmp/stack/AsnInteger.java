/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

/**
 * INTEGER.
 */
public class AsnInteger
	extends AsnObject
{
	private final int value;

	public AsnInteger( int value )
	{
		this.value = value;
		this.type = ASN_INTEGER;
	}

	public int getValue()
	{
		return value;
	}

	@Override
	byte[] contents()
	{
		return fromLong( value );
	}

	@Override
	public String toString()
	{
		return String.valueOf( value );
	}
}
