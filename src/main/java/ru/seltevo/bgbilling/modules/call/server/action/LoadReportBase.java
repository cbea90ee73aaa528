package ru.seltevo.bgbilling.modules.call.server.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import seltevo.billing.server.call.action.base.ActionBase;

/**
 * Отчёты по загрузке модуля (call/ReportsList: Report1..Report6) по месячным таблицам сессий
 * log_session_&lt;mid&gt;_&lt;yyyyMM&gt;: сессии за период date1-date2 (параметры Report_NParams), разложенные
 * по группам realm'ов логинов (user_login_&lt;mid&gt;.realm_group, "" - default) или по пулам (nas_id,
 * NAS модуля); ids - выбранные группы/пулы через запятую (пусто - все). Ответ: table с колонками
 * columns/column (id, title) и строками data/row.
 */
public abstract class LoadReportBase
	extends ActionBase
{
	/** Строка на день периода. */
	protected static final int DAYS = 0;
	/** Одна строка на весь период. */
	protected static final int PERIOD = 1;
	/** Строка на час суток, среднее за день периода. */
	protected static final int HOURS = 2;

	private final boolean pools;
	private final int mode;

	protected LoadReportBase( boolean pools, int mode )
	{
		this.pools = pools;
		this.mode = mode;
	}

	@Override
	public void doAction()
		throws Exception
	{
		Date date1 = getDateParameter( "date1" );
		Date date2 = getDateParameter( "date2" );
		if( mid <= 0 || date1 == null || date2 == null )
			throw new BGIllegalArgumentException();

		Set<String> ids = Utils.toSet( getParameter( "ids", "" ) );
		LocalDate from = TimeUtils.convertDateToLocalDate( date1 );
		LocalDate to = TimeUtils.convertDateToLocalDate( date2 );

		// ключ строки "срез\tгруппа/пул" -> { сессий, секунд }
		Map<String, long[]> sums = new TreeMap<String, long[]>();
		Map<String, String> titles = pools ? getNasTitles() : new HashMap<String, String>();
		for( LocalDate month = from.withDayOfMonth( 1 ); !month.isAfter( to ); month = month.plusMonths( 1 ) )
		{
			String table = ServerUtils.getModuleMonthTableName( "log_session", month, mid );
			if( !ServerUtils.tableExists( conSlave, table ) )
				continue;

			String query = "SELECT s.nas_id, l.realm_group, s.session_start, s.session_time FROM " + table
				+ " AS s LEFT JOIN user_login_" + mid + " AS l ON l.id=s.lid WHERE s.session_start>=? AND s.session_start<?";
			try( PreparedStatement ps = conSlave.prepareStatement( query ) )
			{
				ps.setTimestamp( 1, Timestamp.valueOf( from.atStartOfDay() ) );
				ps.setTimestamp( 2, Timestamp.valueOf( to.plusDays( 1 ).atStartOfDay() ) );
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					String key = pools ? rs.getString( 1 ) : Utils.maskNull( rs.getString( 2 ) );
					if( ids.isEmpty() || ids.contains( key ) )
						add( sums, key, rs.getTimestamp( 3 ).toLocalDateTime(), rs.getLong( 4 ) );
				}
			}
		}

		long days = to.toEpochDay() - from.toEpochDay() + 1;
		Element table = createElement( rootNode, "table" );
		table.setAttribute( "date1", TimeUtils.formatDate( date1 ) );
		table.setAttribute( "date2", TimeUtils.formatDate( date2 ) );
		Element columns = createElement( table, "columns" );
		if( mode != PERIOD )
			addColumn( columns, "f0", mode == DAYS ? "Дата" : "Час" );
		addColumn( columns, "f1", pools ? "Пул" : "Группа" );
		addColumn( columns, "f2", mode == HOURS ? "Сессий в среднем" : "Сессий" );
		addColumn( columns, "f3", mode == HOURS ? ( pools ? "Средняя загрузка" : "Средняя наработка" ) : "Время" );

		Element data = createElement( table, "data" );
		for( Map.Entry<String, long[]> e : sums.entrySet() )
		{
			String[] key = e.getKey().split( "\t", -1 );
			long[] sum = e.getValue();
			Element row = createElement( data, "row" );
			row.setAttribute( "f0", mode == DAYS ? TimeUtils.formatDate( LocalDate.parse( key[0] ) ) : key[0] );
			row.setAttribute( "f1", pools ? titles.getOrDefault( key[1], key[1] ) : ( key[1].isEmpty() ? "default" : key[1] ) );
			if( mode == HOURS )
			{
				// в среднем за день периода: сессий, начатых в этот час; загрузка - занятых портов (секунд в часе / 3600)
				row.setAttribute( "f2", average( sum[0], days ).toPlainString() );
				row.setAttribute( "f3", pools ? average( sum[1], days * 3600 ).toPlainString() : Utils.formatSessionTime( sum[1] / days ) );
			}
			else
			{
				row.setAttribute( "f2", String.valueOf( sum[0] ) );
				row.setAttribute( "f3", Utils.formatSessionTime( sum[1] ) );
			}
		}
	}

	/**
	 * Сессия с началом start и длительностью seconds: в срез её начала (день или весь период), а
	 * по часам суток - время сессии, разнесённое по часам, которые она занимает.
	 */
	private void add( Map<String, long[]> sums, String key, LocalDateTime start, long seconds )
	{
		if( mode != HOURS )
		{
			long[] sum = sums.computeIfAbsent( ( mode == DAYS ? start.toLocalDate().toString() : "" ) + "\t" + key, k -> new long[2] );
			sum[0]++;
			sum[1] += seconds;
			return;
		}
		sums.computeIfAbsent( String.format( "%02d", start.getHour() ) + "\t" + key, k -> new long[2] )[0]++;
		LocalDateTime time = start;
		while( seconds > 0 )
		{
			LocalDateTime hourEnd = time.withMinute( 0 ).withSecond( 0 ).withNano( 0 ).plusHours( 1 );
			long part = Math.min( seconds, Duration.between( time, hourEnd ).getSeconds() );
			sums.computeIfAbsent( String.format( "%02d", time.getHour() ) + "\t" + key, k -> new long[2] )[1] += part;
			seconds -= part;
			time = hourEnd;
		}
	}

	private static BigDecimal average( long value, long count )
	{
		return BigDecimal.valueOf( value ).divide( BigDecimal.valueOf( count ), 2, RoundingMode.HALF_UP );
	}

	private void addColumn( Element columns, String id, String title )
	{
		Element column = createElement( columns, "column" );
		column.setAttribute( "id", id );
		column.setAttribute( "title", title );
	}

	/** Названия NAS модуля (пулов) по их кодам. */
	private Map<String, String> getNasTitles()
		throws Exception
	{
		Map<String, String> titles = new HashMap<String, String>();
		try( PreparedStatement ps = conSlave.prepareStatement( "SELECT id, identifier FROM nas_" + mid ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
				titles.put( rs.getString( 1 ), rs.getString( 2 ) );
		}
		return titles;
	}
}
