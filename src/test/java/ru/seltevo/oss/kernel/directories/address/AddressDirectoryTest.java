package ru.seltevo.oss.kernel.directories.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityData;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

/**
 * The address directory screen (DirectoryAddressEditorTab, AddressEntityEditor, AddressHouseEditor)
 * through AddressService, DirectoryService and the SearchAddressDirectory action.
 */
public class AddressDirectoryTest
	extends ServerTestBase
{

	private static String unique( String title )
	{
		return title + System.nanoTime();
	}

	/** As the editors do: an empty record from the server, filled and saved; returns the new id found by title. */
	private static int create( AddressService service, AddressEntityType type, int parentId, String title )
		throws Exception
	{
		AddressEntityData data = service.addressEntityDataGet( type, 0 );
		data.setParentId( parentId );
		data.setTitle( title );
		data.setTitlePrefix( "" );
		data.setTitleSuffix( "" );
		service.addressEntityDataUpdate( data );

		Page page = new Page( 1, 25 );
		switch( type )
		{
			case COUNTRY:
				return service.searchCountryList( title, "0", page ).getList().get( 0 ).getId();
			case CITY:
				return service.searchCityList( parentId, title, "0", page ).getList().get( 0 ).getId();
			case AREA:
				return service.searchAreaList( parentId, title, "0", page ).getList().get( 0 ).getId();
			default:
				return service.searchStreetList( parentId, title, "0", page ).getList().get( 0 ).getId();
		}
	}

	private static int createHouse( AddressService service, int cityId, int streetId, int areaId, String houseAndFrac )
		throws Exception
	{
		AddressEntityData data = service.addressEntityDataGet( AddressEntityType.HOUSE, 0 );
		data.setParentId( streetId );
		data.setTitle( houseAndFrac );
		data.addEntityParameter( "cityId", String.valueOf( cityId ) );
		data.addEntityParameter( "areaId", String.valueOf( areaId ) );
		data.addEntityParameter( "postIndex", "620000" );
		data.addEntityParameter( "amount", "40" );
		service.addressEntityDataUpdate( data );
		List<House> houses = service.houseList( cityId, 0, streetId, 0, -1, null, new Page( 1, 25 ) );
		return houses.stream().filter( h -> houseAndFrac.equals( h.getHouseFrac() ) ).findFirst().get().getId();
	}

	@Test
	public void directoryLevelsAreCreatedFoundAndDeletedInOrder()
		throws Exception
	{
		AddressService service = port( AddressService.class );
		DirectoryService directoryService = port( DirectoryService.class );

		int countryId = create( service, AddressEntityType.COUNTRY, 0, unique( "Страна" ) );
		String cityTitle = unique( "Город" );
		int cityId = create( service, AddressEntityType.CITY, countryId, cityTitle );
		// the cached lists used by the address editors see the new city at once
		assertTrue( service.cityList( countryId ).stream().anyMatch( c -> c.getId() == cityId ) );
		assertEquals( cityTitle, service.cityGet( cityId ).getTitle() );
		// the city items of the country (AddressEntityEditor parent list), ordered by the city title
		assertEquals( cityId, service.addressEntityItems( AddressEntityType.CITY, countryId ).get( 0 ).getId() );

		int streetId = create( service, AddressEntityType.STREET, cityId, unique( "Улица" ) );
		int areaId = create( service, AddressEntityType.AREA, cityId, unique( "Район" ) );
		assertEquals( areaId, service.addressEntityItems( AddressEntityType.AREA, cityId ).get( 0 ).getId() );

		int houseId = createHouse( service, cityId, streetId, areaId, "12/3А" );
		AddressEntityData house = service.addressEntityDataGet( AddressEntityType.HOUSE, houseId );
		assertEquals( "12/3А", house.getTitle() );
		assertEquals( "620000", house.getEntityParameter( "postIndex" ) );
		assertEquals( String.valueOf( areaId ), house.getEntityParameter( "areaId" ) );
		assertEquals( "40", house.getEntityParameter( "amount" ) );

		// the same street/number twice is refused
		try
		{
			createHouse( service, cityId, streetId, areaId, "12/3А" );
			fail( "a second house 12/3А was saved" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Дом уже имеется" ) );
		}

		// a level with children below it cannot be deleted
		try
		{
			service.addressEntityDataDelete( AddressEntityType.STREET, streetId );
			fail( "a street with houses was deleted" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "есть дома" ) );
		}
		try
		{
			service.addressEntityDataDelete( AddressEntityType.COUNTRY, countryId );
			fail( "a country with cities was deleted" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "есть города" ) );
		}

		// bottom up, as the screen deletes: house, street and area, city, country
		directoryService.addressHouseDelete( houseId );
		assertNull( service.houseGet( houseId ) );
		service.addressEntityDataDelete( AddressEntityType.STREET, streetId );
		service.addressEntityDataDelete( AddressEntityType.AREA, areaId );
		service.addressEntityDataDelete( AddressEntityType.CITY, cityId );
		assertNull( service.cityGet( cityId ) );
		assertTrue( service.cityList( countryId ).isEmpty() );
		service.addressEntityDataDelete( AddressEntityType.COUNTRY, countryId );
		assertTrue( service.searchCountryList( "", "0", new Page( 1, 10000 ) ).getList().stream().noneMatch( c -> c.getId() == countryId ) );
	}

	@Test
	public void postIndexFollowsStreetRangesThenStreetIndex()
		throws Exception
	{
		AddressService service = port( AddressService.class );
		int countryId = create( service, AddressEntityType.COUNTRY, 0, unique( "Страна" ) );
		int cityId = create( service, AddressEntityType.CITY, countryId, unique( "Город" ) );
		int streetId = create( service, AddressEntityType.STREET, cityId, unique( "Улица" ) );

		service.extraParamsUpdate( AddressEntityType.STREET, streetId,
			Arrays.asList( new KeyValue( "boxIndexRange", "12345:1-100;620001:1-5,7а;620002:10-;620003:*" ) ) );

		// the 5-digit index entry is skipped; the first matching entry wins
		assertEquals( "620001", service.postIndexGet( streetId, "3", 0, null ) );
		assertEquals( "620001", service.postIndexGet( streetId, "7а", 0, null ) );
		// "7б" is neither "7а" nor in 1-5
		assertEquals( "620003", service.postIndexGet( streetId, "7б", 0, null ) );
		assertEquals( "620002", service.postIndexGet( streetId, null, 15, null ) );
		// no house number: no index
		assertNull( service.postIndexGet( streetId, "а12", 0, null ) );
	}

	@Test
	public void houseSearchActionListsHousesWithTheirStreetCityAndCountry()
		throws Exception
	{
		AddressService service = port( AddressService.class );
		String countryTitle = unique( "Страна" );
		int countryId = create( service, AddressEntityType.COUNTRY, 0, countryTitle );
		City city = service.cityGet( create( service, AddressEntityType.CITY, countryId, unique( "Город" ) ) );
		String streetTitle = unique( "Улица" );
		int streetId = create( service, AddressEntityType.STREET, city.getId(), streetTitle );
		int houseId = createHouse( service, city.getId(), streetId, 0, "5" );
		createHouse( service, city.getId(), streetId, 0, "7" );

		Request request = action( "admin", "SearchAddressDirectory" );
		request.setAttribute( "mode", "house" );
		request.setAttribute( "streetId", streetId );
		request.setAttribute( "searchHouse", "" );
		Document doc = send( transfer( "admin", "admin" ), request );
		// the count is the number of houses found, not of the last city look-up of a row
		assertEquals( "2", XMLUtils.selectElement( doc, "/data/directory/table" ).getAttribute( "recordCount" ) );
		Element row = XMLUtils.selectElement( doc, "/data/directory/table/data/row" );
		assertNotNull( "no house row", row );
		assertEquals( String.valueOf( houseId ), row.getAttribute( "id" ) );
		assertEquals( "5", row.getAttribute( "house" ) );
		assertEquals( streetTitle, row.getAttribute( "item_title" ) );
		assertEquals( city.getTitle(), row.getAttribute( "city_title" ) );
		assertEquals( countryTitle, row.getAttribute( "country_title" ) );

		// the house list of the address filters (FilterEntityAttrAddressPanel)
		request = action( "admin", "FilterHouse" );
		request.setAttribute( "street", streetId );
		doc = send( transfer( "admin", "admin" ), request );
		Element item = XMLUtils.selectElement( doc, "/data/list/item" );
		assertEquals( String.valueOf( houseId ), item.getAttribute( "id" ) );
		assertEquals( streetTitle + ", 5", item.getAttribute( "title" ) );

		doc = send( transfer( "admin", "admin" ), action( "admin", "SearchAddressDirectory" ) );
		assertEquals( "error", doc.getDocumentElement().getAttribute( "status" ) );
		assertTrue( doc.getDocumentElement().getTextContent().contains( "Parameter \"mode\" - not found!" ) );
	}
}
