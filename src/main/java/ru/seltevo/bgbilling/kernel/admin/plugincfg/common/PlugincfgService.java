/*
 * Web-service contract shared by client and server for listing plugins, fetching one plugin by id,
 * and saving a plugin's settings.
 */
package ru.seltevo.bgbilling.kernel.admin.plugincfg.common;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

@WebService
public interface PlugincfgService {
    List<PluginItem> getPlugins() throws Exception;

    PluginItem getPlugin(@WebParam(name = "id") int pluginId) throws Exception;

    void updatePlugin(@WebParam(name = "plugin") PluginItem pluginItem) throws Exception;
}
