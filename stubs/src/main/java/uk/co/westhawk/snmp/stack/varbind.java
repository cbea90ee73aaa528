/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

/**
 * Variable binding: object identifier and value.
 */
public class varbind
{
	private final AsnObjectId oid;
	private final AsnObject value;

	public varbind( AsnObjectId oid )
	{
		this( oid, new AsnNull() );
	}

	public varbind( AsnObjectId oid, AsnObject value )
	{
		this.oid = oid;
		this.value = value != null ? value : new AsnNull();
	}

	public AsnObjectId getOid()
	{
		return oid;
	}

	public AsnObject getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return oid + ": " + value;
	}
}
