/*
 * Fetches an address directory as XML over HTTP and writes it into the local country, city, area,
 * quarter, street and house tables. initTask reads the source url and two house config names from
 * the task setup. executeTask then builds a GET request carrying a time marker kept in the server
 * setup, parses the answer, optionally empties all six tables, and passes each section of the
 * document to its own update method. Each update method turns record elements into beans, skips
 * records lacking required ids or titles, writes the rest through its DAO and returns a count. The
 * root element's time attribute is then stored and sent on the next run.
 */
package ru.seltevo.bgbilling.kernel.task.server.task;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.AreaDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.QuarterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

/**
 * executeTask relies on url having been set by initTask, which returns false when the task setup
 * has no url.
 */
public class TaskUpdateAddressDirectory
    extends TaskBase
{
    /**
     * Server setup key holding the time attribute of the last processed answer; it is read to
     * build the request and rewritten after a load.
     */
    private static final String SETUP_KEY_TIME = "address.time";
    /**
     * Task setup key; when true, the request sends time=0 and all six tables are cleared before
     * loading.
     */
    private static final String SETUP_KEY_DELETE_ROWS = "address.delete.rows";
    /**
     * Task setup keys that choose which house config names supply the flat amount and the post
     * index.
     */
    private static final String SETUP_KEY_FLAT_AMOUNT = "key.flat.amount";
    private static final String SETUP_KEY_BOX_INDEX = "key.box.index";

    /**
     * Used when those keys are unset; matched exactly against the name attribute of house config
     * elements.
     */
    private static final String DEFAULT_VALUE_FLAT_AMOUNT = ".i.flat.amount";
    private static final String DEFAULT_VALUE_BOX_INDEX = "s.box.index";

    /**
     * Filled by initTask and reused by each executeTask call on this instance.
     */
    private boolean addressDeleteRows = false;
    private String url = null;
    private String keyFlatAmount = null;
    private String keyBoxIndex = null;

    @Override
    protected boolean initTask()
    {
        url = taskSetup.get("url", null);
        keyBoxIndex = taskSetup.get(SETUP_KEY_BOX_INDEX, DEFAULT_VALUE_BOX_INDEX);
        keyFlatAmount = taskSetup.get(SETUP_KEY_FLAT_AMOUNT, DEFAULT_VALUE_FLAT_AMOUNT);
        // An absent key falls back to "false", so a full reload happens only when asked for.
        addressDeleteRows = Utils.parseBoolean(taskSetup.get(SETUP_KEY_DELETE_ROWS, "false"));
        return url != null;
    }

    @Override
    protected void executeTask()
    {
        // One pooled connection serves the time lookup, all DAO writes and the time save;
        // try-with-resources returns it even when a step throws.
        try (Connection con = this.setup.getDBConnectionFromPool())
        {
            // build the url for getting data
            StringBuffer buf = new StringBuffer();
            buf.append(url);
            // The time parameter joins an existing query with '&' or starts one with '?': a base
            // ending in "/export" gets "?time=…", one ending in "?a=1" gets "&time=…".
            if (url.indexOf("?") > -1)
            {
                buf.append("&");
            }
            else
            {
                buf.append("?");
            }
            buf.append("time=");
            // A full reload sends 0 instead of the stored marker because the local tables are
            // about to be emptied; otherwise the stored value is sent, or 0 if the key was never
            // written.
            if (this.addressDeleteRows)
            {
                buf.append("0");
            }
            else
            {
                buf.append(ServerUtils.getSetupValue(con, SETUP_KEY_TIME, "0"));
            }
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("serverURL: {}", buf.toString());
            }

            // A malformed url makes URI.create throw, which the outer catch logs.
            URL serverURL = URI.create(buf.toString()).toURL();
            HttpURLConnection httpCon = (HttpURLConnection) serverURL.openConnection();
            httpCon.setRequestMethod("GET");
            httpCon.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            httpCon.setDoOutput(false);
            httpCon.setDoInput(true);

            // Only status 200 is processed; any other status is logged with its message and
            // nothing is written, so the stored time stays unchanged.
            if (httpCon.getResponseCode() == 200)
            {
                // parse the response document
                Document doc = XMLUtils.parseDocument(new InputSource(httpCon.getInputStream()));
                if (getLogger().isDebugEnabled())
                {
                    getLogger().debug("data = {}", XMLUtils.serializeToString(doc, true));
                }
                Element rootElement = doc.getDocumentElement();

                // All six DAOs use the same connection and are closed together when this block
                // ends, whether it succeeds or throws.
                try ( CountryDao countryDao = new CountryDao(con);
                      CityDao cityDao= new CityDao(con);
                      AreaDao areaDao = new AreaDao(con);
                      QuarterDao quarterDao = new QuarterDao(con);
                      StreetDao streetDao = new StreetDao(con);
                      HouseDao houseDao = new HouseDao(con))
                {
                    // Deletion comes before any update so the full data set requested with time=0
                    // refills the emptied tables.
                    if (this.addressDeleteRows)
                    {
                        deleteAddressRows(countryDao, cityDao, areaDao, quarterDao, streetDao, houseDao);
                    }

                    // Sections go in this order because cities carry a countryId, areas, quarters
                    // and streets a cityId, and houses area, street and quarter ids; each update
                    // method treats a null section as empty and returns 0.
                    int bc = updateCountry(countryDao, XMLUtils.selectElement(rootElement, "//address_country"));
                    int cc = updateCity(cityDao, XMLUtils.selectElement(rootElement, "//address_city"));
                    int ac = updateArea(areaDao, XMLUtils.selectElement(rootElement, "//address_area"));
                    int qc = updateAddressQuarter(quarterDao, XMLUtils.selectElement(rootElement, "//address_quarter"));
                    int sc = updateAddressStreet(streetDao, XMLUtils.selectElement(rootElement, "//address_street"));
                    int hc = updateAddressHouse(houseDao, XMLUtils.selectElement(rootElement, "//address_house"));

                    // Reached only after all six sections are handled; if anything above throws,
                    // the old marker stays and the next run sends the same time again.
                    ServerUtils.setSetupValue(con, SETUP_KEY_TIME, rootElement.getAttribute("time"));

                    // Counts are records that passed validation, which includes records whose
                    // write failed and was logged.
                    getLogger().info("Records updated: county's = " + bc + "; city's = " + cc + "; areas = + " + ac + "; quarters = " + qc + "; streets = " + sc + "; houses = " + hc);
                }
                catch(Exception ex)
                {
                    // Logs the failure of the load; the connection is still released by the outer
                    // try.
                    logError(ex);
                }
            }
            else
            {
                getLogger().error("Request result: ResponseCode: {}, ResponseMessage: {}", httpCon.getResponseCode(), httpCon.getResponseMessage());
            }
        }
        catch(Exception ex)
        {
            logError(ex);
        }
    }

    @Override
    public String getDescription()
    {
        return null;
    }


    /**
     * Empties all six tables; a BGException here skips every update and the time save, since it
     * reaches the inner catch.
     */
    private void deleteAddressRows(CountryDao countryDao, CityDao cityDao, AreaDao areaDao, QuarterDao quarterDao, StreetDao streetDao, HouseDao houseDao)
        throws BGException
    {
        countryDao.deleteRows();
        cityDao.deleteRows();
        areaDao.deleteRows();
        quarterDao.deleteRows();
        streetDao.deleteRows();
        houseDao.deleteRows();
    }

    /**
     * Builds a Country from each record child of the section and writes the valid ones, returning
     * how many passed validation.
     */
    private int updateCountry(CountryDao countryDao, Element countryElement)
        throws Exception
    {
        int result = 0;

        if (countryElement != null)
        {
            for (Element recordElement : XMLUtils.selectElements(countryElement, "record"))
            {
                // An id that is missing or not numeric parses to -1, and a missing title stays
                // null, so such records fail the check below.
                Country country = Country.builder()
                        .setId(Utils.parseInt(recordElement.getAttribute("id"), -1))
                        .setTitle(XMLUtils.getAttribute(recordElement, "title", null))
                        .build();

                // A record needs a positive id and a title to be written.
                if (country.getId() > 0 && country.getTitle() != null)
                {
                        try
                        {
                            getLogger().debug("updateAddressCountry id: {}, title: {}", country.getId(), country.getTitle());
                            countryDao.update(country);
                        }
                        catch (Exception e)
                        {
                            // A failing write is logged and the loop moves on to the next record.
                            getLogger().error(e.getMessage(), e);
                        }
                    // Incremented whether or not the write above threw.
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Like updateCountry, but also needs a positive countryId and reads an optional position from
     * the record's config entries.
     */
    private int updateCity(CityDao cityDao, Element cityElement)
        throws Exception
    {
        int result = 0;

        if (cityElement != null)
        {
            for (Element recordElement : XMLUtils.selectElements(cityElement, "record"))
            {
                City city = City.builder()
                        .setId(Utils.parseInt(recordElement.getAttribute("id"), -1))
                        .setCountryId(Utils.parseInt(recordElement.getAttribute("countryId"), -1))
                        .setTitle(XMLUtils.getAttribute(recordElement, "title", null))
                        .build();

                // getElementsByTagName finds config elements at any depth beneath the record, not
                // only direct children.
                NodeList recordConfigNodeList = recordElement.getElementsByTagName("config");

                for (int configIndex = 0; configIndex < recordConfigNodeList.getLength(); configIndex++)
                {
                    Element recordConfigElement = (Element) recordConfigNodeList.item(configIndex);

                    // The first config named "pos" wins because of the break; without one the
                    // position keeps whatever the builder set, and a non-numeric value gives 0.
                    if ("pos".equals(recordConfigElement.getAttribute("name")))
                    {
                        city.setPositionIndex(Utils.parseInt(recordConfigElement.getAttribute("value"), 0));
                        break;
                    }
                }

                // Id, countryId and title are all required; the position is not.
                if (city.getId() > 0 && city.getCountryId() > 0 && city.getTitle() != null)
                {
                        try
                        {
                            getLogger().debug("updateAddressCity country_id: {}, city_id: {}", city.getCountryId(), city.getId());
                            cityDao.update(city);
                            // Called only after a write that did not throw, with the same setup
                            // and the city id.
                            AddressUtils.onUpdateAddressCity(setup, city.getId());
                        }
                        catch (Exception e)
                        {
                            getLogger().error(e.getMessage(), e);
                        }
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Like updateCity, but the parent is a city given by the cityId attribute and no config
     * entries are read.
     */
    private int updateArea(AreaDao areaDao, Element areaElement)
        throws Exception
    {
        int result = 0;

        if (areaElement != null)
        {
            for (Element recordElement : XMLUtils.selectElements(areaElement, "record"))
            {
                // The parent city is represented by a City bean carrying only its id, which is all
                // the validity check reads.
                City city = City.builder()
                        .setId(Utils.parseInt(recordElement.getAttribute("cityId"), -1))
                        .build();

                Area area = Area.builder()
                        .setId(Utils.parseInt(recordElement.getAttribute("id"), -1))
                        .setCity(city)
                        .setTitle(XMLUtils.getAttribute(recordElement, "title", null))
                        .build();

                if (area.getId() > 0 && area.getCity().getId() > 0 && area.getTitle() != null)
                {
                        try
                        {
                            getLogger().debug("updateAddressArea city_id: {}, area_id: {}", area.getCity().getId(), area.getId());
                            areaDao.update(area);
                            // Runs only if areaDao.update returned without throwing.
                            AddressUtils.onUpdateAddressArea( setup, area.getId());
                        }
                        catch (Exception e)
                        {
                            getLogger().error(e.getMessage(), e);
                        }
                    result++;
                }
            }
        }
        return result;
    }


    /**
     * Same pattern as updateArea for quarters: cityId, id and title required, with the quarter
     * hook called after each write that does not throw.
     */
    private int updateAddressQuarter(QuarterDao quarterDao, Element quarterElement)
        throws Exception
    {
        int result = 0;
        if (quarterElement != null)
        {
            for (Element recordElement : XMLUtils.selectElements(quarterElement, "record"))
            {
                City city = City.builder()
                        .setId(Utils.parseInt(recordElement.getAttribute("cityId"), -1))
                        .build();

                Quarter quarter = Quarter.builder()
                        .setId(Utils.parseInt(recordElement.getAttribute("id"), -1))
                        .setCity(city)
                        .setTitle(XMLUtils.getAttribute(recordElement, "title", null))
                        .build();

                if (quarter.getId() > 0 && quarter.getCity().getId() > 0 && quarter.getTitle() != null)
                {
                        try
                        {
                            getLogger().debug("updateAddressQuarter city_id: {}, quarter_id: {}", quarter.getCity().getId(), quarter.getId());
                            quarterDao.update(quarter);
                            AddressUtils.onUpdateAddressQuarter( setup, quarter.getId());
                        }
                        catch (Exception e)
                        {
                            getLogger().error(e.getMessage(), e);
                        }
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Same pattern for streets; here the debug line is written before the try, so it also appears
     * for writes that fail.
     */
    private int updateAddressStreet(StreetDao streetDao, Element streetElement)
        throws Exception
    {
        int result = 0;
        if (streetElement != null)
        {
            for (Element recordElement : XMLUtils.selectElements(streetElement, "record"))
            {
                City city = City.builder()
                        .setId(Utils.parseInt(recordElement.getAttribute("cityId"), -1))
                        .build();

                Street street = Street.builder()
                        .setId(Utils.parseInt(recordElement.getAttribute("id"), -1))
                        .setCity(city)
                        .setTitle(XMLUtils.getAttribute(recordElement, "title", null))
                        .build();

                if (street.getId() > 0 && street.getCity().getId() > 0 && street.getTitle() != null)
                {
                    getLogger().debug("updateAddressStreet city_id: {}, street_id: {}", street.getCity().getId(), street.getId());
                    try
                    {
                        streetDao.update(street);
                        // Runs only if streetDao.update returned without throwing.
                        AddressUtils.onUpdateAddressStreet(setup, street.getId());
                    }
                    catch (Exception e)
                    {
                        getLogger().error(e.getMessage(), e);
                    }
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Builds a House from each record, applies its config entries, and writes records with a
     * positive id, street and house number.
     */
    private int updateAddressHouse(HouseDao houseDao, Element houseElement)
        throws Exception
    {
        int result = 0;
        if (houseElement != null)
        {
            for (Element recordElement : XMLUtils.selectElements(houseElement, "record"))
            {

                // The house number is parsed as an int, so a missing or non-numeric value gives
                // -1; frac and comment stay null when absent.
                House house = House.builder()
                        .setId(Utils.parseInt(recordElement.getAttribute("id"), -1))
                        .setAreaId(Utils.parseInt(recordElement.getAttribute("areaId"), -1))
                        .setStreetId(Utils.parseInt(recordElement.getAttribute("streetId"), -1))
                        .setQuarterId(Utils.parseInt(recordElement.getAttribute("quarterId"), -1))
                        .setHouse(Utils.parseInt(recordElement.getAttribute("house"), -1))
                        .setFrac(XMLUtils.getAttribute(recordElement, "frac", null))
                        .setComment(XMLUtils.getAttribute(recordElement, "comment", null))
                        .build();

                // Every config entry is examined with no break, so when a name repeats the last
                // value wins.
                NodeList recordConfigNodeList = recordElement.getElementsByTagName("config");

                for (int configIndex = 0; configIndex < recordConfigNodeList.getLength(); configIndex++)
                {
                    Element recordConfigElement = (Element) recordConfigNodeList.item(configIndex);
                    String name = recordConfigElement.getAttribute("name");
                    String value = recordConfigElement.getAttribute("value");
                    // Names are compared with the configured keys; the post index is kept as the
                    // raw string.
                    if (keyBoxIndex.equals(name))
                    {
                        house.setPostIndex(value);
                    }
                    else if (keyFlatAmount.equals(name))
                    {
                        // A non-numeric flat amount becomes 0.
                        house.setAmount(Utils.parseInt(value, 0));
                    }
                }


                // Area and quarter ids are not checked and may stay -1, and no title is required;
                // the street id is read back through getStreet().
                if (house.getId() > 0 && house.getStreet().getId() > 0 && house.getHouse() > 0)
                {
                    getLogger().debug("updateAddressHouse: street_id: {}, house_id: {}", house.getStreet().getId(), house.getId());
                        try
                        {
                            houseDao.update(house);
                            AddressUtils.onUpdateHouse(setup, house.getId());
                        }
                        catch (Exception e)
                        {
                            getLogger().error(e.getMessage(), e);
                        }
                    // Counts every house that passed the check, including those whose write
                    // failed.
                    result++;
                }
            }
        }
        return result;
    }

}
