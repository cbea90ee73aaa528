package ru.seltevo.oss.systems.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Element;

import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.inventory.resource.client.PhoneResourcePanel;
import ru.seltevo.oss.systems.inventory.resource.client.VlanResourcePanel;
import ru.seltevo.oss.systems.inventory.resource.client.VlanResourceSubscriptionPanel;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;
import ru.seltevo.oss.systems.inventory.resource.common.service.PhoneResourceService;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;

/**
 * The screens of the inventory and the catalogue open from the client: the kernel ones as tabs
 * of the menu item "Каталог и инвентарь", the per-module resource ones as config tabs of the dial-up
 * module (mid 1); the tables and the editors they show work through the program's calls.
 */
public class InventoryScreensTest
	extends ServerTestBase
{
	/** Tab classes of a config bundle; each must have the constructor the config panel builds it with. */
	private static List<String> tabs( String bundle, int count )
		throws Exception
	{
		ResourceBundle rb = ResourceBundle.getBundle( bundle );
		List<String> classes = new ArrayList<>();
		for( int i = 1; i <= count; i++ )
		{
			Class<?> clazz = Class.forName( rb.getString( "module.tab." + i + ".class" ) );
			boolean withContext = Arrays.stream( clazz.getConstructors() ).anyMatch( c -> c.getParameterCount() == 1 && c.getParameterTypes()[0] == ClientContext.class );
			boolean noArgs = Arrays.stream( clazz.getConstructors() ).anyMatch( c -> c.getParameterCount() == 0 );
			assertEquals( clazz.getName(), true, withContext || noArgs );
			classes.add( clazz.getSimpleName() );
		}
		return classes;
	}

	@Test
	public void menuOpensTheCatalogueAndTheModuleConfigHoldsTheResources()
		throws Exception
	{
		Element item = (Element)XMLUtils.selectNode( ok( action( "admin", "MenuAndToolBar" ) ), "/data/menuBar/menu[@id='directory']/menuItem[@id='inventory']" );
		assertNotNull( "no menu item", item );
		String className = item.getAttribute( "className" );
		Class.forName( className ).getConstructor();

		assertEquals( List.of( "ProductSpecPanel", "ProductActivatinModeSpecPanel", "ServiceSpecPanel", "EntitySpecPanel", "EntitySpecAttrPanel", "DomainPanel" ),
			tabs( className.substring( 0, className.lastIndexOf( '.' ) ) + ".setup", 6 ) );
		assertEquals( List.of( "VlanResourcePanel", "IpResourcePanel", "PhoneResourcePanel" ),
			tabs( "seltevo.billing.module.services.call.setup", 11 ).subList( 8, 11 ) );
	}

	@Test
	public void phoneResourceTableListsTheRangesOfItsCategory()
		throws Exception
	{
		PhoneResourceService service = port( PhoneResourceService.class, 1 );
		PhoneCategory category = new PhoneCategory();
		category.setTitle( "Номера" + System.nanoTime() );
		int categoryId = service.phoneCategoryUpdate( category );
		long first = 70_000_000_000L + System.nanoTime() % 1_000_000_000L * 10;
		int resourceId = service.phoneResourceUpdate( new PhoneResource( 0 ).setPhoneFrom( first ).setPhoneTo( first + 9 ).setCategoryId( categoryId ).setComment( "стойка" ) );

		// as PhoneResourcePanel loads its table for the selected category
		List<BGUTableRowData> rows = port( TableService.class ).tableDataSourceGet( "call", 1, "PhoneResource",
			new BGUTableParams().addParam( "categoryId", String.valueOf( categoryId ) ) ).getRows();
		assertEquals( List.of( resourceId ), rows.stream().map( BGUTableRowData::getId ).collect( Collectors.toList() ) );
		assertEquals( first + " - " + ( first + 9 ), rows.get( 0 ).optValue( "range" ).get() );
		assertEquals( "стойка", rows.get( 0 ).optValue( "comment" ).get() );
	}

	@Test
	public void productSpecOfTheEditorIsSaved()
		throws Exception
	{
		ProductService service = port( ProductService.class );
		// as ProductSpecForm starts a new spec and fills its data JSON on save
		ProductSpec spec = ProductSpec.builder().setId( -1 ).setParentId( 0 ).build();
		JSONObject data = new JSONObject( spec.getData() );
		data.put( "modeId", 0 );
		spec = ProductSpec.builder( spec ).setTitle( "Продукт" + System.nanoTime() ).setIdentifier( "f" + System.nanoTime() ).setData( data.toString() ).build();
		int id = service.productSpecUpdate( spec );

		assertEquals( spec.getTitle(), service.productSpecGet( id ).getTitle() );
		assertEquals( 0, new JSONObject( service.productSpecGet( id ).getData() ).getInt( "modeId" ) );
	}

	/** The first component in the container, at any depth, of the kind asked. */
	private static Component find( Container container, Predicate<Component> kind )
	{
		for( Component c : container.getComponents() )
		{
			if( kind.test( c ) )
			{
				return c;
			}
			if( c instanceof Container )
			{
				Component found = find( (Container)c, kind );
				if( found != null )
				{
					return found;
				}
			}
		}
		return null;
	}

	/** Whether each change of the pager's text in the panel came on the event thread. */
	private static List<Boolean> pagerChanges( Container panel )
	{
		List<Boolean> changes = new CopyOnWriteArrayList<>();
		JTextField text = (JTextField)find( (Container)find( panel, BGControlPanelPages.class::isInstance ), JTextField.class::isInstance );
		text.getDocument().addDocumentListener( new DocumentListener()
		{
			@Override
			public void insertUpdate( DocumentEvent e )
			{
				changes.add( SwingUtilities.isEventDispatchThread() );
			}

			@Override
			public void removeUpdate( DocumentEvent e )
			{
				changes.add( SwingUtilities.isEventDispatchThread() );
			}

			@Override
			public void changedUpdate( DocumentEvent e )
			{
			}
		} );
		return changes;
	}

	private static void awaitChange( List<Boolean> changes )
		throws Exception
	{
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos( 30 );
		while( changes.isEmpty() && System.nanoTime() < end )
		{
			Thread.sleep( 20 );
		}
		// the last event of the list's done()
		SwingUtilities.invokeAndWait( () -> {} );
	}

	@Test
	public void subscriptionListsSetTheirPagerOnTheEventThread()
		throws Exception
	{
		ClientSetup.initSetup( ClientSetup.class.getResource( "/client.properties" ) );
		DBInfoManager.getManager().setActiveDBInfo( server( "admin", "admin" ) );
		try
		{
			// the VLAN and number tabs of the dial-up module, a range of each chosen for "Использование"
			ClientContext context = new ClientContext( ClientContext.getKernelContext(), "call", 1, null );
			ResourceService resources = port( ResourceService.class, 1 );
			VlanCategory category = new VlanCategory();
			category.setTitle( "VLAN" + System.nanoTime() );
			VlanResource vlan = new VlanResource();
			vlan.setTitle( "200-201" );
			vlan.setCategoryId( resources.vlanCategoryUpdate( category ) );
			vlan.setVlanFrom( 200 );
			vlan.setVlanTo( 201 );
			vlan.setComment( "" );
			VlanResource chosen = resources.vlanResourceGet( resources.vlanResourceUpdate( vlan ) );

			PhoneResourceService phones = port( PhoneResourceService.class, 1 );
			PhoneCategory phoneCategory = new PhoneCategory();
			phoneCategory.setTitle( "Номера" + System.nanoTime() );
			int phoneCategoryId = phones.phoneCategoryUpdate( phoneCategory );
			long first = 70_000_000_000L + System.nanoTime() % 1_000_000_000L * 10;
			phones.phoneResourceUpdate( new PhoneResource( 0 ).setPhoneFrom( first ).setPhoneTo( first + 9 ).setCategoryId( phoneCategoryId ).setComment( "" ) );
			BGUTableRowData row = port( TableService.class ).tableDataSourceGet( "call", 1, "PhoneResource",
				new BGUTableParams().addParam( "categoryId", String.valueOf( phoneCategoryId ) ) ).getRows().get( 0 );

			VlanResourcePanel vlanPanel = new VlanResourcePanel( context );
			PhoneResourcePanel phonePanel = new PhoneResourcePanel( context );
			SwingUtilities.invokeAndWait( () -> {
				vlanPanel.build();
				phonePanel.build();
			} );
			VlanResourceSubscriptionPanel vlanSubscriptions = (VlanResourceSubscriptionPanel)find( vlanPanel, VlanResourceSubscriptionPanel.class::isInstance );
			AbstractBGUPanel<?, ?> phoneSubscriptions = (AbstractBGUPanel<?, ?>)find( phonePanel, c -> c.getClass().getSimpleName().equals( "PhoneResourceSubscriptionPanel" ) );
			List<Boolean> vlanChanges = pagerChanges( vlanSubscriptions );
			List<Boolean> phoneChanges = pagerChanges( phoneSubscriptions );

			SwingUtilities.invokeAndWait( () -> {
				vlanSubscriptions.setVlanResource( chosen );
				vlanSubscriptions.performAction( "refresh" );
				phoneSubscriptions.performAction( row, "phoneResource.subscription", "phoneResource.subscription" );
			} );
			awaitChange( vlanChanges );
			awaitChange( phoneChanges );

			assertTrue( !vlanChanges.isEmpty() && !vlanChanges.contains( false ) );
			assertTrue( !phoneChanges.isEmpty() && !phoneChanges.contains( false ) );
		}
		finally
		{
			DBInfoManager.getManager().setActiveDBInfo( null );
		}
	}
}
