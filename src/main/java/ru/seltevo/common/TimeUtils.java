package ru.seltevo.common;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.Period;

/**
 * Работа с датами: преобразования между Date, java.sql.Date, Timestamp, Calendar, LocalDate и
 * LocalDateTime, форматирование и разбор, сравнение дат и периодов.
 * <p>
 * Все преобразования пропускают null: из null получается null. Сравнения "date*" (dateBefore,
 * dateEqual, dateInRange...) сравнивают только дни, время суток не учитывается. В периодах
 * граница null означает, что период с этой стороны не ограничен.
 */
public class TimeUtils
{
	public static final String DATE_FORMAT = "dd.MM.yyyy";
	public static final String FULL_DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";
	public static final String SQL_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Названия месяцев, индекс - номер месяца Calendar (0 - январь).
	 */
	public static final String[] monthNames = new String[] { "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август",
		"Сентябрь", "Октябрь", "Ноябрь", "Декабрь" };

	// ------------------------------------------------------------------ преобразования

	public static java.sql.Date convertDateToSqlDate( final Date date )
	{
		return date == null ? null : new java.sql.Date( date.getTime() );
	}

	public static Timestamp convertDateToTimestamp( final Date date )
	{
		return date == null ? null : new Timestamp( date.getTime() );
	}

	/**
	 * Timestamp с отброшенными миллисекундами.
	 */
	public static Timestamp convertDateToTimestampSeconds( final Date date )
	{
		return date == null ? null : new Timestamp( rountToSeconds( date.getTime() ) );
	}

	public static Calendar convertDateToCalendar( final Date date )
	{
		if( date == null )
			return null;
		Calendar result = new GregorianCalendar();
		result.setTime( date );
		return result;
	}

	public static LocalDate convertDateToLocalDate( final Date date )
	{
		if( date == null )
			return null;
		if( date instanceof java.sql.Date )
			return ((java.sql.Date)date).toLocalDate();
		return Instant.ofEpochMilli( date.getTime() ).atZone( ZoneId.systemDefault() ).toLocalDate();
	}

	public static LocalDateTime convertDateToLocalDateTime( final Date date )
	{
		if( date == null )
			return null;
		return LocalDateTime.ofInstant( Instant.ofEpochMilli( date.getTime() ), ZoneId.systemDefault() );
	}

	/**
	 * Начало дня даты в миллисекундах; 0 для null (период не ограничен).
	 */
	public static long convertDateToMillisFrom( final Calendar utilCalendar, final Date date )
	{
		if( date == null )
			return 0;
		utilCalendar.setTime( date );
		clear_HOUR_MIN_MIL_SEC( utilCalendar );
		return utilCalendar.getTimeInMillis();
	}

	/**
	 * Последняя миллисекунда дня даты (включительная граница, ...999); 0 для null (период не
	 * ограничен).
	 */
	public static long convertDateToMillisTo( final Calendar utilCalendar, final Date date )
	{
		if( date == null )
			return 0;
		utilCalendar.setTime( date );
		clear_HOUR_MIN_MIL_SEC( utilCalendar );
		utilCalendar.add( Calendar.DAY_OF_MONTH, 1 );
		return utilCalendar.getTimeInMillis() - 1;
	}

	public static Date convertTimestampToDate( final Timestamp timestamp )
	{
		return timestamp == null ? null : new Date( timestamp.getTime() );
	}

	public static Calendar convertTimestampToCalendar( final Timestamp timestamp )
	{
		return convertDateToCalendar( timestamp );
	}

	public static LocalDateTime convertTimestampToLocalDateTime( final Timestamp timestamp )
	{
		return timestamp == null ? null : timestamp.toLocalDateTime();
	}

	public static Date convertSqlDateToDate( final java.sql.Date date )
	{
		return date == null ? null : new Date( date.getTime() );
	}

	public static Calendar convertSqlDateToCalendar( final java.sql.Date date )
	{
		return convertDateToCalendar( date );
	}

	public static Date convertCalendarToDate( final Calendar calendar )
	{
		return calendar == null ? null : calendar.getTime();
	}

