/*
 * Server side of PlugincfgService, where each call builds a new PlugincfgDao on the current
 * connection. Reads go straight to the DAO. updatePlugin validates its input and stores the
 * config. It then changes the enabled flag depending on whether the plugin manager holds a plugin
 * with that id, and queues two change events.
 */
package ru.seltevo.bgbilling.kernel.admin.plugincfg.server;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PluginItem;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PlugincfgService;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.plugin.server.event.PluginConfigModifiedEvent;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PlugincfgService")
public class PlugincfgServiceImpl
    extends AbstractService
    implements PlugincfgService
{
    public PlugincfgServiceImpl()
    {
    }

    public List<PluginItem> getPlugins() throws Exception
    {
        return new PlugincfgDao(getConnection()).getPlugins();
    }

    public PluginItem getPlugin(int id) throws Exception
    {
        return new PlugincfgDao(getConnection()).getPlugin(id);
    }

    public void updatePlugin(PluginItem pluginItem) throws Exception
    {
        PlugincfgDao plugincfgDao = new PlugincfgDao(getConnection());

        int id = pluginItem.getId();
        boolean enabled = pluginItem.isEnabled();
        String config = pluginItem.getConfig();

        // Rejects an id of -1 or a null config before anything is written; for example, id 5 with
        // a null config throws and stores nothing.
        if( id == -1 || config == null )
            throw new BGIllegalArgumentException();

        plugincfgDao.updatePluginConfig(id, config);

        BGPluginServer plugin = BGPluginManagerServer.getManager().getPluginByUID(id);

        // Cases: a plugin held by the manager with enabled false has its flag cleared, and a
        // plugin not held with enabled true has it set. The other two combinations leave the
        // stored flag untouched.
        if( plugin != null )
        {
            if( enabled == false )
            {
                plugincfgDao.updateEnable(id, false);
            }
        }
        else
        {
            if( enabled == true )
            {
                plugincfgDao.updateEnable(id, true);
            }
        }

        // Both events go through publishAfterCommit, tagged with the plugin id and the calling
        // user.
        context.publishAfterCommit(new PluginConfigModifiedEvent(id, context.getUserId()));
        context.publishAfterCommit(new ModulesChangedEvent(context.getUserId()));
    }

}
