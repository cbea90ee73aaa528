/*
 * Holds a time period with day precision as two LocalDate ends, and either end may be null.
 * Constructors accept java.util.Date values, LocalDate values, epoch seconds, or a year with a
 * 0-based month and days clamped to that month. The Date and Calendar accessors convert through
 * TimeUtils on each call, and text formatting and parsing are also delegated to TimeUtils.
 * compareTo orders periods by start and then by end, and an unset end sorts before a set one.
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * Период времени
 *
 */
public class Period implements Comparable<Period> {

	private LocalDate localDateFrom;
	private LocalDate localDateTo;

	public Period() {
		
	}

	/**
	 * Период между двумя датами
	 */
	public Period(Date fromDate, Date toDate) {
		setDateFrom(fromDate);
		setDateTo(toDate);
	}

	public Period(LocalDate localDateFrom, LocalDate localDateTo) {
		setLocalDateFrom(localDateFrom);
		setLocalDateTo(localDateTo);
	}

	/**
	 * Период между двумя числовыми значениями в секундах от 1.1.1970
	 */
	public Period(long startEpoch, long stopEpoch) {
		// Each epoch value goes through a date-time and is cut to its date, so the time of day is
		// dropped.
		setLocalDateFrom(TimeUtils.convertSecEpochToLocalDateTime(startEpoch).toLocalDate());
		setLocalDateTo(TimeUtils.convertSecEpochToLocalDateTime(stopEpoch).toLocalDate());
	}

	/**
	 * 
	 * @param year
	 *            год
	 * @param month
	 *            месяц от 0 до 11
	 */
	public Period(int year, int month, int dayFrom, int dayTo) {
		// The month is shifted by one because the parameter is 0-based while LocalDate.of expects
		// 1 to 12.
		LocalDate localDate = LocalDate.of(year, month + 1, 1);
		int maxday = localDate.lengthOfMonth();

		// Days are clamped to the month: for February in a leap year maxday is 29, so a dayTo of
		// 31 becomes 29 and a dayFrom of 0 becomes 1. The order of from and to is not checked.
		setLocalDateFrom(localDate.withDayOfMonth(dayFrom < 1 ? 1 : dayFrom > maxday ? maxday : dayFrom));
		setLocalDateTo(localDate.withDayOfMonth(dayTo < 1 ? 1 : dayTo > maxday ? maxday : dayTo));
	}
	@XmlAttribute
	public Date getDateFrom() {
		return TimeUtils.convertLocalDateToDate(localDateFrom);
	}

	public void setDateFrom(Date dateFrom) {
		this.localDateFrom = TimeUtils.convertDateToLocalDate(dateFrom);
	}

	@XmlAttribute
	@XmlJavaTypeAdapter(type = LocalDate.class, value = XmlAdapters.LocalDateAdapter.class)
	public LocalDate getLocalDateFrom() {
		return localDateFrom;
	}

	public void setLocalDateFrom(LocalDate localDateFrom) {
		this.localDateFrom = localDateFrom;
	}
	
	
	/**
	 * Returns 1 to 12 from getMonthValue, not the 0-based month the constructor takes, and -1 when
	 * no start is set.
	 */
	public int getMonthFrom() {
		int month = -1;
		if (localDateFrom != null) {
			month = localDateFrom.getMonthValue();
		}
		return month;
		}
	
	public int getYearFrom() {
		int year = -1;
		if (localDateFrom != null) {
			year = localDateFrom.getYear();
		}
		return year;
	}

	@XmlAttribute
	public Date getDateTo() {
		return TimeUtils.convertLocalDateToDate(localDateTo);
	}

	public void setDateTo(Date dateTo) {
		this.localDateTo = TimeUtils.convertDateToLocalDate(dateTo);
	}

	@XmlAttribute
	@XmlJavaTypeAdapter(type = LocalDate.class, value = XmlAdapters.LocalDateAdapter.class)
	public LocalDate getLocalDateTo() {
		return localDateTo;
	}

	public void setLocalDateTo(LocalDate localDateTo) {
		this.localDateTo = localDateTo;
	}

	public Calendar getDateFromCalendar() {
		return TimeUtils.convertLocalDateToCalendar(localDateFrom);
	}

	public Calendar getDateToCalendar() {
		return TimeUtils.convertLocalDateToCalendar(localDateTo);
	}

	@Override
	public String toString() {
		return TimeUtils.formatPeriod(this);
	}

	@Override
	public int compareTo(Period o) {
		int result = 0;

		// A null argument is read as a period with both ends unset, so comparing with null does
		// not throw.
		LocalDate dateFrom = o != null && o.getLocalDateFrom() != null ? o.getLocalDateFrom() : null;
		LocalDate dateTo = o != null && o.getLocalDateTo() != null ? o.getLocalDateTo() : null;

		// An unset start sorts first. Example: this [null, X] against [null, null] gives 1,
		// because only this period has an end.
		if (this.localDateFrom == null) {
			if (dateFrom == null) {
				if (this.localDateTo == null) {
					result = (dateTo == null) ? 0 : -1;
				} else {
					result = (dateTo == null) ? 1 : this.localDateTo.compareTo(dateTo);
				}
			} else {
				result = -1;
			}
		} else if (dateFrom == null) {
			result = 1;
		} else {
			// The ends are compared only when the starts are equal; otherwise the starts alone
			// decide the order.
			if (this.localDateFrom.equals(dateFrom)) {
				if (this.localDateTo == null) {
					result = (dateTo == null) ? 0 : -1;
				} else {
					result = (dateTo == null) ? 1 : this.localDateTo.compareTo(dateTo);
				}
			} else {
				result = this.localDateFrom.compareTo(dateFrom);
			}
		}

		return result;
	}

	public Period copy() {
		// LocalDate values are immutable, so sharing them still leaves the copy independent of
		// this period.
		return new Period(getLocalDateFrom(), getLocalDateTo());
	}

	public static Period valueOf(String value) {
		return TimeUtils.parsePeriod(value);
	}
	
	/**
	 * из localDate делаем период с 1 до последнего дня месяца
	 */
	public static Period toMonthPeriod(LocalDate localDate) {
		// A null date yields a period with both ends unset, not null.
		if(localDate == null) {
			return new Period();
		}
		// Example: any day of a 30-day month gives a period from the 1st to the 30th of that
		// month.
		return new Period(localDate.withDayOfMonth(1), localDate.withDayOfMonth(localDate.lengthOfMonth()));
	}
}
