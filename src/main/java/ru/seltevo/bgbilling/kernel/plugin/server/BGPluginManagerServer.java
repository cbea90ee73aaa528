/*
 * Rebuilds the server-side plugin set from the database each time init runs, including after a
 * PluginConfigModifiedEvent. init first sends the destroy callback to the current plugins and then
 * reads the enabled plugin rows with their settings. It then loads the descriptors found on the
 * classpath, keeps only those with a row and orders them by the plugins.order setting. Finally it
 * sends the init callback to the new set. Plugins are reachable by string id through pluginsMap
 * and by numeric id through pluginsUIDMap, and all loaded plugins take part in every invokeable
 * point.
 */
package ru.seltevo.bgbilling.kernel.plugin.server;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginManagerBase;
import ru.seltevo.bgbilling.kernel.plugin.server.event.PluginConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnDestroyServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnInitServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Реализация менеджера плагинов для серверной части
 *
 */

public class BGPluginManagerServer extends BGPluginManagerBase {
    private BGLogger logger = new BGLogger(this);

    static {
        try {
            EventProcessor.getInstance().addListener(
                    new EventListener<PluginConfigModifiedEvent>() {
                        @Override
                        public void notify(PluginConfigModifiedEvent e, EventListenerContext ctx)
                                throws BGException
                        {
                            BGPluginManagerServer.getManager().init(ctx.getConnection(), ctx.getApplicationName());
                        }
                    }, PluginConfigModifiedEvent.class);
        }
        catch (BGException ex) {
            BGLogger.error(ex);
        }
    }

    /**
     * Replaced as a whole at the end of init rather than cleared, so until then lookups by id
     * still see the previous plugins.
     */
    private Map<String, BGPluginServer> pluginsMap = new LinkedHashMap<>();
    /**
     * Cleared at the start of init and refilled during loading, unlike pluginsMap.
     */
    private Map<Integer, BGPluginServer> pluginsUIDMap = new HashMap<Integer, BGPluginServer>();

