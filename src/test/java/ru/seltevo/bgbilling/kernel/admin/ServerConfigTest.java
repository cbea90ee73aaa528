package ru.seltevo.bgbilling.kernel.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.service.ConfigService;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.update.common.service.UpdaterService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import seltevo.billing.module.common.TransferData;
import seltevo.billing.server.ServerTestBase;

/**
 * The server configuration screen (EditorParameters with BGServiceConfigModule), the
 * modules and services editor (EditorModuleAndService) and the updater, through the calls they make.
 */
public class ServerConfigTest
	extends ServerTestBase
{

	private static Document menu()
		throws Exception
	{
		return send( transfer( "admin", "admin" ), action( "admin", "MenuAndToolBar" ) );
	}

	private static void waitFor( String xpath, boolean present )
		throws Exception
	{
		// the settings are reloaded on the event of the change
		long end = System.currentTimeMillis() + 10_000;
		while( ( XMLUtils.selectNode( menu(), xpath ) != null ) != present && System.currentTimeMillis() < end )
		{
			Thread.sleep( 100 );
		}
	}

	@Test
	public void activeKernelConfigIsWhatTheServerUses()
		throws Exception
	{
		String key = "cfgtest" + System.nanoTime();
		String xpath = "/data/params/param[@key='" + key + "']";
		ConfigService service = port( ConfigService.class );

		ConfigData data = new ConfigData();
		data.setModuleId( 0 );
		data.setTitle( "Проверка " + key );
		data.setLastEdited( new Date() );
		data.setConfig( "client.gui." + key + "=Значение" );
		int id = service.moduleConfigUpdate( 0, data );
		assertTrue( service.moduleConfigList( 0 ).stream().anyMatch( d -> d.getId() == id ) );
		// saved, not active yet: the server does not use it
		assertNull( XMLUtils.selectNode( menu(), xpath ) );

		try
		{
			service.moduleConfigActiveSet( 0, id );
			assertEquals( id, service.moduleConfigActiveGet( 0 ).getId() );
			waitFor( xpath, true );
			assertEquals( "Значение", XMLUtils.selectText( menu(), xpath + "/@value" ) );
		}
		finally
		{
			service.moduleConfigDelete( 0, id );
		}
		waitFor( xpath, false );
		assertNull( XMLUtils.selectNode( menu(), xpath ) );
	}

	@Test
	public void closedPeriodIsSetReadAndRequiresDate()
		throws Exception
	{
		TransferData transferData = transfer( "admin", "admin" );
		Document doc = send( transferData, action( "admin", "ClosedDateTypeList" ) );
		assertNotNull( XMLUtils.selectNode( doc, "/data/list/item[@id='1']" ) );

		Request request = action( "admin", "SetClosedDate" );
		request.setAttribute( "typeId", "1" );
		doc = send( transferData, request );
		assertEquals( "error", doc.getDocumentElement().getAttribute( "status" ) );

		request = action( "admin", "GetClosedDate" );
		request.setAttribute( "typeId", "1" );
		String before = XMLUtils.selectText( send( transferData, request ), "/data/closed/@date" );
		try
		{
			Request set = action( "admin", "SetClosedDate" );
			set.setAttribute( "typeId", "1" );
			set.setAttribute( "date", "01.01.2000" );
			assertFalse( "error".equals( send( transferData, set ).getDocumentElement().getAttribute( "status" ) ) );
			assertEquals( "01.01.2000", XMLUtils.selectText( send( transferData, request ), "/data/closed/@date" ) );
		}
		finally
		{
			Request restore = action( "admin", "SetClosedDate" );
			restore.setAttribute( "typeId", "1" );
			restore.setAttribute( "date", before );
			send( transferData, restore );
		}
		assertEquals( before, XMLUtils.selectText( send( transferData, request ), "/data/closed/@date" ) );
	}

	@Test
	public void moduleOfUnknownComponentIsRefusedAndKernelServicesAreKept()
		throws Exception
	{
		ModuleService service = port( ModuleService.class );
		try
		{
			service.moduleAdd( "nosuchcomponent", "Модуль" );
			fail( "a module of a component that is not installed" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Модуль nosuchcomponent не найден!" ) );
		}

		Service item = new Service( 0 );
		item.setTitle( "Услуга " + System.nanoTime() );
		item.setUsing( true );
		int id = service.serviceUpdate( item );
		assertTrue( id > 0 );
		assertTrue( service.serviceList( 0 ).stream().anyMatch( s -> s.getId() == id && s.getTitle().equals( item.getTitle() ) ) );
		service.serviceDelete( id );
		assertFalse( service.serviceList( 0 ).stream().anyMatch( s -> s.getId() == id ) );
	}

	@Test
	public void updaterListsTheUpdateUnitsOfTheKernel()
		throws Exception
	{
		// Updater screen: the units found in the kernel's update package
		assertTrue( port( UpdaterService.class ).updaterUnitItemSearch( "", "", new Page( 1, 100 ) ).getList().stream()
			.anyMatch( u -> "kernel".equals( u.getComponentName() ) && "0".equals( u.getUnitId() )
				&& u.getTitle().startsWith( "Замена параметра contract.limit.<n>.groups=" ) ) );
	}

	@Test
	public void patternTabGetsTheConfigTemplate()
		throws Exception
	{
		// BGServiceConfigModulePatternPanel: the template of the kernel (module 0), Base64 in "config";
		// the tree holds no template file, so the tab lists the text's own keys only
		Document doc = ok( action( "admin", "GetConfigXml" ).setModuleId( 0 ) );
		assertEquals( "", XMLUtils.selectElement( doc, "//configXml" ).getAttribute( "config" ) );
	}
}

