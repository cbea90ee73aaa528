package ru.seltevo.bgbilling.server.api.webapi;

import seltevo.billing.server.admin.bgsecure.bean.UserLoginModule;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Методы WEB API ядра (/jsonWebApi/&lt;метод&gt;, /xmlWebApi/&lt;метод&gt;): публичные методы
 * без параметров, параметры берутся из запроса, результат кладётся в атрибут запроса dataMap.
 * Вызов требует параметров user и pswd пользователя биллинга.
 * Коды ошибок: 1 - ошибка авторизации, 2 - неверные параметры, 3 - ошибка выполнения,
 * 4 - метод не найден, 5 - неверный синтаксис вызова, 6 - модуль не найден.
 */
public class WebApi
	extends BGLogger
{
	protected final HttpServletRequest request;

	public WebApi( HttpServletRequest request )
	{
		this.request = request;
	}

	/**
	 * Данные ответа (атрибут запроса dataMap).
	 */
	@SuppressWarnings( "unchecked" )
	public Map<String, Object> getDataMap()
	{
		Object dataMap = request.getAttribute( "dataMap" );
		if( !( dataMap instanceof Map ) )
		{
			dataMap = new LinkedHashMap<String, Object>();
			request.setAttribute( "dataMap", dataMap );
		}
		return (Map<String, Object>)dataMap;
	}

	/**
	 * Ответ с ошибкой.
	 */
	public void setError( int code, String message )
	{
		Map<String, Object> dataMap = getDataMap();
		dataMap.put( "status", "Error" );
		dataMap.put( "errorCode", code );
		dataMap.put( "errorMessage", message );
	}

	/**
	 * Проверка пользователя по параметрам user и pswd; при ошибке ответ содержит ошибку 1.
	 */
	protected boolean checkUser()
	{
		String user = request.getParameter( "user" );
		String pswd = request.getParameter( "pswd" );
		if( Utils.isBlankString( user ) || pswd == null )
		{
			setError( 1, "Не переданы параметры user и pswd" );
			return false;
		}
		try
		{
			String loginContextName = "1".equals( Setup.getSetup().get( "bgsecure.jaas.ldap" ) ) ? "executer_ldap" : "executer";
			UserLoginModule.getUser( UserLoginModule.auth( loginContextName, user, pswd ) );
			return true;
		}
		catch( Exception ex )
		{
			setError( 1, "Ошибка авторизации: " + ex.getMessage() );
			return false;
		}
	}

	/**
	 * Поиск договоров по номеру (параметр title - часть номера, не короче 2 символов) или коду
	 * (параметр id); не более 100 договоров: contracts - список {id, title, comment, dateFrom, dateTo}.
	 */
	public void find()
	{
		if( !checkUser() )
		{
			return;
		}
		int id = Utils.parseInt( request.getParameter( "id" ), 0 );
		String title = request.getParameter( "title" );
		if( id <= 0 && ( title == null || title.trim().length() < 2 ) )
		{
			setError( 2, "Не задан параметр id или title (не короче 2 символов)" );
			return;
		}
		String query = "SELECT id, title, comment, date1, date2 FROM contract WHERE "
					   + ( id > 0 ? "id=?" : "title LIKE ?" ) + " ORDER BY title LIMIT 100";
		List<Map<String, Object>> contracts = new ArrayList<Map<String, Object>>();
		try( Connection con = Setup.getSetup().getDBSlaveConnectionFromPool();
			 PreparedStatement ps = con.prepareStatement( query ) )
		{
			if( id > 0 )
			{
				ps.setInt( 1, id );
			}
			else
			{
				ps.setString( 1, "%" + title.trim() + "%" );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					Map<String, Object> contract = new LinkedHashMap<String, Object>();
					contract.put( "id", rs.getInt( 1 ) );
					contract.put( "title", rs.getString( 2 ) );
					contract.put( "comment", Utils.maskNull( rs.getString( 3 ) ) );
					contract.put( "dateFrom", Utils.maskNull( rs.getString( 4 ) ) );
					contract.put( "dateTo", Utils.maskNull( rs.getString( 5 ) ) );
					contracts.add( contract );
				}
			}
			getDataMap().put( "contracts", contracts );
		}
		catch( Exception ex )
		{
			logError( ex );
			setError( 3, ex.getMessage() );
		}
	}
}
