/*
 * Reads updater tasks from the updater_task table; the AbstractDao base is given the connection
 * and table name. searchUpdaterTaskList fills a caller-supplied SearchResult. It builds a query
 * with an optional status filter and maps each row with getFromRS into the result list. It then
 * stores the total match count on the result's page.
 */
package ru.seltevo.bgbilling.kernel.updater.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTask;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLogStatus;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class UpdaterTaskDao
        extends AbstractDao<UpdaterTask>
{
    public UpdaterTaskDao(Connection con)
    {
        super(con, 0, "updater_task");
    }

    public void searchUpdaterTaskList(SearchResult<UpdaterTask> searchResult, UpdaterTaskLogStatus status)
            throws BGException
    {
        try
        {
            Page page = searchResult.getPage();
            // A missing page is replaced by one created as Page(1, Integer.MAX_VALUE) and stored
            // back on the result, so sqlLimit and setRecordCount below always have a page to work
            // on.
            if (page == null)
            {
                page = new Page(1, Integer.MAX_VALUE);
                searchResult.setPage(page);
            }
            
            List<UpdaterTask> list = searchResult.getList();
            
            // SQL_CALC_FOUND_ROWS makes the server count every matching row regardless of the
            // LIMIT. WHERE true lets the status condition be appended with a plain AND.
            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + " WHERE true"
                    + (status != null ? " AND status=?" : "")
                    + sqlLimit(page);

            PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
            int index = 1;
            if (status != null)
            {
                // The status is bound as its toString text, which getFromRS parses back with
                // valueOf.
                ps.setString(index++, status.toString());
            }
            
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    list.add(getFromRS(rs));
                }
            }
            ps.close();
            // Runs after the rows are read, on the same connection, so the found-rows count
            // belongs to this query and not to a later one.
            page.setRecordCount(ServerUtils.foundRows(con));
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    @Override
    protected UpdaterTask getFromRS(ResultSet rs)
            throws SQLException, BGException
    {
        UpdaterTask updaterTask = new UpdaterTask();
        
        updaterTask.setId(rs.getInt("id"));
        updaterTask.setTaskClass(rs.getString("task_class"));
        updaterTask.setTitle(rs.getString("title"));
        updaterTask.setComment(rs.getString("comment"));
        updaterTask.setRunDate(rs.getTimestamp("run_date"));
        // valueOf throws for a status text that matches no constant or for a NULL column; inside
        // the search either error is rethrown as BGException.
        updaterTask.setStatus(UpdaterTaskLogStatus.valueOf(rs.getString("status")));
        
        return updaterTask;
    }

    @Override
    protected void updateImpl(UpdaterTask b)
            throws BGException, SQLException
    {        
    }    
}
