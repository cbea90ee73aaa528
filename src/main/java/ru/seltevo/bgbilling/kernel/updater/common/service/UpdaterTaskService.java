/*
 * Declares the SOAP web service contract for reading updater tasks and their run logs. It offers a
 * paged search of tasks filtered by status, the log entries of one task, and the stored text of
 * one log entry. XmlSeeAlso registers the task and log beans with JAXB so they can be bound in
 * messages.
 */
package ru.seltevo.bgbilling.kernel.updater.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTask;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLog;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLogStatus;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
@XmlSeeAlso( {UpdaterTask.class, UpdaterTaskLog.class}) 
public interface UpdaterTaskService
{
    // The implementation passes a null status through to the DAO, where it means no status filter.
    @WebMethod
    SearchResult<UpdaterTask> searchUpdaterTask(UpdaterTaskLogStatus status, Page page)
            throws Exception;
    
    @WebMethod
    List<UpdaterTaskLog> getUpdaterTaskLogList(int updaterTaskId)
            throws Exception;
    
    @WebMethod
    String getUpdaterTaskLog(int updateTaskLogId)
            throws Exception;
}
