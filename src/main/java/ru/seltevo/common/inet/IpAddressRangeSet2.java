package ru.seltevo.common.inet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.seltevo.common.util.Matcher;

/**
 * Набор (возможно пересекающихся) диапазонов IP-адресов с быстрым поиском диапазонов,
 * содержащих адрес. Диапазоны хранятся отсортированными по началу; для каждой позиции
 * запоминается максимальный конец среди диапазонов до нее, что позволяет прекратить
 * просмотр, как только более ранние диапазоны уже не могут содержать адрес.
 * 
 * @param <R> тип диапазона
 */
public class IpAddressRangeSet2<R extends IpRange>
{
	private final int expectedOverlap;

	private final List<R> ranges = new ArrayList<R>();
	private byte[][] maxTo = new byte[0][];
	private boolean sorted = true;

	/**
	 * @param type тип диапазонов
	 * @param expectedOverlap ожидаемое число диапазонов, содержащих один адрес
	 */
	public static <R extends IpRange> IpAddressRangeSet2<R> newInstance( Class<R> type, int expectedOverlap )
	{
		return new IpAddressRangeSet2<R>( type, expectedOverlap );
	}

	protected IpAddressRangeSet2( Class<R> type, int expectedOverlap )
	{
		this.expectedOverlap = Math.max( 1, expectedOverlap );
	}

	public synchronized void addAll( Collection<? extends R> list )
	{
		ranges.addAll( list );
		sorted = false;
	}

	private void sort()
	{
		if( sorted )
		{
			return;
		}
		ranges.sort( ( a, b ) -> {
			int result = IpAddress.compare( a.addressFrom, b.addressFrom );
			return result != 0 ? result : IpAddress.compare( a.addressTo, b.addressTo );
		} );
		maxTo = new byte[ranges.size()][];
		byte[] max = null;
		for( int i = 0; i < ranges.size(); i++ )
		{
			byte[] to = ranges.get( i ).addressTo;
			if( max == null || IpAddress.compare( to, max ) > 0 )
			{
				max = to;
			}
			maxTo[i] = max;
		}
		sorted = true;
	}

	/**
	 * Есть ли диапазон, содержащий адрес и удовлетворяющий условию (null - любой).
	 */
	public synchronized boolean contains( byte[] address, Matcher<R> matcher )
	{
		sort();
		for( int i = lastStartingBefore( address ); i >= 0; i-- )
		{
			if( IpAddress.compare( maxTo[i], address ) < 0 )
			{
				break;
			}
			R range = ranges.get( i );
			if( range.contains( address ) && (matcher == null || matcher.matched( range )) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Индекс последнего диапазона с началом не больше адреса или -1.
	 */
	private int lastStartingBefore( byte[] address )
	{
		int low = 0, high = ranges.size() - 1, result = -1;
		while( low <= high )
		{
			int mid = (low + high) >>> 1;
			if( IpAddress.compare( ranges.get( mid ).addressFrom, address ) <= 0 )
			{
				result = mid;
				low = mid + 1;
			}
			else
			{
				high = mid - 1;
			}
		}
		return result;
	}
}
