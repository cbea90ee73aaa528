/*
 * Server side of the updater task web service. Each call opens a DAO on a connection from
 * AbstractService.getConnection and runs one query through it. Try-with-resources closes the DAO
 * before the result is returned. The search fills a SearchResult built from the caller's page in
 * place.
 */
package ru.seltevo.bgbilling.kernel.updater.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTask;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLog;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLogStatus;
import ru.seltevo.bgbilling.kernel.updater.common.service.UpdaterTaskService;
import ru.seltevo.bgbilling.kernel.updater.server.bean.UpdaterTaskDao;
import ru.seltevo.bgbilling.kernel.updater.server.bean.UpdaterTaskLogDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.updater.common.service.UpdaterTaskService")
public class UpdaterTaskServiceImpl
        extends AbstractService
        implements UpdaterTaskService
{
    @Override
    public SearchResult<UpdaterTask> searchUpdaterTask(UpdaterTaskLogStatus status, Page page)
            throws Exception
    {
        // The client's page may be null; the DAO then sets a page of Integer.MAX_VALUE rows, so
        // every match is returned.
        SearchResult<UpdaterTask> searchResult = new SearchResult<>(page);
        try (UpdaterTaskDao updaterTaskDao = new UpdaterTaskDao(getConnection()))
        {
            updaterTaskDao.searchUpdaterTaskList(searchResult, status);
        }
        return searchResult;
    }

    @Override
    public List<UpdaterTaskLog> getUpdaterTaskLogList(int updateTaskId)
            throws Exception
    {
        List<UpdaterTaskLog> list = null;
        try (UpdaterTaskLogDao updaterTaskLogDao = new UpdaterTaskLogDao(getConnection()))
        {
            list = updaterTaskLogDao.getUpdaterTaskLogList(updateTaskId);
        }
        return list;
    }

    @Override
    public String getUpdaterTaskLog(int updateTaskLogId)
            throws Exception
    {
        // Declared outside the try so the value is still available after the DAO is closed; it
        // stays null for an unknown id.
        String log = null;
        try (UpdaterTaskLogDao updaterTaskLogDao = new UpdaterTaskLogDao(getConnection()))
        {
            log = updaterTaskLogDao.getUpdaterTaskLog(updateTaskLogId);
        }
        return log;
    }
}
