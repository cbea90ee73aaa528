/*
 * Loads the tariff entries shown for a contract on a date as one UNION query. The first part takes
 * plan tariffs from contract_tariff joined with tariff_plan, and the second takes rows from
 * contract_tree_link. getFromRS maps every row by column position into a ContractTariffEntry. Any
 * SQLException is wrapped in a BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffEntry;
import ru.seltevo.common.TimeUtils;

public class ContractTariffEntryDao {

    private final Connection con;

    public ContractTariffEntryDao(final Connection con) {
        this.con = con;
    }
    public List<ContractTariffEntry> list(final int contractId,
            final Date date,
            final int entityMid,
            final int entityId) throws BGException {
        try {
            // Both halves must list the same number of columns in the same order, because
            // getFromRS reads by position. The tree-link half fills the plan id, comment and
            // replaced ids with 0 or an empty string. The literal in column 7 marks the source: 1
            // for contract_tariff and 0 for contract_tree_link. An entry passes the date filter
            // when its end is open or not before the date; its start is not checked. A date2 of
            // '0000-00-00' counts as open only in the first half. Both halves keep contract-wide
            // rows (emid=0, eid=0) and rows for the given entity. ORDER BY 3 sorts by date1.
            String query = "(SELECT contract_tariff.id, tariff_plan.tree_id, contract_tariff.date1, contract_tariff.date2, contract_tariff.emid, contract_tariff.eid, 1, " +
                    "contract_tariff.pos, tariff_plan.title, tariff_plan.id, contract_tariff.comment, contract_tariff.replaced_from, replaced_plan.id,tariff_plan.title_web,tariff_plan.comment " +
                    "FROM contract_tariff INNER JOIN tariff_plan ON contract_tariff.tpid=tariff_plan.id "+
                    "LEFT JOIN tariff_plan as replaced_plan ON contract_tariff.replaced_from>0 AND contract_tariff.replaced_from=replaced_plan.id "+
                    "WHERE cid=? AND (? OR isNull(date2) OR date2='0000-00-00' OR date2>=?) AND ((emid=0 AND eid=0) OR (emid=? AND eid=?))) UNION " +
                    "(SELECT id, tree_id, date1, date2, emid, eid, 0, pos, title, 0, '', 0, 0,title_web,'' " +
                    "FROM contract_tree_link " +
                    "WHERE cid=? AND (? OR date2 IS NULL OR date2>=?) AND ((emid=0 AND eid=0) OR (emid=? AND eid=?))) " +
                    "ORDER BY 3 ASC";

            final java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);

            try (final PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, contractId);
                // A true flag, meaning the date is null, turns off the date test in that half. The
                // same ten-parameter pattern is repeated for the second half.
                ps.setBoolean(2, date == null);
                ps.setDate(3, sqlDate);
                ps.setInt(4, entityMid);
                ps.setInt(5, entityId);
                ps.setInt(6, contractId);
                ps.setBoolean(7, date == null);
                ps.setDate(8, sqlDate);
                ps.setInt(9, entityMid);
                ps.setInt(10, entityId);

                final List<ContractTariffEntry> result = new ArrayList<>();
                try (final ResultSet rs = ps.executeQuery()) {
                    while(rs.next()) {
                        result.add(getFromRS(rs));
                    }
                }
                return result;
            }
        } catch(final SQLException ex) {
            throw new BGException(ex);
        }
    }

    private ContractTariffEntry getFromRS(final ResultSet rs) throws SQLException {
        final ContractTariffEntry result = new ContractTariffEntry();
        result.setId(rs.getInt(1));
        result.setTreeId(rs.getInt(2));
        result.setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate(3)));
        result.setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate(4)));
        result.setEntityMid(rs.getInt(5));
        result.setEntityId(rs.getInt(6));
        // Rows from contract_tree_link, which have 0 in column 7, are marked as personal.
        result.setPersonal(rs.getInt(7) == 0);
        result.setPosition(rs.getInt(8));
        result.setTitle(rs.getString(9));
        result.setTariffPlanId(rs.getInt(10));
        result.setComment(rs.getString(11));
        result.setReplacedFromContractTariffId(rs.getInt(12));
        // Column 13 holds the id of the replaced plan taken from the self-join on tariff_plan. It
        // is 0 for tree-link rows and null, read as 0, when there is no match.
        result.setReplacedFromTariffId(rs.getInt(13));
        result.setWebTitle(rs.getString(14));
        result.setTariffPlanComment(rs.getString(15));
        return result;
    }
}