	public static java.sql.Date convertCalendarToSqlDate( final Calendar calendar )
	{
		return calendar == null ? null : new java.sql.Date( calendar.getTimeInMillis() );
	}

	public static Timestamp convertCalendarToTimestamp( final Calendar calendar )
	{
		return calendar == null ? null : new Timestamp( calendar.getTimeInMillis() );
	}

	/**
	 * Calendar для момента в миллисекундах; 0 (не ограничено) даёт null.
	 */
	public static Calendar convertMillisToCalendar( final long millis )
	{
		if( millis == 0 )
			return null;
		Calendar result = new GregorianCalendar();
		result.setTimeInMillis( millis );
		return result;
	}

	public static Date convertLocalDateToDate( final LocalDate date )
	{
		return date == null ? null : Date.from( date.atStartOfDay( ZoneId.systemDefault() ).toInstant() );
	}

	public static java.sql.Date convertLocalDateToSqlDate( final LocalDate date )
	{
		return date == null ? null : java.sql.Date.valueOf( date );
	}

	public static Timestamp convertLocalDateToTimestamp( final LocalDate date )
	{
		return date == null ? null : Timestamp.valueOf( date.atStartOfDay() );
	}

	public static Calendar convertLocalDateToCalendar( final LocalDate date )
	{
		return convertDateToCalendar( convertLocalDateToDate( date ) );
	}

	public static Date convertLocalDateTimeToDate( final LocalDateTime time )
	{
		return time == null ? null : Date.from( time.atZone( ZoneId.systemDefault() ).toInstant() );
	}

	public static Timestamp convertLocalDateTimeToTimestamp( final LocalDateTime time )
	{
		return time == null ? null : Timestamp.valueOf( time );
	}

	public static Calendar convertLocalDateTimeToCalendar( final LocalDateTime time )
	{
		return convertDateToCalendar( convertLocalDateTimeToDate( time ) );
	}

	/**
	 * @param seconds секунды от 1.1.1970
	 */
	public static LocalDateTime convertSecEpochToLocalDateTime( final long seconds )
	{
		return LocalDateTime.ofInstant( Instant.ofEpochSecond( seconds ), ZoneId.systemDefault() );
	}

	/**
	 * Разбор даты формата dd.MM.yyyy; null, если строка пуста или не разбирается.
	 */
	public static Date convertStringToDate( final String value )
	{
		return parseDate( value, DATE_FORMAT );
	}

	public static Date convertStringToDate( final String value, final String pattern )
	{
		return parseDate( value, pattern );
	}

	public static Calendar convertStringToCalendar( final String value )
	{
		return parseCalendar( value, DATE_FORMAT );
	}

	public static Calendar convertStringToCalendar( final String value, final String pattern )
	{
		return parseCalendar( value, pattern );
	}

	// ------------------------------------------------------------------ обнуление полей

	/**
	 * Обнуляет часы, минуты, секунды и миллисекунды (начало дня).
	 */
	public static Calendar clear_HOUR_MIN_MIL_SEC( final Calendar calendar )
	{
		calendar.set( Calendar.HOUR_OF_DAY, 0 );
		clear_MIN_MIL_SEC( calendar );
		return calendar;
	}

	/**
	 * @return новая дата - начало дня date
	 */
	public static Date clear_HOUR_MIN_MIL_SEC( final Date date )
	{
		if( date == null )
			return null;
		return clear_HOUR_MIN_MIL_SEC( convertDateToCalendar( date ) ).getTime();
	}

	/**
	 * Обнуляет минуты, секунды и миллисекунды (начало часа).
	 */
	public static Calendar clear_MIN_MIL_SEC( final Calendar calendar )
	{
		calendar.set( Calendar.MINUTE, 0 );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
		return calendar;
	}

	/**
	 * @return новая дата без миллисекунд
	 */
	public static Date clear_MILLISECOND( final Date date )
	{
		return date == null ? null : new Date( rountToSeconds( date.getTime() ) );
	}

	public static Calendar clearCalendarHour( final Calendar calendar )
	{
		return clear_HOUR_MIN_MIL_SEC( calendar );
	}

