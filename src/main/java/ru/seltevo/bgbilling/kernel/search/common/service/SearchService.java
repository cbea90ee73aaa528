package ru.seltevo.bgbilling.kernel.search.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.kernel.search.common.bean.SearchModule;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Модули поиска сущностей.
 */
@WebService
public interface SearchService
{
	@WebMethod
	void searchModuleUpdate( @WebParam(name = "searchModule") SearchModule searchModule )
		throws Exception;

	@WebMethod
	void searchModuleDelete( @WebParam(name = "searchModuleId") int searchModuleId )
		throws Exception;

	@WebMethod
	SearchResult<SearchModule> searchModules( @WebParam(name = "entityKey") String entityKey, @WebParam(name = "page") Page page )
		throws Exception;
}
