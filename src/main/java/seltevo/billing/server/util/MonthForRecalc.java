package seltevo.billing.server.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.seltevo.common.TimeUtils;

/**
 * Набор месяцев, которые нужно пересчитать (например, после переноса логина на другой договор).
 */
public class MonthForRecalc
{
	/**
	 * Первые дни месяцев для пересчёта, по возрастанию.
	 */
	private final SortedSet<Date> months = new TreeSet<Date>();

	/**
	 * Добавляет все месяцы периода; открытый конец (null) - по текущий месяц,
	 * открытое начало (null) - только месяц окончания.
	 */
	public void addPeriod( Date dateFrom, Date dateTo )
	{
		Date now = new Date();
		Date to = dateTo == null || dateTo.after( now ) ? now : dateTo;
		Date from = dateFrom == null ? to : dateFrom;
		if( from.after( to ) )
		{
			from = to;
		}
		Calendar month = new GregorianCalendar();
		month.setTime( from );
		TimeUtils.clear_HOUR_MIN_MIL_SEC( month );
		month.set( Calendar.DAY_OF_MONTH, 1 );
		while( !month.getTime().after( to ) )
		{
			months.add( month.getTime() );
			month.add( Calendar.MONTH, 1 );
		}
	}

	/**
	 * Первые дни месяцев для пересчёта.
	 */
	public SortedSet<Date> getMonths()
	{
		return months;
	}
}
