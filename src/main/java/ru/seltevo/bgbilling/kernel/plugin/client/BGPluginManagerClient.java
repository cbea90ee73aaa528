/*
 * Holds two plugin maps: a static map of every plugin descriptor on the classpath, loaded once by
 * init, and a per-instance ordered map of the plugins the server reports as enabled.
 * setPluginsOnServer rebuilds the enabled set from the server's list, so init must run first,
 * because that method and enablePlugin read allPluginsMap. The extension and invokeable lookups
 * inherited from the base class read the enabled map. Init and destroy points are the exception
 * and reach every loaded plugin. Each change to the enabled set empties both lookup caches, so
 * results are rebuilt on the next call.
 */
package ru.seltevo.bgbilling.kernel.plugin.client;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnDestroyClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnInitClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginManagerBase;
import ru.seltevo.common.XMLUtils;

/**
 * Реализация менеджера плагинов для клиентской части
 *
 */
public class BGPluginManagerClient extends BGPluginManagerBase {





    /**
     * Insertion order follows the server's list, so extensions and invokeables are gathered in
     * that order.
     */
    private Map<String, BGPluginClient> enabledPluginsMap = new LinkedHashMap<>();
    private static Map<String, BGPluginClient> allPluginsMap;

    /**
     * Ids missing from allPluginsMap are reported on stdout and in a modal dialog, then skipped,
     * and the rest keep the server order. Example: a list [a, b] where only b's jar is present
     * gives one warning and an enabled map holding only b.
     */
    public  void setPluginsOnServer(Iterable<String> pluginsOnServer){
        synchronized (enabledPluginsMap){
            enabledPluginsMap.clear();
            cacheInvokeablePoints.clear();
            cacheExtensionPoints.clear();
            for(String pluginId : pluginsOnServer){
                if(allPluginsMap.containsKey(pluginId)){
                    enablePlugin(pluginId);
                } else {
                    System.out.println("WARNING: Внимание! Плагин "+pluginId+" включен в сервере, но его jar отсутствует в клиенте!");
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),"WARNING: Внимание! Плагин "+pluginId+" включен в сервере, но его jar отсутствует в клиенте!");
                }
            }
        }

    }

    /**
     * Clears both caches, so later lookups include this plugin.
     */
    public  void enablePlugin(String pluginId){
        enabledPluginsMap.put(pluginId, allPluginsMap.get(pluginId));
        cacheInvokeablePoints.clear();
        cacheExtensionPoints.clear();
    }
    /**
     * Clears both caches, so later lookups no longer include the removed plugin.
     */
    public  void disablePlugin(String pluginId){
        enabledPluginsMap.remove(pluginId);
        cacheInvokeablePoints.clear();
        cacheExtensionPoints.clear();
    }


    /**
     * Lazily creates the shared instance kept in the base class field and casts it back to the
     * client type.
     */
    public final static BGPluginManagerClient getManager()
    {
        if (ourInstance == null)
            ourInstance = new BGPluginManagerClient();
        return (BGPluginManagerClient)ourInstance;
    }

    public static void init() throws BGException
    {
        // Loads only once, and later calls return without reading the classpath again.
        if(allPluginsMap == null) {
            allPluginsMap = new HashMap<String, BGPluginClient>();
            for (URL pluginUrl : getPlugins()) {
                try {
                    BGPluginClient plugin = new BGPluginClient();
                    InputStream inputStream = pluginUrl.openStream();
                    if (inputStream != null)
                        plugin.setDocument(XMLUtils.parseDocument(new InputSource(inputStream)));

                    // The bundle base name is the plugin id plus ".plugin", so each plugin's
                    // resources live under its id. A missing bundle makes getBundle throw, which
                    // aborts the whole load as a BGException.
                    plugin.setResourceBundle(ResourceBundle.getBundle(plugin.getId() + ".plugin"));
                    allPluginsMap.put(plugin.getId(), plugin);
                } catch (Exception ex) {
                    throw new BGException("error plugin " + pluginUrl.toString() + " load", ex);
                }
            }
        }
    }

    @Override
    public <T> Collection<BGPluginClient> getPluginsForInvokeablePoints(Class<T> point) {
        // Init and destroy callbacks go to every loaded plugin, enabled or not.
        if (point == OnInitClient.class || point == OnDestroyClient.class) {
            return allPluginsMap.values();
        }
        return enabledPluginsMap.values();
    }

    @Override
    public BGPluginClient getPlugin(String id)
    {
        return enabledPluginsMap.get(id);
    }

    @Override
    public Map<String, BGPluginClient> getPluginsMap() {
        // Returns the live map, not a copy.
        return enabledPluginsMap;
    }
}
