/*
 * Handles quarters in address_quarter using the shared city-item base. The quarter search reuses
 * the base search with a row mapper, and the quarter count is taken per city.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;

public class QuarterDao
        extends AbstractCityItemDao<Quarter> {

    public QuarterDao(Connection con) {
        super(con, "address_quarter");
    }

    @Override
    protected Quarter newBean() {
        return new Quarter();
    }

    public void searchQuarterList(SearchResult<Quarter> searchResult, int cityId,
                                  String quarterMask) {
        if (searchResult != null) {
            // A row that fails to map is logged, and null is handed back to the base search in its
            // place.
            super.searchStreetList(searchResult, cityId, quarterMask, rs -> {
                try {
                    return getFromRS(rs);
                } catch (Exception ex) {
                    logError(ex);
                    return null;
                }
            });
        }
    }

    public int cityQuarterCount(int cityId)
            throws BGException {
        // Counts the quarters whose cityid equals the given city.
        return getEntityCount(cityId, "cityid");
    }
}
