package ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.Date;

/**
 * Накопленное сообщение об ошибках периодического расчёта (таблица periodic_errors):
 * месяц расчёта, маркер, тема, текст, время регистрации.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PeriodicProcessErrorMessage
{
	private int id;
	/** Месяц (дата) расчёта. */
	private Date month;
	private String marker;
	private String subject;
	private String text;
	private Date registrationTime = new Date();

	public PeriodicProcessErrorMessage()
	{
	}

	public PeriodicProcessErrorMessage( Date month, String marker, String subject, String text )
	{
		this.month = month;
		this.marker = marker;
		this.subject = subject;
		this.text = text;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public Date getMonth()
	{
		return month;
	}

	public String getMarker()
	{
		return marker;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getText()
	{
		return text;
	}

	public void addText( String text )
	{
		this.text = this.text == null ? text : this.text + text;
	}

	public Date getRegistrationTime()
	{
		return registrationTime;
	}

	public void setRegistrationTime( Date registrationTime )
	{
		this.registrationTime = registrationTime;
	}
}
