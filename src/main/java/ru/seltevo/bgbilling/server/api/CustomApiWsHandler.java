/*
 * Resolves WS API endpoint classes from a module and service name and gives each a URL pattern.
 * The api.enable setup flag must be true for any class to be loaded.
 */
package ru.seltevo.bgbilling.server.api;

import jakarta.servlet.ServletContext;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.ws.server.DynamicJaxWsHandler;
import ru.seltevo.bgbilling.kernel.container.ws.server.ModuleKey;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Класс поиска и открытия сервисов WS API.
 */
public class CustomApiWsHandler extends DynamicJaxWsHandler {

	public CustomApiWsHandler(ServletContext ctx) throws BGException {
		super(ctx);
	}
	
	@Override
	protected Class<?> findEndpointClass(ModuleKey moduleKey) {
		Class<?> clazz = null;
		
		// For module inet and service Orders, the class looked up is api.inet.impl.OrdersImpl.
		// Load or setup failures are logged and give null.
		try {
			Setup setup = Setup.getSetup();
			//TODO нужно ли здесь использовать moduleKey.moduleId ?
			String className = "api." + moduleKey.module + ".impl." + moduleKey.service + "Impl"; //имя класса реализации по модулю и сервису

			if (setup.getBoolean("api.enable", false)) {
				clazz = DynamicClassManager.getInstance().loadClass(className);
			}
		} catch (Exception ex) {
			logError(ex);
		}
		
		return clazz;
	}
	
	@Override
	protected String getLoggingEnabledParam() {
		return "api.ws.log";
	}
	
	/**
	 * Module inet, moduleId 3 and service Orders give /api/inet/3/Orders. A moduleId of 0 or less
	 * omits that segment, giving /api/inet/Orders.
	 */
	@Override
	protected String getUrlPatternName(ModuleKey moduleKey, Class<?> implementorClass) {
		//формат наименования, описывающий модуль и сервис
		return "/api/" + moduleKey.module + "/" + (moduleKey.moduleId > 0 ? moduleKey.moduleId + "/" : "") + moduleKey.service;
	}
}
