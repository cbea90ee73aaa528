/*
 * Builds an XML list of event types for a selection control. It reads the globalScript request
 * flag and opens a server context over the action's connection. It asks the event script service
 * for the event types in the chosen mode and writes one list item per type. Any failure inside the
 * context is rethrown wrapped in a BGException.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceFactory;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * List for select event type
 */
public class ActionEventTypeList extends ActionBase {

	@Override
    public void doAction() throws Exception {
		
		boolean globalScript = getBooleanParameter("globalScript", false);
		// 0 - global scripts, 1 - contract scripts
		int mode = globalScript ? 0 : 1;

        // The context is opened with try-with-resources, so it is closed once the list is written,
        // even when the service call throws.
        try (ServerContext context = new ServerContext(setup, ConnectionSet.newInstance(setup, con, false), mid, userId))
        {
            final EventScriptService eventScriptService = ServiceFactory.newService(context, EventScriptService.class, mid);

            Element list = createElement(rootNode, "list");
            for (EventType et : eventScriptService.getEventTypeList(mode, false))
                addListItem(list, et.getModuleId()+"_"+et.getEventId(), et.getTitle());
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
	}

}
