/*
 * Declares the SOAP web service contract for admin operations: contract lookup by text or by SQL,
 * listing modules, searching and deleting periodic-process error records, and listing or fetching
 * application info. Each method declares Exception, so callers must handle a failure on any call.
 */
package ru.seltevo.bgbilling.kernel.admin.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.apps.common.bean.AppInfo;
import ru.seltevo.bgbilling.kernel.admin.common.bean.FieldNameSQL;
import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.PeriodicProcessErrorMessage;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * XmlSeeAlso adds these classes to the JAXB context, so they can be bound when they appear only as
 * list elements or inside result wrappers.
 */
@WebService
@XmlSeeAlso({IdTitle.class, BGModule.class, PeriodicProcessErrorMessage.class, AppInfo.AppInfoItem.class})
public interface AdminService
{
    @WebMethod
    public List<IdTitle> getContractEntries( @WebParam(name = "values") String query, @WebParam(name = "byTitle") boolean byTitle) throws Exception;

    @WebMethod
    public List<BGModule> getModules() throws Exception;

    @WebMethod
    public List<String> getContractEntriesFromSqlQuery( @WebParam(name = "query") String query, @WebParam(name = "fieldNameSQL") FieldNameSQL fieldNameSQL) throws Exception;

    @WebMethod
    public void periodicErrorDelete(@WebParam(name = "periodicErrorIds") List<Integer> periodicErrorIds) throws Exception;

    // A single search combines a substring filter, a month, a period and paging, and returns its
    // results as a SearchResult.
    @WebMethod
    public SearchResult<PeriodicProcessErrorMessage> periodicProcessErrorMessageSearch(
            @WebParam( name = "contains" ) String contains,
            @WebParam( name = "month" ) Date month,
            @WebParam( name = "period" ) Period period,
            @WebParam( name = "page" ) Page page)
            throws Exception;

    @WebMethod
    public List<AppInfo.AppInfoItem> appInfoItemList() throws Exception;

    public AppInfo appInfoGet(@WebParam(name = "appId") int appId) throws Exception;
}
