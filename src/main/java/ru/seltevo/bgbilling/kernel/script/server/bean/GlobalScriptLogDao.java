/*
 * Keeps execution reports of global scripts in a log table whose name is chosen per instance.
 * writeLog first checks that the name carries the log prefix, builds a text report, raises an
 * alarm if error or exception text is present, creates the table if needed, inserts one row, and
 * returns the report. getScriptLogTitleList and getScriptLogList read the same table back,
 * filtered by a day range. Both return an empty list when the table does not exist yet.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class GlobalScriptLogDao
	extends AbstractDao<GlobalScriptLog>
{
	/**
	 * checkTable requires this prefix to appear in the table name before writeLog touches the
	 * database.
	 */
	public static final String prefixNameTable = "log_gscript_process";

	public GlobalScriptLogDao( Connection con, String tableName )
	{
		super( con, -1, tableName );
	}

	public List<String> getScriptLogTitleList( Period period )
		throws SQLException
	{
		List<String> result = new ArrayList<String>();

		// A table that has not been created yet is treated as having no entries, rather than
		// letting the query fail.
		if( ServerUtils.tableExists( con, tableName ) )
		{
			// TO_DAYS compares whole days, so both bounds are inclusive and the time of day is
			// ignored. The closing quote appended further down ends whichever date literal was
			// opened last: dateTo when it is set, otherwise dateFrom.
			String query = "SELECT DISTINCT title FROM " + tableName
				+ " WHERE TO_DAYS(time)>=TO_DAYS('" + TimeUtils.formatSQLDate( period.getDateFrom() );
			query += (period.getDateTo() != null ? "') AND TO_DAYS(time)<=TO_DAYS('" + TimeUtils.formatSQLDate( period.getDateTo() ) : "");
			query += "') ORDER BY time ";

			try( final PreparedStatement ps = con.prepareStatement( query );
				final ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add(rs.getString( 1 ));
				}
			}
		}

		return result;
	}

	public List<GlobalScriptLog> getScriptLogList( Period period, String title, Page page )
		throws SQLException
	{
		List<GlobalScriptLog> result = new ArrayList<GlobalScriptLog>();
		// A missing period or start date returns no entries rather than an unbounded query.
		if( period == null || period.getDateFrom() == null )
		{
			return result;
		}

		if( ServerUtils.tableExists( con, tableName ) )
		{
			// SQL_CALC_FOUND_ROWS makes MySQL remember the row count without LIMIT, which
			// ServerUtils.foundRows reads back later on the same connection.
			String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName
				+ " WHERE TO_DAYS(time)>=TO_DAYS('" + TimeUtils.formatSQLDate( period.getDateFrom() ) + "')";
			if( period.getDateTo() != null )
			{
				query += " AND TO_DAYS(time)<=TO_DAYS('" + TimeUtils.formatSQLDate( period.getDateTo() ) + "')";
			}
			// Title is the only bound parameter, which is why it always takes position 1.
			if( title != null )
			{
				query += " AND title=?";
			}
			query += " ORDER BY time DESC ";

			query += sqlLimit( page );

			try (PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ))
			{
				if( title != null )
				{
					ps.setString( 1, title );
				}

				try (ResultSet rs = ps.executeQuery())
				{
					while( rs.next() )
					{
						result.add( getFromRS( rs ) );
					}
				}
			}

			// The total is stored only when paging is active; with no page or a page size of 0,
			// the record count is left unchanged.
			if( page != null && page.getPageSize() > 0 )
			{
				page.setRecordCount( ServerUtils.foundRows( con ) );
			}
		}

		return result;
	}

	@Override
	protected void updateImpl( GlobalScriptLog x )
		throws SQLException
	{
	}

	/**
	 * out, err and ex must not be null, because their lengths are read before any check.
	 * finishTime is compared with the current time to give the process duration.
	 */
	public String writeLog( String functionName, String out, String err, String ex, Calendar finishTime )
		throws SQLException
	{
		checkTable( tableName );

		final Calendar now = new GregorianCalendar();

		// The capacity is the three texts plus 200 characters for the headers, which avoids
		// resizing in the usual case.
		final StringBuilder report = new StringBuilder( out.length() + err.length() + ex.length() + 200 );
		report.append( "GENERATE_TIME: " + TimeUtils.format( finishTime, "dd.MM.yy HH:mm:ss" ) );
		report.append( "\nEXECUTION_STOP_TIME: " + TimeUtils.format( now, "dd.MM.yy HH:mm:ss" ) );
		// Milliseconds between finishTime and now; for example, 12:00:00.000 and 12:00:02.500 give
		// 2500.
		report.append( "\nPROCESS_TIME: " + (now.getTimeInMillis() - finishTime.getTimeInMillis()) );
		report.append( "\n\nOUT:\n" + out );
		if( Utils.notBlankString( err ) )
		{
			report.append( "\n\nERROR:\n" + err );
		}
		if( Utils.notBlankString( ex ))
		{
			report.append( "\n\nEXCEPTIONS:\n" + ex );
		}

		// An alarm is sent when either the error text or the exception text is non-blank; output
		// alone never triggers one.
		if( Utils.notBlankString( ex ) ||
			Utils.notBlankString( err ))
		{
			final String key = "bgbs.global.script.error";
			AlarmSender.sendAlarm( key, 0, "Ошибка работы глобального BGBS скрипта", report.toString() );
		}

		// создаём таблицу лога, если её ещё нет
		if( !ServerUtils.tableExists( con, tableName ) )
		{
			final String query = "CREATE TABLE " + tableName
					+ "( `id` int(11) NOT NULL AUTO_INCREMENT, time DATETIME NOT NULL,  title VARCHAR(250) NOT NULL,  data LONGTEXT NOT NULL, PRIMARY KEY (`id`) )";
			ServerUtils.checkAndCreatePeriodicTableName( con, tableName, query );
		}

		// The row time is now, the moment of logging, not finishTime; functionName becomes the
		// title that the readers filter on.
		final String sql = "INSERT INTO " + tableName + " SET time=?, title=?, data=?";
		try( final PreparedStatement ps = con.prepareStatement( sql ) )
		{
			ps.setTimestamp( 1, TimeUtils.convertCalendarToTimestamp( now ) );
			ps.setString( 2, functionName );
			ps.setString( 3, report.toString() );
			ps.executeUpdate();
		}

		return report.toString();
	}

	@Override
	protected GlobalScriptLog getFromRS( ResultSet rs )
		throws SQLException
	{
		return new GlobalScriptLog().
				setDate( TimeUtils.convertTimestampToDate( rs.getTimestamp( "time" ) )).
				setTitle( rs.getString( "title" ) ).
				setData( rs.getString( "data" ) );
	}

	/**
	 * The prefix may appear anywhere in the name, since indexOf is used. For example,
	 * "log_gscript_process_x" passes, while a name without it throws before anything is written.
	 */
	private void checkTable( String name )
		throws SQLException
	{
		// имя таблицы должно содержать префикс таблиц лога
		if( name.indexOf( prefixNameTable ) == -1 )
		{
			throw new SQLException( "Не верное имя таблицы!" );
		}
	}
}
