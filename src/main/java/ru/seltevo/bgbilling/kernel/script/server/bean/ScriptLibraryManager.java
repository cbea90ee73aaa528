package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;

/**
 * Библиотеки скриптов BeanShell (таблица script_library).
 */
public class ScriptLibraryManager
{
	/** Тип резервных копий библиотек в script_backup. */
	public static final int BACKUP_TYPE = 2;

	private static final String TABLE = "script_library";

	private final Connection con;

	public ScriptLibraryManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Все библиотеки со сведениями о редакции, без текста скрипта.
	 */
	public List<ScriptLibrary> list()
		throws SQLException
	{
		List<ScriptLibrary> result = new ArrayList<>();
		String query = "SELECT id, name, title, user_id, change_time FROM " + TABLE + " ORDER BY name";
		try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				ScriptLibrary lib = new ScriptLibrary();
				lib.setId( rs.getInt( "id" ) );
				lib.setName( rs.getString( "name" ) );
				lib.setTitle( rs.getString( "title" ) );
				lib.setUserId( rs.getInt( "user_id" ) );
				lib.setUserName( getUserName( lib.getUserId() ) );
				lib.setTimeRevision( rs.getTimestamp( "change_time" ) );
				result.add( lib );
			}
		}
		return result;
	}

	/**
	 * Все библиотеки: только код, имя и описание.
	 */
	public List<ScriptLibrary> pureList()
		throws SQLException
	{
		List<ScriptLibrary> result = new ArrayList<>();
		String query = "SELECT id, name, title FROM " + TABLE + " ORDER BY name";
		try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				ScriptLibrary lib = new ScriptLibrary();
				lib.setId( rs.getInt( "id" ) );
				lib.setName( rs.getString( "name" ) );
				lib.setTitle( rs.getString( "title" ) );
				result.add( lib );
			}
		}
		return result;
	}

	/**
	 * Библиотека с текстом скрипта или null.
	 */
	public ScriptLibrary get( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + TABLE + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? getFromRS( rs ) : null;
			}
		}
	}

	/**
	 * Библиотека по имени или null.
	 */
	public ScriptLibrary getByName( String name )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + TABLE + " WHERE name=?" ) )
		{
			ps.setString( 1, name );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? getFromRS( rs ) : null;
			}
		}
	}

	public Revision getRevisionProperties( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, user_id, change_time FROM " + TABLE + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					Revision result = new Revision();
					result.setId( rs.getInt( "id" ) );
					result.setUserId( rs.getInt( "user_id" ) );
					result.setUserName( getUserName( result.getUserId() ) );
					result.setTimeRevision( rs.getTimestamp( "change_time" ) );
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Сохранение: код меньше или равный 0 - новая библиотека. После записи в объект заносятся
	 * код и время редакции, выставленное БД.
	 */
	public void update( ScriptLibrary lib )
		throws SQLException
	{
		if( lib.getId() <= 0 )
		{
			String query = "INSERT INTO " + TABLE + " (name, title, script, user_id, change_time) VALUES (?, ?, ?, ?, NOW())";
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setString( 1, lib.getName() );
				ps.setString( 2, lib.getTitle() );
				ps.setString( 3, lib.getScript() );
				ps.setInt( 4, lib.getUserId() );
				ps.executeUpdate();
				lib.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
		else
		{
			String query = "UPDATE " + TABLE + " SET name=?, title=?, script=?, user_id=?, change_time=NOW() WHERE id=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setString( 1, lib.getName() );
				ps.setString( 2, lib.getTitle() );
				ps.setString( 3, lib.getScript() );
				ps.setInt( 4, lib.getUserId() );
				ps.setInt( 5, lib.getId() );
				ps.executeUpdate();
			}
		}

		Revision revision = getRevisionProperties( lib.getId() );
		if( revision != null )
		{
			lib.setTimeRevision( revision.getTimeRevision() );
			lib.setUserName( revision.getUserName() );
		}
	}

	public void delete( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + TABLE + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	/**
	 * Удаление библиотеки вместе с её резервными копиями.
	 */
	public void deleteFull( int id )
		throws SQLException
	{
		new ScriptBackupManager( con ).deleteBackups( id, BACKUP_TYPE );
		delete( id );
	}

	private ScriptLibrary getFromRS( ResultSet rs )
		throws SQLException
	{
		ScriptLibrary lib = new ScriptLibrary();
		lib.setId( rs.getInt( "id" ) );
		lib.setName( rs.getString( "name" ) );
		lib.setTitle( rs.getString( "title" ) );
		lib.setScript( rs.getString( "script" ) );
		lib.setUserId( rs.getInt( "user_id" ) );
		lib.setUserName( getUserName( lib.getUserId() ) );
		lib.setTimeRevision( rs.getTimestamp( "change_time" ) );
		return lib;
	}

	private static String getUserName( int userId )
	{
		User user = UserMap.getUser( userId );
		return user != null ? user.getName() : null;
	}
}
