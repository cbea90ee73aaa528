package ru.seltevo.bgbilling.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGMenuBar;
import ru.seltevo.bgbilling.kernel.contract.config.client.DialogConfigPanel;
import ru.seltevo.bgbilling.kernel.contract.config.common.service.DialogConfigService;
import ru.seltevo.common.XMLUtils;

/**
 * The menu that MenuAndToolBar sends opens the directories,
 * administration and tools screens, and every item names a class the client's menu can open (a tab
 * panel or an ActionListener); the object directory editor finds its screens in its bundle, the module
 * config its contract dialogs tab.
 */
public class MenuScreensTest
	extends ServerTestBase
{
	@Test
	public void menuItemsOpenTabPanelsOrActions()
		throws Exception
	{
		Document doc = ok( action( "admin", "MenuAndToolBar" ) );
		List<String> classNames = new ArrayList<>();
		for( Element item : XMLUtils.selectElements( doc, "//menuItem" ) )
		{
			Class<?> clazz = Class.forName( item.getAttribute( "className" ), false, getClass().getClassLoader() );
			assertTrue( clazz.getName(), AbstractTabPanel.class.isAssignableFrom( clazz ) || ActionListener.class.isAssignableFrom( clazz ) );
			classNames.add( clazz.getSimpleName() );
		}
		for( String opener : new String[] { "BalanceTypesEditor", "AdministrationTabPanel", "ActionIPCalculator" } )
		{
			assertTrue( opener, classNames.contains( opener ) );
		}
	}

	@Test
	public void menuItemsGetTheKeysOfTheHotKeysTable()
		throws Exception
	{
		Element menuBar = XMLUtils.selectElement( ok( action( "admin", "MenuAndToolBar" ) ), "//menuBar" );
		// the modules menu sizes itself by the main frame, which a test has not
		Element modules = XMLUtils.selectElement( menuBar, "menu[@id='modules']" );
		modules.getParentNode().removeChild( modules );
		BGMenuBar bar = new BGMenuBar();
		bar.setData( menuBar );
		Map<String, KeyStroke> keys = new HashMap<>();
		for( int i = 0; i < bar.getMenuCount(); i++ )
			for( Component c : bar.getMenu( i ).getMenuComponents() )
				if( c instanceof JMenuItem item && item.getAccelerator() != null )
					keys.put( item.getText(), item.getAccelerator() );
		assertEquals( KeyStroke.getKeyStroke( "alt C" ), keys.get( "Контрагенты" ) );
		assertEquals( KeyStroke.getKeyStroke( "ctrl N" ), keys.get( "Новый договор" ) );
		assertEquals( KeyStroke.getKeyStroke( "alt J" ), keys.get( "Планировщик заданий" ) );
		assertEquals( KeyStroke.getKeyStroke( "ctrl E" ), keys.get( "Справочники объектов" ) );
		// Alt+E stays the tab's "edit"
		assertFalse( keys.containsValue( KeyStroke.getKeyStroke( "alt E" ) ) );
	}

	@Test
	public void objectDirectoryEditorListsItsFourScreens()
		throws Exception
	{
		// DirectoryEditor reads directory.0, directory.1, ... until the first missing key
		ResourceBundle bundle = ResourceBundle.getBundle( "ru.seltevo.bgbilling.kernel.contract.object.client.setup" );
		for( int i = 0; i < 4; i++ )
		{
			Class<?> clazz = Class.forName( bundle.getString( "directory." + i + ".class" ), false, getClass().getClassLoader() );
			assertTrue( clazz.getName(), Component.class.isAssignableFrom( clazz ) && clazz.getConstructor() != null );
			assertTrue( !bundle.getString( "directory." + i + ".title" ).isEmpty() );
		}
		assertTrue( !bundle.containsKey( "directory.4.class" ) );
	}

	@Test
	public void moduleConfigHasContractDialogsTab()
		throws Exception
	{
		// ServiceConfig of the dial-up module (mid 1) creates its tabs from module.tab.N.class
		ResourceBundle bundle = ResourceBundle.getBundle( "seltevo.billing.module.services.call.setup" );
		assertEquals( DialogConfigPanel.class.getName(), bundle.getString( "module.tab.8.class" ) );
		// the tab's "init": the module bundles no dialogs, so the list is empty
		assertEquals( 0, port( DialogConfigService.class, 1 ).dialogConfigList( 1 ).size() );
	}
}
