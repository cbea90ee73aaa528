package ru.seltevo.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Кодирование Base64 (RFC 4648) строк в UTF-8, массивов и потоков байт.
 */
public class Base64
{
	/**
	 * Base64 от UTF-8 байт строки.
	 */
	public static String encodeUTF8( String value )
	{
		return java.util.Base64.getEncoder().encodeToString( value.getBytes( StandardCharsets.UTF_8 ) );
	}

	/**
	 * Строка из UTF-8 байт, закодированных в Base64.
	 * 
	 * @throws IllegalArgumentException если value не является Base64
	 */
	public static String decodeUTF8( String value )
	{
		return new String( java.util.Base64.getDecoder().decode( value.trim() ), StandardCharsets.UTF_8 );
	}

	/**
	 * Base64 всего содержимого потока (поток не закрывается).
	 */
	public static String encode( InputStream in )
		throws IOException
	{
		return java.util.Base64.getEncoder().encodeToString( in.readAllBytes() );
	}

	/**
	 * Декодирование байт текста Base64; переводы строк и пробелы пропускаются.
	 */
	public static byte[] decode( byte[] data )
	{
		return java.util.Base64.getMimeDecoder().decode( data );
	}

	/**
	 * Перевод строки Base64 в форму, безопасную для URL: "+" заменяется на "-", "/" на "_",
	 * дополнение "=" отбрасывается.
	 */
	public static String encodeWeb( String base64 )
	{
		if( base64 == null )
		{
			return null;
		}
		StringBuilder sb = new StringBuilder( base64.length() );
		for( int i = 0; i < base64.length(); i++ )
		{
			char ch = base64.charAt( i );
			switch( ch )
			{
				case '+':
					sb.append( '-' );
					break;
				case '/':
					sb.append( '_' );
					break;
				case '=':
					break;
				default:
					sb.append( ch );
			}
		}
		return sb.toString();
	}
}
