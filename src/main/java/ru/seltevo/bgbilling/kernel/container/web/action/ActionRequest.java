package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;

/**
 * Параметры HTTP запроса web-действия (первое значение каждого параметра).
 */
public class ActionRequest
	extends ParameterMap
{
	private final HttpServletRequest request;

	public ActionRequest( HttpServletRequest request )
	{
		this.request = request;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	@Override
	public String get( String key, String def )
	{
		String value = request.getParameter( key );
		return value != null ? value : def;
	}

	@Override
	public Set<Map.Entry<String, String>> entrySet()
	{
		Map<String, String> result = new HashMap<String, String>();
		for( Map.Entry<String, String[]> e : request.getParameterMap().entrySet() )
		{
			if( e.getValue() != null && e.getValue().length > 0 )
			{
				result.put( e.getKey(), e.getValue()[0] );
			}
		}
		return result.entrySet();
	}

	/**
	 * Дата в формате dd.MM.yyyy; нет параметра или ошибка разбора - def.
	 */
	public Date getDate( String key, Date def )
	{
		Date result = TimeUtils.parseDate( get( key, null ), "dd.MM.yyyy" );
		return result != null ? result : def;
	}

	/**
	 * Дата и время в формате dd.MM.yyyy HH:mm:ss (или dd.MM.yyyy HH:mm, или dd.MM.yyyy);
	 * нет параметра или ошибка разбора - def.
	 */
	public Date getDateTime( String key, Date def )
	{
		String value = get( key, null );
		if( value == null )
		{
			return def;
		}
		for( String pattern : new String[] { "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy" } )
		{
			Date result = TimeUtils.parseDate( value, pattern );
			if( result != null )
			{
				return result;
			}
		}
		return def;
	}
}
