package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.BGSQueryLogParam;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Журнал запросов пользователей к действиям сервера: месячные таблицы query_log_YYYYMM
 * (их же читает поиск по журналу запросов).
 */
public class BGSQueryLogDao
{
	private static final String TABLE = "query_log";

	private static final String CREATE_QUERY = "CREATE TABLE IF NOT EXISTS %s ("
		+ "`id` int(10) unsigned NOT NULL AUTO_INCREMENT, "
		+ "`dt` datetime NOT NULL, "
		+ "`user` int(11) NOT NULL DEFAULT '0', "
		+ "`ip` varchar(50) NOT NULL DEFAULT '', "
		+ "`cid` int(11) NOT NULL DEFAULT '0', "
		+ "`module` varchar(50) NOT NULL DEFAULT '', "
		+ "`action` varchar(100) NOT NULL DEFAULT '', "
		+ "`action_title` varchar(255) NOT NULL DEFAULT '', "
		+ "`query` text, "
		+ "`contract_title` varchar(150) NOT NULL DEFAULT '', "
		+ "`user_name` varchar(255) NOT NULL DEFAULT '', "
		+ "`module_name` varchar(255) NOT NULL DEFAULT '', "
		+ "PRIMARY KEY (`id`), KEY `dt` (`dt`), KEY `user` (`user`), KEY `cid` (`cid`)) DEFAULT CHARSET=utf8mb4";

	private final Connection con;

	public BGSQueryLogDao( Connection con )
	{
		this.con = con;
	}

	/**
	 * Имя таблицы журнала за месяц даты, например query_log_202403.
	 */
	public static String getTableName( Date date )
	{
		return ServerUtils.getMonthTableName( TABLE, date );
	}

	/**
	 * Записывает запрос в таблицу месяца даты (таблица создаётся при необходимости).
	 */
	public void log( BGSQueryLogEntry entry, Date date )
		throws SQLException
	{
		String tableName = getTableName( date );
		ServerUtils.checkAndCreatePeriodicTableName( con, tableName, String.format( CREATE_QUERY, tableName ) );

		String query = "INSERT INTO " + tableName
			+ " SET dt=?, user=?, ip=?, cid=?, module=?, action=?, action_title=?, query=?, contract_title=?, user_name=?, module_name=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int index = 1;
			ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( date ) );
			ps.setInt( index++, entry.getUserId() );
			ps.setString( index++, Utils.maskNull( entry.getRemoteAddr() ) );
			ps.setInt( index++, entry.getContractId() );
			ps.setString( index++, Utils.maskNull( entry.getModuleId() ) );
			ps.setString( index++, Utils.maskNull( entry.getActionId() ) );
			ps.setString( index++, Utils.maskNull( entry.getActionTitle() ) );
			ps.setString( index++, entry.getQueryString() );
			ps.setString( index++, Utils.maskNull( entry.getContractTitle() ) );
			ps.setString( index++, Utils.maskNull( entry.getUserName() ) );
			ps.setString( index++, Utils.maskNull( entry.getModuleName() ) );
			ps.executeUpdate();
		}
	}

	/**
	 * Страница журнала за период результата (таблица месяца начала периода; без периода - текущий
	 * месяц) с отбором по параметрам.
	 */
	public void getLogTable( BGSQueryLogParam param, SearchResult<BGSQueryLogEntry> searchResult )
		throws SQLException
	{
		Period period = searchResult.getPeriod();
		Page page = searchResult.getPage();
		Date dateFrom = period != null ? period.getDateFrom() : null;
		Date dateTo = period != null ? period.getDateTo() : null;

		String tableName = getTableName( dateFrom != null ? dateFrom : new Date() );
		if( !ServerUtils.tableExists( con, tableName ) )
		{
			if( page != null )
			{
				page.setRecordCount( 0 );
			}
			return;
		}

		StringBuilder query = new StringBuilder( "SELECT SQL_CALC_FOUND_ROWS * FROM " ).append( tableName ).append( " WHERE 1=1" );
		List<Object> params = new ArrayList<>();

		if( dateFrom != null )
		{
			query.append( " AND dt>=?" );
			params.add( TimeUtils.convertDateToSqlDate( dateFrom ) );
		}
		if( dateTo != null )
		{
			query.append( " AND dt<DATE_ADD(?, INTERVAL 1 DAY)" );
			params.add( TimeUtils.convertDateToSqlDate( dateTo ) );
		}
		if( param != null )
		{
			if( param.getUserId() > 0 )
			{
				query.append( " AND user=?" );
				params.add( param.getUserId() );
			}
			if( param.getContractId() > 0 )
			{
				query.append( " AND cid=?" );
				params.add( param.getContractId() );
			}
			if( Utils.notBlankString( param.getModuleId() ) )
			{
				query.append( " AND module=?" );
				params.add( param.getModuleId() );
			}
			if( Utils.notBlankString( param.getActionId() ) )
			{
				query.append( " AND action=?" );
				params.add( param.getActionId() );
			}
		}

		query.append( " ORDER BY dt" );
		if( page != null )
		{
			query.append( page.sqlLimit() );
		}

		try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
		{
			for( int i = 0; i < params.size(); i++ )
			{
				ps.setObject( i + 1, params.get( i ) );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					BGSQueryLogEntry entry = new BGSQueryLogEntry();
					entry.setDate( TimeUtils.convertTimestampToDate( rs.getTimestamp( "dt" ) ) );
					entry.setUserId( rs.getInt( "user" ) );
					entry.setRemoteAddr( rs.getString( "ip" ) );
					entry.setContractId( rs.getInt( "cid" ) );
					entry.setModuleId( rs.getString( "module" ) );
					entry.setActionId( rs.getString( "action" ) );
					entry.setActionTitle( rs.getString( "action_title" ) );
					entry.setQueryString( rs.getString( "query" ) );
					entry.setContractTitle( rs.getString( "contract_title" ) );
					entry.setUserName( rs.getString( "user_name" ) );
					entry.setModuleName( rs.getString( "module_name" ) );
					searchResult.getList().add( entry );
				}
			}
		}

		if( page != null )
		{
			page.setRecordCount( ServerUtils.foundRows( con ) );
		}
	}
}