    public void init(Connection con, String applicationName) throws BGException {
        logger.getLogger().info("Plugins init...");

        // Runs against the old pluginsMap before any state is reset, and bypasses the cache.
        for (OnDestroyServer p : getManager().getInvokeables(OnDestroyServer.class, false)) {
            p.onDestroyServer(applicationName);
        }

        pluginsUIDMap.clear();
        cacheInvokeablePoints.clear();
        cacheExtensionPoints.clear();
        // Keyed by the name column, which is matched against descriptor ids below. The value holds
        // the numeric id, pack_server and the joined config text, which is null when no config row
        // exists.
        Map<String, String[]> pluginsDataMap = new HashMap<>();

        //загрузка из базы информации о плагинах
        String query = "SELECT name, id, pack_server, plugin_config.config FROM installed_modules LEFT JOIN plugin_config ON plugin_config.pid=installed_modules.id WHERE type='plugin' AND enabled=1";
        try(
                PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();)
        {
            while (rs.next()) {
                String[] data = new String[3];
                data[0] = rs.getString(2);
                data[1] = rs.getString(3);
                data[2] = rs.getString(4);
                pluginsDataMap.put(rs.getString(1), data);
            }
        }
        catch (Exception e) {
            // A database failure ends init after the destroy callbacks have run, leaving
            // pluginsMap unchanged and pluginsUIDMap and both caches empty.
            throw new BGException("error plugin load", e);
        }

        Map<String, BGPluginServer> pluginsMapTemp = new HashMap<>();
        //загрузка плагинов
        for (URL pluginUrl : getPlugins()) {
            try {
                if (logger.getLogger().isDebugEnabled())
                    logger.getLogger().debug("pluginUrl = " + pluginUrl);

                BGPluginServer plugin = new BGPluginServer();
                InputStream inputStream = pluginUrl.openStream();
                if (inputStream != null) {
                    plugin.setDocument(XMLUtils.parseDocument(new InputSource(inputStream)));
                    if (logger.getLogger().isDebugEnabled())
                        logger.getLogger().debug("plugin.getId() = {}", plugin.getId());
                }

                // As on the client, a missing bundle throws and aborts the load for every plugin.
                plugin.setResourceBundle(ResourceBundle.getBundle(plugin.getId() + ".plugin"));

                String[] data;
                if (pluginsDataMap.containsKey(plugin.getId())) {
                    data = pluginsDataMap.get(plugin.getId());
                    if (logger.getLogger().isDebugEnabled()){
                        logger.getLogger().debug("data = {} / {}", data[0], data[1]);
                    }
                    // The id column must parse as an int, otherwise the load fails with a
                    // BGException naming this descriptor.
                    plugin.setPluginUID(Integer.parseInt(data[0]));
                    plugin.setPackServer(data[1]);
                    if(data[2] != null) {
                        // The config text is split on CRLF line breaks into the plugin's settings.
                        plugin.setSetup(new Preferences(data[2], "\r\n"));
                    }

                } else{
                    // Descriptors without an enabled database row are skipped entirely, so they
                    // appear in neither map.
                    continue;
                }

                // pluginsMapTemp is a HashMap, so its iteration order is not the discovery order
                // of getPlugins.
                pluginsMapTemp.put(plugin.getId(), plugin);
                pluginsUIDMap.put(plugin.getPluginUID(), plugin);
                if (logger.getLogger().isDebugEnabled()) {
                    logger.getLogger().debug("plugin " + plugin.getId() + " load");
                }
            }
            catch (Exception ex) {
                throw new BGException("error plugin " + pluginUrl.toString() + " load", ex);
            }
        }

        Map<String, BGPluginServer> sortedPluginsMap = new LinkedHashMap<>();
        try {
            // A comma list of short names, e.g. "crm, helpdesk" puts
            // ru.seltevo.bgbilling.plugins.crm first, then helpdesk; unknown names are ignored.
            String pluginsOrderConf = Setup.getSetup().get("plugins.order");
            if(Utils.notBlankString(pluginsOrderConf)){
                String[] plugins = pluginsOrderConf.split(",");
                for(String plugin: plugins){
                    String pluginId = "ru.seltevo.bgbilling.plugins."+plugin.trim();
                    // Matches are removed from the temporary map, so the putAll below adds only
                    // plugins the setting does not name. A name repeated in the setting takes
                    // effect only the first time.
                    BGPluginServer pluginServer = pluginsMapTemp.get(pluginId);
                    if(pluginServer != null){
                        pluginsMapTemp.remove(pluginId);
                        sortedPluginsMap.put(pluginId,pluginServer);
                    }
                }
            }
        } catch (Exception ex){
            // A failure while ordering is logged and does not stop init, and plugins not yet moved
            // are still appended below.
            BGLogger.error(ex);
        }
        // Plugins not named in the setting follow in HashMap iteration order.
        sortedPluginsMap.putAll(pluginsMapTemp);
        pluginsMap = sortedPluginsMap;

        // Uses the new pluginsMap, so only plugins loaded in this pass receive the init callback.
        for (OnInitServer p : getManager().getInvokeables(OnInitServer.class, false)) {
            p.onInitServer(applicationName);
        }

    }

    /**
     * Lazily creates the shared instance held in the base class field. The static listener reaches
     * the manager through this method.
     */
    public final static BGPluginManagerServer getManager() {
        if (ourInstance == null) {
            ourInstance = new BGPluginManagerServer();
        }
        return (BGPluginManagerServer) ourInstance;
    }

    @Override
    public BGPluginServer getPlugin(String id) {
        return pluginsMap.get(id);
    }

    public BGPluginServer getPluginByUID(int uid) {
        return pluginsUIDMap.get(uid);
    }

    public Optional<BGPluginServer> optPluginByUID(int uid) {
        return Optional.ofNullable(pluginsUIDMap.get(uid));
    }

    @Override
    public Map<String, BGPluginServer> getPluginsMap() {
        return pluginsMap;
    }

    @Override
    public <T> Collection<BGPluginServer> getPluginsForInvokeablePoints(Class<T> point) {
        // Every loaded server plugin is a candidate for each point, and the base class then
        // filters by the interfaces its listener implements.
        return pluginsMap.values();
    }
}
