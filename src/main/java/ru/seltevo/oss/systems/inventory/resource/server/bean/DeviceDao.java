/*
 * Loads and saves device rows from a per-module table, keeps each device's group memberships in a
 * separate link table, and turns flat device lists into a parent/child tree. Subclasses supply the
 * device and type objects and the type directory. getFromRSImpl runs for every row the base DAO
 * reads: it maps the columns and resolves the device type, with type id 0 meaning a folder. The
 * listing methods set the instance flag loadDeviceGroupLink before querying, which tells the row
 * mapper whether to run a group query for each device, and then set it back to true.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityDao;
import ru.seltevo.oss.kernel.entity.server.bean.EntityAttrDaoSupport;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

public abstract class DeviceDao<D extends Device<D, T>, T extends DeviceType>
        extends AbstractEntityDao<D>
{
    /**
     * Fetched once in the constructor body through the subclass hook. That happens before any
     * subclass constructor body or field initializer has run, so an override of getTypeDir must
     * not rely on subclass instance state.
     */
    private final Directory<T> deviceTypeDir;
    /**
     * One link table per module; for example moduleId 5 gives inv_device_group_link_5, which holds
     * deviceId/deviceGroupId pairs.
     */
    protected final String TABLE_INV_DEVICE_GROUP_LINK;

    public DeviceDao(Connection con, int moduleId, int userId, String tableName, EntityAttrDaoSupport entityAttrDaoSupport) throws BGException
    {
        super(con, moduleId, userId, tableName, tableName, entityAttrDaoSupport);
        this.deviceTypeDir = getTypeDir();

        this.TABLE_INV_DEVICE_GROUP_LINK = "inv_device_group_link_" + moduleId;
    }

    /**
     * Factory for an empty device, used for every mapped row and for the synthetic tree root.
     */
    protected abstract D newDevice();

    protected abstract T newDeviceType(int id, String title);

    protected abstract Directory<T> getTypeDir() throws BGException;

    /**
     * Prepared on the first row that needs group links and then reused for every later row, with
     * only its parameter changed each time.
     */
    private PreparedStatement getGroupsPS = null;

    /**
     * Type given to devices whose deviceTypeId is 0. This field initializer runs after the
     * superclass constructor but before the constructor body, so newDeviceType is called while
     * deviceTypeDir is still unassigned.
     */
    private T folderType = newDeviceType(0, "Папка");

    @Override
    protected D getFromRSImpl(ResultSet rs) throws SQLException, BGException
    {
        D result = newDevice();

        // The statement is prepared only when links are wanted, so listings that turn the flag off
        // never prepare it.
        if (loadDeviceGroupLink && getGroupsPS == null)
            getGroupsPS = con.prepareStatement("SELECT deviceGroupId FROM " + TABLE_INV_DEVICE_GROUP_LINK + " WHERE deviceId=?");

        // Passing null makes getFromRS skip the group query, so deviceGroupIds keeps whatever the
        // new device object holds by default.
        getFromRS(rs, deviceTypeDir, folderType, loadDeviceGroupLink ? getGroupsPS : null, result);

        return result;
    }

    /**
     * Declares its own T and D type parameters, which hide the class ones, so it can map a row for
     * any device class once it is given a directory, a folder type and an optional group
     * statement. The result set must contain every column read here.
     */
    public <T extends DeviceType, D extends Device<D, T>> void getFromRS(ResultSet rs, Directory<T> deviceTypeDir,
                                                                         T folderType, PreparedStatement getGroupsPS, D result)
            throws SQLException, BGException
    {
        result.setId(rs.getInt("id"));
        result.setSort(rs.getInt("sort"));
        result.setEntityId(rs.getInt("entityId"));
        result.setParentId(rs.getInt("parentId"));
        result.setDeviceTypeId(rs.getInt("deviceTypeId"));
        result.setTitle(rs.getString("title"));
        result.setHost(rs.getString("host"));
        result.setIdentifier(rs.getString("identifier"));
        result.setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("dateFrom")));
        result.setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("dateTo")));
        result.setUsername(rs.getString("username"));
        result.setPassword(rs.getString("password"));
        result.setSecret(rs.getString("secret"));
        result.setConfig(rs.getString("config"));
        result.setComment(rs.getString("comment"));
        result.setUptime(rs.getString("uptime"));
        result.setUptimeTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("uptimeTime")));
        result.setOrderManagerDisabled(rs.getBoolean("orderManagerDisabled"));

        // Runs one extra query per device. The ids go into a set, so duplicate link rows collapse
        // into one.
        if (getGroupsPS != null)
        {
            Set<Integer> deviceGroupIds = new HashSet<Integer>();

            getGroupsPS.setInt(1, result.getId());

            ResultSet getGroupsRS = getGroupsPS.executeQuery();
            while (getGroupsRS.next())
                deviceGroupIds.add(getGroupsRS.getInt(1));
            getGroupsRS.close();

            result.setDeviceGroupIds(deviceGroupIds);
        }

        T deviceType = null;
        // Type id 0 marks a folder, which is not looked up in the directory.
        if (result.getDeviceTypeId() == 0)
            deviceType = folderType;
        else
            deviceType = deviceTypeDir.get(result.getDeviceTypeId());

        // For an unknown type id the device is still returned, but without a type and an entity
        // spec id; only an error is logged.
        if (deviceType != null)
        {
            result.setDeviceType(deviceType);
            // The entity spec id is not a column of the row; it comes from the resolved type.
            result.setEntitySpecId(result.getDeviceType().getDeviceEntitySpecId());
        }
        else
        {
            getLogger().error("Can't find device type=" + result.getDeviceTypeId());
        }
    }

    @Override
    protected void updateImpl(D b) throws BGException,
            SQLException
    {
        // The bind order below must match this column list exactly.
        List<String> values = getValues();

        // An id above 0 updates the existing row; 0 or a negative id inserts a new one.
        boolean update = b.getId() > 0;
        // Builds the MySQL-style "SET col=?" form for both statements, for example "INSERT INTO t
        // SET sort=?,parentId=?,..." or "UPDATE t SET sort=?,... WHERE id=? ".
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName
                + " SET " + values.stream().map(v -> v + "=?").collect(Collectors.joining(",")) + (update ? " WHERE id=?" : "");


        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            // The 15 base values are bound in getValues order, then the subclass extras, then the
            // id for the WHERE clause when updating.
            int idx = 1;
            ps.setInt(idx++, b.getSort());
            ps.setInt(idx++, b.getParentId());
            ps.setInt(idx++, b.getDeviceTypeId());
            ps.setString(idx++, b.getIdentifier());
            ps.setString(idx++, b.getHost());
            ps.setString(idx++, b.getTitle());
            ps.setDate(idx++, TimeUtils.convertDateToSqlDate(b.getDateFrom()));
            ps.setDate(idx++, TimeUtils.convertDateToSqlDate(b.getDateTo()));
            ps.setString(idx++, b.getUsername());
            ps.setString(idx++, b.getPassword());
            ps.setString(idx++, b.getSecret());
            ps.setString(idx++, b.getConfig());
            ps.setString(idx++, b.getComment());
            ps.setBoolean(idx++, b.isOrderManagerDisabled());
            ps.setInt(idx++, b.getEntityId());

            // The returned index is the next free placeholder, which keeps the WHERE id parameter
            // after any extra columns.
            idx = setExtraParams(b, ps, idx);

            if (update)
                ps.setInt(idx++, b.getId());

            ps.executeUpdate();

            // A new row's generated id is stored in the bean so the link inserts below use it.
            if (!update)
                b.setId(ServerUtils.lastInsertId(ps));
            else
            {
                // On update, the old links are deleted first, so the device's group set is
                // replaced rather than merged. A freshly inserted row has no links to delete.
                try (PreparedStatement deleteGroupLinkPS = con.prepareStatement("DELETE FROM " + TABLE_INV_DEVICE_GROUP_LINK + " WHERE deviceId=?"))
                {
                    deleteGroupLinkPS.setInt(1, b.getId());
                    deleteGroupLinkPS.executeUpdate();
                }
            }
        }

        // Inserts one link row per group id. A null set leaves the device with no links, including
        // after the delete above.
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + TABLE_INV_DEVICE_GROUP_LINK + " SET deviceId=?, deviceGroupId=?"))
        {
            ps.setInt(1, b.getId());
            if (b.getDeviceGroupIds() != null)
            {
                for (Integer i : b.getDeviceGroupIds())
                {
                    ps.setInt(2, i);
                    ps.executeUpdate();
                }
            }
        }
    }

    /**
     * Hook for subclasses: bind extra columns starting at idx and return the next free index. It
     * must bind exactly the extra names the subclass adds to getValues, in the same order. The
     * default binds nothing.
     */
    protected int setExtraParams(D device, PreparedStatement ps, int idx) throws SQLException
    {
        return idx;
    }

    /**
     * Column names used by updateImpl. A subclass that overrides this must keep the 15 base
     * columns first and in this order, because their binding order is fixed.
     */
    protected List<String> getValues()
    {
        return Utils.toList("sort, parentId, deviceTypeId, identifier, host, title, dateFrom, dateTo, username, password, secret, config, comment, orderManagerDisabled, entityId");
    }

    /**
     * The flag applies only for this query. The finally block restores true even when the query
     * throws.
     */
    public List<D> list(List<FilterEntityAttr> entityFilter, boolean loadDeviceGroupLink) throws BGException
    {
        this.loadDeviceGroupLink = loadDeviceGroupLink;
        try
        {
            return super.list(true, null, null, null, entityFilter, null, null, null);
        }
        finally
        {
            this.loadDeviceGroupLink = true;
        }
    }

    public List<D> list(int deviceTypeId, boolean loadDeviceGroupLink) throws BGException
    {
        this.loadDeviceGroupLink = loadDeviceGroupLink;
        try
        {
            return super.list("deviceTypeId = ?", null, deviceTypeId);
        }
        finally
        {
            this.loadDeviceGroupLink = true;
        }
    }

    /**
     * A negative deviceType means no type filter. This path never loads group links.
     */
    @Deprecated
    public D root(String identifier, String host, int deviceType, Set<Integer> deviceGroupIds, List<FilterEntityAttr> entityFilter) throws BGException
    {
        return root(
                DeviceTreeFilter.builder()
                        .setIdentifier(identifier)
                        .setHost(host)
                        .setDeviceTypeIds(deviceType < 0 ? null : Collections.singleton(deviceType))
                        .setDeviceGroupIds(deviceGroupIds)
                        .setEntityFilter(entityFilter)
                        .setLoadDeviceGroupLink(false)
                        .build()
        );
    }

    /**
     * Builds a WHERE clause from the filter, joins the link table so devices can be filtered by
     * group, and returns the matches as a tree under a synthetic root with id 0.
     */
    public D root(DeviceTreeFilter deviceTreeFilter) throws BGException
    {
        this.loadDeviceGroupLink = deviceTreeFilter.isLoadDeviceGroupLink();

        // Values must follow the placeholder order in the WHERE text below: device id, identifier,
        // host, then four flag/date pairs.
        List<Object> params = new ArrayList<>();
        deviceTreeFilter.optDeviceId().ifPresent(deviceId -> params.add(Utils.parseInt(deviceId, 0)));
        // Prefix match: an identifier "sw" is bound as "sw%".
        deviceTreeFilter.optIdentifier().ifPresent(identifier -> params.add(identifier + "%"));
        deviceTreeFilter.optHost().ifPresent(host -> params.add(host + "%"));
        // Each date bound is a pair: an "is null" flag, then the date. A true flag satisfies the
        // "? OR ..." branch and turns that bound off. For example, a null dateFrom binds true and
        // null.
        params.add(deviceTreeFilter.getDateFrom() == null);
        params.add(TimeUtils.convertDateToSqlDate(deviceTreeFilter.getDateFrom()));
        params.add(deviceTreeFilter.getDateTo() == null);
        params.add(TimeUtils.convertDateToSqlDate(deviceTreeFilter.getDateTo()));
        params.add(deviceTreeFilter.getIntersectDateTo() == null);
        params.add(TimeUtils.convertDateToSqlDate(deviceTreeFilter.getIntersectDateTo()));
        params.add(deviceTreeFilter.getIntersectDateFrom() == null);
        params.add(TimeUtils.convertDateToSqlDate(deviceTreeFilter.getIntersectDateFrom()));


        // The LEFT JOIN keeps devices that have no groups. The type and group id sets are written
        // into the SQL with Utils.toString; the type clause is left out for null, empty, or the
        // single value -1.
        List<D> deviceList = super.list(true,
                null,
                null,
                "LEFT JOIN " + TABLE_INV_DEVICE_GROUP_LINK + " as deviceGroups ON deviceGroups.deviceId=" + tableName + ".id",
                deviceTreeFilter.getEntityFilter(),
                "true" +
                        deviceTreeFilter.optDeviceId().map(deviceId -> " AND " + tableName + ".id=?").orElse("") +
                        deviceTreeFilter.optIdentifier().map(identifier -> " AND identifier LIKE ?").orElse("") +
                        (Utils.isBlankString(deviceTreeFilter.getHost()) ? "" : (" AND host LIKE ?")) +
                        (deviceTreeFilter.getDeviceTypeIds() == null || deviceTreeFilter.getDeviceTypeIds().size() == 0 || (deviceTreeFilter.getDeviceTypeIds().size() == 1 && deviceTreeFilter.getDeviceTypeIds().contains(-1)) ? "" : " AND deviceTypeId IN (" + Utils.toString(deviceTreeFilter.getDeviceTypeIds()) + ")") +
                        // period bounds and intersection with the device's dateFrom/dateTo
                        " AND ((? OR (dateFrom IS NOT NULL AND dateFrom>=?)) AND (? OR (dateTo IS NOT NULL AND dateTo<=?))) AND " +
                        "((? OR dateFrom IS NULL OR dateFrom<=?) AND (? OR dateTo IS NULL OR dateTo>=?))" +
                        (deviceTreeFilter.getDeviceGroupIds() == null || deviceTreeFilter.getDeviceGroupIds().size() == 0 ? "" : (" AND deviceGroups.deviceGroupId IN (" + Utils.toString(deviceTreeFilter.getDeviceGroupIds()) + ")")),
                tableName + ".id",
                null,
                params.toArray());

        // -1 fails the deviceId > 0 test in getTreeFromList, so a synthetic root is built.
        D root = getTreeFromList(deviceList, -1);

        loadDeviceGroupLink = true;

        return root;
    }

    public D node(List<FilterEntityAttr> entityFilter, int deviceId, boolean loadDeviceGroupLink) throws BGException
    {
        return node(entityFilter, deviceId, null, loadDeviceGroupLink);
    }

    /**
     * Loads every device matching the entity and text filters and returns the subtree of deviceId,
     * or null when that device is not among them.
     */
    public D node(List<FilterEntityAttr> entityFilter, int deviceId, String filter, boolean loadDeviceGroupLink) throws BGException
    {
        this.loadDeviceGroupLink = loadDeviceGroupLink;
        List<D> deviceList = super.list(true, null, null, null, entityFilter, filter, null, null);
        D root = getTreeFromList(deviceList, deviceId);

        this.loadDeviceGroupLink = true;

        return root;
    }

    /**
     * Works in two passes: first it indexes every device by id and gives each an empty child list,
     * then it attaches each device to its parent. Example: A(id 1, parent 0), B(2, parent 1), C(3,
     * parent 9). With deviceId -1 the root receives A and C, and A receives B. With deviceId 1 it
     * returns A with child B; C is found in neither pass.
     */
    protected D getTreeFromList(List<D> deviceList, int deviceId)
    {
        Map<Integer, D> deviceMap = new LinkedHashMap<Integer, D>();

        D root;

        if (deviceId > 0)
        {
            root = null;
        }
        else
        {
            root = newDevice();
            root.setId(0);
            root.setChildren(new ArrayList<D>());
            // The root is registered under id 0, so devices with parentId 0 attach to it.
            deviceMap.put(root.getId(), root);
        }

        for (D d : deviceList)
        {
            deviceMap.put(d.getId(), d);
            d.setChildren(new ArrayList<D>());
        }

        if (deviceId > 0)
        {
            for (D d : deviceList)
            {
                if (d.getId() == deviceId)
                    root = d;

                D parent = deviceMap.get(d.getParentId());
                if (parent != null)
                    parent.getChildren().add(d);
            }
        }
        else
        {
            for (D d : deviceList)
            {
                D parent = deviceMap.get(d.getParentId());
                if (parent != null)
                    parent.getChildren().add(d);
                else
                {
                    // A device whose parent is not in the list is placed directly under the
                    // synthetic root.
                    root.getChildren().add(d);
                }
            }
        }
        return root;
    }

    /**
     * Rejects a negative parent or an empty set, rejects any move into a moved device's own
     * subtree, and then reparents all the devices in one UPDATE. A parent of 0 moves them to the
     * top level.
     */
    public void move(int newParentId, Set<Integer> children) throws BGException
    {
        if (newParentId < 0 || children == null || children.size() == 0)
            throw new BGIllegalArgumentException();

        // получаем входные узлы для перемещения
        // и проверяем на отсутствие зацикливания посредством перемещения
        for (Integer id : children)
        {
            // Loads the subtree of each moved device, without group links.
            D child = node(null, id, false);
            // Matching the device itself also counts, so a device cannot be moved under itself.
            if (find(child, newParentId) != null)
                throw new BGMessageException("Невозможно переместить устройство в дочернее.");
        }

        try
        {
            // The ids are written into the IN list directly rather than bound as parameters.
            PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET parentId=? WHERE id IN ("
                    + Utils.toString(children) + ")");
            ps.setInt(1, newParentId);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Depth-first search that returns the first node with the given id, or null.
     */
    private D find(D device, int id)
    {
        if (device.getId() == id)
            return device;
        if (device.getChildren() != null)
        {
            for (D child : device.getChildren())
            {
                D result = find(child, id);
                if (result != null)
                    return result;
            }
        }

        return null;
    }

    public void updateUptime(int id, String uptime, Date uptimeTime) throws BGException
    {
        // Negative ids are rejected. An id with no matching row updates nothing and raises no
        // error.
        if (id < 0)
            throw new BGIllegalArgumentException();

        try
        {
            try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET uptime=?, uptimeTime=? WHERE id=?"))
            {
                ps.setString(1, uptime);
                ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(uptimeTime));
                ps.setInt(3, id);

                ps.executeUpdate();
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Returns devices never polled (null uptimeTime) or last polled before the given time, one
     * page at a time, without group links.
     */
    public List<D> listByUptimeTime(Date uptimeTime, String orderBy, Page page) throws BGException
    {
        loadDeviceGroupLink = false;

        try
        {
            Result<D> result = list(page, "uptimeTime IS NULL OR uptimeTime<?", orderBy, TimeUtils.convertDateToTimestamp(uptimeTime));
            return result.getList();
        }
        finally
        {
            loadDeviceGroupLink = true;
        }
    }

    /**
     * Loads the devices of one type. Group links are not loaded on this path.
     */
    public List<D> listByType(int deviceTypeId, boolean loadDeviceGroupLink) throws BGException
    {
        this.loadDeviceGroupLink = false;

        try
        {
            return list("deviceTypeId=?", "", deviceTypeId);
        }
        finally
        {
            this.loadDeviceGroupLink = true;
        }
    }

    /**
     * Read by getFromRSImpl on every row. It is instance state, so listings run at the same time
     * on one DAO instance would affect each other's setting.
     */
    private boolean loadDeviceGroupLink = true;

    @Override
    protected int deleteImpl(int id) throws BGException, SQLException
    {
        int result = 0;
        String query = "DELETE FROM " + TABLE_INV_DEVICE_GROUP_LINK + " WHERE deviceId=?";
        // The base row is deleted first and its links after it, on the same connection. The method
        // returns the base deleteImpl result.
        try (PreparedStatement psDelete = con.prepareStatement(query))
        {
            result = super.deleteImpl(id);
            psDelete.setInt(1, id);
            psDelete.executeUpdate();
        }

        return result;
    }
}
