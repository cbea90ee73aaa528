/*
 * Reads and writes houses in address_house. getFromRS maps a bare row, with area, quarter and
 * street given as ids only. getHouse also fills the titles of country, city, area, street and
 * quarter from the joined columns that get(int) and list select. updateImpl checks the street,
 * number and amount, looks for a duplicate at the same street, number and frac, and then updates
 * or inserts. The paged searches and the per-street, per-area and per-quarter counts share the
 * base class helpers.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

public class HouseDao
        extends AbstractAddressDao<House> {

    public HouseDao(Connection con) {
        super(con, "address_house");
    }

    @Override
    protected House newBean() {
        return new House();
    }

    @Override
    protected House getFromRS(ResultSet rs)
            throws SQLException {
        // Only address_house columns are read here. Area, quarter and street hold ids with no
        // titles, and country and city are left unset.
        return House.builder()
                .setId(rs.getInt("id"))
                .setArea(IdTitle.IdTitleBuilder.get().setId(rs.getInt("areaid")).build())
                .setQuarter(IdTitle.IdTitleBuilder.get().setId(rs.getInt("quarterid")).build())
                .setStreet(IdTitle.IdTitleBuilder.get().setId(rs.getInt("streetid")).build())
                .setHouse(rs.getInt("house"))
                .setFrac(rs.getString("frac"))
                .setPostIndex(rs.getString("box_index"))
                .setAmount(rs.getInt("amount"))
                .setComment(rs.getString("comment"))
                .build();
    }

    /**
     * Needs a result set that has the joined columns selected by get(int) and list. The plain
     * table select in searchHouseList does not have them.
     */
    private House getHouse(ResultSet rs)
            throws SQLException {
        House house =
                getFromRS(rs)
                        .setCountry(new IdTitle(rs.getInt("country.id"), rs.getString("country.title")))
                        .setCity(new IdTitle(rs.getInt("city.id"), rs.getString("city.title")));

        // The titles go onto the IdTitle objects made by getFromRS. When a LEFT JOIN finds no row,
        // the title stays null.
        house.getArea().setTitle(rs.getString("area.title"));
        house.getStreet().setTitle(rs.getString("street.title"));
        house.getQuarter().setTitle(rs.getString("quarter.title"));

        return house;
    }

    @Override
    protected void updateImpl(House house)
            throws BGException, SQLException {
        // A missing street maps to -1 and is rejected, as is any negative street id.
        if (house.optStreet()
                .map(street -> street.getId())
                .orElse(-1) < 0) {
            throw new BGException("house.street.id < 0");
        }
        // A house number must be at least 0 and an amount at least 0. An amount of -1 is already
        // stopped by this first check.
        if (house.getHouse() < 0 || house.getAmount() == -1) {
            throw new BGException("house.getHouse() < 0");
        }
        if (house.getAmount() < 0) {
            throw new BGException("house.getAmount() < 0");
        }

        // For a positive id, houseId is that id when the row exists and 0 otherwise. For an id of
        // 0 or less, the address is looked up by street, number and frac instead.
        int houseId = 0;
        if (house.getId() > 0) {
            House curHouse = get(house.getId());
            if (curHouse != null) {
                houseId = curHouse.getId();
            }
        } else {
            houseId = get(house.getStreet().getId(), house.getHouse(), house.getFrac());
        }

        // Example: a new bean with id 0 where house 12 already has the same street, number and
        // frac gives houseId 12, which is not 0, so the save is refused. On the positive-id path
        // houseId equals the bean id or is 0, so this never fires there.
        if (houseId > 0 && !(house.getId() == houseId)) {
            throw new BGMessageException("Дом уже имеется");
        }

        // A positive id with no existing row becomes an insert that sets the id explicitly through
        // ", id=?".
        boolean update = houseId > 0;
        String query = (update ? "UPDATE " : "INSERT INTO ") + "address_house SET" +
                " areaid=?, quarterid=?, streetid=?," +
                " house=?, frac=?, box_index=?, amount=?, comment=?" +
                (!update && house.getId() > 0 ? ", id=?" : "") +
                (update ? " WHERE id=?" : "");

        // Bind order has to follow the query: the eight columns first, then the id either as a SET
        // column for an insert or in WHERE for an update.
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setInt(index++, house.getArea().getId());
            ps.setInt(index++, house.getQuarter().getId());
            ps.setInt(index++, house.getStreet().getId());
            ps.setInt(index++, house.getHouse());
            ps.setString(index++, house.getFrac());
            ps.setString(index++, house.getPostIndex());
            ps.setInt(index++, house.getAmount());
            ps.setString(index++, house.getComment());

            if (!update && house.getId() > 0) {
                ps.setInt(index++, house.getId());
            }

            if (update) {
                ps.setInt(index++, house.getId());
            }
            ps.executeUpdate();

            // Any insert, including one with an explicit id, takes its id from the statement's
            // generated key.
            if (!update) {
                house.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    /**
     * Возвращает информацию о доме.
     *
     * @param id - ID дома.
     */
    @Override
    public House get(int id)
            throws BGException {
        House house = null;
        // The LEFT JOINs keep a house even when its street, area, quarter, city or country is
        // missing. City is reached through the street, and country through the city. The result is
        // null when no row has this id.
        String query = "SELECT SQL_CALC_FOUND_ROWS house.*," +
                " country.id, country.title," +
                " city.id, city.title," +
                " area.title," +
                " street.title," +
                " quarter.title" +
                " FROM " + tableName + " as house" +
                " LEFT JOIN address_street as street ON street.id=house.streetid" +
                " LEFT JOIN address_area as area ON area.id=house.areaid" +
                " LEFT JOIN address_quarter as quarter ON quarter.id=house.quarterid" +
                " LEFT JOIN address_city AS city ON city.id=street.cityid" +
                " LEFT JOIN address_country AS country ON country.id=city.country_id" +
                " WHERE house.id=?";

        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        house = getHouse(rs);
                    }
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return house;
    }

    public House get(String houseFrac, int streetId)
            throws BGException {
        // The casts assume getHouseAndFrac returns the house number at index 0 and the frac string
        // at index 1.
        Object[] hf = House.getHouseAndFrac(houseFrac);
        return super.get("streetid=? AND house=? AND frac=?",
                streetId, (int) hf[0], (String) hf[1]);
    }

    /**
     * Возвращает ID дома улицы streetid по номеру дома/корпуса (house) и уточнению дома (frac), предварительно
     * проверив, введенные VARCHAR-данные, в зависимоти от которых производится сравнение
     * по AND frac=? или AND (frac=? OR frac=?).
     *
     * @param streetid - ID улицы.
     * @param house    - номер дома/корпуса.
     * @param frac     - уточнение дома.
     * @return Возвращает ID дома.
     */
    private int get(int streetid, int house, String frac)
            throws SQLException {
        int index = 1;
        int houseId = 0;
        StringBuffer query = new StringBuffer();
        query.append("SELECT id FROM address_house WHERE streetid=? AND house=?");

        // frac must not be null. A frac that starts with "/" matches both forms, so "/2" finds a
        // stored "/2" or "2". Only the first matching id is returned, and 0 means there is none.
        if (frac.startsWith("/")) {
            query.append(" AND ( frac=? OR frac=? )");
        } else {
            query.append(" AND frac=? ");
        }

        try (PreparedStatement ps = con.prepareStatement(query.toString())) {
            ps.setInt(index++, streetid);
            ps.setInt(index++, house);
            ps.setString(index++, frac);
            if (frac.startsWith("/")) {
                ps.setString(index++, frac.substring(1));
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    houseId = rs.getInt(1);
                }
            }
        }
        return houseId;
    }

    /**
     * Each filter is used only when set: ids above 0, a house of 0 or more (pass -1 to skip it),
     * and a non-blank frac. Placeholders are bound in the same order the clauses are appended.
     */
    public List<House> list(int cityId, int areaId, int streetId, int quarterId,
                            int house, String frac, Page page)
            throws BGException {
        List<House> result = new ArrayList<>();
        boolean useCity = cityId > 0;
        boolean useStreet = streetId > 0;
        boolean useArea = areaId > 0;
        boolean useQuarter = quarterId > 0;
        boolean useHouse = house >= 0;
        boolean useFrac = Utils.notBlankString(frac);

        String query = "SELECT SQL_CALC_FOUND_ROWS house.*," +
                " country.id, country.title," +
                " city.id, city.title," +
                " area.title," +
                " street.title," +
                " quarter.title" +
                " FROM " + tableName + " as house" +
                " LEFT JOIN address_area as area ON area.id=house.areaid" +
                " LEFT JOIN address_quarter as quarter ON quarter.id=house.quarterid" +
                " LEFT JOIN address_street as street ON street.id=house.streetid" +
                " LEFT JOIN address_city AS city ON city.id=street.cityid" +
                " LEFT JOIN address_country AS country ON country.id=city.country_id" +
                " WHERE true " +
                (useStreet ? "AND house.streetid=? " : "") +
                (useCity ? "AND street.cityid=? " : "") +
                (useArea ? "AND house.areaid=? " : "") +
                (useQuarter ? "AND house.quarterid=? " : "") +
                (useHouse ? "AND house.house=? " : "") +
                (useFrac ? "AND (house.frac=? OR house.frac=?) " : "") +

                "ORDER BY country.title, city.title, area.title, quarter.title," +
                " street.title, house.house, house.frac" +
                sqlLimit(page);

        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                if (useStreet) {
                    ps.setInt(index++, streetId);
                }
                if (useCity) {
                    ps.setInt(index++, cityId);
                }
                if (useArea) {
                    ps.setInt(index++, areaId);
                }
                if (useQuarter) {
                    ps.setInt(index++, quarterId);
                }
                if (useHouse) {
                    ps.setInt(index++, house);
                }
                if (useFrac) {
                    ps.setString(index++, frac);
                    // Only a slash followed by digits is stripped, so "/12" also matches "12". Any
                    // other frac is bound twice unchanged.
                    ps.setString(index++, frac.matches("^/[0-9]+$") ? frac.substring(1) : frac);
                }

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(getHouse(rs));
                    }
                    // The total count is stored only when a page is passed.
                    if (page != null) {
                        page.setRecordCount(ServerUtils.foundRows(con));
                    }
                }
            }
            return result;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    public void searchHouseList(SearchResult<House> searchResult,
                                int areaId, int quarterId, int streetId, String houseFrac)
            throws BGException {
        // A null searchResult means nothing is queried.
        if (searchResult != null) {
            Page page = searchResult.getPage();
            List<House> list = searchResult.getList();

            // A house part that does not parse becomes -1, which turns the number filter off. The
            // frac goes into LIKE as is, without added wildcards.
            int house = Utils.parseInt(AddressUtils.getHouse(houseFrac), -1);
            String frac = AddressUtils.getHouseFrac(houseFrac);

            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + " AS house WHERE true" +
                    (areaId > 0 ? " AND house.areaid=?" : "") +
                    (quarterId > 0 ? " AND house.quarterid=?" : "") +
                    (streetId > 0 ? " AND house.streetid=?" : "") +
                    (house > -1 ? " AND house.house=?" : "") +
                    (!frac.isEmpty() ? " AND house.frac LIKE ?" : "") +
                    " ORDER BY house.house, house.frac" + sqlLimit(page);

            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                if (areaId > 0) {
                    ps.setInt(index++, areaId);
                }
                if (quarterId > 0) {
                    ps.setInt(index++, quarterId);
                }
                if (streetId > 0) {
                    ps.setInt(index++, streetId);
                }
                if (house > -1) {
                    ps.setInt(index++, house);
                }
                if (!frac.isEmpty()) {
                    ps.setString(index++, frac);
                }

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Only address_house is selected, so these houses carry ids without
                        // titles.
                        list.add(getFromRS(rs));
                    }
                }
                // If the page is null, the failure here is caught below and rethrown as
                // BGException.
                page.setRecordCount(ServerUtils.foundRows(con));
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }
    }

    @Override
    public House get(String title) throws BGException {
        // Matches on the house number column alone, ignoring frac.
        return super.get("house=?", title);
    }

    public List<House> list() throws BGException {
        return super.list(null, "house");
    }

    @Override
    public void update(House house) throws BGException, SQLException {
        super.update(house);
    }

    /**
     * Each count passes the column that links a house to its parent: streetid, areaid or
     * quarterid.
     */
    public int streetHouseCount(int streetId)
            throws BGException {
        return getEntityCount(streetId, "streetid");
    }

    public int areaHouseCount(int areaId)
            throws BGException {
        return getEntityCount(areaId, "areaid");
    }

    public int quarterHouseCount(int quarterId)
            throws BGException {
        return getEntityCount(quarterId, "quarterid");
    }
}
