/*
 * Stores a module's device groups in the table inv_device_group_<mid> and arranges them into a
 * tree under a synthetic root. Each row maps to a DeviceGroup with parent, title, city and
 * comment. list() puts a shared static list in front of the database rows, and root() links each
 * group to its parent by id.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;

public class DeviceGroupDao
        extends AbstractDirectoryIdDao<DeviceGroup>
{
    /**
     * Shared by all instances and placed first in every list() result. No code shown here adds
     * anything to it.
     */
    private static final List<DeviceGroup> defaultList = new ArrayList<>();

    public DeviceGroupDao(Connection con, int mid)
    {
        super(con, 0, "inv_device_group_" + mid);
    }

    @Override
    protected DeviceGroup getFromRS(ResultSet rs) throws SQLException,
            BGException
    {
        DeviceGroup result = new DeviceGroup();
        result.setId(rs.getInt("id"));
        result.setParentId(rs.getInt("parentId"));
        result.setTitle(rs.getString("title"));
        result.setCityId(rs.getInt("cityId"));
        result.setComment(rs.getString("comment"));
        return result;
    }

    @Override
    protected void updateImpl(DeviceGroup s) throws BGException, SQLException
    {
        // A blank title is rejected before any SQL runs.
        if (Utils.isBlankString(s.getTitle()))
            throw new BGIllegalArgumentException();

        PreparedStatement ps;
        // An id of 0 or below inserts a new row. Placeholder 5 can be bound before 1 to 4 because
        // binding goes by index.
        if (s.getId() <= 0)
            ps = con.prepareStatement("INSERT INTO " + tableName + " (parentId, title, cityId, comment) VALUES (?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS);
        else
        {
            ps = con.prepareStatement("UPDATE " + tableName + " SET parentId=?, title=?, cityId=?, comment=? WHERE id=?");
            ps.setInt(5, s.getId());
        }
        ps.setInt(1, s.getParentId());
        ps.setString(2, s.getTitle());
        ps.setInt(3, s.getCityId());
        ps.setString(4, s.getComment());
        ps.executeUpdate();

        // The generated id is copied back, so the caller sees the new row's id.
        if (s.getId() <= 0)
            s.setId(ServerUtils.lastInsertId(ps));

        ps.close();
    }

    @Override
    public DeviceGroup get(String title) throws BGException
    {
        // Exact title match.
        return get("title=?", title);
    }

    public List<DeviceGroup> list() throws BGException
    {
        List<DeviceGroup> result = super.list(null, null);
        result.addAll(0, defaultList);

        return result;
    }

    /**
     * Builds the tree the same way as the device tree. Groups with parentId 0, or whose parent is
     * not loaded, end up under the root with id 0. Example: G1(parent 0) and G2(parent 1) give
     * root→G1→G2.
     */
    public DeviceGroup root() throws BGException
    {
        List<DeviceGroup> deviceList = list();

        DeviceGroup root = new DeviceGroup();
        root.setId(0);
        root.setTitle("Группы устройств");

        Map<Integer, DeviceGroup> deviceMap = new HashMap<Integer, DeviceGroup>();
        deviceMap.put(root.getId(), root);
        root.setChildren(new ArrayList<DeviceGroup>());

        for (DeviceGroup d : deviceList)
        {
            deviceMap.put(d.getId(), d);
            d.setChildren(new ArrayList<DeviceGroup>());
        }

        for (DeviceGroup d : deviceList)
        {
            DeviceGroup parent = deviceMap.get(d.getParentId());
            if (parent != null)
                parent.getChildren().add(d);
            else
                root.getChildren().add(d);
        }

        return root;
    }

}
