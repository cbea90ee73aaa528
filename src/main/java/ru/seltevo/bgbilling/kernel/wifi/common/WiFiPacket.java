package ru.seltevo.bgbilling.kernel.wifi.common;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Пакет обмена с WiFi агентом по UDP: набор параметров "ключ=значение", подписанный общим
 * секретом (HMAC-MD5).
 * <pre>
 * "WIFI" (4), длина тела (2), тело (UTF-8, строки key=value), подпись (16)
 * </pre>
 * Байты после подписи (остаток буфера приёма) не учитываются.
 */
public class WiFiPacket
{
	private static final byte[] MAGIC = { 'W', 'I', 'F', 'I' };

	private String secret = "";
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void setSecret( String secret )
	{
		this.secret = secret != null ? secret : "";
	}

	public String get( String key )
	{
		return params.get( key );
	}

	public void set( String key, String value )
	{
		params.put( key, value );
	}

	public Map<String, String> getParams()
	{
		return params;
	}

	/**
	 * Кодирование пакета с подписью.
	 */
	public byte[] serialize()
	{
		StringBuilder sb = new StringBuilder();
		for( Map.Entry<String, String> e : params.entrySet() )
		{
			sb.append( escape( e.getKey() ) ).append( '=' ).append( escape( e.getValue() ) ).append( '\n' );
		}
		byte[] body = sb.toString().getBytes( StandardCharsets.UTF_8 );
		if( body.length > 0xFFFF )
		{
			throw new IllegalStateException( "WiFi packet too large" );
		}
		ByteBuffer buf = ByteBuffer.allocate( 4 + 2 + body.length + 16 );
		buf.put( MAGIC ).putShort( (short)body.length ).put( body ).put( sign( body ) );
		return buf.array();
	}

	/**
	 * Разбор пакета и проверка подписи.
	 *
	 * @return false - не пакет агента или подпись неверна
	 */
	public boolean parse( byte[] data )
	{
		params.clear();
		try
		{
			ByteBuffer buf = ByteBuffer.wrap( data );
			byte[] magic = new byte[4];
			buf.get( magic );
			if( !MessageDigest.isEqual( magic, MAGIC ) )
			{
				return false;
			}
			byte[] body = new byte[buf.getShort() & 0xFFFF];
			buf.get( body );
			byte[] signature = new byte[16];
			buf.get( signature );
			if( !MessageDigest.isEqual( signature, sign( body ) ) )
			{
				return false;
			}
			for( String line : new String( body, StandardCharsets.UTF_8 ).split( "\n" ) )
			{
				int pos = line.indexOf( '=' );
				if( pos > 0 )
				{
					params.put( unescape( line.substring( 0, pos ) ), unescape( line.substring( pos + 1 ) ) );
				}
			}
			return true;
		}
		catch( BufferUnderflowException ex )
		{
			params.clear();
			return false;
		}
	}

	private byte[] sign( byte[] body )
	{
		try
		{
			Mac mac = Mac.getInstance( "HmacMD5" );
			byte[] key = secret.getBytes( StandardCharsets.UTF_8 );
			mac.init( new SecretKeySpec( key.length > 0 ? key : new byte[1], "HmacMD5" ) );
			return mac.doFinal( body );
		}
		catch( Exception ex )
		{
			throw new IllegalStateException( ex );
		}
	}

	private static String escape( String s )
	{
		return s == null ? "" : s.replace( "\\", "\\\\" ).replace( "\n", "\\n" ).replace( "=", "\\e" );
	}

	private static String unescape( String s )
	{
		StringBuilder sb = new StringBuilder( s.length() );
		for( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			if( c == '\\' && i + 1 < s.length() )
			{
				char n = s.charAt( ++i );
				sb.append( n == 'n' ? '\n' : n == 'e' ? '=' : n );
			}
			else
			{
				sb.append( c );
			}
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return "WiFiPacket" + params;
	}
}
