/*
 * Holds the plugin lookup logic shared by the client and server managers: a static singleton slot
 * filled by a subclass's getManager, discovery of plugin descriptors on the classpath, and cached
 * queries for extension elements and invokeable listener objects. Subclasses decide which plugins
 * take part through getPluginsMap and getPluginsForInvokeablePoints. They must clear both caches
 * whenever that set changes, since the queries here never invalidate them. Each call chooses
 * whether to use the cache.
 */
package ru.seltevo.bgbilling.kernel.plugin.common;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Менеджер плагинов
 *
 */
public abstract class BGPluginManagerBase {
    //единственный экземпляр класса
    protected static BGPluginManagerBase ourInstance = null;
    //кэш точек вызова для расширения типов
    protected Map<Class<?>, Collection<?>> cacheInvokeablePoints = new HashMap<>();
    //кэш точек расширения и их элементов
    protected Map<String, List<BGPlugInElement>> cacheExtensionPoints = new HashMap<String, List<BGPlugInElement>>();

    /**
     * Returns null until a subclass's getManager has created the instance.
     */
    public static BGPluginManagerBase getManager() {
        return ourInstance;
    }

    // /ru/seltevo/bgbilling/plugins/*/plugin.xml
    protected final static List<URL> getPlugins() throws BGException {
        // Each name in the fixed list maps to a plugin.xml under its own package folder. Names
        // whose resource is not on the classpath are skipped, and the result keeps the list order.
        LinkedList<URL> result = new LinkedList<URL>();
        try {
            String packagePrefix = "/ru/seltevo/bgbilling/plugins/";
            String[] pluginNames = new String[]{"assistant", "bonus", "botmanager", "cashcheck", "cladr", "crm", "dispatch", "documents", "edo", "fias", "fio", "helpdesk", "im", "message4user", "monitoring", "news", "organizer", "packer", "notification", "sbpilot", "shop", "sqleditor", "gar"};
            for (String pluginName : pluginNames) {
                URL url = BGPluginManagerBase.class.getResource(packagePrefix + pluginName + "/plugin.xml");
                if (url != null) result.add(url);
            }

            return result;
        } catch (Exception e) {
            throw new BGException("error find and load plugins", e);
        }
    }

    /**
     * Получить элементы точки расширения
     *
     * @param point     точка расширения
     * @param cacheable кэшируемое значение
     */
    public List<BGPlugInElement> getExtensions(String point, boolean cacheable) {
        List<BGPlugInElement> list = null;
        // A non-cacheable call still rebuilds the list but neither reads nor stores the cache.
        if (cacheable) list = cacheExtensionPoints.get(point);
        if (list == null) {
            list = new ArrayList<BGPlugInElement>();
            // Iterates in the map's own order, so the result follows the subclass's plugin order,
            // with at most one element per plugin.
            for (BGPluginBase plugin : getPluginsMap().values()) {
                BGPlugInElement extension = plugin.getExtensionMap().get(point);
                if (extension != null) list.add(extension);
            }

            // The stored list is the same instance returned to callers, so a caller's changes to
            // it show up in later cached results.
            if (cacheable) cacheExtensionPoints.put(point, list);
        }
        return list;
    }

    /**
     * Получить элемент точки расширения от указанного плагина
     *
     * @param pluginId идентификатор плагина
     * @param point    точка расширения
     */
    public BGPlugInElement getExtension(String pluginId, String point) {
        BGPlugInElement bgPlugInElement = null;
        // Goes through getPluginsMap, so on the client a plugin that is loaded but not enabled
        // yields null.
        BGPluginBase plugin = getPluginsMap().get(pluginId);
        if (plugin != null) {
            bgPlugInElement = plugin.getExtensionMap().get(point);
        }
        return bgPlugInElement;
    }

    /**
     * Получить имеющиеся плагины
     *
     */
    abstract public Map<String, ? extends BGPluginBase> getPluginsMap();


    public abstract BGPluginBase getPlugin(String id);

    /**
     * Получить плагины для определённой вызываемой точки
     *
     * @param point класс вызываемой точки
     */
    public abstract <T> Collection<? extends BGPluginBase> getPluginsForInvokeablePoints(Class<T> point);

    /**
     * Получить специфичные вызываемые точки
     *
     * @param point     класс вызываемой точки
     * @param cacheable кэшируемое значение
     */
    public <T> Collection<T> getInvokeables(Class<T> point, boolean cacheable) {
        // Cached collections are keyed by the point class, and an empty result is cached as well.
        Collection<T> ip = null;
        if (cacheable) {
            ip = (Collection<T>) cacheInvokeablePoints.get(point);
        }
        if (ip == null) {
            ip = new ArrayList<T>();
            for (BGPluginBase plugin : getPluginsForInvokeablePoints(point)) {
                // Only plugins whose listener class directly implements the point contribute. Each
                // gives its single listener object, cast to the point type.
                if (plugin.getEventPointSet().contains(point)) {
                    try {
                        ip.add(point.cast(plugin.getEventObject()));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            if (cacheable) cacheInvokeablePoints.put(point, ip);
        }
        return ip;
    }
}
