/*
 * Web service front end for contract searches. It stores search implementation records through a
 * DAO built on the service connection, and it resolves each record's implementation class through
 * a shared class cache. Callers list or validate searches and then run one. search, check and
 * getTitles each look up the record's class path in the cache and fall back to an empty result or
 * false when no class is found. getSearches rebuilds the cache before reading it on every call.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchable;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchableFilters;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService;
import ru.seltevo.bgbilling.kernel.contract.search.server.ContractSearchableClassesCache;
import ru.seltevo.bgbilling.kernel.contract.search.server.ContractSearchableDao;
import ru.seltevo.common.model.Page;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService")
public class ContractSearchServiceImpl extends AbstractService implements ContractSearchService {

    /**
     * Created in init, so the DAO-backed methods work only after the post-construct step has run.
     */
    private ContractSearchableDao contractSearchableDao;

    @PostConstruct
    public void init() {
        contractSearchableDao = new ContractSearchableDao(getConnection());
    }

    @Override
    public List<SearchImplementation> getSearches() throws Exception {
        reloadCache();
        // After the error is logged, the empty list is still returned, so callers see no searches
        // rather than an exception.
        List<SearchImplementation> result = ContractSearchableClassesCache.getInstance().getImplementationsWrapper();
        if (result.size() == 0) {
            getLogger().error("В кэше реализаций поиска договоров не найдено ни одной реализации");
        }
        return result;
    }

    @Override
    public List<SearchImplementation> getSelectedSearches() throws Exception {
        return contractSearchableDao.getList();
    }

    /**
     * Filters the stored records rather than the cache, keeping each record whose class accepts
     * the input; a record whose class is not cached is dropped.
     */
    @Override
    public List<SearchImplementation> getValidadedSearches(String searchData) throws Exception {
        List<SearchImplementation> result = new ArrayList<>();
        for (SearchImplementation implementation : contractSearchableDao.getList()) {
            if(check(implementation, searchData)) {
                result.add(implementation);
            }
        }
        return result;
    }

    @Override
    public boolean check(SearchImplementation searchImplementation, String searchData) throws Exception {
        // A class path with no cache entry yields false without calling any implementation.
        ContractSearchable implClass =  ContractSearchableClassesCache.getInstance().getClass(searchImplementation.getPathToImplClass());
        return implClass != null && implClass.check(searchData);
    }

    @Override
    public List<JSONObject> search(SearchImplementation searchImplementation, String searchData, int typeContract, boolean showSubContracts, boolean showClosed, boolean showHidden, Holder<Page> pageHolder) throws Exception {

        ContractSearchable implClass =  ContractSearchableClassesCache.getInstance().getClass(searchImplementation.getPathToImplClass());
        // The flags are packed into one filter object in this order: contract type, sub-contracts,
        // closed, hidden. An unknown class path gives an empty list.
        return implClass != null ? implClass.search(searchData, searchImplementation.getModuleId(), new ContractSearchableFilters(typeContract, showSubContracts, showClosed, showHidden), pageHolder) : Collections.emptyList();
    }

    @Override
    public JSONObject getTitles(SearchImplementation searchImplementation) throws Exception {
        ContractSearchable implClass =  ContractSearchableClassesCache.getInstance().getClass(searchImplementation.getPathToImplClass());
        // An unknown class path gives an empty JSON object instead of column metadata.
        return implClass != null ? implClass.metadata() : new JSONObject();
    }

    @Override
    public SearchImplementation getSearchById(int id) throws Exception {
        return contractSearchableDao.get(id);
    }

    @Override
    public void updateSearch(SearchImplementation searchImplementation) throws Exception {
        contractSearchableDao.update(searchImplementation);
    }

    @Override
    public void updateSearchList(List<SearchImplementation> searchImplementationList) throws Exception {
        // Each record is saved with its own update call, in list order, and an exception stops the
        // loop at the failing record.
        for(SearchImplementation search : searchImplementationList) {
            contractSearchableDao.update(search);
        }
    }

    @Override
    public void deleteSearch(SearchImplementation searchImplementation) throws Exception {
        contractSearchableDao.delete(searchImplementation.getId());
    }

    @Override
    public void reloadCache() throws Exception {
        ContractSearchableClassesCache.getInstance().reloadSearchClasses();
    }
}
