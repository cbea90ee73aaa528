package ru.seltevo.bgbilling.kernel.task.server;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.XMLUtils;

/**
 * задачи модулей в кеше
 */
public class TaskCache extends BGLogger
{
	private static TaskCache instance = null;
	/**
	 * Keys are the module id as text, "p" plus the plugin UID, and "0" for kernel tasks. Values
	 * map task class to title.
	 */
	private Map< String,Map<String,String> > moduleAndPluginTaskMap = new HashMap<>();
	/**
	 * Maps class to title across all sources. The first title seen for a class wins, and sources
	 * load as modules, then plugins, then kernel.
	 */
	private Map<String,String> allTaskMap = new HashMap<>();
	
	/**
	 * Built on the first call. If loading throws, instance stays null and the next call tries
	 * again.
	 */
	public static final TaskCache getInstance()throws Exception
	{
		if( instance==null )
			instance = new TaskCache();
		return instance;
	}

	private TaskCache() throws Exception
	{
		loadTasks();
	}

	private void loadTasks() throws Exception {
	    getLogger().debug("Load module tasks into task cache...");
		//загружаем задачи модулей в кеш
		Map<Integer, BGModule> moduleMap = ModuleCache.getInstance().getModuleMap();
		for(int i :moduleMap.keySet())
		{
			BGModule module = moduleMap.get(i);
			
			Map<String, String> taskMap = new HashMap<>();
			Map<String, Element> extensionMap = module.getInstalledModule().getServerExtensionMap();

			// Modules without a TaskExecuter extension get no entry, so getModuleTasks returns
			// null for them.
			if( extensionMap != null && extensionMap.containsKey(TaskExecuter.class.getName()))
			{
				for(Element elem : XMLUtils.selectElements( extensionMap.get(TaskExecuter.class.getName()), "//task" ))
				{
					
					String clazz = elem.getAttribute("class");
					String title = elem.getAttribute("title");
					taskMap.put( clazz, title );
					createTaskDescription(clazz,title);
				}
				
				moduleAndPluginTaskMap.put(String.valueOf(module.getId()),taskMap);
			}
		}
		
		//загружаем задачи плагинов в кеш
		for( BGPlugInElement plugInElement : BGPluginManagerServer.getManager().getExtensions(TaskExecuter.class.getName(), false))
		{
			Map<String, String> taskMap = new HashMap<>();
			for(Element elem : XMLUtils.selectElements( plugInElement.getElement(), "//task" ))
			{
				String clazz = elem.getAttribute("class");
				String title = elem.getAttribute("title");
				taskMap.put( clazz, title );
				createTaskDescription(clazz,title);
			}
			
			moduleAndPluginTaskMap.put("p"+((BGPluginServer)plugInElement.getPlugin()).getPluginUID(),taskMap);
		}
		
		//загружаем системные задачи в кеш
		try
		{
			// A missing or unreadable kernel.xml fails the whole load with BGException.
			InputStream inputStream =  this.getClass().getResource( "/ru/seltevo/bgbilling/kernel/task/server/kernel.xml" ).openStream();
			Map<String, String> kernelTasks = new HashMap<>();
			if( inputStream != null )
			{
				Document doc = XMLUtils.parseDocument( new InputSource( inputStream ) );
				
				for(Element task : XMLUtils.selectElements( doc.getDocumentElement(), "/module/extension/task" ))
				{
					String clazz = task.getAttribute("class");
					String title = task.getAttribute("title");
					kernelTasks.put( clazz, title );
					createTaskDescription(clazz,title);
				}
			}
			// Written last, so "0" always holds kernel tasks even if a module has id 0.
			moduleAndPluginTaskMap.put("0",kernelTasks);
		}catch(Exception ex){ 
			throw new BGException(ex);
		}
	}

	private void createTaskDescription(String clazz,String title)
	{
		if(!allTaskMap.containsKey(clazz))
			allTaskMap.put(clazz,title);
	}
	
	/**
	 * метод возвращает задачи отдельного модуля
	 * @param moduleId ID записи модуля
	 * @return Map<class,title>
	 * 		class - класс задачи
	 * 		title - описание задачи
	 */
	public Map<String, String> getModuleTasks(String moduleId){
		return moduleAndPluginTaskMap.get(moduleId);
	}
	
	/**
	 * метод возвращает все загруженные (включая системные) задачи модулей, плагинов
	 * @return Map<module,Map<class,title>>
	 * 		module - ID записи модуля или uid плагина
	 * 		class - класс задачи
	 * 		title - описание задачи
	 */
	public Map<String, Map<String, String>> getModuleAndPluginTasks(){
		// Returns the cache's own map, so changes made by the caller alter the cache.
		return moduleAndPluginTaskMap;
	}
	
	/**
	 * метод возвращает описание задачи
	 * @param taskClass - класс задачи
	 * @return String
	 */
	public String getTaskDescription(String taskClass){
		return allTaskMap.get(taskClass);
	}
	
	/**
	 * метод возвращает все загруженные задачи модулей, плагинов(включая системные задачи)
	 * @return Map<class,title>
	 */
	public Map<String, String> getTaskMap(){
		return allTaskMap;
	}
	
	/**
	 * является ли задача системной
	 * @param classId
	 * @return boolean 
	 */
	public boolean isKernelTask(String classId){
		
		boolean result = false;
		
		// Relies on the "0" entry that every successful load creates.
		Map<String, String> kernelTasks = moduleAndPluginTaskMap.get("0");
		
		if(kernelTasks.containsKey(classId))
			result = true;
		
		return result;
	}
	
	/**
	 * является ли задача задачей плагина
	 * @param classId
	 * @return boolean
	 */
	public boolean isPluginTask(String classId){
		
		boolean result = false;
		
		for(String moduleId : moduleAndPluginTaskMap.keySet()){
			
			if(moduleId.startsWith("p")){
				
				Map<String, String> taskMap = moduleAndPluginTaskMap.get(moduleId);
				
				if(taskMap.containsKey(classId)){
					result = true;
					break;
				}
			}
			
			if(result) break;
		}
		
		return result;
	}
	
	/**
	 * возвращает uid плагина к которому принадлежит задача
	 * @param classId
	 * @return String
	 */
	public String getPluginUid(String classId){
		
		// Returns the key with its "p" prefix, or "" when no plugin lists the class. If several
		// plugins list it, the last in HashMap iteration order wins, and that order is
		// unspecified.
		String result = "";
		
		for(String keyMid : moduleAndPluginTaskMap.keySet()){
			
			if(keyMid.startsWith("p")){
				
				Map<String, String> pluginTaskMap = moduleAndPluginTaskMap.get(keyMid);
				for(String pluginKey : pluginTaskMap.keySet()){
					
					if(pluginKey.equals(classId))
						result = keyMid;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * перезагрузка задач
	 * @throws Exception
	 */
	public void reloadTasks() throws Exception{
	    getLogger().debug("Reload scheduler tasks in task cache...");
		// The maps are not cleared first. Keys seen again are replaced, entries of removed modules
		// or plugins remain, and titles already in allTaskMap are kept.
		loadTasks();
	}

}
