/*
 * Provides database access for street rows. It reads a street's postal index by id, searches
 * streets by city title and by the words of a street title with paging, lists streets ordered by
 * title, fills a SearchResult for a city and street mask, and counts the streets of a city. Row
 * mapping, the paging clause, the generic list and count queries and the search helper come from
 * the AbstractCityItemDao base. Every JDBC failure here is rethrown as BGException.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

public class StreetDao
    extends AbstractCityItemDao<Street>
{
    public StreetDao(Connection con)
    {
        // The table name given here becomes the tableName field, which every query in this class
        // concatenates into its SQL.
        super(con, "address_street");
    }

    @Override
    protected Street newBean()
    {
        return new Street();
    }

    /**
     * Returns the p_index column for the row with this id, or null when no row matches.
     */
    public String getPostIndex(int streetId)
        throws BGException
    {
        String index = null;

        String query = "SELECT p_index FROM " + tableName + " WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, streetId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    index = rs.getString(1);
                }
            }
        }
        catch (SQLException ex) {
            throw new BGException(ex);
        }

        return index;
    }

    public List<Street> search(int cityId, String title, String cityTitle, Page page)
        throws BGException
    {
        // When both filters are blank, the result comes from the base list(cityId, title), and the
        // page argument plays no part.
        if (Utils.isBlankString(title) && Utils.isBlankString(cityTitle)) {
            return list(cityId, title);
        }

        StringBuilder sb = new StringBuilder();
        // The row joins its city and country, and adds cityTitle plus a combined label tt, so a
        // street "Lenina" in city "Kazan" yields tt "Kazan, Lenina".
        sb.append("SELECT address_street.*, city.title as cityTitle, CONCAT(city.title, ', ', address_street.title) as tt, country.*, city.* FROM " + tableName + " ");

        sb.append(" LEFT JOIN address_city as city ON city.id=address_street.cityid");
        sb.append(" LEFT JOIN address_country as country ON country.id=city.country_id");
        sb.append(" WHERE true");
        if (!Utils.isBlankString(cityTitle))
            sb.append(" AND city.title LIKE ?");

        // one LIKE condition per word of the title
        String[] args = Utils.notBlankString(title) ? title.trim().split("\\s+") : new String[0];

        if (Utils.notBlankString(title)) {
            // Each word adds its own ANDed LIKE condition, so every word must appear somewhere in
            // the title, in any order. The number of placeholders equals args.length.
            sb.append(" AND address_street.title LIKE ?".repeat(args.length));
        }

        sb.append(" ORDER BY address_street.title");

        int pageSize = 0;
        int pageIndex = 0;
        if (page != null) {
            pageSize = page.getPageSize();
            pageIndex = page.getPageIndex();
            if (pageIndex <= 0)
                pageSize = 0;
        }

        sb.append(sqlLimit(page));

        try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
            // Parameters are bound in the order their placeholders were appended. With cityTitle
            // "Kaz" and title "big road", position 1 gets "%Kaz%", 2 gets "%big%" and 3 gets
            // "%road%".
            int idx = 0;

            if (!Utils.isBlankString(cityTitle)) {
                idx++;
                ps.setString(idx, "%" + cityTitle + "%");
            }

            if (Utils.notBlankString(title)) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i].length() > 0) {
                        idx++;
                        ps.setString(idx, "%" + args[i] + "%");
                    }
                }
            }

            List<Street> result = new ArrayList<>();

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
            return result;
        }
        catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public List<Street> list()
        throws BGException
    {
        // Lists every street without a filter, sorted by the table-qualified title column.
        return super.list(null, tableName + ".title");
    }

    public void searchStreetList(SearchResult<Street> searchResult, int cityId, String streetMask)
    {
        if (searchResult != null) {
            // The row mapper logs any exception and returns null for that row instead of failing
            // the whole search. When searchResult is null, nothing is queried.
            super.searchStreetList(searchResult, cityId, streetMask, rs -> {
                try {
                    return getFromRS(rs);
                } catch (Exception ex) {
                    logError(ex);
                    return null;
                }
            });
        }
    }

    public int cityStreetCount(int cityId)
        throws BGException
    {
        // Delegates to the base count, keyed on the cityid column.
        return getEntityCount(cityId, "cityid");
    }
}
