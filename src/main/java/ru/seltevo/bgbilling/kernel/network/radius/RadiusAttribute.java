package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.ByteBuffer;
import java.util.Arrays;

import ru.seltevo.bgbilling.kernel.network.tlv.Tlv;

/**
 * Атрибут RADIUS пакета (RFC 2865, 2866): описание из словаря, тег и данные.
 *
 * @param <V> тип значения
 */
public class RadiusAttribute<V>
	extends Tlv<RadiusAttributeInfo<V>, V>
	implements Cloneable
{
	public static final int TYPE_USER_NAME = 1;
	public static final int TYPE_USER_PASSWORD = 2;
	public static final int TYPE_CHAP_PASSWORD = 3;
	public static final int TYPE_NAS_IP_ADDRESS = 4;
	public static final int TYPE_NAS_PORT = 5;
	public static final int TYPE_SERVICE_TYPE = 6;
	public static final int TYPE_FRAMED_PROTOCOL = 7;
	public static final int TYPE_FRAMED_IP_ADDRESS = 8;
	public static final int TYPE_FRAMED_IP_NETMASK = 9;
	public static final int TYPE_REPLY_MESSAGE = 18;
	public static final int TYPE_STATE = 24;
	public static final int TYPE_CLASS = 25;
	public static final int TYPE_VENDOR_SPECIFIC = 26;
	public static final int TYPE_SESSION_TIMEOUT = 27;
	public static final int TYPE_IDLE_TIMEOUT = 28;
	public static final int TYPE_CALLED_STATION_ID = 30;
	public static final int TYPE_CALLING_STATION_ID = 31;
	public static final int TYPE_NAS_IDENTIFIER = 32;
	public static final int TYPE_ACCT_STATUS_TYPE = 40;
	public static final int TYPE_ACCT_DELAY_TIME = 41;
	public static final int TYPE_ACCT_INPUT_OCTETS = 42;
	public static final int TYPE_ACCT_OUTPUT_OCTETS = 43;
	public static final int TYPE_ACCT_SESSION_ID = 44;
	public static final int TYPE_ACCT_SESSION_TIME = 46;
	public static final int TYPE_ACCT_TERMINATE_CAUSE = 49;
	public static final int TYPE_ACCT_INPUT_GIGAWORDS = 52;
	public static final int TYPE_ACCT_OUTPUT_GIGAWORDS = 53;
	public static final int TYPE_CHAP_CHALLENGE = 60;
	public static final int TYPE_NAS_PORT_TYPE = 61;
	public static final int TYPE_EAP_MESSAGE = 79;
	public static final int TYPE_MESSAGE_AUTHENTICATOR = 80;
	public static final int TYPE_NAS_PORT_ID = 87;
	public static final int TYPE_NAS_IPV6_ADDRESS = 95;

	public static final int ACCT_STATUS_TYPE_START = 1;
	public static final int ACCT_STATUS_TYPE_STOP = 2;
	public static final int ACCT_STATUS_TYPE_INTERIM_UPDATE = 3;
	public static final int ACCT_STATUS_TYPE_ACCOUNTING_ON = 7;
	public static final int ACCT_STATUS_TYPE_ACCOUNTING_OFF = 8;

	/** Тег (RFC 2868), 0 - без тега. */
	protected int tag;

	/** Позиция атрибута в буфере при последней записи пакета. */
	public int bufferPosition = -1;

	public RadiusAttribute( RadiusAttributeInfo<V> info, int tag, ByteBuffer data )
	{
		super( info, data );
		this.tag = tag;
	}

	public RadiusAttribute( RadiusAttributeInfo<V> info, int tag, V value )
	{
		super( info, value );
		this.tag = tag;
	}

	@SuppressWarnings("unchecked")
	public RadiusAttribute( int vendor, int type, int tag, ByteBuffer data )
	{
		this( (RadiusAttributeInfo<V>)RadiusDictionary.getAttributeInfo( vendor, type ), tag, data );
	}

	public RadiusAttribute( int vendor, int type, ByteBuffer data )
	{
		this( vendor, type, 0, data );
	}

	public int getVendor()
	{
		return info.vendor;
	}

	public int getType()
	{
		return info.type;
	}

	public int getTag()
	{
		return tag;
	}

	public void setTag( int tag )
	{
		this.tag = tag;
	}

	@Override
	public RadiusAttribute<V> clone()
	{
		try
		{
			@SuppressWarnings("unchecked")
			RadiusAttribute<V> result = (RadiusAttribute<V>)super.clone();
			if( data != null )
			{
				result.data = data.duplicate();
			}
			result.bufferPosition = -1;
			return result;
		}
		catch( CloneNotSupportedException ex )
		{
			throw new IllegalStateException( ex );
		}
	}

	@Override
	public boolean equals( Object o )
	{
		if( o == this )
		{
			return true;
		}
		if( !( o instanceof RadiusAttribute ) )
		{
			return false;
		}
		RadiusAttribute<?> ra = (RadiusAttribute<?>)o;
		return ra.info.vendor == info.vendor && ra.info.type == info.type && ra.tag == tag
			   && Arrays.equals( ra.getDataAsByteArray(), getDataAsByteArray() );
	}

	@Override
	public int hashCode()
	{
		return ( info.vendor * 31 + info.type ) * 31 + Arrays.hashCode( getDataAsByteArray() );
	}

	/**
	 * Строка вида "Name:tag=value" (или "Name=value"); с withCodes - с кодами вендора и типа.
	 */
	public String toString( boolean withCodes )
	{
		StringBuilder sb = new StringBuilder( 40 );
		sb.append( info.name );
		if( withCodes )
		{
			sb.append( '(' );
			if( info.vendor >= 0 )
			{
				sb.append( info.vendor ).append( ':' );
			}
			sb.append( info.type ).append( ')' );
		}
		if( tag > 0 )
		{
			sb.append( ':' ).append( tag );
		}
		sb.append( '=' );
		sb.append( info.valueToString( this ) );
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return toString( false );
	}

	/**
	 * Строковый атрибут.
	 */
	public static class RadiusAttributeString
		extends RadiusAttribute<String>
	{
		public RadiusAttributeString( RadiusAttributeInfo<String> info, int tag, ByteBuffer data )
		{
			super( info, tag, data );
		}

		public RadiusAttributeString( int vendor, int type, String value )
		{
			super( RadiusDictionary.getStringAttributeInfo( vendor, type ), 0, value );
		}

		public RadiusAttributeString( int vendor, int type, int tag, String value )
		{
			super( RadiusDictionary.getStringAttributeInfo( vendor, type ), tag, value );
		}

		@Override
		public RadiusAttributeString clone()
		{
			return (RadiusAttributeString)super.clone();
		}
	}

	/**
	 * Целочисленный (32 бит) атрибут.
	 */
	public static class RadiusAttributeInteger
		extends RadiusAttribute<Integer>
	{
		public RadiusAttributeInteger( RadiusAttributeInfo<Integer> info, int tag, ByteBuffer data )
		{
			super( info, tag, data );
		}

		public RadiusAttributeInteger( int vendor, int type, int value )
		{
			super( RadiusDictionary.getIntegerAttributeInfo( vendor, type ), 0, Integer.valueOf( value ) );
		}

		public RadiusAttributeInteger( int vendor, int type, int tag, int value )
		{
			super( RadiusDictionary.getIntegerAttributeInfo( vendor, type ), tag, Integer.valueOf( value ) );
		}

		@Override
		public RadiusAttributeInteger clone()
		{
			return (RadiusAttributeInteger)super.clone();
		}
	}
}