	/**
	 * Отбрасывает миллисекунды.
	 */
	public static long rountToSeconds( final long millis )
	{
		return Math.floorDiv( millis, 1000L ) * 1000L;
	}

	/**
	 * Переводит календарь на начало единицы field (Calendar.MINUTE, HOUR_OF_DAY, DAY_OF_MONTH,
	 * WEEK_OF_YEAR - понедельник, MONTH, YEAR), в которую он попадает.
	 */
	public static Calendar floor( final Calendar calendar, final int field )
	{
		switch( field )
		{
			case Calendar.YEAR:
				calendar.set( Calendar.MONTH, Calendar.JANUARY );
			case Calendar.MONTH:
				calendar.set( Calendar.DAY_OF_MONTH, 1 );
			case Calendar.DAY_OF_MONTH:
			case Calendar.DAY_OF_YEAR:
			case Calendar.DAY_OF_WEEK:
				calendar.set( Calendar.HOUR_OF_DAY, 0 );
			case Calendar.HOUR_OF_DAY:
			case Calendar.HOUR:
				calendar.set( Calendar.MINUTE, 0 );
			case Calendar.MINUTE:
				calendar.set( Calendar.SECOND, 0 );
			case Calendar.SECOND:
				calendar.set( Calendar.MILLISECOND, 0 );
				break;
			case Calendar.WEEK_OF_YEAR:
			case Calendar.WEEK_OF_MONTH:
				clear_HOUR_MIN_MIL_SEC( calendar );
				// понедельник той же недели
				int shift = (calendar.get( Calendar.DAY_OF_WEEK ) + 5) % 7;
				calendar.add( Calendar.DAY_OF_MONTH, -shift );
				break;
			default:
				break;
		}
		return calendar;
	}

	// ------------------------------------------------------------------ дни и месяцы

	public static Date getNextDay( final Date date )
	{
		return plusDays( date, 1 );
	}

	public static Calendar getNextDay( final Calendar calendar )
	{
		return plusPeriod( calendar, Calendar.DAY_OF_MONTH, 1 );
	}

	public static Date getPrevDay( final Date date )
	{
		return plusDays( date, -1 );
	}

	public static Calendar getPrevDay( final Calendar calendar )
	{
		return plusPeriod( calendar, Calendar.DAY_OF_MONTH, -1 );
	}

	private static Date plusDays( final Date date, final int days )
	{
		if( date == null )
			return null;
		Calendar calendar = convertDateToCalendar( date );
		calendar.add( Calendar.DAY_OF_MONTH, days );
		return calendar.getTime();
	}

	/**
	 * @return новый календарь: calendar + amount единиц field
	 */
	public static Calendar plusPeriod( final Calendar calendar, final int field, final int amount )
	{
		if( calendar == null )
			return null;
		Calendar result = (Calendar)calendar.clone();
		result.add( field, amount );
		return result;
	}

	/**
	 * @return текущий момент плюс amount единиц field (Calendar.DATE, MONTH...)
	 */
	public static Date nowPlusPeriod( final int field, final int amount )
	{
		Calendar calendar = new GregorianCalendar();
		calendar.add( field, amount );
		return calendar.getTime();
	}

	/**
	 * Переводит календарь на начало следующего дня.
	 */
	public static Calendar moveToStartNextDay( final Calendar calendar )
	{
		clear_HOUR_MIN_MIL_SEC( calendar );
		calendar.add( Calendar.DAY_OF_MONTH, 1 );
		return calendar;
	}

	/**
	 * Переводит календарь на последний день его месяца (время не меняется).
	 */
	public static Calendar moveToEndOfMonth( final Calendar calendar )
	{
		calendar.set( Calendar.DAY_OF_MONTH, calendar.getActualMaximum( Calendar.DAY_OF_MONTH ) );
		return calendar;
	}

	/**
	 * @return новый календарь - первый день месяца, 00:00
	 */
	public static Calendar getStartMonth( final Calendar calendar )
	{
		if( calendar == null )
			return null;
		Calendar result = (Calendar)calendar.clone();
		clear_HOUR_MIN_MIL_SEC( result );
		result.set( Calendar.DAY_OF_MONTH, 1 );
		return result;
	}

