package ru.seltevo.bgbilling.kernel.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.BindException;
import java.net.URI;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import seltevo.billing.server.ServerTestBase;
import stub.license.LicenseServer;

/**
 * Licences: with no licence installed the screen (LicViewAgent) gets the state the server
 * computes - no licence file, no licensed modules, no stored licences - and every reply carries the
 * warning of the licence check; the remote licence server and the download site of components (the
 * refusing stand-in stub.license.LicenseServer, reached through their settings) refuse. No key and
 * no licence file is made.
 */
public class LicenseStateTest
	extends ServerTestBase
{

	/** Starts the licence server stand-in on the port of the setting unless one already listens there. */
	private static void startLicenseServer( String setting )
		throws Exception
	{
		try
		{
			LicenseServer.start( URI.create( Setup.getSetup().get( setting, "" ) ).getPort() );
		}
		catch( BindException running )
		{
		}
	}

	@Test
	public void componentDownloadIsRefused()
		throws Exception
	{
		// ComponentEditor's install dialog: the download site (component.download.url) refuses, so
		// its reply offers no component (the dialog keeps only lines with "name:")
		startLicenseServer( "component.download.url" );
		List<String> available = port( ModuleService.class ).componentAvailable();
		assertTrue( available.toString(), available.stream().anyMatch( line -> line.startsWith( "Отказано: Download of files.dat" ) ) );
		assertFalse( available.toString(), available.stream().anyMatch( line -> line.contains( "name:" ) ) );
	}

	@Test
	public void withoutLicenceTheScreenShowsNoLicence()
		throws Exception
	{
		LicenseService service = port( LicenseService.class );
		assertFalse( new File( "data/lic.properties" ).exists() );

		// LicViewAgent.init: the error panel shows this message
		try
		{
			service.init();
			fail( "a licence was found" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "lic.properties" ) );
		}
		assertTrue( service.currentLicenseList().isEmpty() );
		assertTrue( service.licenseDataList().isEmpty() );

		// the licence server (the stand-in of license.server.url) refuses: the screen shows its reply
		startLicenseServer( "license.server.url" );
		try
		{
			service.licenseDataGet( 7 );
			fail( "a licence was loaded" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Сбой при загрузке данных лицензии" ) );
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Отказано: Licence 7 of contract" ) );
		}
		assertFalse( new File( "data/lic.properties" ).exists() );
		assertTrue( service.licenseDataList().isEmpty() );

		// the about screen still gets the server state
		JSONObject about = new JSONObject( service.aboutGet() );
		assertTrue( about.getJSONObject( "server" ).getString( "serverdbtime" ).startsWith( "master: " ) );

		// the licence check marks the reply of the executer with its warning
		Document doc = send( transfer( "admin", "admin" ), action( "admin", "MenuAndToolBar" ) );
		assertEquals( "message", doc.getDocumentElement().getAttribute( "status" ) );
		assertFalse( Utils.isBlankString( doc.getDocumentElement().getFirstChild().getNodeValue() ) );
	}
}
