/*
 * Serves the SearchService contract as a JAX-WS web service endpoint. searchModules answers every
 * entity key with a result holding a single module whose id is 1 and whose title and class text
 * embed the key, and it never reads the page argument.
 */
package ru.seltevo.bgbilling.kernel.search.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.search.common.bean.SearchModule;
import ru.seltevo.bgbilling.kernel.search.common.service.SearchService;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.search.common.service.SearchService")
public class SearchServiceImpl extends AbstractService implements SearchService {

    @Override
    public void searchModuleUpdate(SearchModule searchModule) throws Exception {

    }

    @Override
    public void searchModuleDelete(int searchModuleId) throws Exception {

    }

    @Override
    public SearchResult<SearchModule> searchModules(String entityKey, Page page) throws Exception {

        SearchModule searchModule = new SearchModule();
        searchModule.setId(1);
        // Example: entityKey "abc" gives the title "Тест abc" and the class text "Класс abc", and
        // a null key gives "Тест null".
        searchModule.setTitle("Тест " + entityKey);
        searchModule.setClassImpl("Класс " + entityKey);
        SearchResult<SearchModule> searchResult = new SearchResult<>();
        searchResult.getList().add(searchModule);
        return searchResult;
    }
}
