/*
 * Reads rows of the contract_limit_manage table as ContractLimitMovement beans. getFromRS maps
 * each column, and list selects one contract's rows whose date1 to date2 period overlaps a
 * requested window, ordered by date1. Any write through updateImpl is refused, so beans cannot be
 * saved through this DAO.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitMovement;
import ru.seltevo.common.TimeUtils;

public class ContractLimitMovementDao
    extends AbstractIdDao<ContractLimitMovement>
{
    public ContractLimitMovementDao(Connection con)
    {
        super(con, 0, "contract_limit_manage");
    }

    @Override
    protected ContractLimitMovement getFromRS(ResultSet rs) throws SQLException
    {
        return ContractLimitMovement.builder()
            .setId(rs.getInt("id"))
            .setAmount(rs.getBigDecimal("summ"))
            .setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("date1")))
            .setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("date2")))
            .setStatus(rs.getInt("status"))
            .build();
    }

    /**
     * Each bound is passed twice: first a flag that is true when the bound is null, which makes
     * its whole OR group true, then the date itself. For example, with dateFrom null and dateTo
     * set, the second group always passes, and only rows with no date1 or with date1 on or before
     * dateTo match. Rows with a null date1 or date2 are open on that side and always pass that
     * check.
     */
    public List<ContractLimitMovement> list(int contractId, Date dateFrom, Date dateTo)
        throws SQLException
    {
        java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
        java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);

        // a null bound disables the corresponding date condition
        return super.list("cid=? AND (? OR date1 IS NULL OR date1<=?) AND (? OR date2 IS NULL OR date2>=?)", "date1", contractId, sqlDateTo == null, sqlDateTo, sqlDateFrom == null, sqlDateFrom);
    }

    /**
     * Throws UnsupportedOperationException for any bean, so no change is ever written.
     */
    @Override
    protected void updateImpl(ContractLimitMovement b) throws SQLException
    {
        throw new UnsupportedOperationException();
    }
}
