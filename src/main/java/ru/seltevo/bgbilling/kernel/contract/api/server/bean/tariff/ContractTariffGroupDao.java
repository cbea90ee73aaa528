/*
 * Keeps the tariff group assigned to a contract in contract_tariff_group. Here the contract id,
 * not the row id, is the key that the base-class hooks receive. Saving replaces all of the
 * contract's rows, and reading returns the group active on the database's current date.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.common.TimeUtils;

public class ContractTariffGroupDao extends AbstractIdDao<ContractTariffGroup> {
    public ContractTariffGroupDao(Connection con) {
        super(con, 0, "contract_tariff_group");
    }

    /**
     * A null date returns every row of the contract. Otherwise only rows whose date range covers
     * the date are returned. Both results are ordered by date1.
     */
    public List<ContractTariffGroup> list(int contractId, Date date) throws SQLException {
        if (date == null) {
            return super.list("cid=?", "date1", contractId);
        }

        java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
        return super.list("cid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)", "date1", contractId, sqlDate, sqlDate);
    }

    @Override
    protected ContractTariffGroup getFromRS(final ResultSet rs) throws SQLException {
        return ContractTariffGroup.builder()
                .setId(rs.getInt( "id" ))
                .setContractId(rs.getInt( "cid" ))
                .setTariffGroupId(rs.getInt( "gid" ))
                .build();
    }

    @Override
    protected void updateImpl(ContractTariffGroup contractTariffGroup) throws SQLException {
        Objects.requireNonNull(contractTariffGroup);

        // Saving clears every row of the contract first and then inserts at most one. A group id
        // of 0 or below therefore just removes the assignment. The object's id and any dates are
        // not written.
        deleteImpl(contractTariffGroup.getContractId());

        if (contractTariffGroup.getTariffGroupId() > 0) {
            try( PreparedStatement psInsert = con.prepareStatement("INSERT INTO " + tableName + " SET gid=?, cid=?") ) {
                psInsert.setInt( 1, contractTariffGroup.getTariffGroupId());
                psInsert.setInt( 2, contractTariffGroup.getContractId());
                psInsert.executeUpdate();
            }
        }
    }

    @Override
    protected int deleteImpl(int contractId) throws SQLException {
        String query = "DELETE FROM " + tableName + " WHERE cid=?";
        try (PreparedStatement psDelete = con.prepareStatement(query)) {
            psDelete.setInt(1, contractId);
            return psDelete.executeUpdate();
        }
    }

    @Override
    protected ContractTariffGroup getImpl(int contractId) throws SQLException {
        ContractTariffGroup result = null;
        // Uses the database clock's curdate(), takes the first active row and returns null when
        // none matches.
        String query = "SELECT * FROM " + tableName + " WHERE cid=? AND ( date1 is null OR date1 <= curdate() ) AND ( date2 is null OR date2 >= curdate() )";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()){
                if (rs.next()) {
                    result = getFromRS(rs);
                }
            }
        }
        return result;
    }

}
