/*
 * Stores contract search settings in the contract_search_implementation table, one row per
 * SearchImplementation. getList reads every row through getFromRS, and updateImpl fills the five
 * data columns before handing off to the inherited update logic.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;

public class ContractSearchableDao extends AbstractIdDao<SearchImplementation> {

    public ContractSearchableDao(Connection con) {
        this(con, 0, "contract_search_implementation", null);
    }

    public ContractSearchableDao(Connection con, int moduleId, String tableName, Date date) {
        super(con, moduleId, tableName, date);
    }

    /**
     * Applies no filter or ordering: all rows come back in whatever order the database returns
     * them, and an empty table gives an empty list.
     */
    public List<SearchImplementation> getList()
            throws SQLException {
        List<SearchImplementation> result = new ArrayList<>();
        String query = "SELECT  *  FROM " + tableName;
        try (Statement st = con.createStatement()) {
            try (ResultSet rs = st.executeQuery(query)) {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }
        return result;
    }

    @Override
    protected SearchImplementation getFromRS(ResultSet rs)
            throws SQLException {
        // Column names differ from field names (implClass, moduleTitle, moduleId). enable is
        // stored as an integer and only 1 means true, so 2 or any other value reads as disabled.
        return SearchImplementation.builder()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setPathToImplClass(rs.getString("implClass"))
                .setModuleTitle(rs.getString("moduleTitle"))
                .setModuleId(rs.getInt("moduleId"))
                .setEnable(rs.getInt("enable") == 1)
                .build();
    }

    @Override
    protected void updateImpl(SearchImplementation searchImplementation)
            throws SQLException {
        // The SET column list and the five bind calls below must stay in the same order.
        String querySet = "title=?, implClass=?, moduleTitle=?, " + "moduleId=?, enable=?";
        try (PreparedStatement ps = prepareStatement(searchImplementation, querySet)) {
            int index = 1;
            ps.setString(index++, searchImplementation.getTitle());
            ps.setString(index++, searchImplementation.getPathToImplClass());
            ps.setString(index++, searchImplementation.getModuleTitle());
            ps.setInt(index++, searchImplementation.getModuleId());
            ps.setInt(index++, searchImplementation.isEnable() ? 1 : 0);
            // After the five columns, index is 6, the next unused parameter position, and
            // executeUpdate receives it along with the statement.
            executeUpdate(searchImplementation, index, ps);
        }
    }

}
