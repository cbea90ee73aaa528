/*
 * Stores service records in the service table on top of AbstractDirectoryIdDao, which supplies the
 * connection, the table name and the generic list and executeUpdate helpers. The list variants
 * differ only in their where clause and sort order. updateImpl chooses insert or update by id, and
 * getFromRS builds a Service from one row through its builder.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.common.model.Period;

public class ServiceDao extends AbstractDirectoryIdDao<Service> {
    public ServiceDao(Connection con) {
        super(con, 0, "service");
    }

    @Override
    public Service get(String title) throws BGException {
        // Lookup by title is not supported here and always returns null.
        return null;
    }

    @Override
    public List<Service> list() throws BGException {
        // A null where clause lists every service, ordered by module id, then title.
        return list(null, "mid, title");
    }

    public List<Service> listUsing() throws BGException {
        // The bare column isusing as the condition keeps only rows whose flag is true.
        return list("isusing", "mid, title");
    }

    public List<Service> list(int moduleId) throws BGException {
        // moduleId is bound to the single mid placeholder.
        return list("mid=?", "title", moduleId);
    }
    public List<Service> listUsing(int moduleId) throws BGException {
        return list("mid=? AND isusing", "mid, title", moduleId);
    }

    @Override
    protected void updateImpl(Service service) throws BGException, SQLException {
        // An id above 0 updates that row; 0 or less inserts, and generated keys are requested in
        // both cases.
        boolean update = service.getId() > 0;

        String query = (update ?
                "UPDATE " :
                "INSERT INTO ")
                + tableName + " SET title=?, mid=?, isusing=?, unit=?, config=?, active_date_from=?, active_date_to=? "
                + (update ? " WHERE id=?" : "");

        try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);){
            int index = 1;
            ps.setString(index++, service.getTitle());
            ps.setInt(index++, service.getModuleId());
            ps.setBoolean(index++, service.isUsing());
            ps.setInt(index++, service.getUnit());
            ps.setString(index++, service.getConfig());
            // A null active period writes null to both date columns; otherwise each end is
            // converted on its own.
            ps.setDate(index++, service.getActivePeriod() != null ? TimeUtils.convertDateToSqlDate(service.getActivePeriod().getDateFrom()) : null);
            ps.setDate(index++, service.getActivePeriod() != null ? TimeUtils.convertDateToSqlDate(service.getActivePeriod().getDateTo()) : null);

            // index is now 8, the position of the WHERE id placeholder in the update query, and it
            // is handed to executeUpdate with the statement.
            executeUpdate(service, index, ps);
        }
    }

    @Override
    protected Service getFromRS(ResultSet rs) throws SQLException {
        return Service.builder()
            .setId(rs.getInt("id"))
            .setTitle(rs.getString("title"))
            .setModuleId(rs.getInt("mid"))
            .setUsing(rs.getInt("isusing") == 1)
            .setUnit(rs.getInt("unit"))
            .setConfig(rs.getString("config"))
            .setActivePeriod(new Period(rs.getDate("active_date_from"), rs.getDate("active_date_to")))
            .build();
    }
}
