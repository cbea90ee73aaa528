package seltevo.billing.server.tariff.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import jakarta.activation.DataHandler;
import jakarta.xml.ws.Holder;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.PhoneService;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.common.XMLUtils;

/**
 * Telephony tariffing of module 1 as its screens call it: zone maps, geographic codes and
 * zones (ServiceConfigZoneMap, ServiceConfigZone, ServiceConfigGeographicCode: module
 * "tariff.voice"), cost map prices (CostMapTreeEditor: module "base.phone", PhoneService) and range
 * maps (ServiceConfigRangeMap, RangeMapTreeEditor: RangeMapService). Codes and titles carry a random
 * part, so the rows of earlier runs do not matter.
 */
public class VoiceTariffTest
	extends ServerTestBase
{
	private static final int MID = 1;
	private static final String RND = String.valueOf( ThreadLocalRandom.current().nextInt( 100_000, 1_000_000 ) );

	private static Request voice( String action )
	{
		return action( "tariff.voice", action ).setModuleId( MID );
	}

	@Test
	public void zoneMapGetsCodesZonesAndLevelsAsTheZoneScreensDo()
		throws Exception
	{
		String title = "Карта " + RND;
		ok( voice( "MapUpdate" ).setAttribute( "title", title ) );
		assertTrue( error( voice( "MapUpdate" ).setAttribute( "title", "" ) ).contains( "Введите название" ) );
		String mapId = XMLUtils.selectText( ok( voice( "Map" ) ), "//row[@title='" + title + "']/@id" );
		ok( voice( "MapUpdate" ).setAttribute( "id", mapId ).setAttribute( "title", title + "!" ) );
		assertEquals( title + "!", XMLUtils.selectText( ok( voice( "MapGet" ).setAttribute( "id", mapId ) ), "//map/@title" ) );

		// geographic codes: a load from a file makes the directions, the editor sets one code
		String code = "8" + RND, sub = code + "1";
		ok( voice( "GeographicCodeImport" ).setAttribute( "data", code + "\tНаправление " + RND + "\n" + sub + "\tГород " + RND )
			.setAttribute( "prefix", "" ).setAttribute( "add", 1 ).setAttribute( "update", 1 ) );
		assertTrue( error( voice( "GeographicCodeUpdate" ).setAttribute( "code", sub ).setAttribute( "destId", 0 ) ).contains( "Выберите направление" ) );

		// a zone map file names its zones; the zone tab sets a level on the selected codes
		String zone = "Зона " + RND;
		ok( voice( "ZoneMapItemImport" ).setAttribute( "map_id", mapId ).setAttribute( "data",
			"<zones><zone name=\"" + zone + "\"><codes><code id=\"" + sub + "\"/></codes></zone></zones>" ) );
		String zoneId = XMLUtils.selectText( ok( voice( "Zone" ) ), "//zone[@title='" + zone + "']/@id" );
		ok( voice( "ZoneMapItemUpdate" ).setAttribute( "map_id", mapId ).setAttribute( "codes", sub + "," ).setAttribute( "level_end", 3 ) );

		Document tree = ok( voice( "GeographicCodeTree" ).setAttribute( "map_id", mapId ).setAttribute( "find", "" ) );
		assertEquals( "Город " + RND, XMLUtils.selectText( tree, "//n[@c='" + code + "']/n[@c='" + sub + "']/@t" ) );
		assertEquals( zoneId, XMLUtils.selectText( tree, "//n[@c='" + sub + "']/@i" ) );
		// the export keeps the zone and the level, so the file loads back the same map
		Document export = ok( voice( "ZoneMapItemExport" ).setAttribute( "map_id", mapId ) );
		assertEquals( sub, XMLUtils.selectText( export, "//zone[@name='" + zone + "']//code/@id" ) );
		assertEquals( sub, XMLUtils.selectText( export, "//end_level[@name='3']//code/@id" ) );

		ok( voice( "GeographicCodeDelete" ).setAttribute( "code", sub ).setAttribute( "deleteAll", false ) );
		tree = ok( voice( "GeographicCodeTree" ).setAttribute( "map_id", mapId ).setAttribute( "find", "" ) );
		assertEquals( "", XMLUtils.selectText( tree, "//n[@c='" + sub + "']/@c", "" ) );
		ok( voice( "MapDelete" ).setAttribute( "id", mapId ) );
		assertEquals( "", XMLUtils.selectText( ok( voice( "Map" ) ), "//row[@id='" + mapId + "']/@id", "" ) );
	}

	@Test
	public void zoneMapFileThatFailsToLoadKeepsTheOldMap()
		throws Exception
	{
		String title = "Карта ошибки " + RND;
		ok( voice( "MapUpdate" ).setAttribute( "title", title ) );
		String mapId = XMLUtils.selectText( ok( voice( "Map" ) ), "//row[@title='" + title + "']/@id" );
		String zone = "<zones><zone name=\"Зона " + RND + "\"><codes>";
		ok( voice( "ZoneMapItemImport" ).setAttribute( "map_id", mapId ).setAttribute( "data", zone + "<code id=\"7" + RND + "\"/></codes></zone></zones>" ) );

		// two codes longer than the code column end up the same row: the load fails as a whole
		String code = "7" + RND + "12345678901234";
		error( voice( "ZoneMapItemImport" ).setAttribute( "map_id", mapId )
			.setAttribute( "data", zone + "<code id=\"" + code + "1\"/><code id=\"" + code + "2\"/></codes></zone></zones>" ) );
		Document export = ok( voice( "ZoneMapItemExport" ).setAttribute( "map_id", mapId ) );
		assertEquals( "7" + RND, XMLUtils.selectText( export, "//code/@id" ) );
		ok( voice( "MapDelete" ).setAttribute( "id", mapId ) );
	}

	@Test
	public void costMapPricesAreEditedLoadedAndExported()
		throws Exception
	{
		// the cost map list comes from the module's own screen; prices are keyed by the map id
		int mapId = Integer.parseInt( RND );
		Request price = action( "base.phone", "CostMap" ).setModuleId( MID ).setAttribute( "costMapId", mapId );
		ok( action( "base.phone", "CostMap" ).setModuleId( MID ).setAttribute( "operation", "importMap" ).setAttribute( "costMapId", mapId )
			.setAttribute( "update", 0 ).setAttribute( "prefix", "7" ).setAttribute( "data", "495\tМосква\t1,20\n812\tСПб\t2.50" ) );
		ok( price.setAttribute( "operation", "updateItem" ).setAttribute( "code", "7495" ).setAttribute( "cost", "1,50" ) );
		assertTrue( error( price.setAttribute( "code", " " ) ).contains( "Неверные параметры" ) );
		ok( price.setAttribute( "operation", "deleteItem" ).setAttribute( "code", "7812" ) );

		String export = port( PhoneService.class, MID ).exportCostMap( mapId, null );
		assertTrue( export, export.startsWith( "7495\t" ) && export.contains( "\t1.50000\t" ) && !export.contains( "7812" ) );
	}

	@Test
	public void rangeMapWithItsRangesIsAddedListedAndDeleted()
		throws Exception
	{
		RangeMapService service = port( RangeMapService.class, MID );
		RangeMap map = new RangeMap();
		map.setId( -1 );
		map.setTitle( "Диапазоны " + RND );
		service.rangeMapUpdate( map );
		int mapId = 0;
		for( RangeMap m : service.rangeMapList( "id" ) )
		{
			if( m.getTitle().equals( map.getTitle() ) )
				mapId = m.getId();
		}
		assertTrue( mapId > 0 );

		RangeMapItem item = new RangeMapItem();
		item.setRangeFrom( "74950000000" );
		item.setRangeTo( "74959999999" );
		item.setTitle( "Москва" );
		service.rangeMapItemUpdate( mapId, item );
		// a range without its start is refused
		item.setRangeFrom( "" );
		try
		{
			service.rangeMapItemUpdate( mapId, item );
			fail();
		}
		catch( Exception e )
		{
			assertTrue( e.getMessage(), e.getMessage().contains( "Неверные параметры" ) );
		}
		// a load adds a range that ended in 2021: the list for today leaves it out
		service.rangeMapImport( mapId, true, "", "78120000000-78129999999\tСПб\t01.01.2020\t01.01.2021" );
		List<RangeMapItem> all = service.rangeMapItemList( mapId, null );
		assertEquals( 2, all.size() );
		assertEquals( 1, service.rangeMapItemList( mapId, new Date() ).size() );

		Holder<DataHandler> data = new Holder<>();
		service.rangeMapExport( mapId, null, data );
		String text = new String( data.value.getInputStream().readAllBytes(), "cp1251" );
		assertTrue( text, text.contains( "78120000000-78129999999\tСПб" ) );

		service.rangeMapItemDelete( mapId, all.get( 0 ).getId() );
		assertEquals( 1, service.rangeMapItemList( mapId, null ).size() );
		service.rangeMapDelete( mapId );
		for( RangeMap m : service.rangeMapList( "id" ) )
			assertFalse( m.getId() == mapId );
	}
}
