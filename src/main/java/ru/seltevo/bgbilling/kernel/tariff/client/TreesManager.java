package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.TransferData;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Возвращает конфигурации деревьев тарифного плана модулей.
 */
public class TreesManager
{
	//карта менеджеров конфигураций, в зависимости от сервера, к которому подключился клиент
	private static Map<String, TreesManager> _managers = new HashMap<String, TreesManager>();
	
	/**
	 * Возвращает менеджер конфигурации деревьев для сервера, к которому подключился клиент.
	 */
	public static TreesManager getTreesManager(TransferData transferData, ClientSetup clientSetup)
	{
		// Managers are cached per database server URL, so each server keeps its own module
		// configurations. The method returns null when no database is active. The transferData and
		// clientSetup parameters are not used. The static HashMap is not synchronized.
		TreesManager manager = null;
		
		DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
		if (dbInfo != null)
		{
			String sUrl = dbInfo.getDbServerURL();
			
			manager = _managers.get(sUrl);
			
			if (manager == null)
			{
				manager = new TreesManager();
				
				_managers.put(sUrl, manager);
			}
		}
		
		return manager;
	}
	
	//карта конфигураций модулей, в которых используется деревья тарифного плана
	private Map<String, Object> _configs;

	//конструктор
	private TreesManager()
	{
		_configs = new HashMap<>();
	}
	
	/**
	 * Returns null when the module has no tariff.xml, or when the file fails to parse. An empty
	 * string is cached as the "not found" marker, so the lookup does not repeat. The instanceof
	 * check keeps that marker from being returned as a config.
	 */
	public ModuleTariffConfig getConfig(String module) throws Exception
	{
		ModuleTariffConfig conf = null;
		
		//ищем конфигурацию в списке загруженных ранее
		Object obj = _configs.get(module);
		if (obj != null)
		{
			if (obj instanceof ModuleTariffConfig)
			{
				conf = (ModuleTariffConfig) obj;
			}
		}
		else
		{
			//ищем конфигурацию в соответствующем xml-файле модуля
			//ищем его по пути "/ru/seltevo/bgbilling/modules/{moduleID}/common/tariff.xml"
			//может быть null, если такой файл не найден.
			Document docConfig = loadTreeConfig(module);
			if (docConfig != null)
			{
				conf = new ModuleTariffConfig(docConfig);
				
				//добавляем конфигурацию в список загруженных
				_configs.put(module, conf);
			}
			else
			{
				//если конфигурация не загружена - кладём в карту пустую строку,
				// чтобы не искать файл повторно
				_configs.put(module, "");
			}
		}
			
		return conf;
	}
	
	/**
	 * Ищет и загружает конфигурацию.
	 * @param module идентификатор модуля 
	 * @return документ конфигурации
	 */
	private Document loadTreeConfig(String module)
	{
		// Loads from the classpath at "/ru/seltevo/bgbilling/modules/{module}/common/tariff.xml". A
		// parse or I/O error is shown to the user and turned into null, which the caller then
		// caches as not found.
		Document docConfig = null;
		
		try
		{
			//ищет файл tariff.xml
			URL url = TreesManager.class.getResource("/ru/seltevo/bgbilling/modules/"+module+"/common/tariff.xml");
			if (url != null)
			{
				//загружает документ из файла
				docConfig = XMLUtils.parseDocument(new InputSource(url.openStream()));
			}
		}
		catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		
		return docConfig;
	}
}
