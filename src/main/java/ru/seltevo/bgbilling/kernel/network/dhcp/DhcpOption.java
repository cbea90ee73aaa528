package ru.seltevo.bgbilling.kernel.network.dhcp;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Опция DHCP (RFC 2132): код и значение.
 */
public class DhcpOption
{
	private static final Logger logger = LogManager.getLogger();

	public static final byte SUBNET_MASK = 1;
	public static final byte ROUTER = 3;
	public static final byte DNS = 6;
	public static final byte HOST_NAME = 12;
	public static final byte DOMAIN_NAME = 15;
	public static final byte REQUESTED_IP = 50;
	public static final byte LEASE_TIME = 51;
	public static final byte MESSAGE_TYPE = 53;
	public static final byte SERVER_IDENTIFIER = 54;
	public static final byte CLIENT_IDENTIFIER = 61;
	public static final byte RELAY_AGENT_INFORMATION = 82;
	public static final byte END = (byte)255;
	public static final byte PAD = 0;

	public final byte code;
	public final byte[] value;

	public DhcpOption( byte code, byte[] value )
	{
		this.code = code;
		this.value = value != null ? value : new byte[0];
	}

	public int getCode()
	{
		return code & 0xFF;
	}

	public byte[] getValue()
	{
		return value;
	}

	/**
	 * Опция из конфигурации. Имя - "gate"/"router", "subnetMask", "dns", "leaseTime",
	 * "domainName" или номер опции. Значение - список IP адресов (через запятую или пробел),
	 * число, шестнадцатеричные данные "0x..." или строка.
	 *
	 * @return опция или null, если имя или значение не разобраны
	 */
	public static DhcpOption parseOption( String name, String value )
	{
		if( name == null || value == null )
		{
			return null;
		}
		String key = name.trim();
		value = value.trim();
		try
		{
			switch( key )
			{
				case "gate":
				case "router":
					return new DhcpOption( ROUTER, parseAddresses( value ) );
				case "subnetMask":
				case "mask":
					return new DhcpOption( SUBNET_MASK, parseAddresses( value ) );
				case "dns":
					return new DhcpOption( DNS, parseAddresses( value ) );
				case "leaseTime":
					return new DhcpOption( LEASE_TIME, intBytes( Long.parseLong( value ) ) );
				case "domainName":
					return new DhcpOption( DOMAIN_NAME, value.getBytes( StandardCharsets.US_ASCII ) );
				default:
					break;
			}
			int code = Integer.parseInt( key );
			if( code <= 0 || code >= 255 )
			{
				return null;
			}
			return new DhcpOption( (byte)code, parseValue( value ) );
		}
		catch( Exception ex )
		{
			logger.error( "Bad DHCP option " + name + "=" + value + ": " + ex.getMessage() );
			return null;
		}
	}

	private static byte[] parseValue( String value )
		throws Exception
	{
		if( value.startsWith( "0x" ) || value.startsWith( "0X" ) )
		{
			String hex = value.substring( 2 );
			byte[] result = new byte[hex.length() / 2];
			for( int i = 0; i < result.length; i++ )
			{
				result[i] = (byte)Integer.parseInt( hex.substring( i * 2, i * 2 + 2 ), 16 );
			}
			return result;
		}
		if( value.matches( "\\d{1,3}(\\.\\d{1,3}){3}([ ,;]+\\d{1,3}(\\.\\d{1,3}){3})*" ) )
		{
			return parseAddresses( value );
		}
		if( value.matches( "\\d+" ) )
		{
			return intBytes( Long.parseLong( value ) );
		}
		return value.getBytes( StandardCharsets.UTF_8 );
	}

	private static byte[] intBytes( long v )
	{
		return new byte[] { (byte)( v >> 24 ), (byte)( v >> 16 ), (byte)( v >> 8 ), (byte)v };
	}

	private static byte[] parseAddresses( String value )
		throws Exception
	{
		List<byte[]> list = new ArrayList<>();
		for( String s : value.split( "[ ,;]+" ) )
		{
			if( !s.isEmpty() )
			{
				list.add( InetAddress.getByName( s ).getAddress() );
			}
		}
		byte[] result = new byte[list.size() * 4];
		for( int i = 0; i < list.size(); i++ )
		{
			System.arraycopy( list.get( i ), 0, result, i * 4, 4 );
		}
		return result;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( getCode() ).append( '=' );
		for( byte b : value )
		{
			sb.append( String.format( "%02x", b & 0xFF ) );
		}
		return sb.toString();
	}
}
