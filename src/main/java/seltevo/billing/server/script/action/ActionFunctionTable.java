/*
 * Renders the functions of one script as an XML table. Each row carries the function id, its
 * title, and a "; "-separated list of its event type titles. Functions come from FunctionManager
 * for the script_id parameter. Their stored event type ids are resolved through EventTypeManager,
 * and each title gets a plugin or module prefix depending on the owning module id.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.server.bean.EventTypeManager;
import ru.seltevo.common.Utils;

public class ActionFunctionTable extends ActionBase {

	public ActionFunctionTable() {
		super();
	}

	@Override
	public void doAction() throws Exception {
		
		int scriptID = getIntParameter("script_id", -1);
		
		// A missing script_id defaults to -1 and passes this check; only values below -1 are
		// rejected.
		if(scriptID < -1)
			throw new BGIllegalArgumentException();
		
		EventTypeManager etm = new EventTypeManager(con);
		List<EventType> eventTypesList;
		
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		
		Element row;
		FunctionManager fm = new FunctionManager(con);

		for (Function f : fm.getScriptFunctions(scriptID)) {
			
			row = createElement(data, "row");

			StringBuffer eventTypes = new StringBuffer(100);
			// The function's moduleId_eventId strings are turned into one string by Utils.toString
			// and resolved to EventType beans for this row.
			eventTypesList = etm.getEventTypeList(Utils.toString(f.getEventTypeIdList()));

			for (EventType et : eventTypesList) {
				
				// The separator goes only between titles, so a single event type produces no "; ".
				if (eventTypes.length() != 0)
					eventTypes.append("; ");
				
				String title = et.getTitle();
				String moduleID = et.getModuleId();
				
				// Module id "0" adds no prefix. An id starting with "p", such as "p7", names
				// plugin UID 7. Any other id is parsed as a module id.
				if (!moduleID.equals("0")) {
					if (moduleID.startsWith("p")) {
						int pluginUid = Utils.parseInt(moduleID.substring(1));
						BGPluginServer plugin = BGPluginManagerServer.getManager().getPluginByUID(pluginUid);
						// If no plugin has that UID, the title is used without a prefix.
						if (plugin != null)
							title = "Плагин " + plugin.getName() + " => " + title;
					} else {
						// A module id missing from the cache maps to an empty prefix, so only the
						// event title is appended.
						title = ModuleCache.getInstance().optModule(Utils.parseInt(moduleID))
								.map(module -> "Модуль " + module.getTitle() + " => ").orElse("") + title;
					}
				}
				eventTypes.append(title);
			}
			row.setAttribute("id", String.valueOf(f.getId()));
			row.setAttribute("title", f.getTitle());
			row.setAttribute("event_type", eventTypes.toString());
		}
	}
}
