package seltevo.billing.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Счётчик запросов договора к личному кабинету. Лимит берётся из договора
 * (web_request_counter.request_limit, отрицательный - из настройки web.request.limit),
 * лимит 0 - без ограничений. При достижении лимита запросы блокируются до сброса (капча или администратор).
 */
public class WebRequestCounter extends BGLogger
{
	private final Setup setup;

	public WebRequestCounter( Setup setup )
	{
		this.setup = setup;
	}

	/**
	 * Лимит запросов из конфигурации.
	 */
	public int getRequestLimit()
	{
		return setup.getInt( "web.request.limit", 0 );
	}

	/**
	 * Лимит запросов, установленный договору; -1 - используется лимит из конфигурации.
	 */
	public int getRequestLimit( int cid )
	{
		int[] row = load( cid );
		return row == null ? -1 : row[0];
	}

	/**
	 * Текущее количество запросов договора.
	 */
	public int getRequestCount( int cid )
	{
		int[] row = load( cid );
		return row == null ? 0 : row[1];
	}

	/**
	 * Учитывает запрос договора; false - лимит исчерпан, запрос не выполняется.
	 */
	public boolean checkRequestCount( int cid )
	{
		int[] row = load( cid );
		int limit = row == null || row[0] < 0 ? getRequestLimit() : row[0];
		if( limit == 0 )
		{
			return true;
		}
		int count = row == null ? 0 : row[1];
		if( count >= limit )
		{
			return false;
		}
		execute( "INSERT INTO web_request_counter (cid, request_limit, request_count) VALUES (?, -1, 1) "
				 + "ON DUPLICATE KEY UPDATE request_count=request_count+1", cid );
		return true;
	}

	/**
	 * Устанавливает лимит запросов договора.
	 */
	public void updateRequestCount( int cid, int limit )
	{
		execute( "INSERT INTO web_request_counter (cid, request_limit, request_count) VALUES (?, ?, 0) "
				 + "ON DUPLICATE KEY UPDATE request_limit=VALUES(request_limit)", cid, limit );
	}

	/**
	 * Снимает блокировку запросов договора.
	 */
	public void unblock( int cid )
	{
		zeroRuestCount( cid );
	}

	/**
	 * Обнуляет счётчик запросов договора.
	 */
	public void zeroRuestCount( int cid )
	{
		execute( "UPDATE web_request_counter SET request_count=0 WHERE cid=?", cid );
	}

	private int[] load( int cid )
	{
		try( Connection con = setup.getDBConnectionFromPool();
			 PreparedStatement ps = con.prepareStatement( "SELECT request_limit, request_count FROM web_request_counter WHERE cid=?" ) )
		{
			ps.setInt( 1, cid );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					return new int[] { rs.getInt( 1 ), rs.getInt( 2 ) };
				}
			}
		}
		catch( SQLException ex )
		{
			logError( ex );
		}
		return null;
	}

	private void execute( String query, int... params )
	{
		try( Connection con = setup.getDBConnectionFromPool();
			 PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setInt( i + 1, params[i] );
			}
			ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			logError( ex );
		}
	}
}
