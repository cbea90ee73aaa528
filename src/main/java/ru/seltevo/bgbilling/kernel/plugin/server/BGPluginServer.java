package ru.seltevo.bgbilling.kernel.plugin.server;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.common.Preferences;

/**
 * Расширение базового класса плагина для серверной части
 *
 */
public class BGPluginServer extends BGPluginBase
{
    /**
     * Код плагина в таблице installed_modules.
     */
    private int pluginUID = 0;
    /**
     * Серверный пакет плагина (installed_modules.pack_server).
     */
    private String packServer = null;
    /**
     * Конфигурация плагина (plugin_config.config); пустая, если записи нет.
     */
    private Preferences setup = new Preferences();

    /**
     * Класс обработчика инвокабельных точек ищется по этому имени при установке документа.
     */
    protected String getEventClassName() {
        return id + ".server.PluginServerListener";
    }

    public int getPluginUID() {
        return pluginUID;
    }

    public void setPluginUID(int pluginUID) {
        this.pluginUID = pluginUID;
    }

    public String getPackServer() {
        return packServer;
    }

    public void setPackServer(String packServer) {
        this.packServer = packServer;
    }

    public Preferences getSetup() {
        return setup;
    }

    public void setSetup(Preferences setup) {
        this.setup = setup;
    }
}
