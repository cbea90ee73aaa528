package ru.seltevo.common.inet;

import java.util.Arrays;

/**
 * IP-адрес (IPv4 - 4 байта, IPv6 - 16 байт) в сетевом порядке байт, а также статические
 * операции над адресами в виде массивов байт. Экземпляр изменяем (поле {@link #address})
 * и сравнивается по содержимому адреса.
 */
public class IpAddress
	implements Comparable<IpAddress>
{
	/** Байты адреса. */
	public byte[] address;

	public IpAddress()
	{
	}

	public IpAddress( byte[] address )
	{
		this.address = address;
	}

	/**
	 * Сравнение адресов как беззнаковых чисел; более короткий адрес меньше более длинного.
	 */
	public static int compare( byte[] a, byte[] b )
	{
		if( a == b )
		{
			return 0;
		}
		if( a == null )
		{
			return -1;
		}
		if( b == null )
		{
			return 1;
		}
		if( a.length != b.length )
		{
			return a.length < b.length ? -1 : 1;
		}
		for( int i = 0; i < a.length; i++ )
		{
			int x = a[i] & 0xFF;
			int y = b[i] & 0xFF;
			if( x != y )
			{
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	public static boolean equals( byte[] a, byte[] b )
	{
		return Arrays.equals( a, b );
	}

	/**
	 * Увеличивает адрес на 1 (с переносом; после максимального адреса получается нулевой).
	 */
	public static void increment( byte[] address )
	{
		for( int i = address.length - 1; i >= 0; i-- )
		{
			if( ++address[i] != 0 )
			{
				return;
			}
		}
	}

	/**
	 * Увеличивает адрес на 2^bit (например, для IPv6 с bit = 128 - длина префикса - переход к
	 * следующему префиксу).
	 */
	public static void increment( byte[] address, int bit )
	{
		if( bit < 0 || bit >= address.length * 8 )
		{
			return;
		}
		int index = address.length - 1 - (bit >> 3);
		int add = 1 << (bit & 7);
		for( int i = index; i >= 0 && add != 0; i-- )
		{
			int sum = (address[i] & 0xFF) + add;
			address[i] = (byte)sum;
			add = sum >> 8;
		}
	}

	/**
	 * Выравнивает адрес на границу префикса длины prefixLength: если биты за префиксом не нулевые,
	 * адрес переводится на начало следующего префикса, иначе не меняется.
	 */
	public static void nextPrefix( byte[] address, int prefixLength )
	{
		final int bits = address.length * 8;
		if( prefixLength >= bits || prefixLength < 0 )
		{
			return;
		}
		boolean aligned = true;
		for( int i = prefixLength; i < bits; i++ )
		{
			int index = i >> 3;
			int mask = 0x80 >> (i & 7);
			if( (address[index] & mask) != 0 )
			{
				aligned = false;
				address[index] &= ~mask;
			}
		}
		if( !aligned )
		{
			increment( address, bits - prefixLength );
		}
	}

	/**
	 * Запись адреса: IPv4 - "a.b.c.d", IPv6 - восемь групп hex без сокращений.
	 */
	public static String toString( byte[] address )
	{
		if( address == null )
		{
			return "null";
		}
		if( address.length == 16 )
		{
			StringBuilder sb = new StringBuilder( 39 );
			for( int i = 0; i < 16; i += 2 )
			{
				if( i > 0 )
				{
					sb.append( ':' );
				}
				sb.append( Integer.toHexString( ((address[i] & 0xFF) << 8) | (address[i + 1] & 0xFF) ) );
			}
			return sb.toString();
		}
		StringBuilder sb = new StringBuilder( 15 );
		for( int i = 0; i < address.length; i++ )
		{
			if( i > 0 )
			{
				sb.append( '.' );
			}
			sb.append( address[i] & 0xFF );
		}
		return sb.toString();
	}

	/**
	 * Запись адреса по RFC 5952: для IPv6 самая длинная серия нулевых групп (от двух)
	 * заменяется на "::"; IPv4 - "a.b.c.d".
	 */
	public static String toRFCString( byte[] address )
	{
		if( address == null || address.length != 16 )
		{
			return toString( address );
		}
		int[] groups = new int[8];
		for( int i = 0; i < 8; i++ )
		{
			groups[i] = ((address[2 * i] & 0xFF) << 8) | (address[2 * i + 1] & 0xFF);
		}
		int bestStart = -1, bestLength = 0;
		for( int i = 0; i < 8; )
		{
			if( groups[i] == 0 )
			{
				int start = i;
				while( i < 8 && groups[i] == 0 )
				{
					i++;
				}
				if( i - start > bestLength )
				{
					bestStart = start;
					bestLength = i - start;
				}
			}
			else
			{
				i++;
			}
		}
		if( bestLength < 2 )
		{
			bestStart = -1;
		}
		StringBuilder sb = new StringBuilder( 39 );
		for( int i = 0; i < 8; i++ )
		{
			if( i == bestStart )
			{
				sb.append( "::" );
				i += bestLength - 1;
				continue;
			}
			if( sb.length() > 0 && sb.charAt( sb.length() - 1 ) != ':' )
			{
				sb.append( ':' );
			}
			sb.append( Integer.toHexString( groups[i] ) );
		}
		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode( address );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( !(obj instanceof IpAddress) )
		{
			return false;
		}
		return Arrays.equals( address, ((IpAddress)obj).address );
	}

	@Override
	public int compareTo( IpAddress o )
	{
		return compare( address, o.address );
	}

	@Override
	public String toString()
	{
		return toString( address );
	}
}
