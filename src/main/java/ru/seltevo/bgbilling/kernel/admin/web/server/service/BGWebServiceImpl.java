/*
 * Backs the web menu administration service: menu records, their stored data and which menu each
 * contract uses are read and written through a WebMenuDao built on the service connection. The
 * menu items offered for selection come from three sources: installed modules (through a
 * reflectively loaded "<server package>.Module" class or its WebMenu extension XML), a virtual
 * kernel module, and plugins. The class also lists icon folders and files under webroot/img,
 * describes dynamically loaded contract-search modules and saves their parameters as a setup
 * value, and resolves web limit handlers by class name. No instance fields are declared, so each
 * call gathers its data afresh.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.service;

import jakarta.jws.WebService;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.BGWebLimitHandler;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuModuleItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.BGWebLimitDefaultHandler;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebContractSearchModule;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebMenuDao;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebUtils;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.server.WebMenu;
import ru.seltevo.bgbilling.server.WebMenuBase;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.BGHandlerParameter;

/**
 * Jakarta web-service endpoint for BGWebService; getConnection comes from AbstractService and is
 * the only database access used here.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService")
public class BGWebServiceImpl extends AbstractService
	implements BGWebService
{
	@Override
	public List<WebMenuItem> webMenuList(boolean loadCount) throws Exception
	{
		WebMenuDao webMenuDao = new WebMenuDao( getConnection() );
		List<WebMenuItem> list = webMenuDao.list();
		// Contract counts come as a map from menu id to count, fetched in one query for the whole
		// list.
		Map<Integer, Integer> countMap = webMenuDao.getContractCount();
		for( WebMenuItem webMenuItem : list )
		{
			Integer count = countMap.get( webMenuItem.getId() );
			// Menus with no entry in the count map get 0; for example, map {1=5} gives menu 1 a
			// count of 5 and menu 2 a count of 0.
			webMenuItem.setCount( count==null ? 0 : count );
		}
		return list;
	}

	@Override
	public List<WebMenuItem> webMenuContractList(int contractId) throws Exception
	{
		List<WebMenuItem> list = new ArrayList<>();;
		WebMenuDao webMenuDao = new WebMenuDao( getConnection() );
		// This id is compared against each menu id and against -1, the id given to the synthetic
		// default entry below.
		int webMenuId = webMenuDao.getWebMenuIdForContract( contractId );
		for( WebMenuItem webMenuItem : webMenuDao.list() )
		{
			// When the contract has no stored menu and the DAO returns -1, no real menu matches
			// and only the default entry ends up selected.
			webMenuItem.setSelected( webMenuId == webMenuItem.getId() );
			list.add( webMenuItem );
		}
		WebMenuItem webMenuItem = WebMenuItem.builder()
				.setId( -1 )
				.setSelected( webMenuId == -1 )
				.setTitle( "По умолчанию" )
				.build();

		// Inserting at index 0 keeps the default entry first, ahead of all stored menus.
		list.add( 0, webMenuItem );

		return list;
	}

	@Override
	public WebMenuItem webMenuInfoUpdate( WebMenuItem webMenuItem ) throws Exception
	{
		return new WebMenuDao( getConnection() ).updateInfo( webMenuItem );
	}

	@Override
	public WebMenuItem webMenuInfoGet( int webMenuItemId ) throws Exception
	{
		return new WebMenuDao( getConnection() ).get( webMenuItemId );
	}


	@Override
	public void setWebMenuIdForContract( int webMenuItemId, int contractId ) throws Exception
	{
		new WebMenuDao( getConnection() ).setWebMenuIdForContract( webMenuItemId, contractId );
	}

	@Override
	public boolean setWebMenuIdForContracts( int webMenuItemId, List<Integer> contractIds ) throws Exception
	{
		WebMenuDao webMenuDao = new WebMenuDao( getConnection() );
		// Contracts are updated one at a time on the same DAO; if one update throws, the loop
		// stops and assignments already made in this call are not undone here.
		for( Integer contractId : contractIds )
		{
			webMenuDao.setWebMenuIdForContract( webMenuItemId, contractId );
		}

		// Reaches true only when every contract was updated; failures surface as exceptions
		// instead.
		return true;
	}

	@Override
	public void webMenuDataUpdate( int webMenuItemId, String webMenuItemData ) throws Exception
	{
		new WebMenuDao( getConnection() ).updateData( webMenuItemId, webMenuItemData );
	}

	@Override
	public String webMenuDataGet( int webMenuItemId ) throws Exception
	{
		return new WebMenuDao( getConnection() ).getData( webMenuItemId );
	}

	@Override
	public void webMenuDataDelete( int webMenuItemId ) throws Exception
	{
		new WebMenuDao( getConnection() ).deleteData( webMenuItemId );
	}

	@Override
	public WebMenuModuleItem[] webMenuModuleItems() throws Exception
	{
		List<WebMenuModuleItem> list = new ArrayList<>();
		// A single connection is shared by every module's getWebMenuItems call.
		Connection con = getConnection();
		for( BGModule module : ModuleCache.getInstance().getModulesList() )
		{
			// Any failure for a module, such as a missing Module class, one that is not a
			// WebMenuBase, no public no-argument constructor or an error while reading items, is
			// swallowed so that module is skipped and the others still contribute.
			try
			{
				String packServer = module.getInstalledModule().getPackageServer();
				// asSubclass throws ClassCastException when the loaded class does not extend
				// WebMenuBase, which the catch below absorbs.
				Class<? extends WebMenuBase> clazz = Class.forName( packServer + ".Module" ).asSubclass( WebMenuBase.class );

				Constructor<? extends WebMenuBase> constructor = clazz.getConstructor();
				WebMenuBase menuBase = constructor.newInstance();
				for( MenuItem menuItem : menuBase.getWebMenuItems( con, module.getName(), module.getId(), true ) )
				{
					WebMenuModuleItem item = new WebMenuModuleItem();
					item.setModuleId( module.getId() );
					item.setModuleName( module.getName() );
					item.setModuleTitle( module.getTitle() );
					item.setAction( menuItem.getAction() );
					item.setTitle( menuItem.getTitle() );
					item.setIcon( menuItem.getIcon() );
					item.setCssClass( menuItem.getCssClass() );
					item.setDescription( menuItem.getDescription() );
					list.add( item );
				}
			}
			catch( Exception e )
			{
				// пропускаем
			}
		}
		return list.toArray( new WebMenuModuleItem[0] );
	}

	@Override
	public WebMenuModuleItem[] webMenuKernelItems() throws Exception
	{
		List<WebMenuModuleItem> list = new ArrayList<>();

		// предустановленные пакеты ядра размещаем в виртуальном модуле contract(ядро)
		BGInstalledModule kernel = new BGInstalledModule();
		// The virtual kernel module is given the contract API server package so its server
		// extension map can be read like a real module's.
		kernel.setType( ComponentType.MODULE );
		kernel.setPackageServer( ru.seltevo.bgbilling.kernel.contract.api.server.Module.class.getPackage().getName() );
		kernel.setName( "contract" );

		// находим пакет ядра, указанный для класса WebMenu
		Element e = kernel.getServerExtensionMap().get( WebMenu.class.getName() );
		// Without a WebMenu extension for the kernel package, an empty array is returned.
		if( e!=null )
		{
			for( Element itemElement : XMLUtils.selectElements( e, "item" ) )
			{
				String moduleName = itemElement.getAttribute( "module" );
				WebMenuModuleItem item = new WebMenuModuleItem();
				// Kernel items use module id 0.
				item.setModuleId( 0 );
				// DOM getAttribute returns an empty string for a missing attribute, so items
				// without a module attribute are filed under contract.
				item.setModuleName( moduleName.isEmpty() ? "contract" : moduleName );
				item.setModuleTitle( "Ядро" );
				item.setAction( itemElement.getAttribute( "action" ) );
				item.setTitle( itemElement.getAttribute( "titleDefault" ) );
				list.add( item );
			}
		}
		return list.toArray( new WebMenuModuleItem[0] );
	}

	@Override
	public WebMenuModuleItem[] webMenuPluginItems() throws Exception
	{
		List<WebMenuModuleItem> list = new ArrayList<>();

		for( BGPlugInElement e : BGPluginManagerServer.getManager().getExtensions( WebMenu.class.getName(), false ) )
		{
			// Null extension entries are skipped.
			if( e!=null )
			{
				for( Element itemElement : XMLUtils.selectElements( e.getElement(), "item" ) )
				{
					WebMenuModuleItem item = new WebMenuModuleItem();
					item.setModuleId( 0 );
					// The plugin id stands in for the module name and the plugin name for the
					// title, with module id 0 as for kernel items.
					item.setModuleName( e.getPlugin().getId() );
					item.setModuleTitle( e.getPlugin().getName() );
					item.setAction( itemElement.getAttribute( "action" ) );
					item.setTitle( itemElement.getAttribute( "titleDefault" ) );
					list.add( item );
				}
			}
		}
		return list.toArray( new WebMenuModuleItem[0] );
	}

	@Override
	public JSONObject webActionOperations() throws Exception
	{
		return WebUtils.getActionOperations();
	}

	/**
	 * Список имен папок в webroot/img
	 */
	@Override
	public List<KeyValue> getIconDirs() throws Exception
	{
		List<KeyValue> list = new ArrayList<>();
		// The relative path resolves against the process working directory.
		Path webrootPath = Paths.get( "webroot", "img" );
		if( Files.exists( webrootPath ) )
		{
			// Only direct children are listed; each folder name serves as both key and value, in
			// the order the file system returns them, with no sorting.
			Files.list( webrootPath )
				.forEach( i -> {
					if( Files.isDirectory( i ) )
						list.add( new KeyValue( i.getFileName().toString(), i.getFileName().toString() ) );
				} );
		}
		return list;
	}

	/**
	 * Список файлов в webroot/img/директория
	 */
	@Override
	public List<KeyValue> getIconFiles( String dirName ) throws Exception 
	{
		List<KeyValue> list = new ArrayList<>();
		// normalize collapses ".." segments; for example, dirName "../../conf" becomes "conf",
		// fails the startsWith check below, and yields an empty list.
		Path webrootPath = Paths.get( "webroot", "img", dirName ).normalize();
		// каталог должен оставаться внутри webroot/img
		if( webrootPath.startsWith( Paths.get( "webroot", "img" ) ) && Files.exists( webrootPath ) )
		{
			Files.list( webrootPath )
				.forEach( i -> {
					if( Files.isRegularFile( i ) )
						list.add( new KeyValue( i.getFileName().toString(), i.getFileName().toString() ) );
				} );
		}
		// Files are sorted by KeyValue's natural ordering, unlike the unsorted folder list.
		Collections.sort( list );
		return list;
	}

	@Override
	public JSONArray getComponentList() throws Exception 
	{
		JSONArray array = new JSONArray();
		for( BGModule bgModule : ModuleCache.getInstance().getModulesList() )
		{
			String packServer = bgModule.getInstalledModule().getPackageServer();
			// Unlike webMenuModuleItems, no exception is caught here, so one module whose Module
			// class is missing or not a WebMenuBase fails the whole call.
			Class<? extends WebMenuBase> clazz = Class.forName( packServer + ".Module" ).asSubclass( WebMenuBase.class );

			if( clazz != null )
			{
				// The module's setup supplies per-item title overrides and hiding.
				ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup( bgModule.getId() );

				// Modules without a WebMenu server extension are left out of the result entirely.
				Element e = ModuleCache.getInstance().getInstalledModule( bgModule.getName() ).getServerExtensionMap().get( WebMenu.class.getName() );
				if( e != null )
				{
					JSONObject jsonObject = new JSONObject();
					jsonObject.put( "type", "module" );
					jsonObject.put( "moduleName", bgModule.getName() );
					jsonObject.put( "moduleTitle", bgModule.getTitle() );
					jsonObject.put( "moduleId", bgModule.getId() );

					JSONArray itemArray = new JSONArray();
					// The items array is attached before it is filled; JSONObject holds the
					// reference, so items added later still appear.
					jsonObject.put( "items", itemArray );

					for( Element item : XMLUtils.selectElements( e, "item" ) )
					{
						int id = Utils.parseInt( item.getAttribute( "id" ) );
						String title = item.getAttribute( "titleDefault" );
						// The setup key is built from the item id; for example, id 3 reads
						// web.menuItem3.
						String webMenuItemTitle = moduleSetup.get( "web.menuItem" + id, null );
						if( webMenuItemTitle != null )
						{
							// A setup value of "none" hides the item, and any other value replaces
							// titleDefault.
							if( "none".equals( webMenuItemTitle ) )
							{
								continue;
							}
							title = webMenuItemTitle;
						}
						else if( "0".equals( item.getAttribute( "defaultVisible" ) ) )
						{
							// With no setup value, an item marked defaultVisible="0" is hidden;
							// otherwise it is shown under titleDefault.
							continue;
						}

						JSONObject itemJsonObject = new JSONObject();
						itemJsonObject.put( "id", id );
						itemJsonObject.put( "title", title );
						itemJsonObject.put( "icon", item.getAttribute( "icon" ) );
						itemJsonObject.put( "description", item.getAttribute( "description" ) );
						itemJsonObject.put( "action", item.getAttribute( "action" ) );

						itemArray.put( itemJsonObject );
					}

					// The module entry is added even if every item was filtered out, leaving an
					// empty items array.
					array.put( jsonObject );
				}
			}
		}

		return array;
	}

	@Override
	public JSONArray getContractSearchModuleList() throws Exception 
	{
		JSONArray array = new JSONArray();
		DynamicCodeDao dynamicCodeDao = new DynamicCodeDao( getConnection() );
		// Only classes registered in dynamic code as implementing WebContractSearchModule are
		// described.
		List<String> classesName = dynamicCodeDao.getActualClassesByInterface( WebContractSearchModule.class.getName() );

		for( String className : classesName )
		{
			WebContractSearchModule webContractSearchModule = DynamicClassManager.getInstance().newInstance( WebContractSearchModule.class, className );
			// init must run before getTitle and getParameters, since those are read from the
			// initialized instance.
			webContractSearchModule.init( getConnection() );

			JSONObject json = new JSONObject();
			json.put( "className", className );
			json.put( "title", webContractSearchModule.getTitle() );

			JSONArray params = new JSONArray();
			webContractSearchModule.getParameters().forEach(param -> {
				JSONObject paramJson = new JSONObject();
				paramJson.put( "key", param.getKey() );
				// Parameter types are sent as their enum constant names.
				paramJson.put( "type", param.getType().name() );
				paramJson.put( "value", param.getValue() );
				params.put( paramJson );
			});

			json.put( "params", params );
			array.put( json );
		}

		return array;
	}

	@Override
	public void updateContractSearchModuleParams(String className,JSONArray params) throws Exception 
	{
		JSONObject jsonObject = new JSONObject();
		params.forEach((param) -> {
			// Each entry must be a JSONObject with string key and value, or org.json's getString
			// throws; a repeated key keeps the last value.
			jsonObject.put( ((JSONObject)param).getString( "key" ), ((JSONObject)param).getString( "value" ) );
		});

		// The parameters are stored as one JSON string under a setup key equal to the class name,
		// for example {"region":"5"}.
		ServerUtils.setSetupValue( getConnection(), className, jsonObject.toString() );
	}

	// Web limit
	@Override
	public List<KeyValue> webLimitHandlers() throws Exception
	{
		List<KeyValue> handlers = new ArrayList<>();
		// Only the built-in default handler is offered for selection.
		handlers.add( new KeyValue( BGWebLimitDefaultHandler.class.getName(), "Обработчик по умолчанию (встроенный)" ) );

		return handlers;
	}

	@Override
	public List<BGHandlerParameter> webLimitHandlerGeneralParameters( String className ) throws Exception
	{
		// A blank class name yields an empty list rather than an error.
		if( Utils.isBlankString( className ) )
			return Collections.emptyList();

		BGWebLimitHandler webLimitHandler = null;
		// General parameters are resolved only for the built-in handler; any other name reaches
		// the exception below.
		if( BGWebLimitDefaultHandler.class.getName().equals( className ) )
		{
			webLimitHandler = new BGWebLimitDefaultHandler();
		}

		if( webLimitHandler == null )
			throw new BGException( "Обработчик " + className + " не доступен" );

		return webLimitHandler.getGeneralParameters();
	}

	@Override
	public List<BGHandlerParameter> webLimitHandlerGroupParameters( String handlerClassName, String groupKey ) throws Exception
	{
		if( Utils.isBlankString( handlerClassName ) )
			return Collections.emptyList();

		BGWebLimitHandler webLimitHandler = null;
		if( BGWebLimitDefaultHandler.class.getName().equals( handlerClassName ) )
		{
			webLimitHandler = new BGWebLimitDefaultHandler();
		}
		else
		{
			// Unlike general parameters, group parameters also work for dynamically loaded handler
			// classes.
			webLimitHandler = DynamicClassManager.getInstance().newInstance( BGWebLimitHandler.class, handlerClassName );
		}

		// If no handler instance was obtained, a BGException naming the class is thrown.
		if( webLimitHandler == null )
			throw new BGException( "Обработчик " + handlerClassName + " не доступен" );

		return webLimitHandler.getGroupParameters( groupKey );
	}

	@Override
	public List<String> webAuthModeList() throws Exception
	{
		// A new empty list is returned on every call.
		return new ArrayList<>();
	}
}
