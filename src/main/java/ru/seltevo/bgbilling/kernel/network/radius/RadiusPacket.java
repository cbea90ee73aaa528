package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo.RadiusAttributeHeader;

/**
 * RADIUS пакет (RFC 2865, 2866, 3576/5176): код, идентификатор, аутентификатор и атрибуты.
 */
public class RadiusPacket
	extends RadiusAttributeSet
{
	public static final byte ACCESS_REQUEST = 1;
	public static final byte ACCESS_ACCEPT = 2;
	public static final byte ACCESS_REJECT = 3;
	public static final byte ACCOUNTING_REQUEST = 4;
	public static final byte ACCOUNTING_RESPONSE = 5;
	public static final byte ACCESS_CHALLENGE = 11;
	public static final byte DISCONNECT_REQUEST = 40;
	public static final byte DISCONNECT_ACK = 41;
	public static final byte DISCONNECT_NAK = 42;
	public static final byte COA_REQUEST = 43;
	public static final byte COA_ACK = 44;
	public static final byte COA_NAK = 45;

	/** Размер заголовка пакета. */
	public static final int HEADER_LENGTH = 20;
	/** Максимальный размер пакета. */
	public static final int MAX_LENGTH = 4096;

	private static final SecureRandom random = new SecureRandom();

	protected byte code;
	protected byte identifier;

	/**
	 * Аутентификатор (16 байт): для ответа - аутентификатор запроса, подменяется при записи.
	 */
	public byte[] authenticator;

	/**
	 * Код вендора NAS'а, от которого пришёл пакет (-1 - не задан).
	 */
	public int vendorCode = -1;

	/** Пакет-запрос, на который создан ответ. */
	protected RadiusPacket request;

	public RadiusPacket( byte code, byte identifier )
	{
		super();
		this.code = code;
		this.identifier = identifier;
	}

	public RadiusPacket( byte code, byte identifier, byte[] authenticator )
	{
		this( code, identifier );
		this.authenticator = authenticator;
	}

	public byte getCode()
	{
		return code;
	}

	public void setCode( byte code )
	{
		this.code = code;
	}

	public byte getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier( byte identifier )
	{
		this.identifier = identifier;
	}

	public byte[] getAuthenticator()
	{
		return authenticator;
	}

	public void setAuthenticator( byte[] authenticator )
	{
		this.authenticator = authenticator;
	}

	public RadiusPacket getRequest()
	{
		return request;
	}

	/**
	 * Ответ на запрос: тот же идентификатор и аутентификатор запроса; код - Access-Accept для
	 * Access-Request, Accounting-Response для Accounting-Request, ACK для CoA/Disconnect.
	 */
	public RadiusPacket createResponse()
	{
		byte responseCode;
		switch( code )
		{
			case ACCESS_REQUEST:
				responseCode = ACCESS_ACCEPT;
				break;
			case ACCOUNTING_REQUEST:
				responseCode = ACCOUNTING_RESPONSE;
				break;
			case DISCONNECT_REQUEST:
				responseCode = DISCONNECT_ACK;
				break;
			case COA_REQUEST:
				responseCode = COA_ACK;
				break;
			default:
				responseCode = 0;
				break;
		}
		RadiusPacket result = new RadiusPacket( responseCode, identifier, authenticator );
		result.vendorCode = vendorCode;
		result.request = this;
		return result;
	}

	/**
	 * Разбор пакета из буфера (позиция буфера сдвигается на конец пакета).
	 */
	public static RadiusPacket parse( ByteBuffer data )
	{
		ByteBuffer bb = data.duplicate();
		int start = bb.position();
		if( bb.remaining() < HEADER_LENGTH )
		{
			throw new IllegalArgumentException( "RADIUS packet too short: " + bb.remaining() );
		}
		byte code = bb.get();
		byte identifier = bb.get();
		int length = bb.getShort() & 0xFFFF;
		if( length < HEADER_LENGTH || length > bb.limit() - start )
		{
			throw new IllegalArgumentException( "Incorrect RADIUS packet length: " + length );
		}
		byte[] authenticator = new byte[16];
		bb.get( authenticator );
		bb.limit( start + length );

		RadiusPacket result = new RadiusPacket( code, identifier, authenticator );
		result.readAttributes( bb );
		data.position( start + length );
		return result;
	}

	/**
	 * Чтение атрибутов до конца буфера.
	 */
	protected void readAttributes( ByteBuffer bb )
	{
		RadiusAttributeHeader header = new RadiusAttributeHeader();
		try
		{
			while( bb.remaining() >= 2 )
			{
				int type = bb.get() & 0xFF;
				int length = ( bb.get() & 0xFF ) - 2;
				if( length < 0 || length > bb.remaining() )
				{
					throw new IllegalArgumentException( "Incorrect RADIUS attribute " + type + " length: " + ( length + 2 ) );
				}
				if( type == RadiusAttribute.TYPE_VENDOR_SPECIFIC && length >= 4 )
				{
					int end = bb.position() + length;
					int vendor = bb.getInt();
					int[] format = RadiusDictionary.getVendorFormat( vendor );
					if( format == null )
					{
						format = new int[] { 1, 1 };
					}
					int vsaStart = bb.position();
					boolean ok = true;
					List<RadiusAttribute<?>> list = new ArrayList<>( 2 );
					int oldLimit = bb.limit();
					try
					{
						bb.limit( end );
						while( bb.position() < end )
						{
							header.vendor = vendor;
							header.tag = 0;
							readVendorHeader( bb, header, format, end - bb.position() );
							if( header.length < 0 || header.length > end - bb.position() )
							{
								ok = false;
								break;
							}
							RadiusAttributeInfo<?> info = RadiusDictionary.getAttributeInfo( vendor, header.type );
							list.add( info.read( bb, header ) );
						}
					}
					catch( RuntimeException ex )
					{
						ok = false;
					}
					finally
					{
						bb.limit( oldLimit );
					}
					if( ok )
					{
						for( RadiusAttribute<?> ra : list )
						{
							addAttribute( ra );
						}
					}
					else
					{
						// данные вендора без разбора на податрибуты
						bb.position( vsaStart );
						byte[] raw = new byte[end - vsaStart];
						bb.get( raw );
						RadiusAttributeInfo<?> info = RadiusDictionary.getAttributeInfo( vendor, -1 );
						addAttribute( RadiusDictionary.newRadiusAttribute( info, 0, ByteBuffer.wrap( raw ) ) );
					}
					bb.position( end );
				}
				else
				{
					header.type = type;
					header.length = length;
					header.vendor = -1;
					header.tag = 0;
					RadiusAttributeInfo<?> info = RadiusDictionary.getAttributeInfo( -1, type );
					addAttribute( info.read( bb, header ) );
				}
			}
		}
		catch( BufferUnderflowException ex )
		{
			throw new IllegalArgumentException( "Incorrect RADIUS packet", ex );
		}
	}

	private static void readVendorHeader( ByteBuffer bb, RadiusAttributeHeader header, int[] format, int remaining )
	{
		switch( format[0] )
		{
			case 2:
				header.type = bb.getShort() & 0xFFFF;
				break;
			case 4:
				header.type = bb.getInt();
				break;
			default:
				header.type = bb.get() & 0xFF;
				break;
		}
		switch( format[1] )
		{
			case 0:
				header.length = remaining - format[0];
				break;
			case 2:
				header.length = ( bb.getShort() & 0xFFFF ) - format[0] - 2;
				break;
			default:
				header.length = ( bb.get() & 0xFF ) - format[0] - 1;
				break;
		}
	}

	/**
	 * Все атрибуты пакета в порядке: стандартные, затем вендоров.
	 */
	public List<RadiusAttribute<?>> getAttributeList()
	{
		List<RadiusAttribute<?>> result = new ArrayList<>();
		for( List<RadiusAttribute<?>> list : standartAttributes.values() )
		{
			result.addAll( list );
		}
		for( Map<Integer, List<RadiusAttribute<?>>> map : vendorAttributes.values() )
		{
			for( List<RadiusAttribute<?>> list : map.values() )
			{
				result.addAll( list );
			}
		}
		return result;
	}

	/**
	 * Запись пакета в буфер с подписью секретом: вычисляются аутентификатор ответа/запроса и
	 * Message-Authenticator (если атрибут присутствует).
	 */
	public void write( ByteBuffer bb, byte[] secret )
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		if( authenticator == null )
		{
			authenticator = new byte[16];
			if( code == ACCESS_REQUEST || code == 12 )
			{
				random.nextBytes( authenticator );
			}
		}
		final boolean hasMessageAuthenticator = getAttribute( -1, RadiusAttribute.TYPE_MESSAGE_AUTHENTICATOR ) != null;

		int start = bb.position();
		bb.put( code );
		bb.put( identifier );
		bb.putShort( (short)0 );
		int authPosition = bb.position();
		boolean requestAuth = isRequestAuthenticatorCalculated();
		bb.put( requestAuth ? new byte[16] : authenticator );

		int messageAuthPosition = -1;
		// Message-Authenticator пишется первым, его значение - нули до вычисления
		if( hasMessageAuthenticator )
		{
			bb.put( (byte)RadiusAttribute.TYPE_MESSAGE_AUTHENTICATOR );
			bb.put( (byte)18 );
			messageAuthPosition = bb.position();
			bb.put( new byte[16] );
		}
		for( RadiusAttribute<?> ra : getAttributeList() )
		{
			if( ra.info.vendor < 0 && ra.info.type == RadiusAttribute.TYPE_MESSAGE_AUTHENTICATOR )
			{
				continue;
			}
			ra.info.write( ra, bb );
		}
		int length = bb.position() - start;
		bb.putShort( start + 2, (short)length );

		if( hasMessageAuthenticator )
		{
			if( requestAuth && code != ACCESS_REQUEST )
			{
				// для Accounting/CoA/Disconnect поле аутентификатора при расчёте - нули
				putBytes( bb, authPosition, new byte[16] );
			}
			else
			{
				putBytes( bb, authPosition, authenticator );
			}
			Mac mac = Mac.getInstance( "HmacMD5" );
			mac.init( new SecretKeySpec( secret != null && secret.length > 0 ? secret : new byte[1], "HmacMD5" ) );
			mac.update( getBytes( bb, start, length ) );
			putBytes( bb, messageAuthPosition, mac.doFinal() );
		}

		if( isResponse() )
		{
			// Response Authenticator = MD5(Code+ID+Length+RequestAuth+Attributes+Secret)
			putBytes( bb, authPosition, authenticator );
			MessageDigest md5 = MessageDigest.getInstance( "MD5" );
			md5.update( getBytes( bb, start, length ) );
			if( secret != null )
			{
				md5.update( secret );
			}
			byte[] auth = md5.digest();
			putBytes( bb, authPosition, auth );
		}
		else if( requestAuth )
		{
			// Request Authenticator = MD5(Code+ID+Length+16 zero+Attributes+Secret)
			putBytes( bb, authPosition, new byte[16] );
			MessageDigest md5 = MessageDigest.getInstance( "MD5" );
			md5.update( getBytes( bb, start, length ) );
			if( secret != null )
			{
				md5.update( secret );
			}
			byte[] auth = md5.digest();
			putBytes( bb, authPosition, auth );
			this.authenticator = auth;
		}
	}

	/**
	 * Пакет-ответ (аутентификатор считается от аутентификатора запроса).
	 */
	public boolean isResponse()
	{
		switch( code )
		{
			case ACCESS_ACCEPT:
			case ACCESS_REJECT:
			case ACCOUNTING_RESPONSE:
			case ACCESS_CHALLENGE:
			case DISCONNECT_ACK:
			case DISCONNECT_NAK:
			case COA_ACK:
			case COA_NAK:
				return true;
			default:
				return false;
		}
	}

	private boolean isRequestAuthenticatorCalculated()
	{
		return code == ACCOUNTING_REQUEST || code == DISCONNECT_REQUEST || code == COA_REQUEST;
	}

	private static byte[] getBytes( ByteBuffer bb, int position, int length )
	{
		byte[] result = new byte[length];
		for( int i = 0; i < length; i++ )
		{
			result[i] = bb.get( position + i );
		}
		return result;
	}

	private static void putBytes( ByteBuffer bb, int position, byte[] data )
	{
		for( int i = 0; i < data.length; i++ )
		{
			bb.put( position + i, data[i] );
		}
	}

	/**
	 * Пакет в виде массива байт.
	 */
	public byte[] toByteArray( byte[] secret )
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		ByteBuffer bb = ByteBuffer.allocate( MAX_LENGTH );
		write( bb, secret );
		bb.flip();
		byte[] result = new byte[bb.remaining()];
		bb.get( result );
		return result;
	}

	@Override
	public RadiusPacket clone()
	{
		RadiusPacket result = new RadiusPacket( code, identifier, authenticator != null ? authenticator.clone() : null );
		result.vendorCode = vendorCode;
		result.request = request;
		result.addAttributes( this );
		return result;
	}

	public static String codeToString( byte code )
	{
		switch( code )
		{
			case ACCESS_REQUEST:
				return "Access-Request";
			case ACCESS_ACCEPT:
				return "Access-Accept";
			case ACCESS_REJECT:
				return "Access-Reject";
			case ACCOUNTING_REQUEST:
				return "Accounting-Request";
			case ACCOUNTING_RESPONSE:
				return "Accounting-Response";
			case ACCESS_CHALLENGE:
				return "Access-Challenge";
			case DISCONNECT_REQUEST:
				return "Disconnect-Request";
			case DISCONNECT_ACK:
				return "Disconnect-ACK";
			case DISCONNECT_NAK:
				return "Disconnect-NAK";
			case COA_REQUEST:
				return "CoA-Request";
			case COA_ACK:
				return "CoA-ACK";
			case COA_NAK:
				return "CoA-NAK";
			default:
				return "Code-" + ( code & 0xFF );
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder( 200 );
		sb.append( "Packet type: " ).append( codeToString( code ) ).append( " (" ).append( code & 0xFF ).append( ")" );
		sb.append( "; identifier: " ).append( identifier & 0xFF );
		sb.append( "; attributes:" );
		Map<Integer, List<RadiusAttribute<?>>> map = new HashMap<>( standartAttributes );
		toString( map.entrySet(), sb );
		for( Map<Integer, List<RadiusAttribute<?>>> vendorMap : vendorAttributes.values() )
		{
			toString( vendorMap.entrySet(), sb );
		}
		return sb.toString();
	}
}
