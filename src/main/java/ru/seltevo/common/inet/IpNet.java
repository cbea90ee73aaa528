package ru.seltevo.common.inet;

/**
 * IP-подсеть: адрес и длина маски (префикса).
 */
public class IpNet
{
	private final byte[] address;
	private final int mask;

	/**
	 * @param address любой адрес подсети
	 * @param mask длина префикса в битах
	 */
	public IpNet( byte[] address, int mask )
	{
		final int bits = address.length * 8;
		this.mask = Math.max( 0, Math.min( mask, bits ) );
		this.address = address.clone();
	}

	public int getMask()
	{
		return mask;
	}

	/**
	 * Адрес сети: биты за префиксом обнулены.
	 */
	public byte[] getNetwork()
	{
		byte[] result = address.clone();
		for( int i = mask; i < result.length * 8; i++ )
		{
			result[i >> 3] &= ~(0x80 >> (i & 7));
		}
		return result;
	}

	/**
	 * Широковещательный (последний) адрес: биты за префиксом установлены.
	 */
	public byte[] getBroadcast()
	{
		byte[] result = address.clone();
		for( int i = mask; i < result.length * 8; i++ )
		{
			result[i >> 3] |= (0x80 >> (i & 7));
		}
		return result;
	}

	/**
	 * Длина префикса подсети, которую образует диапазон from-to (from - адрес сети,
	 * to - широковещательный); -1, если диапазон не является подсетью.
	 */
	public static int getMask( byte[] from, byte[] to )
	{
		if( from == null || to == null || from.length != to.length )
		{
			return -1;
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
				return -1;
			}
		}
		return prefix;
	}

	private static int bit( byte[] address, int index )
	{
		return (address[index >> 3] >> (7 - (index & 7))) & 1;
	}

	@Override
	public String toString()
	{
		return IpAddress.toRFCString( getNetwork() ) + "/" + mask;
	}
}
