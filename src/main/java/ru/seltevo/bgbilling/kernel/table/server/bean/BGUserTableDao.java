/*
 * Stores per-user table layouts in rows keyed by user_id, table_module and table_id, holding
 * widths, positions and hiddens as strings. get and delete match all three key columns, and get
 * builds objects through getFromRS. updateImpl replaces a row by deleting the match, then
 * inserting the entity's values. All queries use the connection and tableName inherited from
 * AbstractDao.
 */
package ru.seltevo.bgbilling.kernel.table.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUserTable;

public class BGUserTableDao extends AbstractDao<BGUserTable> {

    public BGUserTableDao( Connection con) {

        // The base class receives the table name user_tables along with the connection.
        super(con, 0, "user_tables");

    }

    public BGUserTable get(int userId, String tableModule, String tableId ) throws SQLException {

        BGUserTable ut = null;

        String q = "SELECT * FROM " + tableName + " WHERE user_id=? AND table_module=? AND table_id=?";

        try (PreparedStatement ps = con.prepareStatement( q ) ) {

            int index = 1;

            ps.setInt(index++, userId);
            ps.setString(index++, tableModule);
            ps.setString(index++, tableId);

            try (ResultSet rs = ps.executeQuery()) {

                // Every matching row is mapped, so if several rows share the key the last one read
                // wins; with no match the method returns null.
                while(rs.next()) {

                    ut = getFromRS( rs );

                }

            }

        }

        return ut;
    }

    public boolean delete(int userId, String tableModule, String tableId) throws SQLException {

        final String q = "DELETE FROM " + tableName + " WHERE user_id=? AND table_module=? AND table_id=?";

        try (PreparedStatement ps = con.prepareStatement(q)) {

            ps.setInt(1, userId);
            ps.setString(2, tableModule);
            ps.setString(3, tableId);
            // True when at least one row was removed, false when no row matched.
            return ps.executeUpdate() > 0;

        }

    }

    @Override
    protected BGUserTable getFromRS(ResultSet rs) throws SQLException {

        BGUserTable ut = new BGUserTable()
                .setUserId(rs.getInt("user_id"))
                .setModule(rs.getString("table_module"))
                .setTableId(rs.getString("table_id"))
                .setWidths(rs.getString("widths"))
                .setPositions(rs.getString("positions"))
                .setHiddens(rs.getString("hiddens"));

        return ut;

    }

    @Override
    protected void updateImpl(BGUserTable entity) throws SQLException {

        // Deleting first makes the later insert act as a replace, so saving a layout twice leaves
        // one row for the key instead of two.
        String q = "DELETE FROM " + tableName + " WHERE user_id=? AND table_module=? AND table_id=?";

        try (PreparedStatement ps = con.prepareStatement(q)) {

            ps.setInt(1, entity.getUserId());
            ps.setString(2, entity.getModule());
            ps.setString(3, entity.getTableId());

            ps.executeUpdate();

        }

        // INSERT ... SET is MySQL syntax; the six parameters follow the column order written in
        // the statement.
        q = "INSERT INTO " + tableName + " SET user_id=?, table_module=?, table_id=?, widths=?, positions=?, hiddens=?" ;

        try (PreparedStatement ps = con.prepareStatement(q)) {

            ps.setInt(1, entity.getUserId());
            ps.setString(2, entity.getModule());
            ps.setString(3, entity.getTableId());
            ps.setString(4, entity.getWidths());
            ps.setString(5, entity.getPositions());
            ps.setString(6, entity.getHiddens());

            ps.executeUpdate();

        }

    }

}
