package ru.seltevo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.Period;

public class TimeUtilsTest
{
	private static Date date( int year, int month, int day, int hour, int minute )
	{
		return new GregorianCalendar( year, month - 1, day, hour, minute ).getTime();
	}

	private static Date date( int year, int month, int day )
	{
		return date( year, month, day, 0, 0 );
	}

	@Test
	public void formatsAndParsesDayMonthYear()
	{
		assertEquals( "05.03.2024", TimeUtils.formatDate( date( 2024, 3, 5, 13, 45 ) ) );
		assertEquals( "05.03.2024 13:45:00", TimeUtils.formatFullDate( date( 2024, 3, 5, 13, 45 ) ) );
		assertEquals( "2024-03-05", TimeUtils.formatSQLDate( date( 2024, 3, 5 ) ) );
		assertEquals( "", TimeUtils.formatDate( (Date)null ) );
		assertEquals( date( 2024, 3, 5 ), TimeUtils.parseDate( "05.03.2024", "dd.MM.yyyy" ) );
		assertEquals( date( 2024, 3, 5 ), TimeUtils.convertStringToDate( " 05.03.2024 " ) );
	}

	@Test
	public void parseGivesNullForBlankOrInvalidText()
	{
		assertNull( TimeUtils.parseDate( "", "dd.MM.yyyy" ) );
		assertNull( TimeUtils.parseDate( null, "dd.MM.yyyy" ) );
		assertNull( TimeUtils.parseDate( "31.02.2024", "dd.MM.yyyy" ) );
		assertNull( TimeUtils.parseDate( "abc", "dd.MM.yyyy" ) );
		assertNull( TimeUtils.parseLocalDate( "2024-13-01" ) );
		assertEquals( LocalDate.of( 2024, 3, 5 ), TimeUtils.parseLocalDate( "05.03.2024" ) );
		assertEquals( LocalDate.of( 2024, 3, 5 ), TimeUtils.parseLocalDate( "2024-03-05" ) );
	}

	@Test
	public void dateComparisonsIgnoreTimeOfDay()
	{
		Date morning = date( 2024, 3, 5, 8, 0 );
		Date evening = date( 2024, 3, 5, 22, 0 );
		Date nextDay = date( 2024, 3, 6 );
		assertFalse( TimeUtils.dateBefore( morning, evening ) );
		assertTrue( TimeUtils.dateEqual( morning, evening ) );
		assertTrue( TimeUtils.dateBeforeOrEq( evening, morning ) );
		assertTrue( TimeUtils.dateBefore( evening, nextDay ) );
		assertFalse( TimeUtils.dateBefore( nextDay, evening ) );
		assertFalse( TimeUtils.dateBefore( (Date)null, evening ) );
		assertTrue( TimeUtils.dateBefore( TimeUtils.convertDateToCalendar( evening ), TimeUtils.convertDateToCalendar( nextDay ) ) );
	}

	@Test
	public void dateInRangeIncludesBoundsAndTreatsNullAsOpen()
	{
		Date from = date( 2024, 3, 1 );
		Date to = date( 2024, 3, 31 );
		assertTrue( TimeUtils.dateInRange( date( 2024, 3, 1, 12, 0 ), from, to ) );
		assertTrue( TimeUtils.dateInRange( date( 2024, 3, 31, 23, 59 ), from, to ) );
		assertFalse( TimeUtils.dateInRange( date( 2024, 4, 1 ), from, to ) );
		assertFalse( TimeUtils.dateInRange( date( 2024, 2, 29 ), from, to ) );
		assertTrue( TimeUtils.dateInRange( date( 2099, 1, 1 ), from, null ) );
		assertTrue( TimeUtils.dateInRange( date( 1990, 1, 1 ), null, to ) );
		assertFalse( TimeUtils.dateInRange( null, from, to ) );
		assertTrue( TimeUtils.dateInPeriod( date( 2024, 3, 10 ), new Period( from, to ) ) );
	}

	@Test
	public void periodInRangeMeansContainmentAndIntersectionMeansOverlap()
	{
		Date mar1 = date( 2024, 3, 1 ), mar10 = date( 2024, 3, 10 ), mar20 = date( 2024, 3, 20 ), mar31 = date( 2024, 3, 31 );
		assertTrue( TimeUtils.periodInRange( mar10, mar20, mar1, mar31 ) );
		assertTrue( TimeUtils.periodInRange( mar10, mar20, null, null ) );
		assertFalse( TimeUtils.periodInRange( mar1, mar20, mar10, mar31 ) );
		assertFalse( TimeUtils.periodInRange( mar10, null, mar1, mar31 ) );
		assertTrue( TimeUtils.checkDateIntervalsIntersection( mar1, mar10, mar10, mar31 ) );
		assertFalse( TimeUtils.checkDateIntervalsIntersection( mar1, mar10, mar20, null ) );
		assertTrue( TimeUtils.checkDateIntervalsIntersection( null, null, mar20, mar31 ) );
	}

