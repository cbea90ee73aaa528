/*
 * Reads, deletes and upserts XSL pattern rows keyed by name in the xsl_pattern table, always
 * through the connection handed to the constructor. list returns every row through the inherited
 * listImpl, and getFromRS turns each row into an XslPattern. updateImpl inserts a row, or, when
 * the name already exists, replaces its update time and data in the same statement.
 */
package ru.seltevo.oss.kernel.xsl.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.oss.kernel.xsl.common.bean.XslPattern;

public class XslPatternDao extends AbstractDao<XslPattern>
{

    public XslPatternDao(Connection con) {
        super(con, 0, "xsl_pattern");
    }

    public List<XslPattern> list() throws SQLException {
        return listImpl(null, null, "name", new Object[0]);
    }

    /**
     *
     * @param name имя шаблона
     * @return true, если запись была удалена
     * @throws SQLException
     */
    public boolean delete(String name) throws SQLException
    {
        // The name is bound as a parameter; the result is true only when at least one row matched,
        // so deleting an absent name returns false instead of failing.
        final String query = "DELETE FROM " + tableName + " WHERE name=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setString(index++, name);
            return ps.executeUpdate() > 0;
        }
    }

    @Override
    protected XslPattern getFromRS(ResultSet rs) throws SQLException {
        // The column names read here must match those written by updateImpl.
        return new XslPattern()
                .setUpdateTime(rs.getLong("update_time"))
                .setName(rs.getString("name"))
                .setData(rs.getString("data"));
    }

    @Override
    protected void updateImpl(XslPattern xslPattern) throws SQLException {
        // A null pattern fails here with NullPointerException before any statement is prepared.
        Objects.requireNonNull(xslPattern);
        // Five placeholders in this order: name, time and data for the insert, then time and data
        // again for the duplicate-key branch, so an existing name keeps its key and takes the new
        // values.
        final String query = "INSERT INTO " + tableName + " SET name=?, update_time=?, data=? ON DUPLICATE KEY UPDATE update_time=?, data=?";
        try (final PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setString(index++, xslPattern.getName());
            ps.setLong(index++, xslPattern.getUpdateTime());
            ps.setString(index++, xslPattern.getData());
            ps.setLong(index++, xslPattern.getUpdateTime());
            ps.setString(index++, xslPattern.getData());
            ps.executeUpdate();
        }
    }
}
