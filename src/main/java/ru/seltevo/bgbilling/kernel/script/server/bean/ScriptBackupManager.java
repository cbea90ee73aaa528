/*
 * Stores script backups in the script_backup table through AbstractIdDao. updateImpl binds six
 * columns, then re-reads the saved row, because change_time is set by the database. It turns
 * constraint violations into a "backup with this name already exists" error. list selects the
 * backups of one script and type, ordered by change_time, and deleteBackups removes them one id at
 * a time.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;

/**
 * Объект для работы с резервными копиями скриптов.
 *
 */
public class ScriptBackupManager
    extends AbstractIdDao<ScriptBackup>
{
    public ScriptBackupManager( Connection con )
    {
        super( con, 0, "script_backup" );
    }

    @Override
	protected void updateImpl( ScriptBackup scriptBackup )
		throws SQLException
	{
		// The six placeholders here must stay in the same order as the setter calls below.
		final String querySet = "script_id=?, title=?, script=?, user_id=?, comment=?, type=?";

		try ( PreparedStatement ps = prepareStatement( scriptBackup, querySet ) )
		{
			int index = 1;
			ps.setInt( index++, scriptBackup.getScriptId() );
			ps.setString( index++, scriptBackup.getTitle() );
			ps.setString( index++, scriptBackup.getScript() );
			ps.setInt( index++, scriptBackup.getUserId() );
			ps.setString( index++, scriptBackup.getComment() );
			ps.setInt( index++, scriptBackup.getType() );
			// index is 7 after six binds; the re-read that follows relies on executeUpdate having
			// set the id on scriptBackup.
			executeUpdate( scriptBackup, index, ps );

			//После операции insert необходимо получить актуальное значение времени ревизии скрипта из БД,
			//поскольку оно обновляется сервером БД.
			scriptBackup.setTimeRevision( get( scriptBackup.getId() ).getTimeRevision() );
		}
		catch ( SQLException e )
		{
			// SQLState class "23" is the standard integrity-constraint-violation class. Any such
			// failure, including one raised by the re-read, is reported as a duplicate backup
			// name, and every other error is rethrown unchanged.
			if (e.getSQLState() != null && e.getSQLState().startsWith( "23" ))
			{
				throw new SQLException( "Резервная копия с таким именем уже существует." );
			}
			else
			{
				throw e;
			}
		}
	}

	public List<ScriptBackup> list( int scriptId, int type )
		throws SQLException
	{
		// Both conditions must match: a backup of another type under the same script is not
		// returned.
		return list( "script_id=? AND type=?", "change_time", scriptId, type );
	}

	public void deleteBackups( int scriptId, int type )
		throws SQLException
	{
		// The full list is fetched first, then each backup is deleted with its own call; no
		// matches means nothing is deleted.
		for( ScriptBackup bkp : list( scriptId, type ) )
		{
			delete( bkp.getId() );
		}
	}

    @Override
    protected ScriptBackup getFromRS( ResultSet rs )
        throws SQLException
    {
        final ScriptBackup result = new ScriptBackup();
        result.setId( rs.getInt( "id" ) );
        result.setScriptId( rs.getInt( "script_id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setScript( rs.getString( "script" ) );
        result.setUserId( rs.getInt( "user_id" ) );
        // The change_time column is what fills timeRevision, the same value that updateImpl
        // refreshes after saving.
        result.setTimeRevision( rs.getTimestamp( "change_time" ) );
        result.setComment( rs.getString( "comment" ) );
        result.setType( rs.getInt( "type" ) );
        return result;
    }
}
