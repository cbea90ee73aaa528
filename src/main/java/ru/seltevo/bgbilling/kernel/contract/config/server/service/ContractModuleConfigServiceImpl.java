/*
 * Serves a module's contract configuration over a web service: listing the module's configuration
 * keys and searching its per-contract configuration records. Each call opens a
 * ContractModuleConfigDao on the current connection, bound to the given module id, and closes it
 * afterwards.
 */
package ru.seltevo.bgbilling.kernel.contract.config.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.bgbilling.kernel.contract.config.common.service.ContractModuleConfigService;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Реализация сервисной части получения списка записей по конфигурационной таблице модуля.
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.config.common.service.ContractModuleConfigService")
public class ContractModuleConfigServiceImpl
    extends AbstractService
    implements ContractModuleConfigService
{

    @Override
    public List<String> getKeyList(int moduleId)
        throws Exception
    {
        List<String> configList;

        // Try-with-resources closes the DAO whether getKeyList returns or throws.
        try (ContractModuleConfigDao configDao = new ContractModuleConfigDao(getConnection(), moduleId))
        {
            configList = configDao.getKeyList();
        }

        return configList;
    }

    @Override
    public SearchResult<ContractModuleConfig> searchContractModuleConfig(int moduleId, String contractTitle, List<String> keys, String[] sort, Page page)
        throws Exception
    {
        // The result object carries the requested page and sort order into the DAO, and the DAO
        // fills it in place, so the same object is returned.
        final SearchResult<ContractModuleConfig> searchResult = new SearchResult<>(page, sort);

        ContractModuleConfigDao configDao = new ContractModuleConfigDao(getConnection(), moduleId);
        // Only the records whose contract title and keys match the given filters are put into the
        // result.
        configDao.searchContractModuleConfig(searchResult, contractTitle, keys);
        configDao.close();

        return searchResult;
    }

}
