/*
 * Builds a JSON catalogue of web actions and their operations for every loaded module and plugin.
 * getActionOperations walks the module cache and then the plugin manager, and for each entry scans
 * the ".action.web" subpackage of its server package through doPackageClasses. The result has the
 * shape {modules:[{name, actions}], plugins:[{name, actions}]}, where each action holds its name,
 * title and an operations list.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.Utils;

public class WebUtils
{
	public static JSONObject getActionOperations()
	{
		JSONObject json = new JSONObject();
		JSONArray modules = new JSONArray();
		json.put("modules", modules);
		for (BGModule module : ModuleCache.getInstance().getModulesList())
		{
			JSONObject moduleJson = new JSONObject();
			moduleJson.put("name", module.getName());
			JSONArray moduleActions = new JSONArray();
			moduleJson.put("actions", moduleActions);
			modules.put(moduleJson);
			doPackageClasses(module.getInstalledModule().getPackageServer() + ".action.web", moduleActions);
		}
		JSONArray plugins = new JSONArray();
		json.put("plugins", plugins);
		for (Map.Entry<String, BGPluginServer> entry : BGPluginManagerServer.getManager().getPluginsMap().entrySet())
		{
			JSONObject pluginJson = new JSONObject();
			pluginJson.put("name", entry.getKey());
			JSONArray pluginActions = new JSONArray();
			pluginJson.put("actions", pluginActions);
			plugins.put(pluginJson);
			doPackageClasses(entry.getValue().getPackServer() + ".action.web", pluginActions);
		}
		return json;
	}

	/**
	 * Adds an entry only for classes that carry WebAction. Within such a class, only public
	 * methods that carry WebOperation become operations; getMethods also returns inherited public
	 * ones.
	 */
	private static void doPackageClasses(String packageName, JSONArray actions)
	{
		for (Class<?> clazz : Utils.getClassList(packageName))
		{
			if (clazz.isAnnotationPresent(WebAction.class))
			{
				WebAction webAction = clazz.getAnnotation(WebAction.class);
				try
				{
					// A class that is not an AbstractAction subclass throws here before anything
					// is appended, so it is logged and skipped.
					Class<? extends AbstractAction> abstractActionClass = clazz.asSubclass(AbstractAction.class);
					JSONObject action = new JSONObject();
					// Drops the first six characters of the simple name; for example,
					// ActionContract gives "Contract". A name shorter than six characters throws,
					// and that class is logged and skipped without being added.
					action.put("action", clazz.getSimpleName().substring(6));
					action.put("title", webAction.title());
					JSONArray actionOperations = new JSONArray();
					action.put("operations", actionOperations);
					actions.put(action);
					for (Method method : abstractActionClass.getMethods())
					{
						if (method.isAnnotationPresent(WebOperation.class))
						{
							WebOperation webOperation = method.getAnnotation(WebOperation.class);
							JSONObject operation = new JSONObject();
							operation.put("operation", method.getName());
							operation.put("title", webOperation.title());
							actionOperations.put(operation);
						}
					}
				}
				catch (Exception ex)
				{
					BGLogger.error(ex);
				}
			}
		}
	}
}
