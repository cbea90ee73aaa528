/*
 * Maps countries to and from the address_country table. It inserts or updates a country by title,
 * lists countries sorted by title with an optional title prefix, and fills a paged SearchResult.
 * Reads go through the row mapping shared with AbstractAddressDao.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

public class CountryDao
        extends AbstractAddressDao<Country>
        implements Directory<Country> {

    /**
     * The table name given here becomes tableName, which every query in this class is built on.
     */
    public CountryDao(Connection con) {
        super(con, "address_country");
    }

    @Override
    protected Country newBean() {
        return new Country();
    }

    @Override
    protected Country getFromRS(ResultSet rs) throws SQLException, BGException {
        return getBaseFromRS(rs);
    }

    @Override
    protected void updateImpl(Country country)
            throws BGException, SQLException {
        Objects.requireNonNull(country);
        // An existing row is looked up only for a positive id. A positive id with no matching row
        // falls through to an insert that keeps that id.
        Country old =
                country.getId() > 0 ? get(country.getId()) : null;

        boolean update = old != null;

        // The id is always the second placeholder. An update becomes "UPDATE address_country SET
        // title=? WHERE id=?" and an insert becomes "INSERT INTO address_country SET title=?,
        // id=?".
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName +
                " SET title=?" +
                (update ? " WHERE " : ", ") +
                "id=?";

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setString(index++, country.getTitle());
            ps.setInt(index++, country.getId());
            ps.executeUpdate();
            // Only an insert reads the generated key back, so the bean ends up carrying the stored
            // id.
            if (!update) {
                country.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    /**
     * Список стран
     */
    @Override
    public List<Country> list() throws BGException {
        return super.list(null, "title");
    }

    public List<Country> list(String title) throws BGException {
        // The first placeholder gets true for a blank title, so every country matches. Otherwise
        // the title is a prefix: "Ru" becomes LIKE 'Ru%'.
        return super.list("(? OR title LIKE ?)",
                "title", Utils.isBlankString(title), title + '%');
    }

    @Override
    public Country get(String title) throws BGException {
        return super.get("title=?", title);
    }

    public void searchCountryList(SearchResult<Country> searchResult,
                                  String countryMask) throws BGException {
        // A null searchResult means nothing is queried.
        if (searchResult != null) {
            Page page = searchResult.getPage();
            List<Country> list = searchResult.getList();
            // The mask goes into LIKE exactly as given, with no '%' appended, so callers supply
            // their own wildcards. A null or empty mask adds no filter.
            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName +
                    " WHERE true" +
                    ((countryMask != null && !countryMask.isEmpty())
                            ? " AND " + tableName + ".title LIKE ?" : "") +
                    " ORDER BY " + tableName + ".title" + sqlLimit(page);
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                if (countryMask != null && !countryMask.isEmpty()) {
                    ps.setString(index++, countryMask);
                }

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        list.add(getFromRS(rs));
                    }
                }
                // With SQL_CALC_FOUND_ROWS, the total row count ignores the page limit, and it is
                // read on the same connection right after the select.
                page.setRecordCount(ServerUtils.foundRows(con));
                ps.close();
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }
    }
}
