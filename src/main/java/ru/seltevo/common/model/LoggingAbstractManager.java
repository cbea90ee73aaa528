/*
 * Id-keyed DAO that writes an audit row to a companion table, the main table name plus _log, when
 * an object is deleted, or saved with a changed description. The log table is created on first
 * use, guarded by a flag kept in Setup under created.log plus the table name, and both the write
 * path and the read path check that flag. Each entry stores the acting user from the constructor,
 * the contract id when the object is Contractable, the object id, its toString text and an action
 * code. Entries can be read back by contract id or object id, newest first.
 */
package ru.seltevo.common.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;

public abstract class LoggingAbstractManager<B extends Id> extends ru.seltevo.common.dao.AbstractIdDao<B>
{
    /**
     * Written to the uid column of every entry this manager makes.
     */
    protected int userId = 0;

    public LoggingAbstractManager(Connection con, int mid, String tableName, int userId)
    {
        // Passes a null date on to the parent constructor.
        this(con, mid, tableName, null, userId);
    }
    
    public LoggingAbstractManager(Connection con, int mid, String tableName, Date date, int userId)
    {
        super(con, mid, tableName, date);
        this.userId = userId;
    }
    
    private String getCreateLogTableQuery()
    {
        // The columns match those read in readLogEntryFromRS; dt is filled by NOW() when a row is
        // inserted.
        String query = "CREATE TABLE " + tableName + "_log (" +
                       " id int  NOT NULL AUTO_INCREMENT, " +
                       " `uid` INT  NOT NULL DEFAULT 0, " +
                       " `cid` INT  NOT NULL DEFAULT 0, " +
                       " `oid` INT  NOT NULL DEFAULT 0, " +
                       " `description` TEXT , " +
                       " `action` INT  NOT NULL DEFAULT 0, " +
                       " `dt` TIMESTAMP,  " + 
                       " PRIMARY KEY (`id`) )" ;    
        
        return query;
    }
    
    @Override
    public int delete(int id) throws Exception
    {
        // The object is read before deletion so its description and ids can still be logged, and
        // the entry is written before the row is removed.
        B b = get(id);
        
        LogEntry le = new LogEntry();
        // действие: 0 - добавление, 1 - изменение, 2 - удаление
        le.setAction(2);
                
        le.setContractId(b instanceof Contractable ? ((Contractable)b).getContractId() : 0);
        le.setDescription(b.toString());
        le.setUserId(userId);
        le.setObjectId(b.getId());
        
        makeLogEntry( le );
        
        return super.delete(id);
    }
    
    @Override
    public void update(B b) throws BGException, SQLException
    {
        // A non-positive id counts as a new object, so only existing objects are read back for
        // comparison.
        int action = b.getId()>0 ? 1 : 0;
        
        B old = null;
        if(action==1)
        {
            old = get( b.getId() );
        }

        super.update(b);

        // An object whose description matches that of its old version is not logged; equals is
        // not used, since by default it compares only id and class.
        if(b.getId() > 0 && (old == null || !b.toString().equals( old.toString() )))
        {
            // For a new object, old stays null, so it is logged with action 0 as long as its id is
            // positive after the parent update. For an existing object with id 7 whose toString is
            // unchanged, nothing is written.
            LogEntry le = new LogEntry();
            le.setAction(action);
            le.setContractId(b instanceof Contractable ? ((Contractable)b).getContractId() : 0);
            le.setDescription( b.toString() );
            le.setUserId( userId );
            le.setObjectId( b.getId() );
            
            makeLogEntry( le );
        }
    }

    private void makeLogEntry( LogEntry le ) throws SQLException
    {
        // Creates the log table once per table name and records that in Setup, so later calls skip
        // the check.
        if(!Setup.getSetup().getBoolean( "created.log." + tableName, false ))
        {
            ServerUtils.checkTable(con, tableName + "_log", getCreateLogTableQuery());
            Setup.getSetup().putObject( "created.log." + tableName, true );
        }
        
        StringBuilder insertLog = new StringBuilder();
        // dt comes from the database clock, not from the entry.
        insertLog.append("INSERT INTO ").append(tableName).append("_log(dt, uid, cid, oid, description, action) VALUES(NOW(),?,?,?,?,?)");

        try (PreparedStatement ps = con.prepareStatement(insertLog.toString()))
        {
            ps.setInt(1, le.getUserId());
            ps.setInt(2, le.getContractId());
            ps.setInt(3, le.getObjectId());
            ps.setString(4, le.getDescription());
            ps.setInt(5, le.getAction());
            ps.executeUpdate();
        }
    }

	public List<LogEntry> logListByCid( int cid ) throws BGException
	{
		return logEntryList( "cid=?", cid );
	}

	public List<LogEntry> logListByOid( int oid ) throws BGException
	{
		return logEntryList( "oid=?", oid );
	}

    private List<LogEntry> logEntryList(String where, int value) throws BGException
    {
        List<LogEntry> result = new ArrayList<LogEntry>();

        try
        {
            // Same lazy table creation as in makeLogEntry, so a read that comes before any write
            // still finds a table.
            if(!Setup.getSetup().getBoolean( "created.log." + tableName, false ))
            {
                ServerUtils.checkTable(con, tableName + "_log", getCreateLogTableQuery());
                Setup.getSetup().putObject( "created.log." + tableName, true );
            }
            
            StringBuilder query = new StringBuilder(100);
            // The where fragment comes only from the two callers above and holds exactly one
            // placeholder, which is bound to value.
            query.append("SELECT * FROM ").append(tableName)
                .append("_log WHERE ").append(where)
                .append(" ORDER BY dt DESC");

            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, value);
            
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                result.add(readLogEntryFromRS(rs));
            }

            rs.close();
            ps.close();
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }

        return result;
    }

    private LogEntry readLogEntryFromRS(ResultSet rs) throws SQLException
    {
        LogEntry le = new LogEntry();

        le.setId(rs.getInt( "id" ));
        le.setAction(rs.getInt("action"));
        le.setContractId(rs.getInt("cid"));
        le.setObjectId(rs.getInt("oid"));
        le.setDescription( rs.getString( "description" ) );
        le.setUserId( rs.getInt( "uid" ) );
        le.setDate( TimeUtils.convertTimestampToDate( rs.getTimestamp( "dt" ) ) );
        // Each row also looks up the user's name by uid through UserMap.
        le.setUserName( UserMap.getUser(le.getUserId()).getName() );

        return le;
    }
}
