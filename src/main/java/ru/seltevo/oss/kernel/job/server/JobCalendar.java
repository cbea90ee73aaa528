package ru.seltevo.oss.kernel.job.server;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

/**
 * Календарное расписание: для года, месяца (1-12), дня месяца, дня недели (1 - понедельник,
 * 7 - воскресенье), часа, минуты и секунды задаётся "*" (любое значение) или список значений и
 * диапазонов через запятую, например "1,15" или "9-18"; допускается шаг "*&#47;5".
 */
public class JobCalendar
{
	private Set<Integer> year;
	private Set<Integer> month;
	private Set<Integer> dayOfMonth;
	private Set<Integer> dayOfWeek;
	private Set<Integer> hour;
	private Set<Integer> minute;
	private Set<Integer> second;

	public void setYear( String value )
	{
		year = parse( value, 1970, 2200 );
	}

	public void setMonth( String value )
	{
		month = parse( value, 1, 12 );
	}

	public void setDayOfMonth( String value )
	{
		dayOfMonth = parse( value, 1, 31 );
	}

	public void setDayOfWeek( String value )
	{
		dayOfWeek = parse( value, 1, 7 );
	}

	public void setHour( String value )
	{
		hour = parse( value, 0, 23 );
	}

	public void setMinute( String value )
	{
		minute = parse( value, 0, 59 );
	}

	public void setSecond( String value )
	{
		second = parse( value, 0, 59 );
	}

	/**
	 * null означает любое значение.
	 */
	private static Set<Integer> parse( String value, int min, int max )
	{
		if( value == null || value.trim().length() == 0 || "*".equals( value.trim() ) )
		{
			return null;
		}
		final Set<Integer> result = new TreeSet<>();
		for( String part : value.split( "," ) )
		{
			part = part.trim();
			if( part.isEmpty() )
			{
				continue;
			}
			int step = 1;
			final int slash = part.indexOf( '/' );
			if( slash > 0 )
			{
				step = Math.max( 1, Integer.parseInt( part.substring( slash + 1 ).trim() ) );
				part = part.substring( 0, slash ).trim();
			}
			int from, to;
			if( "*".equals( part ) )
			{
				from = min;
				to = max;
			}
			else
			{
				final int dash = part.indexOf( '-', 1 );
				if( dash > 0 )
				{
					from = Integer.parseInt( part.substring( 0, dash ).trim() );
					to = Integer.parseInt( part.substring( dash + 1 ).trim() );
				}
				else
				{
					from = to = Integer.parseInt( part );
				}
			}
			for( int i = from; i <= to; i += step )
			{
				result.add( i );
			}
		}
		return result;
	}

	private static boolean match( Set<Integer> set, int value )
	{
		return set == null || set.contains( value );
	}

	private static void clear( Calendar calendar, int... fields )
	{
		for( int field : fields )
		{
			calendar.set( field, field == Calendar.DAY_OF_MONTH ? 1 : 0 );
		}
	}

	/**
	 * Ближайшее время после указанного, подходящее под расписание, или null, если такого нет.
	 */
	public Calendar next( Calendar time )
	{
		final Calendar c = (Calendar)time.clone();
		c.set( Calendar.MILLISECOND, 0 );
		c.add( Calendar.SECOND, 1 );

		final int maxYear = year != null ? ( (TreeSet<Integer>)year ).last() : c.get( Calendar.YEAR ) + 10;
		while( c.get( Calendar.YEAR ) <= maxYear )
		{
			if( !match( year, c.get( Calendar.YEAR ) ) )
			{
				c.add( Calendar.YEAR, 1 );
				clear( c, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND );
				continue;
			}
			if( !match( month, c.get( Calendar.MONTH ) + 1 ) )
			{
				c.add( Calendar.MONTH, 1 );
				clear( c, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND );
				continue;
			}
			// Calendar: воскресенье = 1, здесь понедельник = 1 ... воскресенье = 7
			final int dow = ( ( c.get( Calendar.DAY_OF_WEEK ) + 5 ) % 7 ) + 1;
			if( !match( dayOfMonth, c.get( Calendar.DAY_OF_MONTH ) ) || !match( dayOfWeek, dow ) )
			{
				c.add( Calendar.DAY_OF_MONTH, 1 );
				clear( c, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND );
				continue;
			}
			if( !match( hour, c.get( Calendar.HOUR_OF_DAY ) ) )
			{
				c.add( Calendar.HOUR_OF_DAY, 1 );
				clear( c, Calendar.MINUTE, Calendar.SECOND );
				continue;
			}
			if( !match( minute, c.get( Calendar.MINUTE ) ) )
			{
				c.add( Calendar.MINUTE, 1 );
				clear( c, Calendar.SECOND );
				continue;
			}
			if( !match( second, c.get( Calendar.SECOND ) ) )
			{
				c.add( Calendar.SECOND, 1 );
				continue;
			}
			return c;
		}
		return null;
	}
}
