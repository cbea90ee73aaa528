package ru.seltevo.bgbilling.server.util;

import java.security.SecureRandom;

import ru.seltevo.common.ParameterMap;

/**
 * Генерация и проверка паролей договоров и логинов.
 * Настройки: pswd.min.length и pswd.max.length - допустимая длина (по умолчанию 1 и 32),
 * pswd.gen.length - длина генерируемого пароля (по умолчанию 8, в пределах допустимой),
 * pswd.chars - допустимые символы (по умолчанию латинские буквы и цифры без похожих символов).
 */
public class PswdGen
{
	private static final String DEFAULT_CHARS = "23456789abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";

	private static final SecureRandom random = new SecureRandom();

	public static int getPasswordLengthMin( ParameterMap setup )
	{
		return setup != null ? setup.getInt( "pswd.min.length", 1 ) : 1;
	}

	public static int getPasswordLengthMax( ParameterMap setup )
	{
		return setup != null ? setup.getInt( "pswd.max.length", 32 ) : 32;
	}

	public static String getPasswordChars( ParameterMap setup )
	{
		String chars = setup != null ? setup.get( "pswd.chars", DEFAULT_CHARS ) : DEFAULT_CHARS;
		return chars == null || chars.isEmpty() ? DEFAULT_CHARS : chars;
	}

	/**
	 * Состоит ли пароль только из допустимых символов.
	 */
	public static boolean checkChars( String password, String chars )
	{
		if( password == null )
		{
			return false;
		}
		for( int i = 0; i < password.length(); i++ )
		{
			if( chars.indexOf( password.charAt( i ) ) < 0 )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Новый случайный пароль по настройкам сервера.
	 */
	public static String generatePassword( ParameterMap setup )
	{
		int min = getPasswordLengthMin( setup );
		int max = getPasswordLengthMax( setup );
		int length = setup != null ? setup.getInt( "pswd.gen.length", 8 ) : 8;
		length = Math.max( Math.max( min, 1 ), Math.min( length, max ) );
		return generate( getPasswordChars( setup ), length );
	}

	/**
	 * Новый случайный пароль логина по настройкам модуля.
	 */
	public static String generatePasswordRTU( ParameterMap moduleSetup )
	{
		return generatePassword( moduleSetup );
	}

	private static String generate( String chars, int length )
	{
		StringBuilder sb = new StringBuilder( length );
		for( int i = 0; i < length; i++ )
		{
			sb.append( chars.charAt( random.nextInt( chars.length() ) ) );
		}
		return sb.toString();
	}
}
