package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.TimeUtils;

/**
 * Закрытые периоды: по типу (1 - основной, другие - из настройки closed.date.types) хранится
 * дата закрытия (таблица closed_period), период до неё включительно закрыт для изменений.
 * Проверка для операции выполняется, если задан тип закрытого периода операции:
 * closed.date.type.&lt;Операция&gt; в конфигурации модуля или сервера (по умолчанию 1, 0 - не проверять).
 */
public class ClosedDateChecker
	extends BGLogger
{
	private static final ClosedDateChecker instance = new ClosedDateChecker();

	/** Дата закрытия по типу; отсутствие ключа - тип не загружен. */
	private final Map<Integer, Calendar> dates = new ConcurrentHashMap<Integer, Calendar>();
	private final Map<Integer, Boolean> loaded = new ConcurrentHashMap<Integer, Boolean>();

	public static ClosedDateChecker getInstance()
	{
		return instance;
	}

	/**
	 * Дата закрытия периода типа typeId, null - период не закрыт.
	 */
	public Calendar getClosePeriodDate( int typeId )
	{
		if( !loaded.containsKey( typeId ) )
		{
			load( typeId );
		}
		Calendar result = dates.get( typeId );
		return result != null ? (Calendar)result.clone() : null;
	}

	/**
	 * Установка даты закрытия периода типа typeId (null - период открыт).
	 */
	public void setClosePeriodDate( int typeId, Date date )
		throws BGException
	{
		try( Connection con = Setup.getSetup().getDBConnectionFromPool();
			 PreparedStatement ps = con.prepareStatement( "INSERT INTO closed_period (type_id, date) VALUES (?, ?) ON DUPLICATE KEY UPDATE date=VALUES(date)" ) )
		{
			ps.setInt( 1, typeId );
			ps.setDate( 2, date != null ? new java.sql.Date( date.getTime() ) : null );
			ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		setDate( typeId, date );
	}

	private void setDate( int typeId, Date date )
	{
		if( date != null )
		{
			Calendar calendar = new GregorianCalendar();
			calendar.setTime( date );
			TimeUtils.clear_HOUR_MIN_MIL_SEC( calendar );
			dates.put( typeId, calendar );
		}
		else
		{
			dates.remove( typeId );
		}
		loaded.put( typeId, Boolean.TRUE );
	}

	private void load( int typeId )
	{
		Date date = null;
		try( Connection con = Setup.getSetup().getDBConnectionFromPool();
			 PreparedStatement ps = con.prepareStatement( "SELECT date FROM closed_period WHERE type_id=?" ) )
		{
			ps.setInt( 1, typeId );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					date = rs.getDate( 1 );
				}
			}
			setDate( typeId, date );
		}
		catch( SQLException ex )
		{
			logError( ex );
		}
	}

	/**
	 * Дата закрытия периода, если операция action проверяется на закрытый период, иначе null.
	 */
	public static Calendar getClosePeriodDateIfChecking( String action, int moduleId, int userId )
	{
		Setup setup = Setup.getSetup();
		int typeId = setup.getInt( "closed.date.type." + action, 1 );
		if( moduleId > 0 )
		{
			ModuleSetup moduleSetup = setup.getModuleSetup( moduleId );
			if( moduleSetup != null )
			{
				typeId = moduleSetup.getInt( "closed.date.type." + action, typeId );
			}
		}
		return typeId > 0 ? instance.getClosePeriodDate( typeId ) : null;
	}

	/**
	 * Проверка изменения даты: ни старая, ни новая дата не должны попадать в закрытый период
	 * (если дата не меняется - проверки нет).
	 */
	public static void checkDatesForUpdate( Calendar closedDate, Date oldDate, Date newDate )
		throws BGMessageException
	{
		if( !sameDay( oldDate, newDate ) && ( isClosed( closedDate, oldDate ) || isClosed( closedDate, newDate ) ) )
		{
			throw new BGMessageException( "Изменение даты в закрытом периоде (период закрыт по " + TimeUtils.formatDate( closedDate ) + ")" );
		}
	}

	/**
	 * Проверка изменения периода (старые даты null - новая запись).
	 */
	public static void checkDatesForUpdate( Calendar closedDate, Date oldDate1, Date oldDate2, Date newDate1, Date newDate2 )
		throws BGMessageException
	{
		checkDatesForUpdate( closedDate, oldDate1, newDate1 );
		checkDatesForUpdate( closedDate, oldDate2, newDate2 );
	}

	/**
	 * Проверка изменения периода, даты - Calendar (старые даты null - новая запись).
	 */
	public static void checkDatesForUpdate( Calendar closedDate, Calendar oldDate1, Calendar oldDate2, Calendar newDate1, Calendar newDate2 )
		throws BGMessageException
	{
		checkDatesForUpdate( closedDate, toDate( oldDate1 ), toDate( oldDate2 ), toDate( newDate1 ), toDate( newDate2 ) );
	}

	/**
	 * Проверка удаления записи с датой date (Calendar).
	 */
	public static void checkDatesForDelete( Calendar closedDate, Calendar date )
		throws BGMessageException
	{
		checkDatesForDelete( closedDate, toDate( date ) );
	}

	private static Date toDate( Calendar calendar )
	{
		return calendar != null ? calendar.getTime() : null;
	}

	/**
	 * Проверка удаления записи с датой date.
	 */
	public static void checkDatesForDelete( Calendar closedDate, Date date )
		throws BGMessageException
	{
		if( isClosed( closedDate, date ) )
		{
			throw new BGMessageException( "Удаление записи в закрытом периоде (период закрыт по " + TimeUtils.formatDate( closedDate ) + ")" );
		}
	}

	private static boolean sameDay( Date date1, Date date2 )
	{
		if( date1 == null || date2 == null )
		{
			return date1 == date2;
		}
		return TimeUtils.formatDate( date1 ).equals( TimeUtils.formatDate( date2 ) );
	}

	private static boolean isClosed( Calendar closedDate, Date date )
	{
		return closedDate != null && date != null && !date.after( closedEnd( closedDate ) );
	}

	/**
	 * Последний момент закрытого дня.
	 */
	private static Date closedEnd( Calendar closedDate )
	{
		Calendar end = (Calendar)closedDate.clone();
		TimeUtils.clear_HOUR_MIN_MIL_SEC( end );
		end.add( Calendar.DAY_OF_MONTH, 1 );
		end.add( Calendar.MILLISECOND, -1 );
		return end.getTime();
	}
}