	public static Date getStartMonth( final Date date )
	{
		return date == null ? null : getStartMonth( convertDateToCalendar( date ) ).getTime();
	}

	/**
	 * @return новый календарь - последний день месяца, 00:00
	 */
	public static Calendar getEndMonth( final Calendar calendar )
	{
		if( calendar == null )
			return null;
		Calendar result = (Calendar)calendar.clone();
		clear_HOUR_MIN_MIL_SEC( result );
		return moveToEndOfMonth( result );
	}

	public static Date getEndMonth( final Date date )
	{
		return date == null ? null : getEndMonth( convertDateToCalendar( date ) ).getTime();
	}

	/**
	 * Число дней от date1 до date2 по календарным датам (время суток не учитывается); отрицательно,
	 * если date2 раньше date1.
	 */
	public static int daysDelta( final Calendar date1, final Calendar date2 )
	{
		return (int)ChronoUnit.DAYS.between( toLocalDate( date1 ), toLocalDate( date2 ) );
	}

	public static int daysDelta( final Date date1, final Date date2 )
	{
		return (int)ChronoUnit.DAYS.between( convertDateToLocalDate( date1 ), convertDateToLocalDate( date2 ) );
	}

	public static int daysDelta( final LocalDate date1, final LocalDate date2 )
	{
		return (int)ChronoUnit.DAYS.between( date1, date2 );
	}

	/**
	 * Число месяцев от месяца date1 до месяца date2 (дни не учитываются).
	 */
	public static int monthsDelta( final Calendar date1, final Calendar date2 )
	{
		return (date2.get( Calendar.YEAR ) - date1.get( Calendar.YEAR )) * 12 + date2.get( Calendar.MONTH ) - date1.get( Calendar.MONTH );
	}

	public static int monthsDelta( final Date date1, final Date date2 )
	{
		return monthsDelta( convertDateToCalendar( date1 ), convertDateToCalendar( date2 ) );
	}

	private static LocalDate toLocalDate( final Calendar calendar )
	{
		return LocalDate.of( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1, calendar.get( Calendar.DAY_OF_MONTH ) );
	}

	/**
	 * Начало периода по правилу шаблона договора.
	 * 
	 * @param date базовая дата
	 * @param mode currentDate, nextDate, nextWeek (следующий понедельник), nextMonth, nextYear (1
	 *            число), plusDay, plusMonth, plusYear (дата плюс value), plusMonth1, plusYear1 (то же
	 *            с начала месяца/года)
	 */
	public static LocalDate getPeriodFrom( final LocalDate date, final String mode, final int value )
	{
		if( date == null || mode == null )
			return date;
		switch( mode )
		{
			case "nextDate":
				return date.plusDays( 1 );
			case "nextWeek":
				return date.with( TemporalAdjusters.next( DayOfWeek.MONDAY ) );
			case "nextMonth":
				return date.with( TemporalAdjusters.firstDayOfNextMonth() );
			case "nextYear":
				return date.with( TemporalAdjusters.firstDayOfNextYear() );
			case "plusDay":
				return date.plusDays( value );
			case "plusMonth":
				return date.plusMonths( value );
			case "plusMonth1":
				return date.plusMonths( value ).withDayOfMonth( 1 );
			case "plusYear":
				return date.plusYears( value );
			case "plusYear1":
				return date.plusYears( value ).withDayOfYear( 1 );
			case "currentDate":
			default:
				return date;
		}
	}

	/**
	 * Конец периода по правилу шаблона договора.
	 * 
	 * @param from начало периода
	 * @param mode unlim (null - бессрочно), currentDate (дата начала), nextDate, endWeek
	 *            (воскресенье), endMonth, endYear, plusDay, plusMonth, plusYear (начало плюс value),
	 *            plusMonth31, plusYear31 (то же до конца месяца/года)
	 */
	public static LocalDate getPeriodTo( final LocalDate from, final String mode, final int value )
	{
		if( from == null || mode == null )
			return null;
		switch( mode )
		{
			case "currentDate":
				return from;
			case "nextDate":
				return from.plusDays( 1 );
			case "endWeek":
				return from.with( TemporalAdjusters.nextOrSame( DayOfWeek.SUNDAY ) );
			case "endMonth":
				return from.with( TemporalAdjusters.lastDayOfMonth() );
			case "endYear":
				return from.with( TemporalAdjusters.lastDayOfYear() );
			case "plusDay":
				return from.plusDays( value );
			case "plusMonth":
				return from.plusMonths( value );
			case "plusMonth31":
				return from.plusMonths( value ).with( TemporalAdjusters.lastDayOfMonth() );
			case "plusYear":
				return from.plusYears( value );
			case "plusYear31":
				return from.plusYears( value ).with( TemporalAdjusters.lastDayOfYear() );
			case "unlim":
			default:
				return null;
		}
	}

