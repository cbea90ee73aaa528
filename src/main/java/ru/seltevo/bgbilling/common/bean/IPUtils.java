package ru.seltevo.bgbilling.common.bean;

/**
 * Преобразования IPv4-адресов между строкой и числом, проверка диапазонов.
 */
public class IPUtils
{
	/**
	 * Адрес вида "a.b.c.d" из числа (используются младшие 32 бита).
	 */
	public static String convertLongIpToString( long ip )
	{
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	/**
	 * Адрес вида "a.b.c.d" из int (старший байт - первый октет).
	 */
	public static String convertIpToString( int ip )
	{
		return convertLongIpToString( ip & 0xFFFFFFFFL );
	}

	/**
	 * Число из адреса вида "a.b.c.d"; при ошибке разбора - defaultValue.
	 */
	public static long convertStringIPtoLong( String ip, long defaultValue )
	{
		if( ip == null )
		{
			return defaultValue;
		}
		String[] parts = ip.trim().split( "\\." );
		if( parts.length != 4 )
		{
			return defaultValue;
		}
		long result = 0;
		for( String part : parts )
		{
			int octet;
			try
			{
				octet = Integer.parseInt( part.trim() );
			}
			catch( NumberFormatException ex )
			{
				return defaultValue;
			}
			if( octet < 0 || octet > 255 )
			{
				return defaultValue;
			}
			result = (result << 8) | octet;
		}
		return result;
	}

	/**
	 * int из адреса вида "a.b.c.d"; при ошибке разбора - 0.
	 */
	public static int convertStringIPtoInt( String ip )
	{
		return (int)convertStringIPtoLong( ip, 0L );
	}

	/**
	 * Является ли диапазон from-to подсетью: адреса одной длины, from - адрес сети
	 * (младшие биты нулевые), to - широковещательный (те же биты единичные).
	 */
	public static boolean isRangeValidNet( byte[] from, byte[] to )
	{
		if( from == null || to == null || from.length != to.length || from.length == 0 )
		{
			return false;
		}
		final int bits = from.length * 8;
		int prefix = 0;
		while( prefix < bits && bit( from, prefix ) == bit( to, prefix ) )
		{
			prefix++;
		}
		for( int i = prefix; i < bits; i++ )
		{
			if( bit( from, i ) != 0 || bit( to, i ) != 1 )
			{
				return false;
			}
		}
		return true;
	}

	private static int bit( byte[] address, int index )
	{
		return (address[index >> 3] >> (7 - (index & 7))) & 1;
	}
}
