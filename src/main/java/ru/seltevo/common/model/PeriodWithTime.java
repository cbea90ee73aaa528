/*
 * Holds a date-time period whose two LocalDateTime ends may each be null, and serializes it as a
 * JAXB root element. Both ends are written as XML attributes through the LocalDateTime adapter.
 * The Date getters convert through TimeUtils on each call, and toString formats the period from
 * those Date values.
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.LocalDateTime;
import java.util.Date;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.xml.XmlAdapters;

@XmlRootElement
public class PeriodWithTime {

    private LocalDateTime from;
    private LocalDateTime to;

    public PeriodWithTime() {
        // The no-argument constructor leaves both ends null.
        this((LocalDateTime) null, (LocalDateTime) null);
    }

    public PeriodWithTime(Date from, Date to) {
    	// Both Date values go through TimeUtils, so the time of day is kept, unlike in Period.
    	this.from = TimeUtils.convertDateToLocalDateTime(from);
    	this.to = TimeUtils.convertDateToLocalDateTime(to);
    }

    public PeriodWithTime(LocalDateTime from, LocalDateTime to) {
        this.from = from;
        this.to = to;
    }

    public Date getDateFrom() {
        return TimeUtils.convertLocalDateTimeToDate(from);
    }

    @XmlAttribute
    @XmlJavaTypeAdapter(type = LocalDateTime.class, value = XmlAdapters.LocalDateTimeAdapter.class)
    public LocalDateTime getLocalDateTimeFrom() {
        return from;
    }

    public void setLocalDateTimeFrom(LocalDateTime from) {
        this.from = from;
    }

    public Date getDateTo() {
        return TimeUtils.convertLocalDateTimeToDate(to);
    }

    @XmlAttribute
    @XmlJavaTypeAdapter(type = LocalDateTime.class, value = XmlAdapters.LocalDateTimeAdapter.class)
    public LocalDateTime getLocalDateTimeTo() {
        return to;
    }

    public void setLocalDateTimeTo(LocalDateTime to) {
        this.to = to;
    }

    @Override
    public String toString() {
        // Any exception from formatting is caught and its message is returned instead, so toString
        // does not throw for a bad period.
        try {
            return TimeUtils.formatPeriodWithTime(getDateFrom(), getDateTo());
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
    }

}