	// ------------------------------------------------------------------ сравнения

	/**
	 * Сравнение календарей с точностью до поля field (YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
	 * MINUTE, SECOND); меньшие поля не учитываются.
	 * 
	 * @return -1, 0 или 1
	 */
	public static int compare( final Calendar c1, final Calendar c2, final int field )
	{
		final int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND,
			Calendar.MILLISECOND };
		for( int f : fields )
		{
			int v1 = c1.get( f );
			int v2 = c2.get( f );
			if( v1 != v2 )
				return v1 < v2 ? -1 : 1;
			if( f == field || (field == Calendar.DATE && f == Calendar.DAY_OF_MONTH) || (field == Calendar.HOUR && f == Calendar.HOUR_OF_DAY) )
				break;
		}
		return 0;
	}

	private static int compareDays( final Calendar c1, final Calendar c2 )
	{
		return compare( c1, c2, Calendar.DAY_OF_MONTH );
	}

	private static int compareDays( final Date d1, final Date d2 )
	{
		return compareDays( convertDateToCalendar( d1 ), convertDateToCalendar( d2 ) );
	}

	/**
	 * День date1 раньше дня date2; false, если одна из дат null (граница не задана).
	 */
	public static boolean dateBefore( final Date date1, final Date date2 )
	{
		return date1 != null && date2 != null && compareDays( date1, date2 ) < 0;
	}

	public static boolean dateBefore( final Calendar date1, final Calendar date2 )
	{
		return date1 != null && date2 != null && compareDays( date1, date2 ) < 0;
	}

	/**
	 * День date1 раньше дня date2 или совпадает с ним.
	 */
	public static boolean dateBeforeOrEq( final Date date1, final Date date2 )
	{
		return compareDays( date1, date2 ) <= 0;
	}

	public static boolean dateBeforeOrEq( final Calendar date1, final Calendar date2 )
	{
		return compareDays( date1, date2 ) <= 0;
	}

	/**
	 * Даты приходятся на один день.
	 */
	public static boolean dateEqual( final Date date1, final Date date2 )
	{
		return compareDays( date1, date2 ) == 0;
	}

	public static boolean dateEqual( final Calendar date1, final Calendar date2 )
	{
		return compareDays( date1, date2 ) == 0;
	}

	/**
	 * День date попадает в период [from, to] (границы включаются, null - не ограничено); для null
	 * date - false.
	 */
	public static boolean dateInRange( final Date date, final Date from, final Date to )
	{
		if( date == null )
			return false;
		return (from == null || !dateBefore( date, from )) && (to == null || !dateBefore( to, date ));
	}

	public static boolean dateInRange( final Calendar date, final Calendar from, final Calendar to )
	{
		if( date == null )
			return false;
		return (from == null || !dateBefore( date, from )) && (to == null || !dateBefore( to, date ));
	}

	public static boolean dateInPeriod( final Date date, final Period period )
	{
		return period == null ? date != null : dateInRange( date, period.getDateFrom(), period.getDateTo() );
	}

	/**
	 * Период [from1, to1] целиком лежит внутри периода [from2, to2] (по дням, null - не ограничено).
	 */
	public static boolean periodInRange( final Date from1, final Date to1, final Date from2, final Date to2 )
	{
		if( from2 != null && (from1 == null || dateBefore( from1, from2 )) )
			return false;
		if( to2 != null && (to1 == null || dateBefore( to2, to1 )) )
			return false;
		return true;
	}

	/**
	 * Периоды [from1, to1] и [from2, to2] пересекаются (по дням, null - не ограничено).
	 */
	public static boolean checkDateIntervalsIntersection( final Date from1, final Date to1, final Date from2, final Date to2 )
	{
		return (from1 == null || to2 == null || dateBeforeOrEq( from1, to2 )) && (from2 == null || to1 == null || dateBeforeOrEq( from2, to1 ));
	}

	/**
	 * Проверка периода: дата окончания не может быть раньше даты начала.
	 * 
	 * @throws BGMessageException если dateTo раньше dateFrom
	 */
	public static void checkPeriod( final Date dateFrom, final Date dateTo )
		throws BGMessageException
	{
		if( dateFrom != null && dateTo != null && dateBefore( dateTo, dateFrom ) )
		{
			throw new BGMessageException( "Дата окончания периода (" + formatDate( dateTo ) + ") раньше даты начала (" + formatDate( dateFrom ) + ")." );
		}
	}

	/**
	 * Проверка момента по маскам планировщика (0 - любое значение): бит часа - HOUR_OF_DAY, бит дня
	 * недели - 0 для понедельника ... 6 для воскресенья, бит месяца - 0 для января, бит дня месяца
	 * - 0 для 1 числа.
	 */
	public static boolean checkMasks( final Calendar time, final long hour, final long dayOfWeek, final long month, final long day )
	{
		return checkMask( hour, time.get( Calendar.HOUR_OF_DAY ) )
			&& checkMask( dayOfWeek, (time.get( Calendar.DAY_OF_WEEK ) + 5) % 7 )
			&& checkMask( month, time.get( Calendar.MONTH ) )
			&& checkMask( day, time.get( Calendar.DAY_OF_MONTH ) - 1 );
	}

	private static boolean checkMask( final long mask, final int bit )
	{
		return mask == 0 || (mask & (1L << bit)) != 0;
	}

	/**
	 * Доля периода [periodFrom, periodTo], покрытая интервалом [from, to]; все границы
	 * включительные, в миллисекундах, 0 - не ограничено.
	 */
	public static float getPart( final long from, final long to, final long periodFrom, final long periodTo )
	{
		final long start = from != 0 && from > periodFrom ? from : periodFrom;
		final long end = to != 0 && to < periodTo ? to : periodTo;
		if( end < start )
			return 0;
		final long total = periodTo - periodFrom + 1;
		if( total <= 0 )
			return 0;
		return (float)(end - start + 1) / total;
	}

	/**
	 * Доля дней периода [periodFrom, periodTo], покрытая интервалом [from, to] (по дням, null -
	 * не ограничено).
	 */
	public static float getPart( final Calendar from, final Calendar to, final Calendar periodFrom, final Calendar periodTo )
	{
		final Calendar start = from != null && dateBefore( periodFrom, from ) ? from : periodFrom;
		final Calendar end = to != null && dateBefore( to, periodTo ) ? to : periodTo;
		final int days = daysDelta( start, end ) + 1;
		if( days <= 0 )
			return 0;
		return (float)days / (daysDelta( periodFrom, periodTo ) + 1);
	}

	// ------------------------------------------------------------------ форматирование

	public static DateFormat getDateFormat( final String pattern )
	{
		SimpleDateFormat result = new SimpleDateFormat( pattern );
		result.setLenient( false );
		return result;
	}

	/**
	 * @return дата по шаблону SimpleDateFormat; "" для null
	 */
	public static String format( final Date date, final String pattern )
	{
		return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
	}

	public static String format( final Date date, final DateFormat format )
	{
		return date == null ? "" : format.format( date );
	}

	public static String format( final Calendar calendar, final String pattern )
	{
		return calendar == null ? "" : format( calendar.getTime(), pattern );
	}

	public static String format( final LocalDate date, final String pattern )
	{
		return date == null ? "" : date.format( DateTimeFormatter.ofPattern( pattern ) );
	}

	public static String format( final LocalDateTime time, final String pattern )
	{
		return time == null ? "" : time.format( DateTimeFormatter.ofPattern( pattern ) );
	}

	/**
	 * dd.MM.yyyy; "" для null.
	 */
	public static String formatDate( final Date date )
	{
		return format( date, DATE_FORMAT );
	}

	public static String formatDate( final Calendar calendar )
	{
		return format( calendar, DATE_FORMAT );
	}

	public static String formatDate( final LocalDate date )
	{
		return format( date, DATE_FORMAT );
	}

	/**
	 * dd.MM.yyyy HH:mm:ss; "" для null.
	 */
	public static String formatFullDate( final Date date )
	{
		return format( date, FULL_DATE_FORMAT );
	}

	/**
	 * yyyy-MM-dd (для SQL); "" для null.
	 */
	public static String formatSQLDate( final Date date )
	{
		return format( date, SQL_DATE_FORMAT );
	}

	public static String formatSQLDate( final Calendar calendar )
	{
		return format( calendar, SQL_DATE_FORMAT );
	}

	/**
	 * Период вида "dd.MM.yyyy - dd.MM.yyyy"; незаданная граница - пустая строка. Обратное -
	 * {@link #parsePeriod(String)}.
	 */
	public static String formatPeriod( final Date date1, final Date date2 )
	{
		return formatDate( date1 ) + " - " + formatDate( date2 );
	}

	public static String formatPeriod( final Period period )
	{
		return period == null ? "" : formatPeriod( period.getDateFrom(), period.getDateTo() );
	}

	public static String formatPeriodWithTime( final Date date1, final Date date2 )
	{
		return formatFullDate( date1 ) + " - " + formatFullDate( date2 );
	}

	/**
	 * Длительность в секундах в виде "[N д. ]HH:mm:ss".
	 */
	public static String formatDeltaTime( final long seconds )
	{
		long s = Math.abs( seconds );
		long days = s / 86400;
		s %= 86400;
		String time = String.format( "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60 );
		return (seconds < 0 ? "-" : "") + (days > 0 ? days + " д. " + time : time);
	}

	// ------------------------------------------------------------------ разбор

	/**
	 * @return дата или null, если строка пуста или не соответствует шаблону
	 */
	public static Date parseDate( final String value, final String pattern )
	{
		return parseDate( value, getDateFormat( pattern ) );
	}

	public static Date parseDate( final String value, final String pattern, final TimeZone timeZone )
	{
		DateFormat format = getDateFormat( pattern );
		format.setTimeZone( timeZone );
		return parseDate( value, format );
	}

	public static Date parseDate( final String value, final DateFormat format )
	{
		if( value == null || value.trim().length() == 0 )
			return null;
		try
		{
			return format.parse( value.trim() );
		}
		catch( ParseException ex )
		{
			return null;
		}
	}

	public static Calendar parseCalendar( final String value, final String pattern )
	{
		return convertDateToCalendar( parseDate( value, pattern ) );
	}

	public static Calendar parseCalendar( final String value, final DateFormat format )
	{
		return convertDateToCalendar( parseDate( value, format ) );
	}

	/**
	 * Разбор даты dd.MM.yyyy (или ISO yyyy-MM-dd); null, если не разбирается.
	 */
	public static LocalDate parseLocalDate( final String value )
	{
		if( value == null || value.trim().length() == 0 )
			return null;
		String s = value.trim();
		return parseLocalDate( s, s.indexOf( '-' ) > 0 ? SQL_DATE_FORMAT : DATE_FORMAT );
	}

	public static LocalDate parseLocalDate( final String value, final String pattern )
	{
		if( value == null || value.trim().length() == 0 )
			return null;
		try
		{
			return LocalDate.parse( value.trim(), DateTimeFormatter.ofPattern( pattern ) );
		}
		catch( RuntimeException ex )
		{
			return null;
		}
	}

	/**
	 * Разбор периода, записанного {@link #formatPeriod(Date, Date)}: "dd.MM.yyyy - dd.MM.yyyy",
	 * любая граница может быть пустой.
	 */
	public static Period parsePeriod( final String value )
	{
		if( value == null || value.trim().length() == 0 )
			return null;
		String[] parts = value.split( "-", 2 );
		return new Period( convertStringToDate( parts[0] ), parts.length > 1 ? convertStringToDate( parts[1] ) : null );
	}
}
