/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

import java.io.IOException;

/**
 * SNMP v1 context.
 */
public class SnmpContext
	extends AbstractSnmpContext
{
	public SnmpContext( String host, int port )
		throws IOException
	{
		super( host, port );
	}

	/**
	 * @param typeSocket only "UDP" is supported
	 */
	public SnmpContext( String host, int port, String typeSocket )
		throws IOException
	{
		super( host, port );
	}

	@Override
	public int getVersion()
	{
		return 0;
	}
}
