/*
 * Describes every plugin held by the server plugin manager as a plugin element with its id, UID,
 * and name as title.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.ActionBase;

import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;

public class ActionPlugins
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        Element plugins = createElement(rootNode, "plugins");
        // Only the map values are used, and element order follows the map's iteration order.
        for( Map.Entry<String, BGPluginServer> entry : BGPluginManagerServer.getManager().getPluginsMap().entrySet())
        {
            BGPluginServer plugin = entry.getValue();
            Element pluginEl = createElement(plugins, "plugin");
            pluginEl.setAttribute( "id", plugin.getId());
            // The UID goes through String.valueOf because setAttribute takes strings.
            pluginEl.setAttribute( "uid", String.valueOf(plugin.getPluginUID()));
            pluginEl.setAttribute( "title", plugin.getName());
        }
    }
}
