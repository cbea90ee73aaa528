/*
 * Reads and writes service rows of a contract over JDBC, mapping each row to a Service bean in
 * getFromRS. The long list method builds one query whose filters are each switched off by a bound
 * boolean, so the text only varies by the active-only clause. Inserts take back the generated id,
 * updates touch only the time span, and the deletes and device-state update here are limited to
 * the given contract.
 */
package ru.seltevo.oss.systems.inventory.service.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;

/**
 * Dao обеcпечивает работу с таблицей услуг
 *
 */
public class ServiceDao extends AbstractIdDao<Service> {
    public ServiceDao(Connection con) {
        super(con, 0, "inv_service");
    }

    /**
     * Возвращает список услуг по договору.
     *
     * @param contractId
     * @return Возвращает список услуг по договору
     * @throws SQLException
     */
    public List<Service> list(int contractId, int productId) throws SQLException {
        // Rows must match both contractId and productId, bound in that order.
        return super.list("contractId=? AND productId=?", null, contractId, productId);
    }

    /**
     * Each optional filter is written as "? OR condition" with a flag bound first; a true flag
     * lets every row pass, so accountId of zero or below or a null date disables that filter.
     */
    public List<Service> list(int moduleId,
                              int contractId,
                              int accountId,
                              boolean kernel,
                              Date timeFrom,
                              Date timeTo,
                              Date timeFromIntersect,
                              Date timeToIntersect,
                              boolean needNonActive,
                              boolean titleLoad) throws SQLException {
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT service.*, spec.title FROM ").append(tableName).append(" AS service");
        // The LEFT JOIN keeps services without a spec, but their spec.moduleId is NULL, so they
        // pass the module clause only when moduleId is negative.
        sb.append(" LEFT JOIN inv_service_spec as spec ON service.serviceSpecId=spec.id ");
        // The module clause is true when moduleId < 0, whatever the spec's module. Otherwise it
        // keeps rows of that module, and, when kernel is true, also those of module 0.
        sb.append(" WHERE service.contractId=? AND (? OR service.accountId=?) AND ((? OR spec.moduleId=?) OR (? AND spec.moduleId=0))");
        // timeFrom keeps services starting at or after it and timeTo those ending at or before it;
        // a NULL timeTo fails that comparison in SQL, so open-ended services drop out once timeTo
        // is given.
        sb.append(" AND (? OR service.timeFrom>=?)");
        sb.append(" AND (? OR service.timeTo<=?)");
        // This pair keeps services overlapping the intersect span, null ends counting as open:
        // start no later than timeToIntersect and end no earlier than timeFromIntersect. Example:
        // a service from the 1st to the 10th passes for a span of the 5th to the 20th.
        sb.append(" AND (? OR service.timeFrom IS NULL OR service.timeFrom<=?)");
        sb.append(" AND (? OR service.timeTo IS NULL OR service.timeTo>=?)");

        // Without needNonActive, services whose end is not after their start are left out; a
        // missing timeFrom with a set timeTo makes the comparison NULL, dropping those rows too.
        if(!needNonActive)
            sb.append("\n AND (service.timeTo IS NULL OR service.timeFrom<service.timeTo)");

        sb.append("\n ORDER BY service.timeFrom");

        try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
            List<Service> result = new ArrayList<>();
            // Indexes follow the placeholder order of the query text, which is why timeToIntersect
            // is bound before timeFromIntersect.
            ps.setInt(1, contractId);
            ps.setBoolean(2, accountId <= 0);
            ps.setInt(3, accountId);
            ps.setBoolean(4, moduleId < 0);
            ps.setInt(5, moduleId);
            ps.setBoolean(6, kernel);
            ps.setBoolean(7, timeFrom == null);
            ps.setTimestamp(8, TimeUtils.convertDateToTimestamp(timeFrom));
            ps.setBoolean(9, timeTo == null);
            ps.setTimestamp(10, TimeUtils.convertDateToTimestamp(timeTo));
            ps.setBoolean(11, timeToIntersect == null);
            ps.setTimestamp(12, TimeUtils.convertDateToTimestamp(timeToIntersect));
            ps.setBoolean(13, timeFromIntersect == null);
            ps.setTimestamp(14, TimeUtils.convertDateToTimestamp(timeFromIntersect));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    result.add(getFromRS(rs));
            }

            return result;
        }
    }

    @Override
    protected Service getFromRS(ResultSet rs) throws SQLException {
        Service result = new Service();
        result.setId(rs.getInt("id"));
        result.setContractId(rs.getInt("contractId"));
        result.setAccountId(rs.getInt("accountId"));
        result.setProductId(rs.getInt("productId"));
        result.setServiceSpecId(rs.getInt("serviceSpecId"));
        result.setTimeFrom(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeFrom")));
        result.setTimeTo(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeTo")));
        result.setDeviceState(rs.getShort("deviceState"));

        return result;
    }

    @Override
    protected void updateImpl(Service service) throws SQLException {
        // An id of zero or below means a new row; all columns are inserted and the generated key,
        // when returned, is set back on the bean.
        if (service.getId() <= 0) {
            String query = "INSERT INTO " + tableName + " (contractId, accountId, productId, serviceSpecId, timeFrom, timeTo, deviceState) VALUES (?,?,?,?,?,?,?)";
            try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, service.getContractId());
                ps.setInt(2, service.getAccountId());
                ps.setInt(3, service.getProductId());
                ps.setInt(4, service.getServiceSpecId());
                ps.setTimestamp(5, TimeUtils.convertDateToTimestamp(service.getTimeFrom()));
                ps.setTimestamp(6, TimeUtils.convertDateToTimestamp(service.getTimeTo()));
                ps.setShort(7, service.getDeviceState());
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next())
                        service.setId(rs.getInt(1));
                }
            }
        } else {
            // Saving an existing service rewrites only timeFrom and timeTo; contract, account,
            // product, spec and device state stay as stored.
            String query = "UPDATE " + tableName + " SET timeFrom=?, timeTo=? WHERE id=?";

            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(service.getTimeFrom()));
                ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(service.getTimeTo()));
                ps.setInt(3, service.getId());
                ps.executeUpdate();
            }
        }
    }

    public void updateDeviceState(int contractId, int tvAccountId, int serviceId, short deviceState) throws SQLException {
        // The row must belong to the contract and differ in state, so repeating the same state
        // writes nothing.
        String query = "UPDATE " + tableName + " SET deviceState=? WHERE contractId=? AND id=? AND deviceState!=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setShort(1, deviceState);
            ps.setInt(2, contractId);
            ps.setInt(3, serviceId);
            ps.setShort(4, deviceState);
            ps.executeUpdate();
        }
    }

    public void delete(int contractId, int id) throws SQLException {
        // Matching on the contract too means an id from another contract is not removed.
        delete("contractId=? AND id=?", contractId, id);
    }

    public void deleteByProduct(int contractId, int productId) throws SQLException {
        delete("contractId=? AND productId=?", contractId, productId);
    }
}
