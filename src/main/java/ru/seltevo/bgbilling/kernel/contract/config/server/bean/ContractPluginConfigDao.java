package ru.seltevo.bgbilling.kernel.contract.config.server.bean;

import java.sql.Connection;

/**
 * Конфигурация договора в плагине (таблица contract_plugin_config).
 */
public class ContractPluginConfigDao
    extends AbstractContractConfig
{
    /**
     * @param pluginId код плагина
     */
    public ContractPluginConfigDao( Connection con, int pluginId )
    {
        super( TABLE_CONTRACT_PLUGIN_CONFIG, con, pluginId );
    }
}
