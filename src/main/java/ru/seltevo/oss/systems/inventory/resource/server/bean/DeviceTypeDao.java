/*
 * Generic base for device type directory tables, each subclass naming its table and supplying new
 * instances of its DeviceType subtype. It adds a lookup by title, a full list, and an update that
 * marks one configuration as a type's active one.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

public abstract class DeviceTypeDao<T extends DeviceType> extends AbstractDirectoryIdDao<T> {

    public DeviceTypeDao(Connection con, int mid, String tableName) {
        super(con, mid, tableName);
    }

    @Override
    public T get(String title) throws BGException {
        return super.get("title=?", title);
    }

    public List<T> list() throws BGException {
        return super.list(null, "id");
    }

    /**
     * Sets activeConfigId to id on the row whose id is deviceTypeId; a missing type changes no
     * row.
     */
    public void activateConfig(int deviceTypeId, int id) throws BGException {
        PreparedStatement ps;
        try {
            ps = con.prepareStatement("UPDATE " + tableName + " SET activeConfigId=? WHERE id=?");
            ps.setInt(1, id);
            ps.setInt(2, deviceTypeId);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Subclasses create the concrete DeviceType instance.
     */
    protected abstract T newDeviceType();

}
