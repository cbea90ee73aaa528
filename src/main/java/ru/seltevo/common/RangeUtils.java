package ru.seltevo.common;

import java.util.Date;

/**
 * Операции над интервалами времени. Границы включаются в интервал. Для интервалов в миллисекундах
 * граница 0 означает, что интервал с этой стороны не ограничен; для дат не ограничен - null.
 */
public class RangeUtils
{
	/**
	 * Пересечение интервалов [from1, to1] и [from2, to2].
	 * 
	 * @param result массив из двух элементов, в который записывается пересечение (0 - не ограничено)
	 * @return result или null, если интервалы не пересекаются
	 */
	public static long[] intersectionAnd( final long[] result, final long from1, final long to1, final long from2, final long to2 )
	{
		final long from;
		if( from1 == 0 )
			from = from2;
		else if( from2 == 0 )
			from = from1;
		else
			from = Math.max( from1, from2 );

		final long to;
		if( to1 == 0 )
			to = to2;
		else if( to2 == 0 )
			to = to1;
		else
			to = Math.min( to1, to2 );

		if( from != 0 && to != 0 && from > to )
			return null;

		result[0] = from;
		result[1] = to;
		return result;
	}

	/**
	 * Пересекаются ли интервалы [from1, to1] и [from2, to2] (0 - не ограничено).
	 */
	public static boolean intersects( final long from1, final long to1, final long from2, final long to2 )
	{
		return (from1 == 0 || to2 == 0 || from1 <= to2) && (from2 == 0 || to1 == 0 || from2 <= to1);
	}

	/**
	 * Пересекаются ли интервалы [from1, to1] и [from2, to2] (null - не ограничено).
	 */
	public static boolean intersects( final Date from1, final Date to1, final Date from2, final Date to2 )
	{
		return (from1 == null || to2 == null || !from1.after( to2 )) && (from2 == null || to1 == null || !from2.after( to1 ));
	}

	/**
	 * Лежит ли интервал [from1, to1] целиком внутри интервала [from2, to2] (null - не ограничено).
	 */
	public static boolean inRange( final Date from1, final Date to1, final Date from2, final Date to2 )
	{
		if( from2 != null && (from1 == null || from1.before( from2 )) )
			return false;
		if( to2 != null && (to1 == null || to1.after( to2 )) )
			return false;
		return true;
	}
}
