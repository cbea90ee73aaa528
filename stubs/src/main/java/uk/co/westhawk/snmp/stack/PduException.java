/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

/**
 * Error of an SNMP request (no answer, bad answer).
 */
public class PduException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public PduException( String message )
	{
		super( message );
	}
}
