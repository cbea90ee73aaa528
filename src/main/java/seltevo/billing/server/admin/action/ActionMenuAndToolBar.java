/*
 * Builds the start-up response for the admin client: root attributes, the "client." settings of
 * every module and plugin, the "client.gui." parameters, the plugin ids, then the menu bar and
 * toolbar, and last the version attributes. doAction fills the parameter sections through
 * createModuleParamNode and then calls menuBar and toolBar. Each of those two parses its own XML
 * document and imports the root element into rootNode. menuBar merges a stored or file-based menu
 * with plugin extension menus and the installed modules, then removes the items the user may not
 * see. Both methods catch and print their own exceptions, so a failure there leaves only that
 * section out of the response.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;
import seltevo.billing.server.admin.bgsecure.bean.RestrictionMap;
import seltevo.billing.server.util.FileUtils;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.fusesource.hawtbuf.ByteArrayInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserMenuDao;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;

public class ActionMenuAndToolBar
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		rootNode.setAttribute( "timeZone", TimeZone.getDefault().getID() );
		rootNode.setAttribute( "userId", String.valueOf( userId ) );
		String firmTitle = FileUtils.getInstance().getTitle();
		// The user attribute is written only together with a firm title; with no title, neither
		// attribute appears.
		if( firmTitle != null )
		{
			rootNode.setAttribute( "firmTitle", firmTitle );
			rootNode.setAttribute( "user", userName );
		}
		// Each module from ModuleCache gets a child here; createModuleParamNode names it "module"
		// because the parent element is called moduleParams.
		Element modules = createElement( rootNode, "moduleParams" );
		List<BGModule> modulesList = ModuleCache.getInstance().getModulesList();
		for( BGModule module : modulesList )
		{
			ModuleSetup moduleSetup = setup.getModuleSetup( module.getId() );
			createModuleParamNode( modules, moduleSetup, String.valueOf( module.getId() ) );
		}

		// Plugin setups go under pluginParams, so createModuleParamNode names their children
		// "plugin".
		Element plugins = createElement( rootNode, "pluginParams" );

		Map<String, BGPluginServer> pluginsMap = BGPluginManagerServer.getManager().getPluginsMap();

		for( Map.Entry<String, BGPluginServer> entry : pluginsMap.entrySet() )
		{
			createModuleParamNode( plugins, entry.getValue().getSetup(), entry.getValue().getId() );
		}

		Element params = createElement( rootNode, "params" );
		// Each entry of the "client.gui." subset becomes one param element, with the key and value
		// exactly as sub returns them.
		ParameterMap paramMap = setup.sub( "client.gui." );
		for( Map.Entry<String, String> entry : paramMap.entrySet() )
		{
			Element param = createElement( params, "param" );
			param.setAttribute( "key", entry.getKey() );
			param.setAttribute( "value", entry.getValue() );
		}

		// Built from the same plugin map as pluginParams, but only the ids are listed here.
		Element pluginList = createElement( rootNode, "plugin_list" );

		for( BGPluginBase plugin : BGPluginManagerServer.getManager().getPluginsMap().values() )
		{
			Element pluginEl = createElement( pluginList, "plugin" );
			pluginEl.setAttribute( "id", plugin.getId() );
		}

		// The menu and toolbar are appended after the parameter sections and before the version
		// attributes are set.
		menuBar();
		toolBar();

		// Both version attributes come from the "kernel" version info: serverversion from
		// getVersion and clientversion from getVersionString.
		VersionInfo versionInfo = VersionInfo.getVersionInfo( "kernel" );
		String serverVersionNumber = versionInfo.getVersion();
		rootNode.setAttribute( "serverversion", serverVersionNumber );
		rootNode.setAttribute( "clientversion", versionInfo.getVersionString() );
	}

	/**
	 * Keeps only the settings whose entry text starts with "client." and splits each at its first
	 * '='. This relies on each entry printing as key=value. For example, "client.color=red" gives
	 * key "client.color" and value "red", and "client.a=b=c" gives key "client.a" and value "b=c".
	 * Entries without that prefix are skipped, but the module or plugin element is still created.
	 */
	private void createModuleParamNode( Element rootElem, Preferences setup, String id )
	{
		Object[] entry = setup.entrySet().toArray();
		Element elem = createElement( rootElem, rootElem.getNodeName().equals( "moduleParams" ) ? "module" : "plugin" );
		elem.setAttribute( "id", id );
		for( int i = 0; i < entry.length; i++ )
		{
			String param = entry[i].toString();	
			if( param.startsWith( "client." ) )
			{
				Element paramModule = createElement( elem, "param" );
				paramModule.setAttribute( "key", param.substring( 0, param.indexOf( "=" ) ) );
				paramModule.setAttribute( "value", param.substring( param.indexOf( "=" ) + 1, param.length() ) );
			}
		}
	}

	/**
	 * Chooses the menu source, merges in extension and module items, filters the result by the
	 * user's restrictions, and imports it into rootNode. Any exception is printed and no menuBar
	 * element is added.
	 */
	private void menuBar()
	{
		try
		{
			MenuRestrictManager menuRestrictManager = new MenuRestrictManager( con );
			RestrictionMap menuAccessMap = menuRestrictManager.getMenuAccessListForUser( userId );

			String menuXml = null;
			int userMenuId = -1;

			// Only users with an id above 1 look up a stored menu; any other user gets the file
			// menu.
			if( userId > 1 )
			{
				// The role's menu id is used when the user has a role. With no role it is -1,
				// which selects the first menu flagged as default.
				userMenuId = PermissionOfRoles.getRoleByUserId( userId ).map( Role::getMenuId ).orElse( -1 );

				UserMenuDao userMenuDao = new UserMenuDao( con );

				if( userMenuId == -1 )
				{
					Optional<MenuItem> optional = userMenuDao.list().stream()
							.filter( MenuItem::isDefault )
							.findFirst();

					if( optional.isPresent() )
					{
						userMenuId = optional.get().getId();
						menuXml = userMenuDao.getData( userMenuId );
					}
				}
				else if( userMenuId > 0 )
				{
					menuXml = userMenuDao.getData( userMenuId );
				}
			}

			// Falls back to the file when no stored menu was found or its text is blank. For
			// example, a role with no menu and no default menu leaves userMenuId at -1, so
			// data/menu.xml (or the name in "file.menu") is read, relative to the working
			// directory.
			if( menuXml == null || menuXml.isBlank() || userMenuId == -1 )
				menuXml = Files.readString( Paths.get( "data", setup.get( "file.menu", "menu.xml" ) ), Charset.forName( "UTF-8" ) );

			final DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			dFactory.setNamespaceAware( true );
			// внешние сущности и DTD не загружаются
			dFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			dFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			dFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			final DocumentBuilder docBuilder = dFactory.newDocumentBuilder();

			// The string is re-encoded as UTF-8 bytes, so the parser reads it as the same text it
			// was.
			Document doc = docBuilder.parse( new ByteArrayInputStream( menuXml.getBytes( StandardCharsets.UTF_8 ) ) );

			Element menuBar = doc.getDocumentElement();

			// Indexes every menu element by id, nested ones included, so extension items can be
			// attached to existing menus. A later menu with the same id replaces the earlier
			// entry.
			NodeList menulist = menuBar.getElementsByTagName( "menu" );
			Map<String, Element> idElementMenu = new HashMap<String, Element>();
			for( int i = 0; i < menulist.getLength(); i++ )
			{
				Element menu = (Element)menulist.item( i );
				String id = menu.getAttribute( "id" );
				if( id != null )
					idElementMenu.put( id, menu );
			}

			// Numbers the items added to the "plugin" menu across all extensions, giving names
			// such as "1. Title", "2. Title".
			int i = 1;
			// Extensions are looked up by this class's canonical name. Their menu and item titles
			// are resolved through the owning plugin's resource strings.
			for( BGPlugInElement extension : BGPluginManagerServer.getManager().getExtensions(
					ActionMenuAndToolBar.class.getCanonicalName(), false ) )
			{
				// A failing extension is printed and skipped; the items it added before the
				// failure stay, and the other extensions are still merged.
				try
				{
					Element extensionElement = extension.getElement();
					BGPluginServer plugin = (BGPluginServer)extension.getPlugin();
					NodeList menuList = extensionElement.getElementsByTagName( "menu" );
					for( int index1 = 0; index1 < menuList.getLength(); index1++ )
					{
						Element menuElement = (Element)menuList.item( index1 );
						String menuId = menuElement.getAttribute( "id" );
						String menuTitle = plugin.getResourceString( menuElement.getAttribute( "title" ) );

						NodeList menuItemList = menuElement.getElementsByTagName( "menuItem" );
						for( int index2 = 0; index2 < menuItemList.getLength(); index2++ )
						{
							Element menuItemElement = (Element)menuItemList.item( index2 );
							String menuItemClassName = menuItemElement.getAttribute( "className" );
							String menuItemTitle = plugin.getResourceString( menuItemElement.getAttribute( "title" ) );

							// A missing menu is created only when it receives an item. It is
							// appended at the end of the menu bar and registered, so later
							// extensions reuse it.
							if( !idElementMenu.containsKey( menuId ) )
							{
								Element menu = doc.createElement( "menu" );
								menu.setAttribute( "id", menuId );
								menu.setAttribute( "title", menuTitle );
								menuBar.appendChild( menu );
								idElementMenu.put( menuId, menu );
							}

							Element menuItem = doc.createElement( "menuItem" );
							menuItem.setAttribute( "id", menuItemElement.getAttribute( "id" ) );
							menuItem.setAttribute( "title", menuItemTitle );
							if( "plugin".equals( menuId ) )
								menuItem.setAttribute( "name", ( i++ ) + ". " + menuItemTitle );
							menuItem.setAttribute( "className", menuItemClassName );
							idElementMenu.get( menuId )
									.appendChild( menuItem );
						}
					}
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
				}
			}

			// The first "modules" and first "reports" elements act as placeholders: installed
			// modules are inserted before them, and then the placeholders are removed.
			NodeList modulesList = menuBar.getElementsByTagName( "modules" );
			Element modules = modulesList != null && modulesList.getLength() > 0 ? (Element)modulesList.item( 0 ) : null;

			NodeList reportsList = menuBar.getElementsByTagName( "reports" );
			Element reports = reportsList != null && reportsList.getLength() > 0 ? (Element)reportsList.item( 0 ) : null;

			// Numbering restarts for modules and counts only modules that are installed.
			i = 1;
			for( BGModule bgModule : ModuleCache.getInstance().getModulesList() )
			{
				BGInstalledModule bgInstalledModule = bgModule.getInstalledModule();
				if( bgInstalledModule != null )
				{
					// For example, an installed module with id 5, title "Mail" and client package
					// "p" becomes item id=5, mid=5, name "1. Mail" with className
					// "p.ActionServiceConfig". Its report copy is the same except for className
					// "p.ActionServiceReport".
					Element menuItem = doc.createElement( "menuItem" );
					menuItem.setAttribute( "id", String.valueOf( bgModule.getId() ) );
					menuItem.setAttribute( "mid", String.valueOf( bgModule.getId() ) );
					menuItem.setAttribute( "title", bgModule.getTitle() );
					menuItem.setAttribute( "name", ( i++ ) + ". " + bgModule.getTitle() );

					String packageClient = bgInstalledModule.getPackageClient();
					if( modules != null )
					{
						menuItem.setAttribute( "className", packageClient + ".ActionServiceConfig" );
						modules.getParentNode().insertBefore( menuItem, modules );
					}
					if( reports != null )
					{
						// A deep clone is needed because one node cannot be inserted in two
						// places.
						Element menuItemReport = (Element)menuItem.cloneNode( true );
						menuItemReport.setAttribute( "className", packageClient + ".ActionServiceReport" );

						reports.getParentNode().insertBefore( menuItemReport, reports );
					}
				}
				else
				{
					// A module without an installed part gets no menu items and does not take a
					// number.
					getLogger().error( "bgModule.getInstalledModule() == null for bgModule = {} (#{})",
							bgModule.getTitle(), bgModule.getId() );
				}
			}

			// The placeholders are removed only after the loop, because every insertBefore above
			// uses them as anchors.
			if( modules != null )
				modules.getParentNode().removeChild( modules );
			if( reports != null )
				reports.getParentNode().removeChild( reports );

			// For each item, builds a dotted path from its ancestors' ids up to the menuBar
			// element and checks the access map at each level. For example, item "7" in menu "svc"
			// inside menu "main" checks "svc.7" and then "main.svc.7"; the first true value
			// removes the item.
			NodeList menuItemList = menuBar.getElementsByTagName( "menuItem" );
			for( int m = 0; m < menuItemList.getLength(); m++ )
			{
				Element menuItem = (Element)menuItemList.item( m );
				String itemId = menuItem.getAttribute( "id" );
				if( itemId != null )
				{
					Element menuElement = (Element)menuItem.getParentNode();
					while( !"menuBar".equals( menuElement.getNodeName() ) )
					{
						String id = menuElement.getAttribute( "id" );
						if( id != null )
						{
							itemId = id + "." + itemId;

							Boolean hideItem = menuAccessMap.get( itemId );
							if( hideItem != null && hideItem )
							{
								menuItem.getParentNode().removeChild( menuItem );
								// getElementsByTagName returns a live list that shrinks when an
								// item is removed, so the index is stepped back to reach the item
								// that moved into this slot.
								m--;
								break;
							}
						}
						menuElement = (Element)menuElement.getParentNode();
					}
				}
			}

			// menuBar belongs to the parsed document, so a deep import is needed before it can be
			// appended to the response.
			rootNode.appendChild( rootNode.getOwnerDocument().importNode( menuBar, true ) );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Parses the file named by "file.toolbar" (default data/toolbar.xml) and imports its root
	 * unchanged, with no filtering. Any exception is printed and no toolbar element is added.
	 */
	private void toolBar()
		throws SQLException
	{
		DocumentBuilder docBuilder = null;
		try
		{
			final DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			dFactory.setNamespaceAware( true );
			docBuilder = dFactory.newDocumentBuilder();

			File fileBar = new File( setup.get( "file.toolbar", "data/toolbar.xml" ) );
			URL url = fileBar.toURI().toURL();
			Document doc = docBuilder.parse( url.toString() );
			Element toolBar = doc.getDocumentElement();

			rootNode.appendChild( rootNode.getOwnerDocument().importNode( toolBar, true ) );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}

	}
}
