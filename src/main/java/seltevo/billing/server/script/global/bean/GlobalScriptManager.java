package seltevo.billing.server.script.global.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Глобальные скрипты BeanShell (таблица script_global): хранение и выполнение.
 */
public class GlobalScriptManager
{
	private static final String TABLE = "script_global";

	private final ConnectionSet connectionSet;

	public GlobalScriptManager( ConnectionSet connectionSet )
	{
		this.connectionSet = connectionSet;
	}

	private Connection getConnection()
	{
		return connectionSet.getConnection();
	}

	/**
	 * Все скрипты (код и название, без текста), по названию.
	 */
	public List<GlobalScript> getScripts()
		throws BGException
	{
		List<GlobalScript> result = new ArrayList<>();
		try( PreparedStatement ps = getConnection().prepareStatement( "SELECT id, title FROM " + TABLE + " ORDER BY title" );
			ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				GlobalScript gs = new GlobalScript();
				gs.setId( rs.getInt( "id" ) );
				gs.setTitle( rs.getString( "title" ) );
				result.add( gs );
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return result;
	}

	/**
	 * Скрипт с текстом или null.
	 */
	public GlobalScript getScriptById( int id )
		throws BGException
	{
		try( PreparedStatement ps = getConnection().prepareStatement( "SELECT * FROM " + TABLE + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					GlobalScript gs = new GlobalScript();
					gs.setId( rs.getInt( "id" ) );
					gs.setTitle( rs.getString( "title" ) );
					gs.setScript( rs.getString( "code" ) );
					gs.setUserId( rs.getInt( "user_id" ) );
					gs.setUserName( getUserName( gs.getUserId() ) );
					gs.setTimeRevision( rs.getTimestamp( "change_time" ) );
					return gs;
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return null;
	}

	public Revision getRevisionProperties( int id )
		throws BGException
	{
		try( PreparedStatement ps = getConnection().prepareStatement( "SELECT id, user_id, change_time FROM " + TABLE + " WHERE id=?" ) )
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
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return null;
	}

	/**
	 * Сохранение скрипта: id "new" (или не положительное число) - новый скрипт, иначе изменение
	 * существующего. В gs заносятся код и время редакции.
	 */
	public void updateScript( String id, GlobalScript gs )
		throws BGException
	{
		int scriptId = "new".equals( id ) ? 0 : Utils.parseInt( id, 0 );
		try
		{
			if( scriptId <= 0 )
			{
				String query = "INSERT INTO " + TABLE + " (title, code, user_id, change_time) VALUES (?, ?, ?, NOW())";
				try( PreparedStatement ps = getConnection().prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
				{
					ps.setString( 1, gs.getTitle() );
					ps.setString( 2, gs.getScript() );
					ps.setInt( 3, gs.getUserId() );
					ps.executeUpdate();
					scriptId = ServerUtils.lastInsertId( ps );
				}
			}
			else
			{
				String query = "UPDATE " + TABLE + " SET title=?, code=?, user_id=?, change_time=NOW() WHERE id=?";
				try( PreparedStatement ps = getConnection().prepareStatement( query ) )
				{
					ps.setString( 1, gs.getTitle() );
					ps.setString( 2, gs.getScript() );
					ps.setInt( 3, gs.getUserId() );
					ps.setInt( 4, scriptId );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}

		gs.setId( scriptId );
		Revision revision = getRevisionProperties( scriptId );
		if( revision != null )
		{
			gs.setTimeRevision( revision.getTimeRevision() );
			gs.setUserName( revision.getUserName() );
		}
	}

	public void deleteScript( int id )
		throws BGException
	{
		try( PreparedStatement ps = getConnection().prepareStatement( "DELETE FROM " + TABLE + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Выполняет скрипт в текущем потоке и пишет лог выполнения.
	 *
	 * @return результат записи лога (текст лога)
	 */
	public Object executeGlobalScript( int id )
		throws BGException
	{
		GlobalScript gs = getScriptById( id );
		if( gs == null )
		{
			throw new BGException( "Глобальный скрипт с кодом " + id + " не найден" );
		}
		GlobalScriptMachine machine = new GlobalScriptMachine( new ScriptInstance( gs ), connectionSet );
		return machine.runScript( Setup.getSetup(), true );
	}

	private static String getUserName( int userId )
	{
		User user = UserMap.getUser( userId );
		return user != null ? user.getName() : null;
	}
}
