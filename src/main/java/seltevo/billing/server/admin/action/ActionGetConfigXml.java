package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.io.InputStream;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.io.Base64;

/**
 * Шаблон конфигурации ядра (mid 0) или модуля для вкладки "Шаблон" редактора конфигурации:
 * XML-файл config.xml (config_local.xml для локальной конфигурации, параметр local) в серверном
 * пакете модуля, в атрибуте config элемента configXml в Base64; без шаблона атрибут пуст.
 */
public class ActionGetConfigXml
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		String packageServer = "ru.seltevo.bgbilling.kernel";
		if( mid > 0 )
		{
			BGInstalledModule installedModule = ModuleCache.getInstance().getModule( mid ).getInstalledModule();
			packageServer = installedModule.getPackageServer();
		}

		String fileName = getBooleanParameter( "local", false ) ? "config_local.xml" : "config.xml";
		Element configXml = createElement( rootNode, "configXml" );
		try( InputStream in = ActionGetConfigXml.class.getResourceAsStream( "/" + packageServer.replace( '.', '/' ) + "/" + fileName ) )
		{
			configXml.setAttribute( "config", in != null ? Base64.encode( in ) : "" );
		}
	}
}
