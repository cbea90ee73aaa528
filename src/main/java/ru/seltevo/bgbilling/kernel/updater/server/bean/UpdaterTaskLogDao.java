/*
 * Reads and writes the run log records of updater tasks in the updater_task_log table. getFromRS
 * maps the row metadata (task, run date, status, user) and updateImpl writes it. The log text in
 * the data column is handled separately by getUpdaterTaskLog and setUpdaterTaskLog, so listing
 * logs never loads the text. Failures in the hand-written queries are rethrown as BGException.
 */
package ru.seltevo.bgbilling.kernel.updater.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLog;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLogStatus;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractDao;

public class UpdaterTaskLogDao
        extends AbstractDao<UpdaterTaskLog>
{
    public UpdaterTaskLogDao(Connection con)
    {
        super(con, 0, "updater_task_log");
    }
    
    public List<UpdaterTaskLog> getUpdaterTaskLogList(int taskId)
            throws BGException
    {
        // The base list call gets a WHERE condition with taskId for its placeholder; ordering by
        // run_date DESC puts the newest run first.
        return list("task_id=?", "run_date DESC", taskId);
    }
    
    public String getUpdaterTaskLog(int updateTaskLogId)
            throws BGException
    {
        // Stays null when no row has this id, and is also null when the stored data is NULL, so
        // callers cannot tell the two apart.
        String data = null;
        try
        {
            PreparedStatement ps = con.prepareStatement("SELECT data FROM " + tableName + " WHERE id=?");
            ps.setInt(1, updateTaskLogId);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                data = rs.getString(1);
            }
            rs.close();
            ps.close();   
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
        return data;
    }
    
    /**
     * An id that matches no row updates nothing and raises no error, because the update count is
     * not checked.
     */
    public void setUpdaterTaskLog(int updateTaskLogId, String data)
            throws BGException
    {
        try
        {
            PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET data=? WHERE id=?");
            ps.setString(1, data);
            ps.setInt(2, updateTaskLogId);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    @Override
    protected UpdaterTaskLog getFromRS(ResultSet rs)
            throws SQLException, BGException
    {
        UpdaterTaskLog updaterTaskLog = new UpdaterTaskLog();
        
        updaterTaskLog.setId(rs.getInt("id"));
        updaterTaskLog.setTaskId(rs.getInt("task_id"));
        updaterTaskLog.setRunDate(rs.getTimestamp("run_date"));
        updaterTaskLog.setStatus(UpdaterTaskLogStatus.valueOf(rs.getString("status")));
        updaterTaskLog.setUserId(rs.getInt("user_id"));
        
        return updaterTaskLog;
    }

    @Override
    protected void updateImpl(UpdaterTaskLog updaterTaskLog)
            throws BGException, SQLException
    {
        // Placed before the try, so a null bean fails with NullPointerException rather than
        // BGException.
        Objects.requireNonNull(updaterTaskLog);
        try
        {
            int index = 1;
            // An id below 1 means the record is not stored yet. Id 0 gives INSERT ... SET with
            // four placeholders. Id 7 gives UPDATE ... SET ... WHERE id=?, and the fifth
            // placeholder is bound to 7.
            boolean insert = updaterTaskLog.getId() < 1;

            String query = (insert ? "INSERT INTO " : "UPDATE ") + tableName
                    + " SET task_id=?, run_date=?, status=?, user_id=?"
                    + (insert ? "" : " WHERE id=?");

            try (PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS))
            {
                ps.setInt(index++, updaterTaskLog.getTaskId());
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(updaterTaskLog.getRunDate()));
                // Stored by name(), the text that getFromRS reads back with valueOf; a null status
                // throws here and is wrapped into BGException.
                ps.setString(index++, updaterTaskLog.getStatus().name());
                ps.setInt(index++, updaterTaskLog.getUserId());
                if (!insert)
                {
                    ps.setInt(index++, updaterTaskLog.getId());
                }
                ps.executeUpdate();

                if (insert)
                {
                    // The generated key is copied onto the bean, so saving it again updates this
                    // row instead of inserting a new one.
                    updaterTaskLog.setId(ServerUtils.lastInsertId(ps));
                }
            }
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }    
}
