/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

/**
 * NULL (also noSuchObject, noSuchInstance, endOfMibView in responses).
 */
public class AsnNull
	extends AsnObject
{
	public AsnNull()
	{
		this.type = ASN_NULL;
	}

	@Override
	byte[] contents()
	{
		return new byte[0];
	}

	@Override
	public String toString()
	{
		switch( type )
		{
			case SNMP_VAR_NOSUCHOBJECT:
				return "noSuchObject";
			case SNMP_VAR_NOSUCHINSTANCE:
				return "noSuchInstance";
			case SNMP_VAR_ENDOFMIBVIEW:
				return "endOfMibView";
			default:
				return "null";
		}
	}
}
