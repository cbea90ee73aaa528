/*
 * Stores VLAN categories, each with an id, a parent id and a title, in inv_vlan_category, reading
 * and writing them through the AbstractIdDao helpers. root() loads every row and passes them, with
 * an unsaved root node of id 0, to TreeUtils.tree.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;

public class VlanCategoryDao extends AbstractIdDao<VlanCategory> {

    public VlanCategoryDao(Connection con, int moduleId) {
        super(con, moduleId, "inv_vlan_category");
    }

    @Override
    protected VlanCategory getFromRS(ResultSet rs) throws SQLException {
        VlanCategory result = new VlanCategory();
        result.setId(rs.getInt("id"));
        result.setParentId(rs.getInt("parentId"));
        result.setTitle(rs.getString("title"));
        return result;
    }

    @Override
    protected void updateImpl(VlanCategory vlanCategory)throws SQLException {
        // A null category or a blank title is rejected before any SQL is prepared.
        if (vlanCategory == null || Utils.isBlankString(vlanCategory.getTitle())) {
            throw new BGRuntimeException();
        }
        String querySet = "parentId=?, title=?";

        try (PreparedStatement ps = prepareStatement(vlanCategory, querySet)) {
            int index = 1;
            // parentId is written as it is, so a top-level category is stored with 0, not NULL.
            ps.setInt(index++, vlanCategory.getParentId());
            ps.setString(index++, vlanCategory.getTitle());
            executeUpdate(vlanCategory, index, ps);
        }
    }

    /**
     * The id-0 root is never stored. All rows are loaded with no filter or ordering, and the tree
     * built under that root is returned.
     */
    public VlanCategory root() throws Exception {
        VlanCategory root = new VlanCategory();
        root.setId(0);
        root.setTitle("Категории Vlan ресурсов");
        return TreeUtils.tree(list(null, null), (Node) root);
    }
}
