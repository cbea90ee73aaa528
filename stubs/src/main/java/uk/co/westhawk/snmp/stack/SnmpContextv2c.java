/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

import java.io.IOException;

/**
 * SNMP v2c context.
 */
public class SnmpContextv2c
	extends SnmpContext
{
	public SnmpContextv2c( String host, int port )
		throws IOException
	{
		super( host, port );
	}

	public SnmpContextv2c( String host, int port, String typeSocket )
		throws IOException
	{
		super( host, port, typeSocket );
	}

	@Override
	public int getVersion()
	{
		return 1;
	}
}
