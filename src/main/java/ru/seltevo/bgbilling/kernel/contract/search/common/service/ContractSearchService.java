package ru.seltevo.bgbilling.kernel.contract.search.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import jakarta.xml.ws.Holder;

import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.xml.XmlAdapters;

@WebService
public interface ContractSearchService {


    /**
     * return all implementation of contracts search (At set enable value depending  is it chosen for current server,
     * if enable- true choose for current server,if enable - false don't choose)
     */
    @WebMethod
    List<SearchImplementation> getSearches() throws Exception;

    /**
     * return list of selected implementation of contract searches
     */
    @WebMethod
    List<SearchImplementation> getSelectedSearches() throws Exception;

    /**
     * return all implementation of contracts search that can be used for search data
     */
    @WebMethod
    List<SearchImplementation> getValidadedSearches(@WebParam(name = "searchData") String searchData) throws Exception;

    /**
     * return true if search implementation can be used for search data
     */
    @WebMethod
    boolean check(
            @WebParam(name = "searchImplementation") SearchImplementation searchImplementation,
            @WebParam(name = "searchData") String searchData
    ) throws Exception;

    /**
     * return search result from search implementation
     */
    @WebMethod
    @XmlJavaTypeAdapter(type = JSONObject.class, value = XmlAdapters.JSONAdapter.class)
    List<JSONObject> search(
            @WebParam(name = "searchImplementation") SearchImplementation searchImplementation,
            @WebParam(name = "searchData") String searchData,
            @WebParam(name = "typeContract") int typeContract,
            @WebParam(name = "showSubContracts") boolean showSubContracts,
            @WebParam(name = "showClosed") boolean showClosed,
            @WebParam(name = "showHidden") boolean showHidden,
            @WebParam(name = "pageHolder", mode = WebParam.Mode.INOUT) Holder<Page> tmpPageHolder
    ) throws Exception;

    /**
     * Returns the implementation's metadata, the JSON that describes result columns and layout.
     */
    @WebMethod
    @XmlJavaTypeAdapter(type = JSONObject.class, value = XmlAdapters.JSONAdapter.class)
    JSONObject getTitles(@WebParam(name = "searchImplementation") SearchImplementation searchImplementation) throws Exception;

    /**
     * Looks up one stored implementation by its database id.
     */
    @WebMethod
    SearchImplementation getSearchById(@WebParam(name = "id") int id) throws Exception;

    @WebMethod
    void updateSearch(@WebParam(name = "searchImplementation") SearchImplementation searchImplementation) throws Exception;

    /**
     * Applies updateSearch semantics to every element of the list.
     */
    @WebMethod
    void updateSearchList(@WebParam(name = "searchImplementationList") List<SearchImplementation> searchImplementationList) throws Exception;

    @WebMethod
    void deleteSearch(@WebParam(name = "searchImplementation") SearchImplementation searchImplementation) throws Exception;

    /**
     * Rebuilds the in-memory set of available implementations.
     */
    @WebMethod
    void reloadCache() throws Exception;

}
