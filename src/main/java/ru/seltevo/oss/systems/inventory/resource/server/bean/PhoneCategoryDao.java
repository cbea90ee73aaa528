/*
 * Stores phone categories, each with an id, a parent id and a title, in inv_phone_category and
 * assembles them into a tree. updateImpl writes one parent link per row. root() loads every row
 * and passes them, together with a synthetic node of id 0 that is never stored, to TreeUtils.tree.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneCategory;

public class PhoneCategoryDao extends AbstractIdDao<PhoneCategory> {

    public PhoneCategoryDao(Connection con, int moduleId) {
        super(con, moduleId, "inv_phone_category");
    }

    /**
     * Lists all categories ordered by id, with no filter condition.
     */
    public List<PhoneCategory> listPhoneCategory() throws SQLException {
        return super.list(null, "id");
    }

    @Override
    protected PhoneCategory getFromRS(ResultSet rs) throws SQLException {
        PhoneCategory result = new PhoneCategory();
        result.setId(rs.getInt("id"));
        // getInt returns 0 for SQL NULL, so a parent stored as NULL reads back as 0, the same id
        // as the synthetic root.
        result.setParentId(rs.getInt("parentId"));
        result.setTitle(rs.getString("title"));
        return result;
    }

    @Override
    protected void updateImpl(PhoneCategory phoneCategory) throws SQLException {
        // A null category or a blank title is rejected before any SQL is prepared.
        if (phoneCategory == null || Utils.isBlankString(phoneCategory.getTitle())) {
            throw new BGRuntimeException();
        }
        String querySet = "parentId=?, title=?";

        try (PreparedStatement ps = prepareStatement(phoneCategory, querySet)) {
            int parameterIndex = 1;
            // A parentId of 0 or below is stored as NULL rather than as a number. Reading it back
            // through getInt turns that NULL into 0 again.
            if (phoneCategory.getParentId() > 0) {
                ps.setInt(parameterIndex++, phoneCategory.getParentId());
            } else {
                ps.setNull(parameterIndex++, Types.INTEGER);
            }
            ps.setString(parameterIndex++, phoneCategory.getTitle());
            executeUpdate(phoneCategory, parameterIndex, ps);
        }
    }

    /**
     * Every row is loaded with no filter or ordering, and the tree built by TreeUtils.tree under
     * the unsaved id-0 root is returned.
     */
    public PhoneCategory root() throws Exception {
        PhoneCategory root = new PhoneCategory();
        root.setId(0);
        root.setTitle("Категории ресурсов номеров");
        return TreeUtils.tree(list(null, null), (Node) root);
    }
}
