/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

/**
 * Unsigned 32-bit value (Counter32, Gauge32, TimeTicks).
 */
public class AsnUnsInteger
	extends AsnObject
{
	private final long value;

	public AsnUnsInteger( long value )
	{
		this.value = value & 0xFFFFFFFFL;
		this.type = GAUGE;
	}

	public long getValue()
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
