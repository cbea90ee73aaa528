package seltevo.billing.server.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;

/**
 * The dial-up (call) module installed as module 1, as its screens call it: the module menu
 * item and config tabs (ActionMenuAndToolBar, ActionServiceConfig, setup resources), NAS list, editor
 * and configurations (CallServiceConfigNAS), login limits (SPP_ConnectLimit), RADIUS attributes
 * (ActionRadiusInfo/ActionUpdateRadiusInfo), free logins and the reports list. Titles and login ids
 * carry a random part, so the rows of earlier runs do not matter.
 */
public class CallModuleTest
	extends ServerTestBase
{
	private static final int MID = 1;
	private static final int RND = ThreadLocalRandom.current().nextInt( 100_000, 1_000_000 );

	private static Request call( String action )
	{
		return action( "call", action ).setModuleId( MID );
	}

	@Test
	public void moduleMenuOpensTheConfigTabsOfTheClientPackage()
		throws Exception
	{
		Document menu = ok( action( "admin", "MenuAndToolBar" ) );
		Element item = XMLUtils.selectElement( menu, "//menu[@id='modules']/menuItem[@mid='" + MID + "']" );
		assertNotNull( "module 1 in the modules menu", item );
		String className = item.getAttribute( "className" );
		Class.forName( className );

		ResourceBundle setup = ResourceBundle.getBundle( className.substring( 0, className.lastIndexOf( '.' ) ) + ".setup" );
		assertEquals( "call", setup.getString( "module.id" ) );
		Class.forName( setup.getString( "module.tab.1.class" ) );

		assertEquals( 6, count( ok( call( "ReportsList" ) ), "//reports/item" ) );
	}

	@Test
	public void nasIsAddedListedEditedWithItsConfigurations()
		throws Exception
	{
		String title = "nas" + RND;
		String error = error( call( "UpdateNasInfo" ).setAttribute( "id", 0 ).setAttribute( "title", title ).setAttribute( "secret", "s" )
			.setAttribute( "addr", "ten" ).setAttribute( "comment", "" ) );
		assertTrue( error, error.contains( "Неверные параметры" ) );

		ok( call( "UpdateNasInfo" ).setAttribute( "id", 0 ).setAttribute( "title", title ).setAttribute( "secret", "s" )
			.setAttribute( "addr", "10.1.2.3" ).setAttribute( "date1", "" ).setAttribute( "date2", "" ).setAttribute( "comment", "c" )
			.setAttribute( "config", -1 ).setAttribute( "common_config", "" ).setAttribute( "script", "" ).setAttribute( "vendor", 0 ) );
		Element row = XMLUtils.selectElement( ok( call( "NASList" ) ), "//table/data/row[@f1='" + title + "']" );
		assertEquals( "10.1.2.3", row.getAttribute( "f2" ) );
		String nasId = row.getAttribute( "f0" );

		String common = XMLUtils.selectElement( ok( call( "UpdateNasConfig" ).setAttribute( "id", 0 ).setAttribute( "config_id", 0 )
			.setAttribute( "title", "common" + RND ).setAttribute( "config", "a=1\nb=2" ) ), "//config" ).getAttribute( "id" );
		String own = XMLUtils.selectElement( ok( call( "UpdateNasConfig" ).setAttribute( "id", nasId ).setAttribute( "config_id", 0 )
			.setAttribute( "title", "own" ).setAttribute( "config", "x=1" ) ), "//config" ).getAttribute( "id" );
		ok( call( "UpdateNasInfo" ).setAttribute( "id", nasId ).setAttribute( "title", title ).setAttribute( "secret", "s2" )
			.setAttribute( "addr", "10.1.2.3" ).setAttribute( "comment", "c" ).setAttribute( "config", own ).setAttribute( "common_config", common ) );

		Document info = ok( call( "NasInfo" ).setAttribute( "id", nasId ) );
		assertEquals( "s2", XMLUtils.selectElement( info, "/data/nas" ).getAttribute( "secret" ) );
		assertEquals( own, XMLUtils.selectElement( info, "/data/nas" ).getAttribute( "config_id" ) );
		assertEquals( 1, count( info, "/data/table/data/row" ) );
		assertEquals( "1", XMLUtils.selectElement( info, "/data/commonTable/data/row[@f0='" + common + "']" ).getAttribute( "f1" ) );
		assertEquals( 2, count( ok( call( "GetNasConfig" ).setAttribute( "config_id", common ) ), "//config/row" ) );

		ok( call( "DeleteNasConfig" ).setAttribute( "config_id", own ) );
		assertEquals( 0, count( ok( call( "NasInfo" ).setAttribute( "id", nasId ) ), "/data/table/data/row" ) );

		ok( call( "DeleteNas" ).setAttribute( "id", nasId ) );
		assertEquals( 0, count( ok( call( "NASList" ) ), "//table/data/row[@f1='" + title + "']" ) );
		assertEquals( 1, count( ok( call( "NasInfo" ).setAttribute( "id", 0 ) ), "/data/commonTable/data/row[@f0='" + common + "']" ) );
	}

	@Test
	public void loginLimitKeepsEachWellFormedTimeConditionOnce()
		throws Exception
	{
		ok( call( "DeleteLimit" ).setAttribute( "lid", RND ) );
		ok( call( "UpdateLimitService" ).setAttribute( "lid", RND ).setAttribute( "num", 0 ).setAttribute( "type", 1 )
			.setAttribute( "param1", "2" ).setAttribute( "param2", "" ).setAttribute( "date1", "01.12.2026" ).setAttribute( "date2", "" )
			.setAttribute( "sid", "0" ).setAttribute( "kr", "8_1_0_0-20_0_0_0-8_1_0_0-9_x" ).setAttribute( "comment", " c " ) );

		Document list = ok( call( "ListServicesLimit" ).setAttribute( "lid", RND ).setContractId( 1 ) );
		Element service = XMLUtils.selectElement( list, "//limit/service" );
		assertEquals( "c", service.getAttribute( "comment" ) );
		assertEquals( "01.12.2026", service.getAttribute( "date1" ) );
		assertEquals( 2, count( service, "item" ) );

		ok( call( "DeleteLimit" ).setAttribute( "lid", RND ) );
		assertEquals( 0, count( ok( call( "ListServicesLimit" ).setAttribute( "lid", RND ).setContractId( 1 ) ), "//limit/service" ) );
	}

	@Test
	public void radiusAttributesOfALoginAreReplacedAsAWhole()
		throws Exception
	{
		// the client sends the values as 4 hex digits per character
		Request update = call( "UpdateRadiusInfo" ).setAttribute( "lid", RND ).setAttribute( "atribut", hex( "Filter-Id" ) + "," + hex( "Class" ) )
			.setAttribute( "value", hex( "f1" ) + "," + hex( "c1" ) ).setAttribute( "realm", hex( "default" ) + "," + hex( "default" ) )
			.setAttribute( "setIds", "2" ).setAttribute( "setRealms", hex( "default" ) ).setAttribute( "rp_mode", 0 ).setAttribute( "realm_group", "" );
		ok( update );
		ok( update.setAttribute( "atribut", hex( "Filter-Id" ) ).setAttribute( "value", hex( "f2" ) ).setAttribute( "realm", hex( "default" ) ) );

		Document info = ok( call( "RadiusInfo" ).setAttribute( "lid", RND ) );
		assertEquals( 1, count( info, "/data/table/data/row" ) );
		assertEquals( "f2", XMLUtils.selectElement( info, "/data/table/data/row" ).getAttribute( "value" ) );
		assertEquals( "2", XMLUtils.selectElement( info, "/data/set_table/data/row" ).getAttribute( "setId" ) );
	}

	@Test
	public void freeLoginsOfARangeAndTheCardModuleCheck()
		throws Exception
	{
		int from = 900_000_000 + RND;
		Document doc = ok( call( "FreeLogins" ).setAttribute( "from", from ).setAttribute( "to", from + 2 ) );
		assertEquals( "3", doc.getDocumentElement().getAttribute( "count" ) );
		assertTrue( XMLUtils.selectElement( doc, "//logins" ).getTextContent().endsWith( "%" + ( from + 2 ) + "%" ) );

		String error = error( call( "FreeLogins" ).setAttribute( "from", from ).setAttribute( "to", from + 2 ).setAttribute( "ec", 1 ) );
		assertTrue( error, error.contains( "card.module.id" ) );
	}

	private static int count( Node node, String expression )
	{
		int result = 0;
		for( @SuppressWarnings( "unused" ) Element element : XMLUtils.selectElements( node, expression ) )
		{
			result++;
		}
		return result;
	}

	private static String hex( String value )
	{
		StringBuilder result = new StringBuilder();
		for( char c : value.toCharArray() )
		{
			result.append( String.format( "%04x", (int)c ) );
		}
		return result.toString();
	}
}
