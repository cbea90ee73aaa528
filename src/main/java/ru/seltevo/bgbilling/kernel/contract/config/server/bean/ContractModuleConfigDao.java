package ru.seltevo.bgbilling.kernel.contract.config.server.bean;

import java.sql.Connection;

/**
 * Конфигурация договора в модуле (таблица contract_module_config).
 */
public class ContractModuleConfigDao
    extends AbstractContractConfig
{
    /**
     * @param moduleId код модуля
     */
    public ContractModuleConfigDao( Connection con, int moduleId )
    {
        super( TABLE_CONTRACT_MODULE_CONFIG, con, moduleId );
    }
}
