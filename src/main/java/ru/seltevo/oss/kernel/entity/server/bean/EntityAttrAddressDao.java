/*
 * Stores address attributes, one row per entity and attribute spec, in a table whose name,
 * house-id column and title column come from the constructor. get reads a row by column position
 * into an EntityAttrAddress, and insert writes one. updateImpl chooses between delete, insert and
 * a conditional update that changes the row only when some value differs. onUpdate runs when a
 * city, area, street, quarter or house changes: it finds the affected houses and rewrites the
 * stored address title of every row that points at them. The queries use the configured column
 * names, while createTable's schema names the columns houseId and value.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

class EntityAttrAddressDao extends EntityAttrDefaultDao<EntityAttrAddress> {

    /**
     * Package-private, so other classes in this package can read the house column name.
     */
    final String addressHouseIdName;
    /**
     * Column that holds the formatted address text.
     */
    private final String addressTitleName;

    public EntityAttrAddressDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String addressTable, String addressHouseIdName, String addressTitleName) {
        super(con, entityAttrDao, addressTable);
        this.addressHouseIdName = addressHouseIdName;
        this.addressTitleName = addressTitleName;
    }

    @Override
    protected void createTable() {
        // The table is created only when missing, and errors are logged, not thrown. The primary
        // key on (entityId, entitySpecAttrId) allows one address per entity and spec, so a second
        // insert for the same pair fails.
        try (Statement createStatement = con.createStatement()) {
            createStatement.execute("CREATE TABLE IF NOT EXISTS `" + table + "` ("
                    + "  `entityId` int(11) NOT NULL DEFAULT 0,"
                    + "  `entitySpecAttrId` int(11) NOT NULL DEFAULT 0,"
                    + "  `houseId` int(10) unsigned DEFAULT NULL,"
                    + "  `flat` varchar(10) DEFAULT NULL,"
                    + "  `room` varchar(5) NOT NULL DEFAULT '',"
                    + "  `pod` int(10) DEFAULT 0,"
                    + "  `floor` int(10) DEFAULT 0,"
                    + "  `value` varchar(255) DEFAULT NULL,"
                    + "  `comment` varchar(255) DEFAULT NULL,"
                    + "  `format_key` varchar(45) DEFAULT '',"
                    + "  PRIMARY KEY (`entityId`,`entitySpecAttrId`)"
                    + ")");
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
    }

    @Override
    public EntityAttrAddress get(int entityId, int attrSpecId) throws BGException {
        EntityAttrAddress result = null;

        // The numbered columns match the positions read from the ResultSet below, so reordering
        // the query means renumbering the reads.
        String query = "SELECT "
                // 1
                + addressHouseIdName + ", "
                // 2
                + "pod, "
                // 3
                + "floor, "
                // 4
                + "flat, "
                // 5
                + "room, "
                // 6
                + "comment, "
                // 7
                + "format_key, "
                // 8
                + addressTitleName
                + " FROM " + table + " "
                + " WHERE " + idName() + "=? AND " + typeName() + "=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, entityId);
            ps.setInt(2, attrSpecId);

            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; when no row exists the result stays null, which
                // updateImpl treats as a reason to insert.
                if (rs.next()) {
                    result = EntityAttrAddress.builder(entityId, attrSpecId)
                            .setHouseId(rs.getInt(1))
                            .setPod(rs.getInt(2))
                            .setFloor(rs.getInt(3))
                            .setFlat(rs.getString(4))
                            .setRoom(rs.getString(5))
                            .setComment(rs.getString(6))
                            .setFormatKey(rs.getString(7))
                            .setTitle(rs.getString(8))
                            .build();
                }
            }
        } catch (Exception ex) {
            // Any failure, including SQL errors, is rethrown as BGException.
            throw new BGException(ex);
        }

        return result;
    }

    @Override
    public void insert(int entityId, EntityAttr entityAttr) throws BGException {
        // The cast is outside the try, so a non-address attribute throws ClassCastException
        // without BGException wrapping.
        EntityAttrAddress address = (EntityAttrAddress) entityAttr;

        String query = "INSERT INTO "
                + table
                + " SET "
                // 1
                + idName() + "=?, "
                // 2
                + typeName() + "=?, "
                // 3
                + addressHouseIdName + "=?, "
                // 4
                + "pod=?, "
                // 5
                + "floor=?, "
                // 6
                + "flat=?, "
                // 7
                + "room=?, "
                // 8
                + "comment=?, "
                // 9
                + "format_key=?, "
                // 10
                + addressTitleName + "=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, entityId);
            ps.setInt(2, entityAttr.getEntitySpecAttrId());
            ps.setInt(3, address.getHouseId());
            ps.setInt(4, address.getPod());
            ps.setInt(5, address.getFloor());
            ps.setString(6, address.getFlat());
            // A null room is stored as an empty string because the room column is NOT NULL with
            // default ''.
            ps.setString(7, address.getRoom() == null ? "" : address.getRoom());
            ps.setString(8, address.getComment());
            ps.setString(9, address.getFormatKey());
            ps.setString(10, address.getTitle());
            ps.executeUpdate();
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    @Override
    protected boolean updateImpl(int entityId, EntityAttrAddress address) throws SQLException, BGException {
        // A null attribute writes nothing and reports no change.
        if (address == null) {
            return false;
        }

        // A negative house id means removal, for example houseId -1 deletes the row for this spec;
        // the result of deleteImpl is returned.
        if (address.getHouseId() < 0) {
            return deleteImpl(entityId, address.getEntitySpecAttrId());
        } else {
            // The existence check is a separate SELECT, so it and the following UPDATE or INSERT
            // run as two statements.
            if (get(entityId, address.getEntitySpecAttrId()) != null) {
                // The WHERE clause matches only when some value differs, so an unchanged row gives
                // 0 rows and false. BINARY makes the title comparison case-sensitive. Comparing
                // against NULL with <> is never true in SQL, so flat, comment and format_key are
                // compared null-safely with <=>.
                String query = "UPDATE " + table + " SET "
                        // 1
                        + addressHouseIdName + "=?, "
                        // 2
                        + "pod=?, "
                        // 3
                        + "floor=?, "
                        // 4
                        + "flat=?, "
                        // 5
                        + "room=?, "
                        // 6
                        + "comment=?, "
                        // 7
                        + "format_key=?, "
                        // 8
                        + addressTitleName + "=?"
                        + " WHERE " + idName() + "=? AND " + typeName() + "=? AND ( "
                        // 11
                        + addressHouseIdName + "<>? OR "
                        // 12
                        + "pod<>? OR "
                        // 13
                        + "floor<>? OR "
                        // 14
                        + "NOT (flat<=>?) OR "
                        // 15
                        + "room<>? OR "
                        // 16
                        + "NOT (comment<=>?) OR "
                        // 17
                        + "NOT (format_key<=>?) OR BINARY "
                        // 18
                        + addressTitleName + "<>?"
                        + " )";

                try (PreparedStatement psUpdate = con.prepareStatement(query)) {
                    // One counter runs through all 18 placeholders: 8 SET values, then the 2 key
                    // columns, then 8 comparison values in the same order as the SET list.
                    int parameterIndex = 1;
                    psUpdate.setInt(parameterIndex++, address.getHouseId());
                    psUpdate.setInt(parameterIndex++, address.getPod());
                    psUpdate.setInt(parameterIndex++, address.getFloor());
                    psUpdate.setString(parameterIndex++, address.getFlat());
                    psUpdate.setString(parameterIndex++, address.getRoom() == null ? "" : address.getRoom());
                    psUpdate.setString(parameterIndex++, address.getComment());
                    psUpdate.setString(parameterIndex++, address.getFormatKey());
                    psUpdate.setString(parameterIndex++, address.getTitle());

                    psUpdate.setInt(parameterIndex++, entityId);
                    psUpdate.setInt(parameterIndex++, address.getEntitySpecAttrId());

                    // условия выборки
                    psUpdate.setInt(parameterIndex++, address.getHouseId());
                    // Each comparison value must match its SET value, with the same empty-string
                    // substitution for room, or unchanged rows would be rewritten.
                    psUpdate.setInt(parameterIndex++, address.getPod());
                    psUpdate.setInt(parameterIndex++, address.getFloor());
                    psUpdate.setString(parameterIndex++, address.getFlat());
                    psUpdate.setString(parameterIndex++, address.getRoom() == null ? "" : address.getRoom());
                    psUpdate.setString(parameterIndex++, address.getComment());
                    psUpdate.setString(parameterIndex++, address.getFormatKey());
                    psUpdate.setString(parameterIndex++, address.getTitle());

                    // false also results when the row vanished between get and this update, since
                    // no row then matches.
                    return psUpdate.executeUpdate() > 0;
                }
            } else {
                // A missing row is inserted, and the method then returns true.
                insert(entityId, address);
            }
        }

        return true;
    }

    /**
     * Maps the changed class to a house filter, for example a Street with id 12 becomes list(0, 0,
     * 12, 0, 0, null, null). isAssignableFrom lets subclasses match, and the first matching branch
     * in the order city, area, street, quarter, house wins.
     */
    void onUpdate(ServerContext context, Class<?> clazz, int id) throws SQLException, BGException {
        Setup setup = context.getSetup();
        AddressUtils addressUtils = new AddressUtils(context);

        List<House> houseList;

        // The house DAO is closed as soon as the house list has been fetched, before any address
        // rows are touched.
        try (HouseDao houseDao = new HouseDao(con)) {
            if (City.class.isAssignableFrom(clazz)) {
                houseList = houseDao.list(id, 0, 0, 0, 0, null, null);
            } else if (Area.class.isAssignableFrom(clazz)) {
                houseList = houseDao.list(0, id, 0, 0, 0, null, null);
            } else if (Street.class.isAssignableFrom(clazz)) {
                houseList = houseDao.list(0, 0, id, 0, 0, null, null);
            } else if (Quarter.class.isAssignableFrom(clazz)) {
                houseList = houseDao.list(0, 0, 0, id, 0, null, null);
            } else if (House.class.isAssignableFrom(clazz)) {
                houseList = Collections.singletonList(houseDao.get(id));
            } else {
                // Any other class is rejected before any address row is read or updated.
                throw new IllegalArgumentException();
            }
        }

        // With no houses, no statements are prepared and nothing is updated.
        if (Utils.notEmptyCollection(houseList)) {
            // Both statements are prepared once and reused for every house in the list.
            try (PreparedStatement ps = con.prepareStatement("SELECT pod, floor, flat, room, comment, format_key, "
                    + idName() + ", "
                    + typeName()
                    + " FROM "
                    + table + " "
                    + " WHERE "
                    // 1
                    + addressHouseIdName + "=?");
                    PreparedStatement updatePS = con.prepareStatement("UPDATE " + table + " SET "
                            // 1
                            + addressTitleName + "=? "
                            // 2
                            + " WHERE " + idName() + "=? AND " + typeName() + "=?")) {
                for (House house : houseList) {
                    ps.setInt(1, house.getId());
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        // The entity id and spec id come from columns 7 and 8, which are the
                        // idName and typeName columns of the SELECT.
                        EntityAttrAddress attrAddress = new EntityAttrAddress(rs.getInt(7), rs.getInt(8));
                        attrAddress.setPod(rs.getInt(1));
                        attrAddress.setFloor(rs.getInt(2));
                        attrAddress.setFlat(rs.getString(3));
                        attrAddress.setRoom(rs.getString(4));
                        attrAddress.setComment(rs.getString(5));
                        attrAddress.setFormatKey(rs.getString(6));

                        // The title is rebuilt from the house passed in together with the row's
                        // flat-level fields; the house id is not set on attrAddress itself.
                        updatePS.setString(1, addressUtils.getAddress(setup, house, attrAddress));
                        updatePS.setInt(2, attrAddress.getEntityId());
                        updatePS.setInt(3, attrAddress.getEntitySpecAttrId());
                        // Each row is written with its own UPDATE, keyed by entity id and spec id.
                        updatePS.executeUpdate();
                    }
                    rs.close();
                }
            }
        }
    }
}
