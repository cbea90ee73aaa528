/*
 * Stores IP resource categories, parent id, title and comment, in a per-module table. Categories
 * reference their parent by parentId, and the whole set can be returned flat or assembled by
 * TreeUtils into a tree under a synthetic root with id 0.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;

public class IpCategoryDao extends AbstractIdDao<IpCategory> {

    public IpCategoryDao(Connection con, int mid) {
        super(con, 0, "inv_ip_category_" + mid);
    }

    @Override
    protected IpCategory getFromRS(ResultSet rs) throws SQLException {
        IpCategory result = new IpCategory();
        result.setId(rs.getInt("id"));
        result.setParentId(rs.getInt("parentId"));
        result.setTitle(rs.getString("title"));
        result.setComment(rs.getString("comment"));

        return result;
    }

    @Override
    protected void updateImpl(IpCategory ipCategory) throws SQLException {
        String querySet = "parentId=?, title=?, comment=?";
        // The base prepareStatement builds the statement from querySet; the three values are bound
        // first, and index, now 4, is handed to executeUpdate.
        try (PreparedStatement ps = prepareStatement(ipCategory, querySet)) {
            int index = 1;
            ps.setInt(index++, ipCategory.getParentId());
            ps.setString(index++, ipCategory.getTitle());
            ps.setString(index++, ipCategory.getComment());
            executeUpdate(ipCategory, index, ps);
        }
    }

    public IpCategory root() throws Exception {
        // The root is built in memory and not stored; categories whose parentId is 0 hang directly
        // under it.
        IpCategory root = new IpCategory();
        root.setId(0);
        root.setTitle("Категории IP ресурсов");
        return TreeUtils.tree(list(null, null, new Object[0]), (Node) root);
    }

    public List<IpCategory> list() throws SQLException {
        return list(null, null, new Object[0]);
    }
}
