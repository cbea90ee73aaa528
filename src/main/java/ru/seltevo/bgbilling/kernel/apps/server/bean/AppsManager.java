/*
 * Runs an app request by loading an action class, found by naming convention, inside a module's or
 * plugin's server package. doModuleAction and doPluginAction resolve that package. doExecute then
 * builds an AppsContext over this manager's connection, calls the operation named by the
 * "operation" request parameter, and on success stores the action's results in the shared data map
 * under the action name. Failures of the operation call are reported through the request attribute
 * "error" and are not thrown.
 */
package ru.seltevo.bgbilling.kernel.apps.server.bean;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstarctDaoConstant;

public class AppsManager extends AbstarctDaoConstant implements AutoCloseable {

	protected final Connection con;
	protected final int userId;

	/**
	 * The connection is only handed on to actions, and close() does nothing, so the caller still
	 * owns the connection and must close it.
	 */
	public AppsManager(Connection con, int userId) {
		this.con = con;
		this.userId = userId;
		
	}

	public void doModuleAction(String module, int moduleId, String action, int contractId, HttpServletRequest request, Map<String, Object> dataMap,
			Map<String, String> requestParamsMap) throws BGException {
		BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);

		// An unknown id or a name mismatch throws BGMessageException, while a null action is
		// skipped without error.
		if (bgModule != null && bgModule.getName().equals(module)) {
			if (bgModule != null && action != null) {
				doExecute(bgModule.getInstalledModule().getPackageServer(), action, contractId, request, dataMap, requestParamsMap);
			}
		} else {
			throw new BGMessageException("Не верно указан модуль: " + moduleId);
		}
	}

	public void doPluginAction(String pluginId, String action, int contractId, HttpServletRequest request, Map<String, Object> dataMap,
			Map<String, String> requestParamsMap) throws BGException {

		BGPluginServer bgPluginServer = BGPluginManagerServer.getManager().getPlugin(pluginId);

		if (bgPluginServer != null && action != null) {
			doExecute(bgPluginServer.getPackServer(), action, contractId, request, dataMap, requestParamsMap);
		}
	}

	private void doExecute(String serverPackage, String action, int contractId, HttpServletRequest request, Map<String, Object> dataMap,
			Map<String, String> requestParamsMap) {
		// For package "a.b" and action "balance" this gives "a.b.action.apps.ActionBalance"; an
		// empty action throws StringIndexOutOfBoundsException here, before the try, so it reaches
		// the caller.
		String actionClassName = serverPackage + ".action.apps.Action" + action.substring(0, 1).toUpperCase() + action.substring(1);

		try {
			Class<?> actionClass = Class.forName(actionClassName);

			if (AppsAbstractAction.class.isAssignableFrom(actionClass)) {
				AppsContext appsContext = new AppsContext(contractId, request, dataMap, con, requestParamsMap);
				AppsAbstractAction appsAbstractAction = (AppsAbstractAction) actionClass.newInstance();
				appsAbstractAction.setContext(appsContext);
				try {
					
					String operation = request.getParameter("operation");
					if (Utils.isBlankString(operation)) {
						operation = "execute";
					}
					
					// getMethod finds only public no-argument methods, inherited ones included, so
					// isActionOperation is needed to reject names such as getParameter or
					// toString.
					Method method = appsAbstractAction.getClass().getMethod(operation);
					if (!isActionOperation(method)) {
						throw new NoSuchMethodException(operation);
					}
					method.invoke(appsAbstractAction);
					
					// Results are published only after the operation returns normally; after any
					// failure the action name gets no entry in dataMap.
					appsAbstractAction.dataMap.put(action, appsAbstractAction.actionMap);
				}
				catch(InvocationTargetException e) {
					if (e.getCause() != null && e.getCause() instanceof BGException) {
						BGException ex = (BGException) e.getCause();
						appsAbstractAction.request.setAttribute("error", ex.getMessage());
						// A BGMessageException only sets the error text; any other BGException is
						// also logged.
						if (!(ex instanceof BGMessageException)) {
							logError( ex);
						}
					} else {
						logError(e);
						appsAbstractAction.request.setAttribute("error", "Системная ошибка на сервере");
					}
				} catch (NoSuchMethodException ex) {
					logError(ex);
					appsAbstractAction.request.setAttribute("error", "Данная функция не доступна. Если у вас последния версия приложения, то обратитесь пожалуйста к провайдеру, иначе обновите приложение.");
				} catch (Exception ex) {
					logError(ex);
					appsAbstractAction.request.setAttribute("error", "Системная ошибка на сервере");
				}
			}
		} catch (Exception e) {
			// A class that cannot be loaded or created is only logged, and a class that is not an
			// AppsAbstractAction is skipped with no log and no error attribute.
			logError(e);
		}
	}

	/**
	 * True only for methods declared in a subclass of AppsAbstractAction, which shuts out the
	 * public methods of the base class and of Object.
	 */
	private static boolean isActionOperation(Method method) {
		Class<?> declaringClass = method.getDeclaringClass();
		return declaringClass != AppsAbstractAction.class && AppsAbstractAction.class.isAssignableFrom(declaringClass);
	}

	@Override
	public void close() throws Exception {
	}
}
