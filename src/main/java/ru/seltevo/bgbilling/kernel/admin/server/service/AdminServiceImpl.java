/*
 * Server side of AdminService. It turns contract titles or ids into id/title pairs, runs a
 * caller-supplied SELECT and collects one column, and deletes and searches periodic-process
 * errors. It also serves module and application info from in-memory caches. Database work uses the
 * connection from AbstractService's getConnection.
 */
package ru.seltevo.bgbilling.kernel.admin.server.service;

import jakarta.jws.WebService;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.apps.common.bean.AppInfo;
import ru.seltevo.bgbilling.kernel.admin.apps.server.bean.AppsCache;
import ru.seltevo.bgbilling.kernel.admin.common.bean.FieldNameSQL;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.PeriodicProcessErrorMessage;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.bean.PeriodicErrorManager;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.common.service.AdminService")
public class AdminServiceImpl
    extends AbstractService
    implements AdminService
{
    @Override
    public List<IdTitle> getContractEntries(String strData, boolean type) throws Exception {
        List<Contract> result = new ArrayList<>();

        // try-with-resources closes the DAO even if the lookup throws.
        try (ContractDao contractDao = new ContractDao(getConnection(), userId)) {
            // When type is true, strData is split on newlines into titles, so "A-1\nA-2" looks up
            // two titles; when false, it is parsed into integer ids.
            if (type) {
                result = contractDao.getContractsByTitles(Utils.toList(strData, "\n"));
            }
            else {
                result = contractDao.getContracts(Utils.toIntegerList(strData));
            }
        }

        // Stream.toList returns an unmodifiable list of id/title pairs, empty when no contract
        // matched.
        return result.stream()
                .map(a -> new IdTitle(a.getId(), a.getTitle()))
                .toList();
    }

    @Override
    public List<BGModule> getModules() throws Exception {
        return ModuleCache.getInstance().getModulesList();
    }

    @Override
    public List<String> getContractEntriesFromSqlQuery(String query, FieldNameSQL fieldNameSQL) throws Exception
    {
        if( query == null) {
            throw new BGMessageException("query == null");
        }
        if ( fieldNameSQL == null) {
            throw new BGMessageException("fieldNameSQL == null");
        }

        // The keyword check ignores case but needs a space right after SELECT. So "select * from
        // t" runs, while an empty string, " SELECT" or "SELECT\n*" falls through to the message
        // exception.
        if (!query.isEmpty() && query.toUpperCase().startsWith("SELECT ")) {
            List<String> result = new ArrayList<>();
            try (Statement st = getConnection().createStatement();
                 ResultSet rs = st.executeQuery(query)) {
                while (rs.next()) {
                    // The column label is the enum constant's name in lower case, so the query
                    // must return a column with exactly that label.
                    result.add( rs.getString(fieldNameSQL.name().toLowerCase()) );
                }
            }
            return result;
        }
        throw new BGMessageException("пустой запрос или запрос начинается не с 'SELECT '" );
    }

    @Override
    public void periodicErrorDelete(List<Integer> periodicErrorIds) throws Exception
    {
        // A null or empty id list is rejected with an exception and never treated as a no-op.
        if( periodicErrorIds == null || periodicErrorIds.isEmpty())
            throw new BGIllegalArgumentException();

        new PeriodicErrorManager(getConnection()).deleteErrorsByIds(periodicErrorIds);
    }

    @Override
    public SearchResult<PeriodicProcessErrorMessage> periodicProcessErrorMessageSearch(String javaClass, Date month, Period period, Page page) throws Exception
    {
        if( page == null || month == null )
            throw new BGIllegalArgumentException();

        // A period with neither date set counts as no period, so the search is not narrowed by
        // dates.
        if( period != null && period.getDateFrom() == null && period.getDateTo() == null )
            period = null;

        PeriodicErrorManager manager = new PeriodicErrorManager(getConnection());
        // The manager fills this result object in place, using its period and page, and the same
        // object is returned.
        SearchResult<PeriodicProcessErrorMessage> searchResult = new SearchResult<>(period, page );
        manager.getErrors(searchResult, month, javaClass);
        return searchResult;
    }

    @Override
    public List<AppInfo.AppInfoItem> appInfoItemList() throws Exception {
        // Each cached AppInfo is reduced to its list item form, and the result is unmodifiable.
        return AppsCache.getInstanse().getAppInfos()
                .stream()
                .map(AppInfo::toAppInfoItem)
                .toList();
    }

    @Override
    public AppInfo appInfoGet(int appId) throws Exception {
        // Returns the first cached app with a matching id, or null when none matches.
        return AppsCache.getInstanse().getAppInfos()
                .stream()
                .filter(a -> a.getAppId() == appId)
                .findFirst()
                .orElse(null);
    }
}
