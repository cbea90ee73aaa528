package ru.seltevo.bgbilling.kernel.integration.common.bean;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Реестр платежей (тип 0) или расходов (тип 1), загруженный из файла по шаблону.
 */
public class Register
	extends Id
{
	private Date date;
	private String title;
	private Calendar loadTime;
	private int stringsCount;
	private int errorCount;
	private BigDecimal summ = BigDecimal.ZERO;
	private boolean processed;
	private Calendar processTime;
	private String loadLog;
	private String patternTitle;
	private int registerType;

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public Calendar getLoadTime()
	{
		return loadTime;
	}

	public void setLoadTime( Calendar loadTime )
	{
		this.loadTime = loadTime;
	}

	/**
	 * Количество загруженных строк.
	 */
	public int getStringsCount()
	{
		return stringsCount;
	}

	public void setStringsCount( int stringsCount )
	{
		this.stringsCount = stringsCount;
	}

	public int getErrorCount()
	{
		return errorCount;
	}

	public void setErrorCount( int errorCount )
	{
		this.errorCount = errorCount;
	}

	public BigDecimal getSumm()
	{
		return summ;
	}

	public void setSumm( BigDecimal summ )
	{
		this.summ = summ;
	}

	public boolean isProcessed()
	{
		return processed;
	}

	public void setProcessed( boolean processed )
	{
		this.processed = processed;
	}

	public Calendar getProcessTime()
	{
		return processTime;
	}

	public void setProcessTime( Calendar processTime )
	{
		this.processTime = processTime;
	}

	public String getLoadLog()
	{
		return loadLog;
	}

	public void setLoadLog( String loadLog )
	{
		this.loadLog = loadLog;
	}

	public String getPatternTitle()
	{
		return patternTitle;
	}

	public void setPatternTitle( String patternTitle )
	{
		this.patternTitle = patternTitle;
	}

	/**
	 * Тип реестра: 0 - платежи, 1 - расходы.
	 */
	public int getRegisterType()
	{
		return registerType;
	}

	public void setRegisterType( int registerType )
	{
		this.registerType = registerType;
	}

	/**
	 * Состояние для отображения.
	 */
	public String getStatus()
	{
		return processed ? "Проведен" : "Не проведен";
	}

	public void setStatus( String status )
	{
	}
}
