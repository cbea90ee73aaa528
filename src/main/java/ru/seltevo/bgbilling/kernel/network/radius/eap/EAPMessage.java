package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.nio.ByteBuffer;

/**
 * Сообщение EAP (RFC 3748): код, идентификатор, тип метода и данные метода.
 */
public class EAPMessage
{
	public static final byte CODE_REQUEST = 1;
	public static final byte CODE_RESPONSE = 2;
	public static final byte CODE_SUCCESS = 3;
	public static final byte CODE_FAILURE = 4;

	public static final byte TYPE_IDENTITY = 1;
	public static final byte TYPE_NOTIFICATION = 2;
	public static final byte TYPE_NAK = 3;
	public static final byte TYPE_MD5 = 4;
	public static final byte TYPE_TLS = 13;
	public static final byte TYPE_MSCHAPV2 = 26;

	private final byte code;
	private final byte identifier;
	private final byte type;
	private final ByteBuffer data;

	public EAPMessage( byte code, byte identifier, byte type, ByteBuffer data )
	{
		this.code = code;
		this.identifier = identifier;
		this.type = type;
		this.data = data;
	}

	/**
	 * Сообщение без типа (Success/Failure).
	 */
	public EAPMessage( byte code, byte identifier )
	{
		this( code, identifier, (byte)0, null );
	}

	public byte getCode()
	{
		return code;
	}

	public byte getIdentifier()
	{
		return identifier;
	}

	public byte getType()
	{
		return type;
	}

	/**
	 * Данные метода (после байта типа); capacity - их длина.
	 */
	public ByteBuffer getData()
	{
		return data != null ? data.duplicate().clear() : null;
	}

	/**
	 * Разбор сообщения.
	 */
	public static EAPMessage parse( byte[] bytes )
	{
		if( bytes == null || bytes.length < 4 )
		{
			throw new IllegalArgumentException( "EAP message too short" );
		}
		byte code = bytes[0];
		byte identifier = bytes[1];
		int length = Math.min( ( ( bytes[2] & 0xFF ) << 8 ) | ( bytes[3] & 0xFF ), bytes.length );
		if( ( code == CODE_REQUEST || code == CODE_RESPONSE ) && length >= 5 )
		{
			byte[] data = new byte[length - 5];
			System.arraycopy( bytes, 5, data, 0, data.length );
			return new EAPMessage( code, identifier, bytes[4], ByteBuffer.wrap( data ) );
		}
		return new EAPMessage( code, identifier );
	}

	/**
	 * Сообщение в байтах.
	 */
	public byte[] toByteArray()
	{
		byte[] body = null;
		if( code == CODE_REQUEST || code == CODE_RESPONSE )
		{
			ByteBuffer bb = getData();
			body = new byte[bb != null ? bb.remaining() : 0];
			if( bb != null )
			{
				bb.get( body );
			}
		}
		int length = body != null ? 5 + body.length : 4;
		byte[] result = new byte[length];
		result[0] = code;
		result[1] = identifier;
		result[2] = (byte)( length >> 8 );
		result[3] = (byte)length;
		if( body != null )
		{
			result[4] = type;
			System.arraycopy( body, 0, result, 5, body.length );
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "EAP code=" + code + "; id=" + ( identifier & 0xFF ) + "; type=" + type + "; length=" + ( data != null ? data.capacity() : 0 );
	}
}
