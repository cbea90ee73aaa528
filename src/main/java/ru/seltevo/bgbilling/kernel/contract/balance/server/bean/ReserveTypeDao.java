/*
 * Reads and writes reserve types (id, title, used flag) in contract_reserve_types through the
 * generic directory DAO, which drives listing and maps rows via getFromRS. list() delegates to
 * list(false), and list(true) filters on the used column. getTypeMapByIds indexes the listed types
 * by id, and updateImpl upserts a type and assigns its generated id.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ReserveTypeDao extends AbstractDirectoryIdDao<ReserveType> {
    public ReserveTypeDao(Connection con) {
        super(con, 0, "contract_reserve_types");
    }

    @Override
    public ReserveType get(String title) throws BGException {
        return null;
    }

    @Override
    public List<ReserveType> list() throws BGException {
        return list(false);
    }

    /**
     * With used false no condition is passed to the superclass.
     */
    public List<ReserveType> list(boolean used) throws BGException {
        if (used) {
            return super.list("used=?", null, true);
        } else {
            return super.list(null, null);
        }

    }

    /**
     * A null or empty id list passes an empty condition instead of an IN clause; otherwise
     * Utils.toString joins the ids into it.
     */
    public Map<Integer, ReserveType> getTypeMapByIds(List<Integer> typeIds) throws BGException {
        Map<Integer, ReserveType> resultMap = new HashMap<Integer, ReserveType>();

        for (ReserveType reserveType : list(
                typeIds != null && typeIds.size() > 0 ? "id IN ( " + Utils.toString(typeIds) + " )" : "", null)) {
            resultMap.put(reserveType.getId(), reserveType);
        }

        return resultMap;
    }

    @Override
    protected ReserveType getFromRS(ResultSet rs) throws SQLException, BGException {
        return new ReserveType(rs.getInt("id"), rs.getString("title"), rs.getBoolean("used"));
    }

    @Override
    protected void updateImpl(ReserveType reserveType) throws BGException, SQLException {
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO " + tableName + " (id, title, used) VALUES (?,?,?) ON DUPLICATE KEY UPDATE title=?, used=?");
        PreparedStatement ps = con.prepareStatement(query.toString());
        ps.setInt(1, reserveType.getId() < 1 ? 0 : reserveType.getId());
        ps.setString(2, reserveType.getTitle());
        ps.setBoolean(3, reserveType.isUsed());
        ps.setString(4, reserveType.getTitle());
        ps.setBoolean(5, reserveType.isUsed());
        ps.executeUpdate();
        ps.close();
        if (reserveType.getId() < 1) reserveType.setId(ru.seltevo.bgbilling.server.util.ServerUtils.lastInsertId(con));

    }
}
