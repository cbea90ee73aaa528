/*
 * Loads and stores roles in table role. Each role has a menu id, child role ids and permission kit
 * ids, the last two kept as delimited strings. getFromRS builds full Role objects: it fetches
 * their kits through PermissionKitDao and loads child roles recursively through loadChildren.
 * roleItemList returns a lighter RoleItem tree with menu titles joined from bgs_menu. updateImpl
 * writes the child and kit ids back as strings.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;

public class RoleDao
    extends AbstractIdDao<Role>
{
    /**
     * Created once in the constructor on the same connection, and used by getFromRS for every role
     * row.
     */
    private PermissionKitDao permissionKitDao;

    public RoleDao(Connection con)
    {
        super(con, 0, "role");
        permissionKitDao = new PermissionKitDao(con);
    }

    /**
     * Ignores filter, orderBy and params, so every call returns all roles, unfiltered and in the
     * database's order.
     */
    @Override
    public List<Role> list(String filter, String orderBy, Object... params)
        throws SQLException
    {
        return super.list(null, null);
    }

    public List<RoleItem> roleItemList(boolean initChilds)
        throws SQLException
    {
        List<RoleItem> result = new ArrayList<>();
        // The LEFT JOIN keeps roles whose menu_id has no matching menu; their menu title is then
        // null.
        String query = "SELECT r.id, r.title, m.title, childs FROM " +
            tableName + " AS r LEFT JOIN bgs_menu AS m ON m.id=r.menu_id";

        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query))
        {
            Map<Integer, List<Integer>> roleChildIds = new HashMap<>();
            while (rs.next())
            {
                int roleId = rs.getInt("r.id");
                RoleItem roleItem = new RoleItem(roleId, rs.getString("r.title"));
                roleItem.setMenuTitle(rs.getString("m.title"));
                result.add(roleItem);
                // When initChilds is false, no child ids are gathered and each item's children
                // stay as RoleItem created them.
                if (initChilds)
                {
                    roleChildIds.put(roleId, Utils.toIntegerList(rs.getString("childs")));
                }
            }
            if (initChilds)
            {
                for (RoleItem roleItem : result)
                {
                    // Children are other items of the same result list, not copies. One RoleItem
                    // can therefore sit under several parents. For example, role 1 with childs
                    // "2,3" gets items 2 and 3 added.
                    List<Integer> childIds = roleChildIds.get(roleItem.getId());
                    if (!childIds.isEmpty())
                    {
                        result.stream().filter(i -> childIds.contains(i.getId()))
                            .forEach(i -> roleItem.getChildren().add(i));
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected Role getFromRS(ResultSet rs)
        throws SQLException
    {
        // Each role row costs one query for its kits and one for its children when those lists are
        // not empty. Children then load their own children in turn. Child links must not form a
        // cycle, because the recursion through loadChildren would never end.
        return Role.builder()
            .setId(rs.getInt("id"))
            .setTitle(rs.getString("title"))
            .setMenuId(rs.getInt("menu_id"))
            .setPermissionKits(permissionKitDao.getByIds(Utils.toIntegerList(rs.getString("permission_kit_ids"))))
            .setChildren(loadChildren(Utils.toIntegerList(rs.getString("childs"))))
            .build();
    }

    private List<Role> loadChildren(List<Integer> childIds)
        throws SQLException
    {
        List<Role> childs = new ArrayList<>();

        // Returning early for an empty list avoids an "IN ()" clause, which is not valid SQL.
        if (childIds == null || childIds.isEmpty())
        {
            return childs;
        }

        String query = "SELECT * FROM " + tableName + " WHERE id IN (" + Utils.toString(childIds) + ")";

        try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery(query))
        {
            while (rs.next())
            {
                childs.add(getFromRS(rs));
            }
        }

        return childs;
    }

    @Override
    protected void updateImpl(Role role)
        throws SQLException
    {
        String querySet = "title=?, menu_id=?, childs=?, permission_kit_ids=?";

        try (PreparedStatement ps = prepareStatement(role, querySet))
        {
            int index = 1;
            ps.setString(index++, role.getTitle());
            ps.setInt(index++, role.getMenuId());
            // Child ids are joined with Utils.toString's default separator. getChildren must not
            // return null here, since stream is called on it without a check.
            ps.setString(index++, Utils.toString(role.getChildren().stream().mapToInt(Id::getId)
                .boxed().collect(Collectors.toList())));

            // Stays an empty string when the role has no kits, so a null kit list is stored as "".
            String permissionKitIds = "";
            if (Utils.notEmptyCollection(role.getPermissionKits()))
            {
                permissionKitIds = Utils.toString(role.getPermissionKits().stream().mapToInt(Id::getId)
                    .boxed().collect(Collectors.toList()), ",");
            }
            ps.setString(index++, permissionKitIds);

            // After the four set calls index is 5, which is passed to executeUpdate.
            executeUpdate(role, index, ps);
        }
    }
}
