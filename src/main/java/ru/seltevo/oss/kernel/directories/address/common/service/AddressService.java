package ru.seltevo.oss.kernel.directories.address.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityData;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseCoordinates;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseData;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

@WebService
public interface AddressService
{
	public Country countryGet( @WebParam(name = "id") int id )
		throws BGException;

	public SearchResult<Country> searchCountryList( @WebParam(name = "title") String title, @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page )
		throws Exception;

	public int countryUpdate( @WebParam(name = "country") Country country )
		throws BGException;

	public void countryDelete( @WebParam(name = "id") int id )
		throws BGException;

	public City cityGet( @WebParam(name = "id") int id )
		throws BGException;

	public SearchResult<City> searchCityList( @WebParam(name = "countryId") int countryId, @WebParam(name = "title") String title, @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page )
		throws Exception;

	public int cityUpdate( @WebParam(name = "city") City city )
		throws BGException;

	public void cityDelete( @WebParam(name = "id") int id )
		throws BGException;

	public List<City> cityList( @WebParam(name = "countryId") int countryId )
		throws Exception;

	public Area areaGet( @WebParam(name = "id") int id )
		throws BGException;

	public SearchResult<Area> searchAreaList( @WebParam(name = "cityId") int cityId, @WebParam(name = "title") String title, @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page )
		throws Exception;

	public int areaUpdate( @WebParam(name = "area") Area area )
		throws BGException;

	public void areaDelete( @WebParam(name = "id") int id )
		throws Exception;

	public List<Area> areaList( @WebParam(name = "cityId") int cityId )
		throws Exception;

	public Street streetGet( @WebParam(name = "id") int id )
		throws BGException;

	public SearchResult<Street> searchStreetList( @WebParam(name = "cityId") int cityId, @WebParam(name = "title") String title, @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page )
		throws Exception;

	public List<Street> streetSearch( @WebParam(name = "cityId") int cityId, @WebParam(name = "title") String title, @WebParam(name = "cityTitle") String cityTitle, @WebParam(name = "page") Page page )
		throws Exception;

	public int streetUpdate( @WebParam(name = "b") Street b )
		throws BGException;

	public void streetDelete( @WebParam(name = "id") int id )
		throws BGException;

	public List<Street> streetList( @WebParam(name = "cityId") int cityId )
		throws Exception;

	public Quarter quarterGet( @WebParam(name = "id") int id )
		throws BGException;

	public SearchResult<Quarter> searchQuarterList( @WebParam(name = "cityId") int cityId, @WebParam(name = "title") String title, @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page )
		throws Exception;

	public int quarterUpdate( @WebParam(name = "b") Quarter b )
		throws BGException;

	public void quarterDelete( @WebParam(name = "id") int id )
		throws BGException;

	public List<Quarter> quarterList( @WebParam(name = "cityId") int cityId )
		throws Exception;

	public String postIndexGet( @WebParam(name = "streetId") int streetId, @WebParam(name = "houseAndFrac") String houseAndFrac, @WebParam(name = "house") int house, @WebParam(name = "frac") String frac )
		throws BGException;

	public House houseGet( @WebParam(name = "id") int id )
		throws BGException;

	public HouseData houseDataGet( @WebParam(name = "id") int id )
		throws BGException;

	public List<House> houseList( @WebParam(name = "cityId") int cityId, @WebParam(name = "areaId") int areaId, @WebParam(name = "streetId") int streetId, @WebParam(name = "quarterId") int quarterId, @WebParam(name = "house") int house, @WebParam(name = "frac") String frac, @WebParam(name = "page") Page page )
		throws BGException;

	public int houseUpdate( @WebParam(name = "house") House house )
		throws BGException;

	public void houseDelete( @WebParam(name = "id") int id )
		throws BGException;

	public List<KeyValue> addressFormat( @WebParam(name = "attrAddress") EntityAttrAddress attrAddress, @WebParam(name = "entityType") EntityType entityType )
		throws BGException;

	public String houseIndexGet( @WebParam(name = "streetId") int streetId, @WebParam(name = "houseAndFrac") String houseAndFrac, @WebParam(name = "house") int house, @WebParam(name = "frac") String frac )
		throws BGException, BGMessageException;

	public void extraParamsUpdate( @WebParam(name = "addressEntityType") AddressEntityType addressEntityType, @WebParam(name = "recordId") int recordId, @WebParam(name = "params") List<KeyValue> params )
		throws BGException, BGMessageException;

	public AddressEntityData addressEntityDataGet( @WebParam(name = "addressEntityType") AddressEntityType addressEntityType, @WebParam(name = "recordId") int recordId )
		throws BGException, BGMessageException;

	public void addressEntityDataUpdate( @WebParam(name = "addressEntityData") AddressEntityData addressEntityData )
		throws BGException, BGMessageException;

	public void addressEntityDataDelete( @WebParam(name = "addressEntityType") AddressEntityType addressEntityType, @WebParam(name = "recordId") int recordId )
		throws BGException, BGMessageException;

	public void addressImport( @WebParam(name = "mode") int mode, @WebParam(name = "id") int id, @WebParam(name = "data") String data )
		throws BGException, BGMessageException;

	public List<IdTitle> addressEntityItems( @WebParam(name = "addressEntityType") AddressEntityType addressEntityType, @WebParam(name = "parentId") int parentId )
		throws BGException, BGMessageException;

	public boolean checkGarPluginInstalled()
		throws BGException, BGMessageException;

	public void saveCoordinates( @WebParam(name = "houseCoordinates") HouseCoordinates houseCoordinates )
		throws BGException, BGMessageException;

	public HouseCoordinates getCoordinatesByHouse( @WebParam(name = "houseId") int houseId )
		throws BGException, BGMessageException;

	public HouseCoordinates searchCoordinatesByHouseId( @WebParam(name = "houseId") int houseId )
		throws BGException, BGMessageException;
}
