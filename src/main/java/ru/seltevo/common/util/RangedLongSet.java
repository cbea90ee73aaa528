package ru.seltevo.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Множество чисел (например, телефонных номеров), заданное диапазонами [from, to].
 */
public class RangedLongSet
{
	private final List<long[]> ranges;

	/**
	 * @param ranges диапазоны: массивы {from, to} (включительно)
	 */
	public RangedLongSet( Collection<long[]> ranges )
	{
		this.ranges = new ArrayList<long[]>();
		for( long[] range : ranges )
		{
			if( range != null && range.length >= 2 && range[0] <= range[1] )
			{
				this.ranges.add( new long[] { range[0], range[1] } );
			}
		}
		this.ranges.sort( ( a, b ) -> Long.compare( a[0], b[0] ) );
	}

	/**
	 * Свободные числа из диапазонов в окне [from, to], кроме excepts.
	 * 
	 * @param offset сколько найденных чисел пропустить
	 * @param maxCount сколько чисел вернуть не более
	 */
	public List<Long> freeList( int offset, int maxCount, long from, long to, Set<Long> excepts )
	{
		List<Long> result = new ArrayList<Long>();
		int skip = offset;
		long last = Long.MIN_VALUE;
		for( long[] range : ranges )
		{
			long start = Math.max( Math.max( range[0], from ), last == Long.MIN_VALUE ? Long.MIN_VALUE : last + 1 );
			long end = Math.min( range[1], to );
			for( long value = start; value <= end && result.size() < maxCount; value++ )
			{
				last = value;
				if( excepts != null && excepts.contains( value ) )
				{
					continue;
				}
				if( skip > 0 )
				{
					skip--;
					continue;
				}
				result.add( value );
				if( value == Long.MAX_VALUE )
				{
					break;
				}
			}
			if( result.size() >= maxCount )
			{
				break;
			}
		}
		return result;
	}

	/**
	 * Свободные числа из диапазонов, запись которых содержит pattern, кроме excepts.
	 * 
	 * @param offset сколько найденных чисел пропустить
	 * @param maxCount сколько чисел вернуть не более
	 */
	public List<Long> freeList( int offset, int maxCount, String pattern, Set<Long> excepts )
	{
		List<Long> result = new ArrayList<Long>();
		int skip = offset;
		long last = Long.MIN_VALUE;
		for( long[] range : ranges )
		{
			long start = last == Long.MIN_VALUE ? range[0] : Math.max( range[0], last + 1 );
			for( long value = start; value <= range[1] && result.size() < maxCount; value++ )
			{
				last = value;
				if( (excepts != null && excepts.contains( value )) || !Long.toString( value ).contains( pattern ) )
				{
					continue;
				}
				if( skip > 0 )
				{
					skip--;
					continue;
				}
				result.add( value );
				if( value == Long.MAX_VALUE )
				{
					break;
				}
			}
			if( result.size() >= maxCount )
			{
				break;
			}
		}
		return result;
	}
}
