/*
 * Searches the address directories in one of three modes and writes the matches as row elements
 * under directory/table/data, with paging attributes set on table. Street and quarter searches go
 * through their DAOs with a city id and a pattern built by getMask. The house search goes through
 * AddressManager with area, quarter and street ids and the raw search text. Each house row then
 * describes one related address item, chosen by submode.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.bean.AddressHouse;
import seltevo.billing.server.admin.bean.AddressItem;
import seltevo.billing.server.admin.bean.AddressManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.QuarterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;

/**
 * Поиск по адресным справочникам <br>
 * Параметры :<br>
 * mode (mandatory) -
 * 		<br>street 	- Улица;
 * 		<br>quarter	- Квартал (Микрорайон)
 * 		<br>house	- дом
 * searchStreet - поисковое значение для улиц
 * searchStreetMode (optional) - режим поисковой маски для улиц ("subs" - вхождение по любому месту строки, "start"- по началу строки, "end"- по концу строки)
 * searchQuarter - поисковое значение для микрорайона
 * searchQuarterMode (optional) - режим поисковой маски для микрорайона ("subs" - вхождение по любому месту строки, "start"- по началу строки, "end"- по концу строки)
 * page[size/offset] (optional) - пейджинг
 * <br>
 * Возвращаеммые данные (не полный список)<br>
 * %street_id%<br>
 * %quarter_id%<br>
 * %dt%<br>
 * %comment%<br>
 * %item_title%<br>
 * %city_title%<br>
 * %country_title% <br>
 */
public class ActionSearchAddressDirectory extends ActionBase {

    @Override
    public void doAction() throws Exception {
        String mode = getParameter("mode", null);

        // A missing mode throws before any element is created.
        if (mode == null) {
            throw new BGMessageException("Parameter \"mode\" - not found!");
        }

        Element directory = createElement(rootNode, "directory");
        Element table = createElement(directory, "table");
        Element data = createElement(table, "data");

        // Created for every mode but used only by the house search.
        AddressManager addressManager = new AddressManager(con);

        // Normalized, so "Street " is accepted; an unknown mode leaves data empty and sets no
        // paging.
        mode = mode.toLowerCase().trim();

        if ("street".equals(mode) || "quarter".equals(mode)) {
            if ("street".equals(mode)) {
                // The DAO is closed by try-with-resources after the search. The result is built
                // with the request's page, so the DAO can fill both the list and the paging.
                try (StreetDao streetDao = new StreetDao(con)) {
                    SearchResult<Street> searchResult = new SearchResult<>(getPage());
                    streetDao.searchStreetList(searchResult, getIntParameter("cityId", -1), getMask("searchStreet"));
                    // Each street's city must be non-null here, because its id is read for every
                    // row.
                    searchResult.getList().forEach(a -> toXml(data, a.getId(), a.getCity().getId(), a.getTitle()));
                    setPageAttribute(table, searchResult.getPage());
                }
            } else if ("quarter".equals(mode)) {
                try (QuarterDao quarterDao = new QuarterDao(con)) {
                    SearchResult<Quarter> searchResult = new SearchResult<>(getPage());
                    quarterDao.searchQuarterList(searchResult, getIntParameter("cityId", -1), getMask("searchQuarter"));
                    searchResult.getList().forEach(a -> toXml(data, a.getId(), a.getCity().getId(), a.getTitle()));
                    setPageAttribute(table, searchResult.getPage());
                }
            }
        } else if ("house".equals(mode)) {
            int areaId = getIntParameter("areaId", -1);
            int quarterId = getIntParameter("quarterId", -1);
            int streetId = getIntParameter("streetId", -1);

            // Unlike street and quarter, the house text is passed as given, without a pattern from
            // getMask.
            SearchResult<AddressHouse> searchResult = new SearchResult<>();
            searchResult.setPage(getPage());

            addressManager.searchHouseList(searchResult,
                    areaId, quarterId, streetId,
                    getParameter("searchHouse"),
                    true, true, true);

            for (AddressHouse addressHouse : searchResult.getList()) {
                Element row = createElement(data, "row");
                row.setAttribute("id", String.valueOf(addressHouse.getId()));
                row.setAttribute("area_id", String.valueOf(addressHouse.getAreaId()));
                row.setAttribute("quarter_id", String.valueOf(addressHouse.getQuarterId()));
                row.setAttribute("street_id", String.valueOf(addressHouse.getStreetId()));
                row.setAttribute("house", addressHouse.getHouseFrac());
                // The date is written as day.month.year, for example "05.03.2021".
                row.setAttribute("dt", TimeUtils.format(addressHouse.getDate(), "dd.MM.yyyy"));
                row.setAttribute("comment", addressHouse.getComment());

                AddressItem addressItem = null;
                // Read for each row, but it has the same value for all of them: 1 and 2 pick the
                // two alternatives, and any other value picks the street.
                int submode = getIntParameter("submode", 0);
                if (submode == 1) {
                    // микрорайон
                    addressItem = addressHouse.getAddressQuarter();
                } else if (submode == 2) {
                    // область
                    addressItem = addressHouse.getAddressArea();
                } else {
                    // улица
                    addressItem = addressHouse.getAddressStreet();
                }

                // Placeholders make sure the title attributes are always present. The matching id
                // attributes are added only when the object exists. For example, a street with no
                // city gives the street title, city_title "-" and no city_id.
                row.setAttribute("item_title", "-");
                row.setAttribute("city_title", "-");
                row.setAttribute("country_title", "-");

                if (addressItem != null) {
                    row.setAttribute("item_title", addressItem.getTitle());
                    row.setAttribute("item_id", String.valueOf(addressItem.getId()));
                    City city = addressItem.getCity();
                    if (city != null) {
                        row.setAttribute("city_title", city.getTitle());
                        row.setAttribute("city_id", String.valueOf(city.getId()));
                        Country country = city.getCountry();
                        if (country != null) {
                            row.setAttribute("country_title", country.getTitle());
                            row.setAttribute("country_id", String.valueOf(country.getId()));
                        }
                    }
                }
            }
            setPageAttribute(table, searchResult.getPage());
        }
    }

    /**
     * Builds a wildcard pattern from the text parameter and its "Mode" companion. For example,
     * text "Len" gives "%Len%" with no mode or "subs", "Len%" with "start", "%Len" with "end", and
     * plain "Len" with any other mode. Missing or empty text returns an empty string.
     */
    private String getMask(String name){
        StringBuilder mask = new StringBuilder();

        String searchText = getParameter(name);
        String searchMode = getParameter(name + "Mode");

        if (searchText != null && !searchText.isEmpty()) {
            if (searchMode == null
                    || "subs".equals(searchMode)
                    || "end".equals(searchMode)) {
                mask.append('%');
            }
            mask.append(searchText);
            if (searchMode == null
                    || "subs".equals(searchMode)
                    || "start".equals(searchMode)) {
                mask.append('%');
            }
        }

        return mask.toString();
    }

    /**
     * Writes one row with id, city_id and title, for both street and quarter results.
     */
    private void toXml(Element data, int id, int cityId, String title) {
        Element row = createElement(data, "row");
        row.setAttribute("id", String.valueOf(id));
        row.setAttribute("city_id", String.valueOf(cityId));
        row.setAttribute("title", title);
    }
}
