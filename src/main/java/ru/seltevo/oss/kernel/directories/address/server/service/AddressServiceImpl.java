/*
 * Serves the address directory (countries, cities, areas, streets, quarters and houses) as a web
 * service. Single-record reads, saves, deletes and unfiltered lists of the first five kinds go
 * through Directory objects taken from the context, while filtered or paged searches, houses and
 * the configurable extra parameters go through DAO objects built on the service connection. The
 * AddressEntityData methods dispatch on AddressEntityType, merge a record with its extra
 * parameters, and publish a modification event after each save. Postal index lookup and house
 * coordinates can also draw on a GetIndexPoint plugin or the GAR plugin. Every field is set in
 * init, so it must run before any other method.
 */
package ru.seltevo.oss.kernel.directories.address.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.GetIndexPoint;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityData;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityParam;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressPrefixSuffix;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseCoordinates;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseData;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.event.AreaModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.CityModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.CountryModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.HouseModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.QuarterModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.StreetModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils;
import ru.seltevo.oss.kernel.directories.address.server.bean.AreaDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseCoordinatesDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.QuarterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/**
 * Published as a JAX-WS endpoint whose operations are declared by AddressService; each public
 * method is one remote operation.
 */
@WebService( endpointInterface = "ru.seltevo.oss.kernel.directories.address.common.service.AddressService")
public class AddressServiceImpl
        extends AbstractService
        implements AddressService
{
    /**
     * Directory handles, one per entity kind, requested from the context with a second argument of
     * 0. They serve get, update, delete and the full unfiltered lists.
     */
    private Directory<Country> countryDirectory;
    private Directory<City> cityDirectory;
    private Directory<Area> areaDirectory;
    private Directory<Street> streetDirectory;
    private Directory<Quarter> quarterDirectory;
    
    /**
     * DAO objects used for queries the directories do not cover, such as title searches, paging,
     * child counts and extra parameters. Each one is built from its own getConnection() call in
     * init.
     */
    private AreaDao areaDao;
    private CountryDao countryDao;
    private CityDao cityDao;
    private StreetDao streetDao;
    private QuarterDao quarterDao;
    private HouseDao houseDao;
    private ParameterDao parameterDao;

    /**
     * Runs after the container has injected the service, because context and getConnection() must
     * already be usable. Until it has run, every field is null.
     */
    @PostConstruct
    protected void init()
            throws BGException
    {
        countryDirectory = context.getDirectory( Country.class, 0);
        cityDirectory = context.getDirectory( City.class, 0);
        areaDirectory = context.getDirectory( Area.class, 0);
        streetDirectory = context.getDirectory( Street.class, 0);
        quarterDirectory = context.getDirectory( Quarter.class, 0);
        
        countryDao = new CountryDao(getConnection());
        cityDao = new CityDao(getConnection());
        areaDao = new AreaDao(getConnection());
        streetDao = new StreetDao(getConnection());
        quarterDao = new QuarterDao(getConnection());
        houseDao = new HouseDao(getConnection());
        parameterDao = new ParameterDao(getConnection());
    }
    
    //country
    @Override
    public Country countryGet( int id)
            throws BGException
    {
        // Returns whatever the directory returns for the id; this method adds no check for unknown
        // ids.
        return countryDirectory.get( id);
    }

    /**
     * Picks one of three paths. If there is no search mode and no page, a blank title returns the
     * full directory list and any other title is handed to countryDao.list. Otherwise the DAO
     * fills the result using the mask built by getMask.
     */
    @Override
    public SearchResult<Country> searchCountryList( String title, String searchMode, Page page)
            throws Exception
    {
        SearchResult<Country> searchResult = new SearchResult<Country>( page);
        // A page alone, with a null search mode, still takes the mask path. getMask then treats
        // the null mode like "subs", so the title "Ros" becomes "%Ros%".
        if (searchMode == null && page == null) {
            if (Utils.isBlankString(title)) {
                searchResult.setList(countryDirectory.list());
            }
            else {
                searchResult.setList(countryDao.list(title));
            }
        }
        else {
            countryDao.searchCountryList(searchResult, getMask(title, searchMode));
        }
        return searchResult;
    }

    @Override
    public int countryUpdate( Country country)
            throws BGException
    {
        // The id is read after update, so for a new country the returned value is whatever id the
        // directory placed on the object. Any failure is rethrown wrapped in BGException.
        try {
            countryDirectory.update(country);
            return country.getId();
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public void countryDelete( int id)
            throws BGException
    {
        try {
            countryDirectory.delete( id);
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }
    
    
    //city
    @Override
    public City cityGet( int id)
            throws BGException
    {
        return cityDirectory.get( id);
    }

    /**
     * Uses the same three-way choice as searchCountryList. A countryId of zero or below means no
     * country filter, so only a blank title together with no country returns the whole directory
     * list.
     */
    @Override
    public SearchResult<City> searchCityList( int countryId, String title, String searchMode, Page page)
            throws Exception
    {
        SearchResult<City> searchResult = new SearchResult<City>( page);
        if (searchMode == null && page == null) {
            if (countryId <= 0 && Utils.isBlankString(title)) {
                searchResult.setList(cityDirectory.list());
            }
            else {
                searchResult.setList(cityDao.list(countryId, title));
            }
        }
        else {
            cityDao.searchCityList(searchResult, countryId, getMask(title, searchMode));
        }
        return searchResult;
    }

    @Override
    public int cityUpdate( City city)
            throws BGException
    {
        try {
            cityDirectory.update( city);
            return city.getId();
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public void cityDelete( int id)
            throws BGException
    {
        try {
            cityDirectory.delete( id);
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Filters the full directory list in memory rather than querying the DAO. A countryId of zero
     * or below returns the directory list itself, unfiltered.
     */
    @Override
    public List<City> cityList( int countryId)
            throws Exception
    {
        List<City> cities = cityDirectory.list();
        return countryId > 0
                ? cities.stream().filter( a -> a.getCountryId() == countryId)
                        .toList()
                : cities;
    }
    
    
    //area
    @Override
    public Area areaGet( int id)
            throws BGException
    {
        return areaDirectory.get( id);
    }

    @Override
    public SearchResult<Area> searchAreaList( int cityId, String title, String searchMode, Page page)
            throws Exception
    {
        SearchResult<Area> searchResult = new SearchResult<Area>( page);
        if (searchMode == null && page == null) {
            if (cityId <= 0 && Utils.isBlankString(title)) {
                searchResult.setList(areaDirectory.list());
            }
            else {
                searchResult.setList(areaDao.list(cityId, title));
            }
        }
        else {
            areaDao.searchAreaList(searchResult, cityId, getMask(title, searchMode));
        }
        return searchResult;
    }

    @Override
    public int areaUpdate( Area area)
            throws BGException
    {
        try {
            areaDirectory.update( area);
            return area.getId();
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Unlike the other delete methods, this one passes exceptions through as they are, without
     * wrapping them in BGException.
     */
    @Override
    public void areaDelete( int id)
            throws Exception
    {
        areaDirectory.delete( id);
    }
    
    /**
     * Works like cityList, but matches on the id of each area's city object. A cityId of zero or
     * below returns the unfiltered list.
     */
    @Override
    public List<Area> areaList( int cityId)
            throws Exception
    {
        List<Area> areas = areaDirectory.list();
        return cityId > 0
                ? areas.stream()
                    .filter( a -> a.getCity().getId() == cityId)
                    .toList()
                : areas;
    }
    
    
    //street
    @Override
    public Street streetGet( int id)
            throws BGException
    {
        return streetDirectory.get( id);
    }
    
    @Override
    public SearchResult<Street> searchStreetList( int cityId, String title, String searchMode, Page page)
            throws Exception
    {
        SearchResult<Street> searchResult = new SearchResult<Street>( page);
        if (searchMode == null && page == null) {
            if (cityId <= 0 && Utils.isBlankString(title)) {
                searchResult.setList(streetDirectory.list());
            }
            else {
                searchResult.setList(streetDao.list(cityId, title));
            }
        }
        else {
            streetDao.searchStreetList(searchResult, cityId, getMask(title, searchMode));
        }
        return searchResult;
    }

    /**
     * Goes to the directory only when there is no city id, no street title, no city title and no
     * page. Any one of these sends the call to streetDao.search, which receives all four values.
     */
    @Override
    public List<Street> streetSearch(int cityId, String title, String cityTitle, Page page) throws Exception {
        if (cityId <= 0 && Utils.isBlankString(title) && Utils.isBlankString(cityTitle) && page == null) {
            return streetDirectory.list();
        }
        else {
            return streetDao.search(cityId, title, cityTitle, page);
        }
    }

    @Override
    public int streetUpdate( Street b)
            throws BGException
    {
        try {
            streetDirectory.update( b);
            return b.getId();
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public void streetDelete( int id)
            throws BGException
    {
        try {
            streetDirectory.delete( id);
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }
    
    /**
     * Filters in memory by the id of each street's city. A cityId of zero or below returns
     * everything.
     */
    @Override
    public List<Street> streetList( int cityId)
            throws Exception
    {
        List<Street> streets = streetDirectory.list();
        return cityId > 0
                ? streets.stream()
                    .filter( a -> a.getCity().getId() == cityId)
                    .toList()
                : streets;
    }
    
    
    //quarter
    @Override
    public Quarter quarterGet( int id)
            throws BGException
    {
        return quarterDirectory.get( id);
    }
    
    /**
     * Follows the same pattern as the other search methods, with quarterDao and a cityId filter.
     */
    @Override
    public SearchResult<Quarter> searchQuarterList( int cityId, String title, String searchMode, Page page)
            throws Exception
    {
        SearchResult<Quarter> searchResult = new SearchResult<Quarter>( page);
        if (searchMode == null && page == null) {
            if (cityId <= 0 && Utils.isBlankString(title)) {
                searchResult.setList(quarterDirectory.list());
            }
            else {
                searchResult.setList(quarterDao.list(cityId, title));
            }
        }
        else {
            quarterDao.searchQuarterList(searchResult, cityId, getMask(title, searchMode));
        }
        return searchResult;
    }

    @Override
    public int quarterUpdate( Quarter b)
            throws BGException
    {
        try {
            quarterDirectory.update( b);
            return b.getId();
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public void quarterDelete( int id)
            throws BGException
    {
        try {
            quarterDirectory.delete( id);
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }
    
    /**
     * Filters in memory by the id of each quarter's city. A cityId of zero or below returns
     * everything.
     */
    @Override
    public List<Quarter> quarterList( int cityId)
            throws Exception
    {
        List<Quarter> quarters = quarterDirectory.list();
        return cityId > 0
                ? quarters.stream()
                    .filter( a -> a.getCity().getId() == cityId)
                    .toList()
                : quarters;
    }
    
    
    /**
     * Resolves a postal index in four steps, and the first non-empty answer wins: the street's own
     * index, then the street's boxIndexRange parameter, then the single registered GetIndexPoint
     * plugin, and finally null. The house may come as a number plus frac, or as one combined
     * string that is split here when house is not positive.
     */
    @Override
    public String postIndexGet( int streetId, String houseAndFrac, int house, String frac)
            throws BGException
    {
        // Only -1 exits early. Other non-positive ids still go on to the DAO lookup.
        if (streetId == -1) {
            return null;
        }
        
        // An index stored on the street overrides every house-level rule that follows.
        String index = streetDao.getPostIndex( streetId);
        if(!Utils.isEmptyString( index)) {
            return index;
        }
        
        // The combined string is parsed only when no positive house number was passed. A frac
        // passed in is replaced only if the string contains a non-digit.
        if (houseAndFrac != null && house <= 0) {
            // отделим цифры от не цифр
            StringBuilder str = new StringBuilder();
            // The leading digits form the number, and everything from the first non-digit on
            // becomes frac. For example, "12A" gives "12" and "A".
            for (int i = 0; i < houseAndFrac.length(); i++) {
                char ch = houseAndFrac.charAt(i);
                if (!Character.isDigit(ch)) {
                    frac = houseAndFrac.substring(i);
                    break;
                }
                str.append(ch);
            }

            // If there are no leading digits, as in "A12", this parses "" and gives -1, so the
            // next check returns null.
            house = Utils.parseInt(str.toString(), -1);
        }
        
        if( house < 1) {
            return null;
        }
        
        // The parameter holds entries separated by ";", each written as index:houses. The houses
        // part is a comma list of "*", exact numbers with their suffix such as "12A", and ranges
        // "N-M" or "N-". Example: "123456:1-10,12A;654321:*" gives 123456 for house 12 with frac
        // "A", and 654321 for house 15.
        String boxIndexRange = parameterDao.getAddressParam("address_street", streetId, "boxIndexRange");
        if( !Utils.isEmptyString(boxIndexRange)) {
            for (String tokens : boxIndexRange.split( ";")) {
                String[] indexData = tokens.split( ":");
                // An entry is skipped unless it has exactly one colon-separated pair and its index
                // is exactly six digits.
                if( indexData.length == 2 && indexData[0].matches( "^\\d{6}$")) {
                    for( String houseToken : indexData[1].split( ",")) {
                        // "*" matches any house. Otherwise the token must equal the number plus
                        // frac, so token "12" matches house 12 only when frac is null, and not
                        // when it is "12A".
                        if( "*".equals( houseToken) || houseToken.equals( String.valueOf( house).concat( frac != null ? frac : ""))) {
                            return indexData[0];
                        }
                        
                        // A range ignores frac, so "10-20" matches 12A. String.split drops the
                        // trailing empty piece, so "5-" yields only ["5"] and stays open-ended.
                        if( houseToken.matches( "^\\d+\\-(\\d+)?$")) {
                            String[] range = houseToken.split( "-");
                            int rangeStart = Utils.parseInt( range[0], -1);
                            int rangeStop = range.length > 1 ? Utils.parseInt( range[1], -1) : -1;
                            
                            // An end of -1 means there is no upper bound. A start or end of 0
                            // fails the "> 0" test, so a range such as "0-5" never matches.
                            if(( rangeStart == -1 || ((rangeStart > 0) && (rangeStart <= house))) &&
                               ( rangeStop == -1 || ((rangeStop > 0) && (house <= rangeStop)))) {
                                return indexData[0];
                            }
                        }
                    }
                }
            }
        }
        
        Collection<GetIndexPoint> points = BGPluginManagerServer.getManager()
                .getInvokeables(GetIndexPoint.class, true);
    	// Two or more connected plugins make the answer ambiguous, so the call fails with a
    	// user-facing message instead of picking one of them.
    	if (points.size() > 1) {
    		throw new BGMessageException("Более одного плагина подключено к интерфейсу выдачи индекса дома");
    	}
        
        GetIndexPoint finder = null;
    	if( points.size() == 1) {
    		finder = points.iterator().next();
    	}
    	
        if( finder != null) {
            // The plugin receives the parsed house and frac. An empty answer falls through to
            // null.
            index = finder.getIndex( getConnection(), streetId, house, frac);            
            if(!Utils.isEmptyString( index)) {
                return index;
            }
        }        
        
        return null;
    }
    
    //house
    @Override
    public House houseGet( int id)
            throws BGException
    {
        return houseDao.get( id);
    }
    
    /**
     * Combines the house record with the extra parameters listed in the setup under "address."
     * plus the house type code. The values come from parameterDao for this house id.
     */
    @Override
    public HouseData houseDataGet( int id)
            throws BGException
    {
        HouseData houseData = new HouseData(houseDao.get( id));
        Setup setup = Setup.getSetup();
        String paramsKey = "address." + AddressEntityType.HOUSE.getType();
        List<String> paramList = Utils.toList(setup.get(paramsKey, null));
        Map<String, String> paramMap = parameterDao.getAddressParams(AddressEntityType.HOUSE.getTableName(), id);
        List<KeyValue> configParams = new ArrayList<>();
        
        for (String paramId : paramList) {
            // floorRange and entranceRange have their own fields in HouseData and are not added to
            // the generic list. A missing stored value becomes "".
            if ("floorRange".equals(paramId)) {
                houseData.setFloorRange(paramMap.getOrDefault(paramId, ""));
            } else if ("entranceRange".equals(paramId)) {
                houseData.setEntranceRange(paramMap.getOrDefault(paramId, ""));
            } else {
                // Every other parameter is paired with its configured title, read from
                // "<key>.<paramId>.title", and its stored value. Both default to "" when missing.
                configParams.add(new KeyValue(setup.get(paramsKey + "." + paramId + ".title", ""), paramMap.getOrDefault(paramId, "")));
            } 
        } 
        houseData.setParams(configParams);
        return houseData;
    }
    
    @Override
    public List<House> houseList( int cityId, int areaId, int streetId, int quarterId, int house, String frac, Page page)
            throws BGException
    {
        // All filtering and paging is left to the DAO.
        return houseDao.list( cityId, areaId, streetId, quarterId, house, frac, page);
    }
    
    @Override
    public int houseUpdate( House house)
            throws BGException
    {
        // Houses are saved through houseDao, not a Directory. The id is read after the save, and
        // any failure is wrapped in BGException.
        try {
            houseDao.update( house);
            return house.getId();
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }
    
    @Override
    public void houseDelete( int id)
            throws BGException
    {
        try {
            houseDao.delete( id);
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }
    
    /**
     * Returns the address rendered in several formats as key/title pairs. Key "0" always comes
     * first, followed by the format keys listed in the "addrs.format.list" setting. The caller's
     * attrAddress is changed: its format key is left at the last key used.
     */
    @Override
    public List<KeyValue> addressFormat( EntityAttrAddress attrAddress, EntityType entityType)
            throws BGException
    {
        List<KeyValue> result = new ArrayList<KeyValue>();
        
        Setup setup = context.getSetup();
        
        AddressUtils addressUtils = new AddressUtils(context);
        House house = houseGet( attrAddress.getHouseId());
        // The default format is rendered even when houseGet returned null. The later entries
        // instead use "" for a missing house.
        attrAddress.setFormatKey("0");
        result.add( new KeyValue( "0", addressUtils.getAddress(setup, house, attrAddress)));
        
        String sortOrder = setup.get("addrs.format.list", null);
        
        if (sortOrder != null) {
            // Example: the list "1;cp5;op5;cp7" with spec attribute id 5 and CONTRACT_PARAMETER
            // gives the keys "0", "1" and "cp5".
            String[] sortOrderValues = sortOrder.trim().split(";");
            String cp = "cp" + attrAddress.getEntitySpecAttrId();
            String op = "op" + attrAddress.getEntitySpecAttrId();
            
            for (String item : sortOrderValues) {
                // A "cp" key is kept only when it names this attribute ("cp" plus its id) and the
                // entity is not an object parameter. Keys with no cp or op prefix are always kept.
                if (item.startsWith("cp") && (entityType == EntityType.OBJECT_PARAMETER || !item.equals(cp))) {
                    continue;
                }
                
                // The same rule as for "cp" applies to "op" keys, with the entity types swapped.
                if (item.startsWith("op") && (entityType == EntityType.CONTRACT_PARAMETER || !item.equals(op))) {
                    continue;
                }
                
                attrAddress.setFormatKey(item);
                String title = house != null ? addressUtils.getAddress(setup, house, attrAddress) : "";
                result.add( new KeyValue( item, title));
            }
        }

        return result;
    }
    
    /**
     * Builds a percent-wildcard pattern from the search text. With "Len", the mode "start" gives
     * "Len%", "end" gives "%Len", "subs" or null gives "%Len%", and any other mode gives "Len".
     * Null or empty text gives "" whatever the mode.
     */
    private String getMask( String searchText, String searchMode) {
        StringBuilder mask = new StringBuilder();
        if (searchText != null && !searchText.isEmpty()) {
            if (searchMode == null || "subs".equals( searchMode) || "end".equals( searchMode)) {
                mask.append( '%');
            }
            
            mask.append( searchText);
            
            if (searchMode == null || "subs".equals( searchMode) || "start".equals( searchMode)) {
                mask.append( '%');
            }
        }
        return mask.toString();
    }
    
    /**
     * Works like postIndexGet, with three differences: it skips the boxIndexRange parameter, it
     * returns "" instead of null when nothing is found, and it prefers explicit house and frac
     * values over the parsed string.
     */
    @Override
    public String houseIndexGet( int streetId, String houseAndFrac, int house, String frac)
            throws BGException, BGMessageException
    {
        if( streetId == -1) {
            return "";
        }
        
        String index = streetDao.getPostIndex( streetId);
        if(!Utils.isEmptyString( index)) {
            return index;
        }
        
        Collection<GetIndexPoint> points = BGPluginManagerServer.getManager()
                .getInvokeables(GetIndexPoint.class, true);
    	if (points.size() > 1) {
    		throw new BGMessageException("Более одного плагина подключено к интерфейсу выдачи индекса дома");
    	}
        
        GetIndexPoint finder = null;
    	if( points.size() == 1) {
    		finder = points.iterator().next();
    	}
        
        if( finder != null) {
            // If houseAndFrac is null and the house passed is not positive, the plugin receives -1
            // as the house.
            int houseNumber = -1;
            String houseFrac = null;
            
            if (houseAndFrac != null) {
                // отделим цифры от не цифр
                StringBuilder str = new StringBuilder();
                for (int i = 0; i < houseAndFrac.length(); i++) {
                    char ch = houseAndFrac.charAt(i);
                    if (!Character.isDigit(ch)) {
                        houseFrac = houseAndFrac.substring(i);
                        break;
                    }
                    str.append(ch);
                }

                // Unparsable leading digits default to 0 here, not to -1 as in postIndexGet.
                houseNumber = Utils.parseInt(str.toString(), 0);
            }
            
            // A positive house and a non-null frac passed by the caller win. For example, house 0,
            // houseAndFrac "7B" and frac null send 7 and "B" to the plugin.
            house = house > 0 ? house : houseNumber;
            frac = frac != null ? frac : houseFrac;
            index = finder.getIndex( getConnection(), streetId, house, frac);
            
            if(!Utils.isEmptyString( index)) {
                return index;
            }
        }
        
        return "";
    }

    @Override
    public void extraParamsUpdate(AddressEntityType addressEntityType, int recordId, List<KeyValue> params) throws BGException, BGMessageException {
        // A missing type, a record id below 1 or a null list is rejected before anything is
        // written.
        if (addressEntityType == null || recordId < 1 || params == null) {
            throw new BGIllegalArgumentException();
        }

        String tableId = addressEntityType.getTableName();
        // Each parameter is written on its own. A failure is logged and the remaining parameters
        // are still written, so the call can partly succeed without reporting an error.
        params.forEach(a -> {
            try {
                parameterDao.updateAddressParams(tableId, recordId, a.getKey(), a.getValue());
            } catch (Exception ex) {
               this.logError(ex);
            }
        });
    }
    
    /**
     * Fills an AddressEntityData from the record of the given type. Title, prefix and suffix come
     * from the record, a house gets extra entity parameters, and the configured extra parameters
     * are appended last. A record that is not found leaves the title fields unset but still loads
     * the parameters.
     */
    @Override
    public AddressEntityData addressEntityDataGet(AddressEntityType addressEntityType, int recordId) throws BGException, BGMessageException {
        Objects.requireNonNull(addressEntityType);

        AddressEntityData addressEntityData = new AddressEntityData();
        addressEntityData.setAddressEntityType(addressEntityType);
        addressEntityData.setRecordId(recordId);

        Object title = null;
        // The loaded record is kept in title so that the instanceof checks below can read its
        // fields whatever the entity kind.
        switch (addressEntityType) {
            case COUNTRY:
                title = countryDao.get(recordId);
                break;
            case CITY:
                title = cityDao.get(recordId);
                break;
            case STREET:
                title = streetDao.get(recordId);
                break;
            case AREA:
                title = areaDao.get(recordId);
                break;
            case QUARTER:
                title = quarterDao.get(recordId);
                break;
            case HOUSE:
                // For a house, the displayed title is the value of getHouseFrac wrapped in an
                // IdTitle with id 0. Its other fields go into entity parameters under the same
                // names that addressEntityDataUpdate reads back.
                House house = houseDao.get(recordId);
                if (house != null) {
                    title = new IdTitle(0, house.getHouseFrac());
                    addressEntityData.addEntityParameter("postIndex", house.getPostIndex());
                    addressEntityData.addEntityParameter("areaId", String.valueOf(house.getArea().getId()));
                    addressEntityData.addEntityParameter("quarterId", String.valueOf(house.getQuarter().getId()));
                    addressEntityData.addEntityParameter("amount", String.valueOf(house.getAmount()));
                    addressEntityData.addEntityParameter("comment", house.getComment());

                    // Latitude and longitude are added only when coordinates are stored. No plugin
                    // lookup is done here.
                    HouseCoordinates coordinates = getCoordinatesByHouse(recordId);
                    if (coordinates != null) {
                        addressEntityData.addEntityParameter("latitude", String.valueOf(coordinates.getLatitude()));
                        addressEntityData.addEntityParameter("longitude", String.valueOf(coordinates.getLongitude()));
                    }
                }
                break;
        }

        if (title instanceof IdTitle) {
            IdTitle idTitle = (IdTitle) title;
            addressEntityData.setTitle(idTitle.getTitle() != null ? idTitle.getTitle() : "");
        }

        // This check is independent of the IdTitle one, so a record of both types fills the title,
        // prefix and suffix. Null parts become "".
        if (title instanceof AddressPrefixSuffix) {
            AddressPrefixSuffix prefixSuffix = (AddressPrefixSuffix) title;
            addressEntityData.setTitlePrefix(prefixSuffix.getTitlePrefix() != null ? prefixSuffix.getTitlePrefix() : "");
            addressEntityData.setTitleSuffix(prefixSuffix.getTitleSuffix() != null ? prefixSuffix.getTitleSuffix() : "");
        }

        loadAddressEntityParams(addressEntityData);

        return addressEntityData;
    }

    /**
     * Creates one AddressEntityParam for each id in the "address.<type>" setting, taking title and
     * type from the "<key>.<id>.title" and "<key>.<id>.type" settings. The stored value, or ""
     * when missing, is added to the list returned by getConfigParams.
     */
    private void loadAddressEntityParams(AddressEntityData addressEntityData) {
        Setup setup = Setup.getSetup();
        AddressEntityType entityType = addressEntityData.getAddressEntityType();
        String paramsKey = "address." + entityType.getType();
        List<String> paramList = Utils.toList(setup.get(paramsKey, null));
        Map<String, String> paramMap = parameterDao.getAddressParams(entityType.getTableName(), addressEntityData.getRecordId());
        List<AddressEntityParam> configParams = addressEntityData.getConfigParams();
        
            for (String paramId : paramList) {
                AddressEntityParam param = new AddressEntityParam();
                param.setId(paramId);
                param.setTitle(setup.get(paramsKey + "." + paramId + ".title", null));
                param.setType(setup.get(paramsKey + "." + paramId + ".type", null));
                param.setValue(paramMap.getOrDefault(paramId, ""));
                configParams.add(param);
            } 
    }
    
    /**
     * Saves the record described by the data and then its extra parameters. A record id above 0
     * edits a copy of the stored record, while any other id creates a new record under the parent
     * id. Each branch publishes an event carrying the old record (null on create) and the new one.
     * Any exception is rethrown wrapped in BGException.
     */
    @Override
    public void addressEntityDataUpdate(AddressEntityData addressEntityData) throws BGException, BGMessageException {
        Objects.requireNonNull(addressEntityData);

        try {
            Setup setup = Setup.getSetup();

            switch (addressEntityData.getAddressEntityType()) {
                case COUNTRY: {
                    Country oldCountry = null;
                    Country newCountry = null;

                    if (addressEntityData.getRecordId() > 0) {
                        oldCountry = countryDao.get(addressEntityData.getRecordId());
                        newCountry = Country.from(oldCountry);
                    } else {
                        newCountry = new Country();
                    }

                    newCountry.setTitle(addressEntityData.getTitle());
                    countryDirectory.update(newCountry);
                    // The assigned id must be written back before updateAddressParams. Otherwise
                    // the parameters of a newly created record would be stored under the old
                    // non-positive id.
                    addressEntityData.setRecordId(newCountry.getId());
                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(new CountryModifiedEvent(0, userId, oldCountry, newCountry));
                    break;
                }
                case CITY: {
                    City oldCity = null;
                    City newCity = null;

                    if (addressEntityData.getRecordId() > 0) {
                        oldCity = cityDao.get(addressEntityData.getRecordId());
                        newCity = City.from(oldCity);
                    } else {
                        newCity = City.builder().setCountryId(addressEntityData.getParentId()).build();
                    }

                    // The position index is set to 1 on every save, including edits.
                    newCity.setPositionIndex(1);
                    newCity.setTitlePrefix(Utils.maskNull(addressEntityData.getTitlePrefix(), ""));
                    newCity.setTitle(addressEntityData.getTitle());
                    newCity.setTitleSuffix(Utils.maskNull(addressEntityData.getTitleSuffix(), ""));

                    cityDirectory.update(newCity);
                    addressEntityData.setRecordId(newCity.getId());
                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(new CityModifiedEvent(0, userId, oldCity, newCity));
                    // After the event, the entity-side AddressUtils hook is called with the city
                    // id. Street, area and quarter have matching hooks; country and house do not.
                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.onUpdateAddressCity(setup, newCity.getId());
                    break;
                }
                case STREET: {
                    Street oldStreet = null;
                    Street newStreet = null;

                    if (addressEntityData.getRecordId() > 0) {
                        oldStreet = streetDao.get(addressEntityData.getRecordId());
                        newStreet = Street.from(oldStreet);
                    } else {
                        newStreet = Street.builder().setCityId(addressEntityData.getParentId()).build();
                    }

                    newStreet.setTitlePrefix(Utils.maskNull(addressEntityData.getTitlePrefix(), ""));
                    newStreet.setTitle(addressEntityData.getTitle());
                    newStreet.setTitleSuffix(Utils.maskNull(addressEntityData.getTitleSuffix(), ""));

                    streetDirectory.update(newStreet);
                    addressEntityData.setRecordId(newStreet.getId());
                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(new StreetModifiedEvent(0, userId, oldStreet, newStreet));
                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.onUpdateAddressStreet(setup, newStreet.getId());
                    break;
                }
                case AREA: {
                    Area oldArea = null;
                    Area newArea = null;

                    if (addressEntityData.getRecordId() > 0) {
                        oldArea = areaDao.get(addressEntityData.getRecordId());
                        newArea = Area.from(oldArea);
                    } else {
                        newArea = Area.builder().setCityId(addressEntityData.getParentId()).build();
                    }

                    // Unlike city and street, area and quarter pass the prefix and suffix through
                    // without replacing null with "".
                    newArea.setTitlePrefix(addressEntityData.getTitlePrefix());
                    newArea.setTitle(addressEntityData.getTitle());
                    newArea.setTitleSuffix(addressEntityData.getTitleSuffix());

                    areaDirectory.update(newArea);
                    addressEntityData.setRecordId(newArea.getId());
                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(new AreaModifiedEvent(0, userId, oldArea, newArea));
                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.onUpdateAddressArea(setup, newArea.getId());
                    break;
                }
                case QUARTER: {
                    Quarter oldQuarter = null;
                    Quarter newQuarter = null;

                    if (addressEntityData.getRecordId() > 0) {
                        oldQuarter = quarterDao.get(addressEntityData.getRecordId());
                        newQuarter = Quarter.from(oldQuarter);
                    } else {
                        newQuarter = Quarter.builder().setCityId(addressEntityData.getParentId()).build();
                    }

                    newQuarter.setTitlePrefix(addressEntityData.getTitlePrefix());
                    newQuarter.setTitle(addressEntityData.getTitle());
                    newQuarter.setTitleSuffix(addressEntityData.getTitleSuffix());
                    quarterDirectory.update(newQuarter);
                    addressEntityData.setRecordId(newQuarter.getId());
                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(new QuarterModifiedEvent(0, userId, oldQuarter, newQuarter));
                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.onUpdateAddressQuarter(setup, newQuarter.getId());
                    break;
                }
                case HOUSE: {
                    House oldHouse = null;
                    House newHouse = null;

                    if (addressEntityData.getRecordId() > 0) {
                        oldHouse = houseDao.get(addressEntityData.getRecordId());
                        newHouse = House.from(oldHouse);
                    } else {
                        // A new house is attached to the street given as parent id. Its other
                        // fields are all taken from the entity parameters below.
                        newHouse = House.builder()
                                .setStreet(IdTitle.IdTitleBuilder.get().setId(addressEntityData.getParentId()).build()).build();
                    }

                    // Area and quarter ids default to 0 when their parameters are missing or
                    // unparsable.
                    int areaId = Utils.parseInt(addressEntityData.getEntityParameter("areaId"), 0);
                    int quarterId = Utils.parseInt(addressEntityData.getEntityParameter("quarterId"), 0);

                    newHouse.setHouseAndFrac(addressEntityData.getTitle());
                    newHouse.setPostIndex(addressEntityData.getEntityParameter("postIndex"));
                    newHouse.setAmount(Utils.parseInt(addressEntityData.getEntityParameter("amount"), 0));
                    newHouse.setArea(IdTitle.IdTitleBuilder.get().setId(areaId).build());
                    newHouse.setQuarter(IdTitle.IdTitleBuilder.get().setId(quarterId).build());
                    newHouse.setComment(addressEntityData.getEntityParameter("comment"));
                    // cityId is parsed with the one-argument parseInt, whose default this method
                    // does not set.
                    newHouse.setCityId(Utils.parseInt(addressEntityData.getEntityParameter("cityId")));

                    houseDao.update(newHouse);
                    addressEntityData.setRecordId(newHouse.getId());
                    
                    double latitude = Utils.parseDouble(addressEntityData.getEntityParameter("latitude"), 0.0);
                    double longitude = Utils.parseDouble(addressEntityData.getEntityParameter("longitude"), 0.0);
                    
                    // Coordinates are saved only when both parse to positive numbers, which avoids
                    // the exception saveCoordinates throws otherwise. Missing values parse as 0.0
                    // and are skipped. This runs after the id has been written back, so a new
                    // house gets its coordinates.
                    if (latitude > 0 && longitude > 0) { 
                        saveCoordinates(new HouseCoordinates(addressEntityData.getRecordId(), latitude, longitude));
                    }

                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(new HouseModifiedEvent(0, userId, oldHouse, newHouse));
                    break;
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    private void updateAddressParams(AddressEntityData addressEntityData, ParameterDao parameterDao) throws BGException {
        // Writes every config parameter under the entity's table and record id. Unlike
        // extraParamsUpdate, the first failure stops the loop and propagates.
        for (AddressEntityParam param : addressEntityData.getConfigParams()) {
            parameterDao.updateAddressParams(addressEntityData.getAddressEntityType().getTableName(), 
                                             addressEntityData.getRecordId(), 
                                             param.getId(), 
                                             param.getValue());
        } 
    }
    
    /**
     * Deletes a record only when nothing depends on it. Otherwise it throws a user-facing message
     * naming the child kind, and that exception is wrapped by the catch below. For a record that
     * passes, its extra parameters are removed before the record itself.
     */
    @Override
    public void addressEntityDataDelete(AddressEntityType addressEntityType, int recordId) throws BGException, BGMessageException {
        try {
            switch (addressEntityType) {
                case COUNTRY:
                    if (cityDao.countryCityCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть города, использующие этот параметр. Удалите сначала их.");
                    }
                    
                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    countryDirectory.delete(recordId);
                    break;
                case CITY:
                    // A city is checked for areas, then quarters, then streets. The first non-zero
                    // count stops the delete.
                    if (areaDao.cityAreaCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть районы, использующие этот параметр. Удалите сначала их.");
                    }
                    
                    if (quarterDao.cityQuarterCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть кварталы, использующие этот параметр. Удалите сначала их.");
                    }
                    
                    if (streetDao.cityStreetCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть улицы, использующие этот параметр. Удалите сначала их.");
                    }
                    
                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    cityDirectory.delete(recordId);
                    break;
                case STREET:
                    if (houseDao.streetHouseCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть дома, использующие этот параметр. Удалите сначала их.");
                    }
                    
                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    streetDirectory.delete(recordId);
                    break;
                case AREA:
                    if (houseDao.areaHouseCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть дома, использующие этот параметр. Удалите сначала их.");
                    }
                    
                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    areaDirectory.delete(recordId);
                    break;
                case QUARTER:
                    if (houseDao.quarterHouseCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть дома, использующие этот параметр. Удалите сначала их.");
                    }
                    
                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    quarterDirectory.delete(recordId);
                    break;
            } 
        } catch (Exception ex) {
            throw new BGException(ex);
        } 
    }
    
    /**
     * Hands raw import data to the entity-side AddressUtils. The mode selects the entity type and
     * id is the parent record. An id below 1 or an unknown mode returns silently, and so does any
     * type without a case here, such as country.
     */
    @Override
    public void addressImport(int mode, int id, String data) throws BGException, BGMessageException {
        if (id < 1) {
            return;
        }

        Optional<AddressEntityType> addressEntityType = AddressEntityType.getAddressEntityTypeByCode(mode);
        
        if (addressEntityType.isEmpty()) {
            return;
        }
        
        // The table name comes from the resolved type. Only the house import uses the literal
        // "address_house" instead.
        String table = addressEntityType.map(a -> a.getTableName()).orElse(null);
        Connection con = getConnection();
        switch (addressEntityType.get()) {
            case CITY:
                // Cities are imported under a country, keyed by the "country_id" column. Streets,
                // areas and quarters are keyed by "cityid" under a city.
                ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.importData(con, table, "country_id", id, data);
                break;
            case STREET:
            case AREA:
            case QUARTER:
                ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.importData(con, table, "cityid", id, data);
                break;
            case HOUSE:
                ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.importHouseData(con, "address_house", id, data);
                break;
        }
    }
    
    /**
     * Lists the id/title pairs of one kind under a parent. Countries ignore parentId, and houses
     * or other types give an empty mutable list.
     */
    @Override
    public List<IdTitle> addressEntityItems(AddressEntityType addressEntityType, int parentId) throws BGException, BGMessageException {
        Objects.requireNonNull(addressEntityType);
        List<IdTitle> list;
        switch (addressEntityType) {
            case COUNTRY:
                // Stream.toList returns an unmodifiable list, so callers cannot add to the lists
                // from these branches.
                list = countryDao.list().stream().map(IdTitle::toIdTitle).toList();
                break;
            case CITY:
                list = cityDao.list(parentId).stream().map(IdTitle::toIdTitle).toList();
                break;
            case STREET:
                list = streetDao.list(parentId).stream().map(IdTitle::toIdTitle).toList();
                break;
            case AREA:
                list = areaDao.list(parentId).stream().map(IdTitle::toIdTitle).toList();
                break;
            case QUARTER:
                list = quarterDao.list(parentId).stream().map(IdTitle::toIdTitle).toList();
                break;
            default:
                list = new ArrayList<>();
                break;
        } 
        return list;
    }

    @Override
    public boolean checkGarPluginInstalled() throws BGException, BGMessageException {
        // Reports only whether the module is installed, found by its module name. It does not
        // check that the plugin's service can be reached.
        return ModuleCache.getInstance().getInstalledModule("ru.seltevo.bgbilling.plugins.gar") != null;
    }
    @Override
    public void saveCoordinates(HouseCoordinates houseCoordinates) throws BGException, BGMessageException {
        // Coordinates need a positive house id and strictly positive latitude and longitude. Zero
        // or negative values raise BGException before anything is written.
        if( houseCoordinates.getHouseId() <= 0) {
            throw new BGException("Не указан id дома для сохранения координат");
        }

        if( !(houseCoordinates.getLatitude() > 0) || !(houseCoordinates.getLongitude() > 0)) {
            throw new BGException("Не корректно указаны или отсутствуют координаты для houseId=" + 
                                  houseCoordinates.getHouseId());
        }

        // A new DAO is built on the service connection for each call, not kept in a field.
        HouseCoordinatesDao houseCoordinatesDao = new HouseCoordinatesDao( getConnection());
        houseCoordinatesDao.save(houseCoordinates);
    }

    @Override
    public HouseCoordinates getCoordinatesByHouse(int houseId) throws BGException, BGMessageException {
        // Callers in this class treat a null return as meaning no coordinates are stored.
        HouseCoordinatesDao houseCoordinatesDao = new HouseCoordinatesDao( getConnection());
        return houseCoordinatesDao.getCoordinatesByHouseId(houseId);
    }

    /**
     * Returns stored coordinates when present. Otherwise it asks the GAR plugin for the house's
     * coordinates, stores them and returns them, so the next call for the same house finds the
     * stored copy. The call fails with BGException when the plugin is not installed.
     */
    @Override
    public HouseCoordinates searchCoordinatesByHouseId(int houseId) throws BGException, BGMessageException {
        HouseCoordinates coordinates = getCoordinatesByHouse(houseId);

        if( coordinates != null) {
            return coordinates;
        }
        
        var garPlugin = ModuleCache.getInstance()
                .getInstalledModule("ru.seltevo.bgbilling.plugins.gar");
        if( garPlugin == null) {
            throw new BGException("Не установлен плагин ГАР");
        }

        try {
            // сервис плагина ГАР доступен только через отражение
            var garServiceImpl = context.getService( Class.forName( "ru.seltevo.bgbilling.plugins.gar.common.service.GarService"), garPlugin.getId());
            // The plugin method takes the house id and returns a JSON string, which is parsed for
            // "latitude" and "longitude".
            String result = (String) garServiceImpl.getClass().getMethod( "getCoordinatesByAddress", int.class)
                .invoke( garServiceImpl, houseId);
            
            // optDouble gives NaN for a key that is missing. NaN is not greater than 0, so
            // saveCoordinates rejects it.
            JSONObject json = new JSONObject( result);
            coordinates = new HouseCoordinates( houseId, json.optDouble( "latitude"), json.optDouble( "longitude"));
            // Saving before returning means invalid plugin data raises the validation BGException
            // instead of reaching the caller.
            saveCoordinates( coordinates);

            return coordinates;
        } catch( InvocationTargetException ite) {
            // Only the message of the exception thrown inside the plugin method is kept; its type
            // and stack are dropped.
            throw new BGException(ite.getTargetException().getMessage());            
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            // Failures to find the class or method, or to call it, are wrapped together with their
            // cause.
            throw new BGException(e);
        }        
    }
}
