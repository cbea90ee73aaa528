/*
 * Client-side plugin that builds its listener class name from the plugin id and finds a table
 * element in its XML descriptor by matching the id attribute.
 */
package ru.seltevo.bgbilling.kernel.plugin.client;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.common.XMLUtils;

/**
 * Расширение базового класс плагина для клиентской части
 *
 */
public class BGPluginClient extends BGPluginBase
{
    protected String getEventClassName() {
        return id + ".client.PluginClientListener";
    }

    public Element getTable(String tableId) throws Exception
    {
        return XMLUtils.selectElement(document, "/plugin/tables/table[@id='" + tableId + "']");
    }
}
