package seltevo.billing.server.util.db;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Значение колонки для копирования/обновления записей таблицы ({@link TableCopier}).
 * Значение либо подставляется как литерал SQL (строки и даты в кавычках),
 * либо как готовое выражение SQL (например, NULL или имя колонки).
 */
public class ColumnValue
{
	private final boolean literal;
	private final Object value;

	/**
	 * @param literal true - value подставляется как значение (литерал), false - как выражение SQL
	 * @param value значение
	 */
	public ColumnValue( boolean literal, Object value )
	{
		this.literal = literal;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * Текст для подстановки в запрос INSERT ... SELECT или UPDATE ... SET.
	 */
	public String getInsertString()
	{
		if( !literal )
		{
			return String.valueOf( value );
		}
		if( value == null )
		{
			return "NULL";
		}
		if( value instanceof Number )
		{
			return value.toString();
		}
		if( value instanceof Boolean )
		{
			return ((Boolean)value) ? "1" : "0";
		}
		Date date = null;
		if( value instanceof Date )
		{
			date = (Date)value;
		}
		else if( value instanceof Calendar )
		{
			date = ((Calendar)value).getTime();
		}
		if( date != null )
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime( date );
			boolean withTime = calendar.get( Calendar.HOUR_OF_DAY ) != 0 || calendar.get( Calendar.MINUTE ) != 0
							   || calendar.get( Calendar.SECOND ) != 0;
			return "'" + new SimpleDateFormat( withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd" ).format( date ) + "'";
		}
		return "'" + value.toString().replace( "\\", "\\\\" ).replace( "'", "''" ) + "'";
	}
}
