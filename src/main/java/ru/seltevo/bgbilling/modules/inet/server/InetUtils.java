package ru.seltevo.bgbilling.modules.inet.server;

import java.util.Calendar;
import java.util.Date;

/**
 * Вспомогательные методы модуля Inet.
 */
public class InetUtils
{
	/**
	 * Начало дня даты в миллисекундах; null - без ограничения (0).
	 *
	 * @param calendar рабочий календарь, значение которого изменяется
	 */
	public static long dateFrom( final Date date, final Calendar calendar )
	{
		if( date == null )
		{
			return 0;
		}
		calendar.setTime( date );
		clearTime( calendar );
		return calendar.getTimeInMillis();
	}

	/**
	 * Последняя миллисекунда дня даты; null - без ограничения (Long.MAX_VALUE).
	 *
	 * @param calendar рабочий календарь, значение которого изменяется
	 */
	public static long dateTo( final Date date, final Calendar calendar )
	{
		if( date == null )
		{
			return Long.MAX_VALUE;
		}
		calendar.setTime( date );
		clearTime( calendar );
		calendar.add( Calendar.DAY_OF_MONTH, 1 );
		return calendar.getTimeInMillis() - 1;
	}

	private static void clearTime( final Calendar calendar )
	{
		calendar.set( Calendar.HOUR_OF_DAY, 0 );
		calendar.set( Calendar.MINUTE, 0 );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
	}
}