	@Test
	public void checkPeriodRejectsEndBeforeStart()
		throws Exception
	{
		TimeUtils.checkPeriod( date( 2024, 3, 1 ), date( 2024, 3, 1 ) );
		TimeUtils.checkPeriod( date( 2024, 3, 1 ), null );
		TimeUtils.checkPeriod( null, date( 2024, 3, 1 ) );
		try
		{
			TimeUtils.checkPeriod( date( 2024, 3, 2 ), date( 2024, 3, 1 ) );
			fail();
		}
		catch( BGMessageException ex )
		{
			// ожидаемо
		}
	}

	@Test
	public void dayAndMonthArithmetic()
	{
		assertEquals( date( 2024, 3, 1 ), TimeUtils.getNextDay( date( 2024, 2, 29 ) ) );
		assertEquals( date( 2023, 12, 31 ), TimeUtils.getPrevDay( date( 2024, 1, 1 ) ) );
		assertEquals( date( 2024, 2, 1 ), TimeUtils.getStartMonth( date( 2024, 2, 17, 10, 30 ) ) );
		assertEquals( date( 2024, 2, 29 ), TimeUtils.getEndMonth( date( 2024, 2, 17, 10, 30 ) ) );
		Calendar jan31 = TimeUtils.convertDateToCalendar( date( 2024, 1, 31, 23, 0 ) );
		Calendar mar1 = TimeUtils.convertDateToCalendar( date( 2024, 3, 1, 1, 0 ) );
		assertEquals( 30, TimeUtils.daysDelta( jan31, mar1 ) );
		assertEquals( -30, TimeUtils.daysDelta( mar1, jan31 ) );
		assertEquals( 2, TimeUtils.monthsDelta( jan31, mar1 ) );
		assertEquals( 14, TimeUtils.monthsDelta( date( 2023, 1, 5 ), date( 2024, 3, 1 ) ) );
		Calendar plus = TimeUtils.plusPeriod( jan31, Calendar.MONTH, 1 );
		assertEquals( date( 2024, 2, 29, 23, 0 ), plus.getTime() );
		assertEquals( date( 2024, 1, 31, 23, 0 ), jan31.getTime() );
	}

	@Test
	public void floorMovesToStartOfUnit()
	{
		Calendar c = TimeUtils.convertDateToCalendar( date( 2024, 3, 14, 15, 42 ) ); // четверг
		assertEquals( date( 2024, 3, 1 ), TimeUtils.floor( (Calendar)c.clone(), Calendar.MONTH ).getTime() );
		assertEquals( date( 2024, 3, 11 ), TimeUtils.floor( (Calendar)c.clone(), Calendar.WEEK_OF_YEAR ).getTime() );
		assertEquals( date( 2024, 3, 14, 15, 0 ), TimeUtils.floor( (Calendar)c.clone(), Calendar.HOUR_OF_DAY ).getTime() );
		assertEquals( date( 2024, 1, 1 ), TimeUtils.floor( (Calendar)c.clone(), Calendar.YEAR ).getTime() );
	}

	@Test
	public void millisBoundsOfDaysAreInclusiveAndZeroForOpen()
	{
		Calendar util = new GregorianCalendar();
		assertEquals( date( 2024, 3, 5 ).getTime(), TimeUtils.convertDateToMillisFrom( util, date( 2024, 3, 5, 18, 0 ) ) );
		assertEquals( date( 2024, 3, 6 ).getTime() - 1, TimeUtils.convertDateToMillisTo( util, date( 2024, 3, 5, 18, 0 ) ) );
		assertEquals( 0, TimeUtils.convertDateToMillisFrom( util, null ) );
		assertEquals( 0, TimeUtils.convertDateToMillisTo( util, null ) );
	}

