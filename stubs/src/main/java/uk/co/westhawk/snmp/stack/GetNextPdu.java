/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

/**
 * GETNEXT request.
 */
public class GetNextPdu
	extends Pdu
{
	public GetNextPdu( SnmpContext context )
	{
		super( context, GETNEXT );
	}
}
