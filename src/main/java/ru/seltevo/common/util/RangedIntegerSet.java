package ru.seltevo.common.util;

import java.util.Set;

/**
 * Упорядоченное множество целых чисел, заданное диапазонами [from, to]. Элементы адресуются
 * позицией от 0 до {@link #size()} - 1 в порядке диапазонов.
 */
public class RangedIntegerSet
{
	private final int[] ranges;
	private final int size;

	/**
	 * @param ranges пары границ диапазонов: from1, to1, from2, to2, ... (включительно)
	 */
	public RangedIntegerSet( int[] ranges )
	{
		this.ranges = ranges.clone();
		long total = 0;
		for( int i = 0; i + 1 < ranges.length; i += 2 )
		{
			if( ranges[i + 1] >= ranges[i] )
			{
				total += (long)ranges[i + 1] - ranges[i] + 1;
			}
		}
		this.size = (int)Math.min( total, Integer.MAX_VALUE );
	}

	/**
	 * Количество чисел во всех диапазонах.
	 */
	public int size()
	{
		return size;
	}

	/**
	 * Число на позиции index или null, если позиция вне множества.
	 */
	private Integer get( int index )
	{
		if( index < 0 )
		{
			return null;
		}
		long rest = index;
		for( int i = 0; i + 1 < ranges.length; i += 2 )
		{
			if( ranges[i + 1] < ranges[i] )
			{
				continue;
			}
			long length = (long)ranges[i + 1] - ranges[i] + 1;
			if( rest < length )
			{
				return (int)(ranges[i] + rest);
			}
			rest -= length;
		}
		return null;
	}

	/**
	 * Первое число, начиная с позиции index (по возрастанию позиций), которого нет в except;
	 * null, если такого нет.
	 */
	public Integer next( int index, Set<Integer> except )
	{
		for( int i = Math.max( 0, index ); i < size; i++ )
		{
			Integer value = get( i );
			if( value != null && (except == null || !except.contains( value )) )
			{
				return value;
			}
		}
		return null;
	}

	/**
	 * Первое число, начиная с позиции index в обратном порядке, которого нет в except;
	 * null, если такого нет.
	 */
	public Integer nextReverse( int index, Set<Integer> except )
	{
		for( int i = Math.min( index, size - 1 ); i >= 0; i-- )
		{
			Integer value = get( i );
			if( value != null && (except == null || !except.contains( value )) )
			{
				return value;
			}
		}
		return null;
	}
}
