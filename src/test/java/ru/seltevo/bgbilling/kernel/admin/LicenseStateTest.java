package ru.seltevo.bgbilling.kernel.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import seltevo.billing.server.ServerTestBase;

/**
 * Job 26, licences: with no licence installed the screen (LicViewAgent) gets the state the server
 * computes - no licence file, no licensed modules, no stored licences - and every reply carries the
 * warning of the licence check. No key and no licence file is made.
 */
public class LicenseStateTest
	extends ServerTestBase
{
	private static LicenseService licenseService()
	{
		Preferences params = new Preferences();
		params.set( "system.username", "admin" );
		params.set( "system.password", "admin" );
		return new WSClient( params, false ).getPort( EXECUTER_URL, LicenseService.class, 0 );
	}

	@Test
	public void withoutLicenceTheScreenShowsNoLicence()
		throws Exception
	{
		LicenseService service = licenseService();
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

		// no licence server is configured: loading a licence by its number fails with the reply text
		try
		{
			service.licenseDataGet( 7 );
			fail( "a licence was loaded" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Сбой при загрузке данных лицензии" ) );
		}
		assertFalse( new File( "data/lic.properties" ).exists() );

		// the about screen still gets the server state
		JSONObject about = new JSONObject( service.aboutGet() );
		assertTrue( about.getJSONObject( "server" ).getString( "serverdbtime" ).startsWith( "master: " ) );

		// the licence check marks the reply of the executer with its warning
		Document doc = send( transfer( "admin", "admin" ), action( "admin", "MenuAndToolBar" ) );
		assertEquals( "message", doc.getDocumentElement().getAttribute( "status" ) );
		assertFalse( Utils.isBlankString( doc.getDocumentElement().getFirstChild().getNodeValue() ) );
	}
}
