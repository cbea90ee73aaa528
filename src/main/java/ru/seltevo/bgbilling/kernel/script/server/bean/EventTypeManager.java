package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.common.Utils;

/**
 * Справочник типов событий, доступных скриптам (таблица script_event_type: модуль, код события,
 * название, класс события).
 */
public class EventTypeManager
{
	private final Connection con;

	public EventTypeManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Типы событий для выбора в скриптах.
	 *
	 * @param mode 0 - глобальные скрипты, 1 - скрипты поведения договоров; справочник общий для
	 *            обоих режимов
	 */
	public List<EventType> getEventTypeList( int mode )
		throws SQLException
	{
		List<EventType> result = new ArrayList<>();
		String query = "SELECT mid, event_id, title, class_name FROM script_event_type ORDER BY mid, title";
		try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				result.add( getFromRS( rs ) );
			}
		}
		return result;
	}

	/**
	 * Типы событий по списку ключей "модуль_событие" через запятую (как хранятся у функций).
	 * Ключ, которого нет в справочнике, даёт тип с кодом события вместо названия.
	 */
	public List<EventType> getEventTypeList( String keys )
		throws SQLException
	{
		List<EventType> result = new ArrayList<>();
		if( Utils.isBlankString( keys ) )
		{
			return result;
		}

		String query = "SELECT mid, event_id, title, class_name FROM script_event_type WHERE mid=? AND event_id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( String key : keys.split( "," ) )
			{
				key = key.trim();
				int i = key.indexOf( '_' );
				if( i <= 0 )
				{
					continue;
				}
				String mid = key.substring( 0, i );
				String eventId = key.substring( i + 1 );
				ps.setString( 1, mid );
				ps.setString( 2, eventId );
				try( ResultSet rs = ps.executeQuery() )
				{
					if( rs.next() )
					{
						result.add( getFromRS( rs ) );
					}
					else
					{
						EventType type = new EventType();
						type.setModuleId( mid );
						type.setEventId( eventId );
						type.setTitle( eventId );
						result.add( type );
					}
				}
			}
		}
		return result;
	}

	/**
	 * Типы событий с заданным кодом во всех модулях.
	 */
	public List<EventType> getEventTypesByEventId( String eventId )
		throws SQLException
	{
		List<EventType> result = new ArrayList<>();
		String query = "SELECT mid, event_id, title, class_name FROM script_event_type WHERE event_id=? ORDER BY mid";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setString( 1, eventId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( getFromRS( rs ) );
				}
			}
		}
		return result;
	}

	/**
	 * Оставляет только события, обрабатываемые скриптами динамического кода: у которых указан
	 * класс события или код события - имя класса (не число, как у старых событий BeanShell).
	 */
	public List<EventType> filterNewEvents( List<EventType> types )
		throws SQLException
	{
		List<String> withClass = new ArrayList<>();
		String query = "SELECT mid, event_id FROM script_event_type WHERE class_name<>''";
		try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				withClass.add( rs.getString( 1 ) + "_" + rs.getString( 2 ) );
			}
		}

		List<EventType> result = new ArrayList<>();
		for( EventType type : types )
		{
			String eventId = type.getEventId();
			boolean numeric = eventId != null && eventId.matches( "\\d+" );
			if( !numeric || withClass.contains( type.toKey() ) )
			{
				result.add( type );
			}
		}
		return result;
	}

	private EventType getFromRS( ResultSet rs )
		throws SQLException
	{
		EventType type = new EventType();
		type.setModuleId( rs.getString( "mid" ) );
		type.setEventId( rs.getString( "event_id" ) );
		type.setTitle( rs.getString( "title" ) );
		return type;
	}
}
