/*
 * Models a plugin built from an XML descriptor. setDocument reads id, name and version from the
 * root element, indexes extension elements by their point attribute and uses reflection to create
 * the listener class named by the subclass. The interfaces that class implements directly become
 * the plugin's invokeable points, and one listener object serves all of them. The resource bundle
 * is attached separately after the document, and getName and getResourceString translate through
 * it. Managers read the extension map and the event point set to answer lookups across plugins.
 */
package ru.seltevo.bgbilling.kernel.plugin.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;

/**
 * Абстрактный базоваый класс плагина
 *
 */
public abstract class BGPluginBase
{
    private static Logger log = LogManager.getLogger();

    protected String id = null;
    protected String name = null;
    protected String version = null;
    /**
     * Kept so subclasses can query the descriptor after setDocument.
     */
    protected Document document = null;
    private ResourceBundle resourceBundle = null;

    //хранилище элементов точек расширения плагина
    private Map<String, BGPlugInElement> extensionMap = new HashMap<String, BGPlugInElement>();
    //хранилище инвокабельных точек плагина
    private Set<Class<?>> eventPointSet = new HashSet<>();
    //имплементация инвокабельных точек плагина
    private Object eventObject = null;

    public void setDocument(Document document) throws Exception
    {
        this.document = document;
        Element rootElement = document.getDocumentElement();
        id = rootElement.getAttribute("id");
        name = rootElement.getAttribute("name");
        version = rootElement.getAttribute("version");

        // Extensions with a blank or missing point are dropped. When two share the same point,
        // only the later one stays in the map.
        for (Element extension : XMLUtils.selectElements(document.getDocumentElement(), "/plugin/extension")) {
            BGPlugInElement plugInElement = new BGPlugInElement();
            String point = extension.getAttribute("point");

            plugInElement.setElement(extension);
            plugInElement.setPlugin(this);

            if (point != null && point.trim().length() > 0)
                extensionMap.put(point, plugInElement);
        }

        try {
            // getEventClassName may build its name from id, as the client subclass does, so id
            // must be read above before this call.
            Class<?> eventClass = Class.forName(getEventClassName());
            //получаем список инвокабельных точек, которые реализует плагин (по интерфейсам)
            Class<?>[] interfaces = eventClass.getInterfaces();
            //создаем инстанс класса обработчика событий
            eventObject = eventClass.newInstance();
            for (Class<?> point : interfaces) {
                eventPointSet.add(point);
                if (log.isDebugEnabled()) {
                    log.debug("plugin event class " + getEventClassName() + " listen point " + point.getCanonicalName());
                }
            }

        } catch (ClassNotFoundException e) {
            //если класса обработчика для плагина нет, то событий у него нет
            log.debug("not found plugin event class " + getEventClassName());
        } catch (Exception e) {
            throw new BGException("error plugin event class create instance", e);
        }
    }

    abstract protected String getEventClassName();

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return getResourceString(name);
    }

    public String getVersion() {
        return version;
    }

    /**
     * A leading "%" is stripped before the lookup. With no bundle or no such key, the key comes
     * back unchanged. Example: "%title" yields the bundle's "title" value, or "%title" itself if
     * that key is absent.
     */
    public String getResourceString(String key)
    {
        String str = null;
        if (resourceBundle != null) {
            try {
                if (key.startsWith("%"))
                    str = resourceBundle.getString(key.substring(1));
                else
                    str = resourceBundle.getString(key);
            } catch (Exception e) {
            }
        }
        if (str == null)
            str = key;
        return str;
    }

    Map<String, BGPlugInElement> getExtensionMap()
    {
        return extensionMap;
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    public Set<Class<?>> getEventPointSet() {
        return eventPointSet;
    }

    public Object getEventObject()
    {
        return eventObject;
    }

    /**
     * Returns null when the point is null or is not among the interfaces of the listener class.
     */
    public <T> T getInvokeablePoint(Class<T> point)
    {
        T ip = null;
        if (point != null && eventPointSet.contains(point)) {
            try {
                ip = point.cast(eventObject);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return ip;
    }
}
