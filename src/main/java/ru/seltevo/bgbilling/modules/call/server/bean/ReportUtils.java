package ru.seltevo.bgbilling.modules.call.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Period;
import seltevo.billing.server.call.bean.Login;

/**
 * Отчёты модуля Dial-Up по месячным таблицам сессий log_session_&lt;mid&gt;_&lt;yyyyMM&gt;:
 * наработка по логинам договора, итоги и строки сессий.
 */
public class ReportUtils
	extends seltevo.billing.server.call.bean.ReportUtils
{
	private static final String TRAFFICS_TITLE = "Входящий/Исходящий";

	public ReportUtils( Connection con, int mid, Preferences moduleSetup )
	{
		super( con, mid, moduleSetup );
		loginManager = new LoginManager( con, mid );
	}

	/**
	 * Строки наработки по логинам договора cid, действующим в периоде: f0 - логин с псевдонимами,
	 * f1 - число сессий, f2 - время (с), f3 - стоимость, f4 - трафик "вход/исход".
	 */
	private List<Map<String, Object>> loginsAmounts( Period period, int cid, String filter )
		throws SQLException
	{
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for( Login login : loginManager.getContractLogins( cid ) )
		{
			if( !TimeUtils.checkDateIntervalsIntersection( login.getDate1(), login.getDate2(), period.getDateFrom(), period.getDateTo() ) )
				continue;

			List<Integer> lids = new ArrayList<Integer>();
			lids.add( login.getId() );
			List<Object> sums = getSessionsColSumTimeTinTout( lids, period, filter );

			Map<String, Object> row = new HashMap<String, Object>();
			row.put( "id", login.getId() );
			row.put( "f0", login.getLogin() + loginManager.getLoginAliases( login.getId() ) );
			row.put( "f1", sums.get( 0 ) );
			row.put( "f2", sums.get( 2 ) );
			row.put( "f3", sums.get( 1 ) );
			row.put( "f4", sums.get( 3 ) + "/" + sums.get( 4 ) );
			rows.add( row );
		}
		return rows;
	}

	@Override
	public void addLoginsAmounts( Period period, int cid, Element loginsAmounts, String module, String filter )
		throws SQLException
	{
		List<Integer> lids = new ArrayList<Integer>();
		for( Map<String, Object> row : loginsAmounts( period, cid, filter ) )
		{
			Element item = XMLUtils.createElement( loginsAmounts, "row" );
			for( Map.Entry<String, Object> e : row.entrySet() )
				item.setAttribute( e.getKey(), String.valueOf( e.getValue() ) );
			lids.add( (Integer)row.get( "id" ) );
		}
		// итоги - по всем логинам отчёта
		addSums( loginsAmounts, lids, period, filter );
	}

	@Override
	public void addLoginsAmounts( Period period, int cid, Map<String, Object> loginsAmounts, String module, String filter )
		throws SQLException
	{
		loginsAmounts.put( "amounts", loginsAmounts( period, cid, filter ) );
		loginsAmounts.put( "trafficsTitle", TRAFFICS_TITLE );
	}

	/**
	 * Итоги сессий логинов lids за период в атрибутах sums; возвращает число сессий.
	 */
	@Override
	public int addSums( Element sums, List<Integer> lids, Period period, String filter )
		throws SQLException
	{
		List<Object> result = getSessionsColSumTimeTinTout( lids, period, filter );
		sums.setAttribute( "count_amount", String.valueOf( result.get( 0 ) ) );
		sums.setAttribute( "money_amount", String.valueOf( result.get( 1 ) ) );
		sums.setAttribute( "time_amount", String.valueOf( result.get( 2 ) ) );
		sums.setAttribute( "traffics_title", TRAFFICS_TITLE );
		sums.setAttribute( "traffics", result.get( 3 ) + "/" + result.get( 4 ) );
		return (Integer)result.get( 0 );
	}

	/**
	 * Строка "row" на сессию: атрибуты - столбцы выборки, traffics - трафик "вход/исход".
	 */
	@Override
	public void addSessions( ResultSet rs, Element sessions )
	{
		try
		{
			ResultSetMetaData md = rs.getMetaData();
			while( rs.next() )
			{
				Element row = XMLUtils.createElement( sessions, "row" );
				for( int i = 1; i <= md.getColumnCount(); i++ )
				{
					String value = rs.getString( i );
					row.setAttribute( md.getColumnLabel( i ), value == null ? "" : value );
				}
				row.setAttribute( "traffics", row.getAttribute( "input_octets" ) + "/" + row.getAttribute( "output_octets" ) );
			}
			rs.close();
		}
		catch( SQLException e )
		{
			e.printStackTrace();
		}
	}
}
