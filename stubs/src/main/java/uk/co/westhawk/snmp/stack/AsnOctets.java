/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * OCTET STRING (also IpAddress and Opaque in responses).
 */
public class AsnOctets
	extends AsnObject
{
	private final byte[] value;

	public AsnOctets( byte[] value )
	{
		this.value = value != null ? value : new byte[0];
		this.type = ASN_OCTET_STR;
	}

	public AsnOctets( String value )
	{
		this( value != null ? value.getBytes( StandardCharsets.UTF_8 ) : null );
	}

	public byte[] getBytes()
	{
		return value;
	}

	/**
	 * Text value; an IpAddress gives its dotted form.
	 */
	public String getValue()
	{
		if( type == IPADDRESS )
		{
			InetAddress address = getIpAddress();
			return address != null ? address.getHostAddress() : "";
		}
		return new String( value, StandardCharsets.UTF_8 );
	}

	public InetAddress getIpAddress()
	{
		try
		{
			return InetAddress.getByAddress( value );
		}
		catch( UnknownHostException ex )
		{
			return null;
		}
	}

	/**
	 * DateAndTime textual convention (RFC 2579): 8 or 11 octets.
	 */
	public Calendar getCalendar()
	{
		if( value.length < 8 )
		{
			return null;
		}
		Calendar result;
		if( value.length >= 11 )
		{
			int offset = ( ( value[9] & 0xFF ) * 60 + ( value[10] & 0xFF ) ) * 60000;
			if( value[8] == '-' )
			{
				offset = -offset;
			}
			String[] ids = TimeZone.getAvailableIDs( offset );
			result = new GregorianCalendar( ids.length > 0 ? TimeZone.getTimeZone( ids[0] ) : TimeZone.getDefault() );
		}
		else
		{
			result = new GregorianCalendar();
		}
		result.clear();
		result.set( ( ( value[0] & 0xFF ) << 8 ) | ( value[1] & 0xFF ), ( value[2] & 0xFF ) - 1, value[3] & 0xFF, value[4] & 0xFF, value[5] & 0xFF,
			value[6] & 0xFF );
		result.set( Calendar.MILLISECOND, ( value[7] & 0xFF ) * 100 );
		return result;
	}

	@Override
	byte[] contents()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return getValue();
	}
}
