package ru.seltevo.bgbilling.kernel.contract.config.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Web Сервис для для получения списка ключей конфигурации договров  SearchResult с дополнительной информацией
 *
 */
@WebService
@XmlSeeAlso({ContractModuleConfig.class})
public interface ContractModuleConfigService {
    /**
     *  Возвращает ключи, содержащиеся в конфигурации договоров для модулей
     *
     */
    @WebMethod
    List<String> getKeyList(@WebParam(name = "moduleId") int moduleId) throws Exception;
    
    /**
     * Возвращает SearchResult с дополнительной информацией
     *
     * @param contractTitle  Необходимо передать номер договора
     */
    @WebMethod
    SearchResult<ContractModuleConfig> searchContractModuleConfig(@WebParam(name = "moduleId") int moduleId,
                                                                  @WebParam(name = "contractTitle") String contractTitle,
                                                                  @WebParam(name = "keys") List<String> keys,
                                                                  @WebParam(name = "sort") String[] sort,
                                                                  @WebParam(name = "page") Page page) throws Exception;
}
