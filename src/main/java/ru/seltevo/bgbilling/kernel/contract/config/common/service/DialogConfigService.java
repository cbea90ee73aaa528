package ru.seltevo.bgbilling.kernel.contract.config.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;

/**
 * сервис, который обеспечивает работу с диалоговой конфигурацией
 */

@WebService
@XmlSeeAlso(KeyValue.class)
public interface DialogConfigService {
    
    /**
     * получение всех ключей конфигураций в виде списка пар <ключ,  значение>
     */
    @WebMethod
    List<KeyValue> dialogConfigList(@WebParam(name = "moduleId") int moduleId) throws Exception;

    /**
     * Получение конфигурации по идентификатору диалога
     *
     * @param moduleId - идентификатор модуля
     * @param key  идентификатор диалога
     * @param isDefault - является ли конфигурация базовой
     */
    @WebMethod
    String dialogConfigGet(@WebParam(name = "moduleId") int moduleId,
                           @WebParam(name = "key") String key
            , boolean isDefault) throws Exception;

    /**
     * Обновление конфигурации по идентификатору диалога
     *  @param moduleId - идентификатор модуля
     * @param key - идентификатор диалога
     *
     * @param config - новое значение конфигурации
     */
    @WebMethod
    void dialogConfigUpdate(@WebParam(name = "moduleId") int moduleId,
                            @WebParam(name = "key") String key,
                            @WebParam(name = "config") String config) throws Exception;

}