	@Test
	public void partOfPeriodCoveredByInterval()
	{
		Calendar util = new GregorianCalendar();
		long from = TimeUtils.convertDateToMillisFrom( util, date( 2024, 4, 1 ) );
		long to = TimeUtils.convertDateToMillisTo( util, date( 2024, 4, 30 ) );
		long mid = TimeUtils.convertDateToMillisFrom( util, date( 2024, 4, 16 ) );
		assertEquals( 1f, TimeUtils.getPart( 0, 0, from, to ), 1e-6 );
		assertEquals( 0.5f, TimeUtils.getPart( mid, 0, from, to ), 1e-3 );
		assertEquals( 0f, TimeUtils.getPart( to + 1, 0, from, to ), 1e-6 );
		Calendar apr1 = TimeUtils.convertDateToCalendar( date( 2024, 4, 1 ) );
		Calendar apr30 = TimeUtils.convertDateToCalendar( date( 2024, 4, 30 ) );
		Calendar apr11 = TimeUtils.convertDateToCalendar( date( 2024, 4, 11 ) );
		assertEquals( 20f / 30, TimeUtils.getPart( apr11, null, apr1, apr30 ), 1e-6 );
	}

	@Test
	public void periodFormatAndParseAreInverse()
	{
		Period period = new Period( date( 2024, 1, 1 ), date( 2024, 1, 31 ) );
		assertEquals( "01.01.2024 - 31.01.2024", TimeUtils.formatPeriod( period ) );
		Period parsed = TimeUtils.parsePeriod( TimeUtils.formatPeriod( period ) );
		assertEquals( period.getDateFrom(), parsed.getDateFrom() );
		assertEquals( period.getDateTo(), parsed.getDateTo() );
		Period open = TimeUtils.parsePeriod( TimeUtils.formatPeriod( date( 2024, 1, 1 ), null ) );
		assertEquals( date( 2024, 1, 1 ), open.getDateFrom() );
		assertNull( open.getDateTo() );
	}

	@Test
	public void patternPeriodModes()
	{
		LocalDate d = LocalDate.of( 2024, 1, 17 ); // среда
		assertEquals( d, TimeUtils.getPeriodFrom( d, "currentDate", 0 ) );
		assertEquals( LocalDate.of( 2024, 1, 22 ), TimeUtils.getPeriodFrom( d, "nextWeek", 0 ) );
		assertEquals( LocalDate.of( 2024, 2, 1 ), TimeUtils.getPeriodFrom( d, "nextMonth", 0 ) );
		assertEquals( LocalDate.of( 2024, 3, 1 ), TimeUtils.getPeriodFrom( d, "plusMonth1", 2 ) );
		assertNull( TimeUtils.getPeriodTo( d, "unlim", 0 ) );
		assertEquals( LocalDate.of( 2024, 1, 21 ), TimeUtils.getPeriodTo( d, "endWeek", 0 ) );
		assertEquals( LocalDate.of( 2024, 1, 31 ), TimeUtils.getPeriodTo( d, "endMonth", 0 ) );
		assertEquals( LocalDate.of( 2024, 2, 29 ), TimeUtils.getPeriodTo( d, "plusMonth31", 1 ) );
		assertEquals( LocalDate.of( 2024, 1, 27 ), TimeUtils.getPeriodTo( d, "plusDay", 10 ) );
	}

	@Test
	public void schedulerMasksZeroMeansAny()
	{
		Calendar c = TimeUtils.convertDateToCalendar( date( 2024, 3, 4, 10, 0 ) ); // понедельник
		assertTrue( TimeUtils.checkMasks( c, 0, 0, 0, 0 ) );
		assertTrue( TimeUtils.checkMasks( c, 1 << 10, 1 << 0, 1 << 2, 1 << 3 ) );
		assertFalse( TimeUtils.checkMasks( c, 1 << 11, 0, 0, 0 ) );
		assertFalse( TimeUtils.checkMasks( c, 0, 1 << 6, 0, 0 ) );
	}

	@Test
	public void conversionsKeepDayAndPassNull()
	{
		Date d = date( 2024, 3, 5 );
		assertEquals( LocalDate.of( 2024, 3, 5 ), TimeUtils.convertDateToLocalDate( d ) );
		assertEquals( LocalDate.of( 2024, 3, 5 ), TimeUtils.convertDateToLocalDate( TimeUtils.convertDateToSqlDate( d ) ) );
		assertEquals( d, TimeUtils.convertLocalDateToDate( LocalDate.of( 2024, 3, 5 ) ) );
		assertEquals( d.getTime(), TimeUtils.convertLocalDateToSqlDate( LocalDate.of( 2024, 3, 5 ) ).getTime() );
		assertNull( TimeUtils.convertDateToSqlDate( null ) );
		assertNull( TimeUtils.convertDateToCalendar( null ) );
		assertNull( TimeUtils.convertLocalDateToDate( null ) );
		assertEquals( 0, TimeUtils.convertDateToTimestampSeconds( new Date( 1234567 ) ).getTime() % 1000 );
	}
}
