package seltevo.billing.server.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ResourceBundle;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.module.admin.resource.IPResourcePanel;
import seltevo.billing.module.tariff.voice.ServiceConfigZoneMap;
import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.service.ConfigService;
import ru.seltevo.common.XMLUtils;

/**
 * The config tabs of the dial-up module 1 (setup.properties of its client
 * package) with the table titles of the resource and zone tabs, the module config as the source of
 * the NAS editor's vendor list, the cost map tab (base.phone CostMap: list, title, tree) and the port
 * to service links of a NAS (ServicePortLinkEditor: call UpdateNasService/DeleteNasService). Titles
 * carry a random part, so the rows of earlier runs do not matter.
 */
public class CallModuleTabsTest
	extends ServerTestBase
{
	private static final int MID = 1;
	private static final String RND = String.valueOf( ThreadLocalRandom.current().nextInt( 100_000, 1_000_000 ) );

	private static Request call( String action )
	{
		return action( "call", action ).setModuleId( MID );
	}

	private static Request costMap( String operation )
	{
		return action( "base.phone", "CostMap" ).setModuleId( MID ).setAttribute( "operation", operation );
	}

	@Test
	public void everyModuleTabOpensAndItsTablesHaveTitles()
		throws Exception
	{
		ResourceBundle setup = ResourceBundle.getBundle( "seltevo.billing.module.services.call.setup" );
		int tabs = 0;
		for( ; setup.containsKey( "module.tab." + ( tabs + 1 ) + ".class" ); tabs++ )
		{
			Class.forName( setup.getString( "module.tab." + ( tabs + 1 ) + ".class" ) );
		}
		// NAS, config, zone maps (their zones are edited under a map), cost maps, range maps, IP and number resources, contract dialogs,
		// the inventory's VLAN, IP and phone resources
		assertEquals( 11, tabs );

		// every column the module.xml of a tab's package names has its title in the package bundle
		for( Class<?> tab : new Class<?>[] { IPResourcePanel.class, ServiceConfigZoneMap.class } )
		{
			String pack = tab.getPackage().getName();
			ResourceBundle bundle = ResourceBundle.getBundle( pack + ".setup" );
			Document doc = ClientUtils.getModuleDoc( tab );
			assertNotNull( pack, doc );
			for( Element table : XMLUtils.selectElements( doc, "/module/tables/table" ) )
			{
				for( Element column : XMLUtils.selectElements( table, "column" ) )
				{
					assertTrue( pack + " " + column.getAttribute( "id" ), bundle.containsKey( "table." + table.getAttribute( "id" ) + ".column." + column.getAttribute( "id" ) + ".title" ) );
				}
			}
		}
	}

	@Test
	public void vendorListOfTheNasEditorComesFromTheActiveModuleConfig()
		throws Exception
	{
		ConfigService service = port( ConfigService.class, MID );
		ConfigData config = new ConfigData();
		config.setModuleId( MID );
		config.setTitle( "vendors " + RND );
		config.setConfig( "vendors=7=Alpha " + RND + ";x=Bad;0=Zero;8=Beta" );
		service.moduleConfigActiveSet( MID, service.moduleConfigUpdate( MID, config ) );

		// the server rereads the module config on the config change event, so shortly after
		Document vendors = ok( call( "VendorsList" ) );
		for( int i = 0; i < 50 && XMLUtils.selectElement( vendors, "//vendors/item[@id='7']" ) == null; i++ )
		{
			Thread.sleep( 100 );
			vendors = ok( call( "VendorsList" ) );
		}
		assertEquals( "Alpha " + RND, XMLUtils.selectText( vendors, "//vendors/item[@id='7']/@title" ) );
		assertEquals( "Beta", XMLUtils.selectText( vendors, "//vendors/item[@id='8']/@title" ) );
		// entries without a positive numeric code are left out
		assertEquals( "", XMLUtils.selectText( vendors, "//vendors/item[@title='Bad' or @title='Zero']/@id", "" ) );
	}

	@Test
	public void costMapIsMadeRenamedPricedAndDeleted()
		throws Exception
	{
		assertTrue( error( costMap( "update" ).setAttribute( "id", -1 ).setAttribute( "title", " " ) ).contains( "Введите название карты цен" ) );
		String title = "Цены " + RND;
		ok( costMap( "update" ).setAttribute( "id", -1 ).setAttribute( "title", title ) );
		String id = XMLUtils.selectText( ok( costMap( "list" ) ), "//costMap[@title='" + title + "']/@id" );
		ok( costMap( "update" ).setAttribute( "id", id ).setAttribute( "title", title + "!" ) );
		assertEquals( id, XMLUtils.selectText( ok( costMap( "list" ) ), "//costMap[@title='" + title + "!']/@id" ) );

		// prices of codes nest by prefix in the tree the editor reads
		ok( costMap( "updateItem" ).setAttribute( "costMapId", id ).setAttribute( "code", "7495" ).setAttribute( "cost", "1,50" ) );
		ok( costMap( "updateItem" ).setAttribute( "costMapId", id ).setAttribute( "code", "74951" ).setAttribute( "cost", "2" ) );
		JSONObject tree = new JSONObject( XMLUtils.selectText( ok( costMap( "tree" ).setAttribute( "costMapId", id ) ), "//tree" ) );
		JSONObject code = tree.getJSONArray( "childs" ).getJSONObject( 0 );
		assertEquals( "7495", code.getString( "code" ) );
		assertEquals( 0, code.getBigDecimal( "cost" ).compareTo( new BigDecimal( "1.5" ) ) );
		assertEquals( "74951", code.getJSONArray( "childs" ).getJSONObject( 0 ).getString( "code" ) );

		// a deleted map takes its prices with it
		ok( costMap( "delete" ).setAttribute( "costMapId", id ) );
		assertEquals( "", XMLUtils.selectText( ok( costMap( "list" ) ), "//costMap[@id='" + id + "']/@id", "" ) );
		tree = new JSONObject( XMLUtils.selectText( ok( costMap( "tree" ).setAttribute( "costMapId", id ) ), "//tree" ) );
		assertEquals( 0, tree.getJSONArray( "childs" ).length() );
	}

	@Test
	public void portRangesOfANasAreLinkedToServicesEditedAndDeleted()
		throws Exception
	{
		String nas = "nas" + RND;
		ok( call( "UpdateNasInfo" ).setAttribute( "id", 0 ).setAttribute( "title", nas ).setAttribute( "secret", "s" )
			.setAttribute( "addr", "10.2.3.4" ).setAttribute( "comment", "" ).setAttribute( "config", -1 ).setAttribute( "common_config", "" )
			.setAttribute( "script", "" ).setAttribute( "vendor", 0 ) );
		String nasId = XMLUtils.selectText( ok( call( "NASList" ) ), "//row[@f1='" + nas + "']/@f0" );
		String serviceTitle = "Порты " + RND;
		ok( action( "service", "UpdateService" ).setAttribute( "id", "new" ).setAttribute( "title", serviceTitle ).setAttribute( "mid", MID )
			.setAttribute( "isusing", 1 ) );
		String sid = XMLUtils.selectText( ok( action( "contract", "ModuleServices" ).setModuleId( MID ).setAttribute( "mid", MID ) ),
			"//services/item[@title='" + serviceTitle + "']/@id" );

		Request link = call( "UpdateNasService" ).setAttribute( "nas_id", nasId ).setAttribute( "id", 0 ).setAttribute( "sid", sid );
		ok( link.setAttribute( "port1", "1" ).setAttribute( "port2", "100" ) );
		Document links = ok( call( "GetNasServices" ).setAttribute( "nas_id", nasId ) );
		assertEquals( "1 - 100", XMLUtils.selectText( links, "//row/@f1" ) );
		assertEquals( sid, XMLUtils.selectText( links, "//row/@f3" ) );
		String id = XMLUtils.selectText( links, "//row/@f0" );

		// a port range needs both ends, the first not above the last
		assertTrue( error( link.setAttribute( "port1", "" ) ).contains( "Неверные параметры" ) );
		assertTrue( error( link.setAttribute( "port1", "300" ).setAttribute( "port2", "200" ) ).contains( "Неверные параметры" ) );

		ok( link.setAttribute( "id", id ).setAttribute( "port1", "200" ).setAttribute( "port2", "300" ) );
		assertEquals( "200 - 300", XMLUtils.selectText( ok( call( "GetNasServices" ).setAttribute( "nas_id", nasId ) ), "//row[@f0='" + id + "']/@f1" ) );

		ok( call( "DeleteNasService" ).setAttribute( "id", id ) );
		assertEquals( "", XMLUtils.selectText( ok( call( "GetNasServices" ).setAttribute( "nas_id", nasId ) ), "//row[@f0='" + id + "']/@f0", "" ) );
		ok( call( "DeleteNas" ).setAttribute( "id", nasId ) );
	}
}
