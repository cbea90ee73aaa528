/*
 * Reads from the database which tariff trees a contract uses and builds a TariffModuleTreeSet from
 * them. Two sources are read in turn: personal tree links, then the trees of the contract's tariff
 * plans. Both are limited to the generic rows (emid and eid 0) plus those for the given emid/eid.
 * Trees come from TariffTreeCache, and entries are appended in query order, so personal links take
 * priority in TariffModuleTreeSet.getEntry. Prepared statements are created on first use, reused
 * across calls on the same connection, and closed by close().
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class TariffModuleTreeSetDao extends BGLogger implements AutoCloseable {
    private final Connection con;

    /**
     * The four statements are prepared on first use and belong to this object; close() releases
     * them.
     */
    private PreparedStatement realtimeTariffPS = null;
    private PreparedStatement realtimePersonalTariffPS = null;

    private PreparedStatement dayTariffPS = null;
    private PreparedStatement dayPersonalTariffPS = null;

    public TariffModuleTreeSetDao(Connection con) {
        this.con = con;
    }

    /**
     * Keeps every link and tariff that has not ended before time, including ones that start later,
     * so the set can also answer for instants after time.
     */
    public TariffModuleTreeSet getRealtimeTariffTreeSet(final int contractId, final Date time, final String module, final int moduleId, final int emid, final int eid) throws BGException {
        List<TariffModuleTreeSet.Entry> result = new ArrayList<TariffModuleTreeSet.Entry>(8);
        try {
            final java.sql.Date sqlTime = TimeUtils.convertDateToSqlDate(time);
            Calendar utilCalendar = new GregorianCalendar();

            PreparedStatement ps = realtimePersonalTariffPS;
            if (ps == null) {
                // Personal links carry no contract tariff, hence the literal 0 as the fourth
                // column. ORDER BY emid DESC, eid DESC puts rows for a specific emid/eid before
                // the generic 0/0 rows when those ids are positive.
                realtimePersonalTariffPS = con.prepareStatement("SELECT tree_id, date1, date2, 0 FROM contract_tree_link WHERE cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) AND (date2 IS NULL OR date2>=?) ORDER BY emid DESC, eid DESC, pos ASC");
                ps = realtimePersonalTariffPS;
            }

            ps.setInt(1, contractId);
            ps.setInt(2, emid);
            ps.setInt(3, eid);
            ps.setDate(4, sqlTime);

            loadTreeEntries(module, moduleId, result, utilCalendar, ps);

            ps = realtimeTariffPS;
            if (ps == null) {
                // Here an open end may be NULL or the zero date '0000-00-00', and the fourth
                // column is the contract tariff id.
                ps = realtimeTariffPS = con
                        .prepareStatement("SELECT tree_id, date1, date2, contract_tariff.id FROM contract_tariff INNER JOIN tariff_plan ON contract_tariff.tpid=tariff_plan.id WHERE cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) AND ( isNull(date2) OR date2='0000-00-00' OR date2>=? ) ORDER BY emid DESC, eid DESC, pos ASC");
            }

            ps.setInt(1, contractId);
            ps.setInt(2, emid);
            ps.setInt(3, eid);
            ps.setDate(4, sqlTime);

            loadTreeEntries(module, moduleId, result, utilCalendar, ps);
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        return new TariffModuleTreeSet(result);

    }

    /**
     * Builds the set from tariffs already loaded, without the link table. One query maps each
     * distinct tariff plan id to its tree id, then each tariff becomes an entry with its own
     * period and id. An empty list gives an empty set with no query.
     */
    public TariffModuleTreeSet getRealtimeTariffTreeSet(final String module, final int moduleId, List<ContractTariff> tariffList) throws BGException {
        List<TariffModuleTreeSet.Entry> result = new ArrayList<TariffModuleTreeSet.Entry>(8);
        if (!tariffList.isEmpty()) {
            String query = "SELECT id, tree_id FROM tariff_plan WHERE id IN (" + Utils.toString(tariffList.stream().map(tariff -> tariff.getTariffPlanId()).collect(Collectors.toSet())) + ")";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                Map<Integer, Integer> tariffTreeMap = new HashMap<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        tariffTreeMap.put(rs.getInt(1), rs.getInt(2));
                    }
                }

                TariffTreeCache tariffTreeCache = TariffTreeCache.getInstance();
                Calendar utilCalendar = new GregorianCalendar();
                for (ContractTariff tariff : tariffList) {
                    Integer treeId = tariffTreeMap.get(tariff.getTariffPlanId());
                    if (treeId == null) {
                        this.getLogger().error("Not found treeId for tariff: " + tariff.getTariffPlanId());
                    }

                    AtomicReference<TariffModuleTree> treeRef = tariffTreeCache.getModuleTree(con, treeId, moduleId, module);

                    // Tariffs whose tree the cache cannot provide are left out.
                    if (treeRef != null) {
                        result.add(new TariffModuleTreeSet.Entry(treeRef, tariff.getId(), TimeUtils.convertDateToMillisFrom(utilCalendar, tariff.getPeriod().getDateFrom()), TimeUtils.convertDateToMillisTo(utilCalendar, tariff.getPeriod().getDateTo())));
                    }
                }
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }

        return new TariffModuleTreeSet(result);

    }

    @Deprecated
    public TariffModuleTreeSet getTariffTreeSetForDay(final int contractId, final Calendar time, final String module, final int moduleId, final int emid, final int eid) throws BGException {
        // The calendar's own time zone decides which local day is meant.
        LocalDate localDate = LocalDateTime.ofInstant(time.toInstant(), time.getTimeZone().toZoneId()).toLocalDate();
        return getTariffTreeSetForDay(contractId, localDate, module, moduleId, emid, eid);
    }

    /**
     * Unlike the realtime variant, this checks both ends, so only links and tariffs valid on that
     * day are kept.
     */
    public TariffModuleTreeSet getTariffTreeSetForDay(final int contractId, final LocalDate time, final String module, final int moduleId, final int emid, final int eid) throws BGException {
        List<TariffModuleTreeSet.Entry> result = new ArrayList<TariffModuleTreeSet.Entry>(8);
        try {
            java.sql.Date day = TimeUtils.convertLocalDateToSqlDate(time);
            Calendar utilCalendar = new GregorianCalendar();

            PreparedStatement ps = dayPersonalTariffPS;
            if (ps == null) {
                dayPersonalTariffPS = con.prepareStatement("SELECT tree_id, date1, date2, 0 FROM contract_tree_link WHERE cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?))  AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) ORDER BY emid DESC, eid DESC, pos ASC");
                ps = dayPersonalTariffPS;
            }

            ps.setInt(1, contractId);
            ps.setInt(2, emid);
            ps.setInt(3, eid);
            ps.setDate(4, day);
            ps.setDate(5, day);

            loadTreeEntries(module, moduleId, result, utilCalendar, ps);

            ps = dayTariffPS;
            if (ps == null) {
                ps = dayTariffPS = con.prepareStatement("SELECT tree_id, date1, date2, contract_tariff.id FROM contract_tariff INNER JOIN tariff_plan ON contract_tariff.tpid=tariff_plan.id WHERE" + " cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?))" + " AND ( isNull(date1) OR date1='0000-00-00' OR date1<=? )" + " AND ( isNull(date2) OR date2='0000-00-00' OR date2>=? )" + " ORDER BY emid DESC, eid DESC, pos ASC");
            }

            ps.setInt(1, contractId);
            ps.setInt(2, emid);
            ps.setInt(3, eid);
            ps.setDate(4, day);
            ps.setDate(5, day);

            loadTreeEntries(module, moduleId, result, utilCalendar, ps);
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        return new TariffModuleTreeSet(result);
    }

    /**
     * Expects tree id, start date, end date and contract tariff id as the four columns, in that
     * order; rows for which the cache returns no tree are skipped.
     */
    private void loadTreeEntries(final String module, final int moduleId, List<TariffModuleTreeSet.Entry> result, Calendar utilCalendar, PreparedStatement ps) throws SQLException {
        TariffTreeCache tariffTreeBuilder = TariffTreeCache.getInstance();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                AtomicReference<TariffModuleTree> treeRef = tariffTreeBuilder.getModuleTree(con, rs.getInt(1), moduleId, module);

                if (treeRef != null) {
                    result.add(new TariffModuleTreeSet.Entry(treeRef, rs.getInt(4), TimeUtils.convertDateToMillisFrom(utilCalendar, rs.getDate(2)), TimeUtils.convertDateToMillisTo(utilCalendar, rs.getDate(3))));
                }
            }
        }
    }

    /**
     * Closes only statements that exist and are still open; the first SQLException stops the rest
     * and is wrapped.
     */
    private void freeResources() throws BGException {
        try {
            if (check(realtimePersonalTariffPS)) realtimePersonalTariffPS.close();
            if (check(realtimeTariffPS)) realtimeTariffPS.close();
            if (check(dayPersonalTariffPS)) dayPersonalTariffPS.close();
            if (check(dayTariffPS)) dayTariffPS.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    private boolean check(PreparedStatement ps) throws SQLException {
        return ps != null && !ps.isClosed() ? true : false;
    }

    @Override
    public void close() throws BGException {
        freeResources();
    }
}
