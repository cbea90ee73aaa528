/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.pdu;

import java.io.IOException;

import uk.co.westhawk.snmp.stack.Pdu;
import uk.co.westhawk.snmp.stack.PduException;
import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * Request with a blocking answer. Types for setPduType: 0 - GET, 1 - SET, 2 - GETNEXT,
 * 3 - GETBULK.
 */
public class BlockPdu
	extends Pdu
{
	public BlockPdu( SnmpContext context )
	{
		super( context, GET );
	}

	public void setPduType( int type )
	{
		switch( type )
		{
			case 1:
				setType( SET );
				break;
			case 2:
				setType( GETNEXT );
				break;
			case 3:
				setType( GETBULK );
				break;
			default:
				setType( GET );
				break;
		}
	}

	/**
	 * Sends and waits; all answer bindings.
	 */
	public varbind[] getResponseVariableBindings()
		throws IOException, PduException
	{
		exchange();
		return getResponseVarbinds();
	}

	/**
	 * Sends and waits; the first answer binding.
	 */
	public varbind getResponseVariableBinding()
		throws IOException, PduException
	{
		varbind[] result = getResponseVariableBindings();
		return result != null && result.length > 0 ? result[0] : null;
	}
}
