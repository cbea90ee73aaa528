package ru.seltevo.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Вычисление serialVersionUID по полному имени класса, чтобы он не менялся от сборки к сборке и
 * совпадал у клиента и сервера.
 */
public class SerialUtils
{
	/**
	 * @param clazz класс
	 * @return первые 8 байт SHA-1 от полного имени класса
	 */
	public static long generateSerialVersionUID( final Class<?> clazz )
	{
		try
		{
			byte[] hash = MessageDigest.getInstance( "SHA-1" ).digest( clazz.getName().getBytes( StandardCharsets.UTF_8 ) );
			long result = 0;
			for( int i = 0; i < 8; i++ )
			{
				result = (result << 8) | (hash[i] & 0xff);
			}
			return result;
		}
		catch( NoSuchAlgorithmException ex )
		{
			throw new IllegalStateException( ex );
		}
	}
}
