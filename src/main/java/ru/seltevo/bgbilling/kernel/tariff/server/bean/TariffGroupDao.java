/*
 * Loads and stores tariff groups, each being a tariff_group row plus its plans linked through
 * tariff_group_tariff. getFromRS builds a group and then runs a second, lazily prepared query for
 * that group's plan links. As a result, every read path that goes through it, including the
 * inherited get and list, returns groups with plan lists filled. updateImpl writes the group row
 * and then replaces all its links by deleting them and inserting the current plan list. The cached
 * link statement lives as long as the DAO and is released in close, so callers should close the
 * DAO, as the list action does with try-with-resources.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * Менеджер тарифных групп.
 */
public class TariffGroupDao
    extends AbstractDirectoryIdDao<TariffGroup>
{
    public TariffGroupDao(Connection con)
    {
        super(con, 0, "tariff_group");
    }

        /**
         * Получение списка тарифных групп.
         */
        public List<TariffGroup> getTariffGroupList(int domainId) throws BGException
    {
        return list("domain_id", "title", domainId);
    }

        /**
         * Получение списка тарифных групп.
         */
        @Deprecated
        public Map<Integer, TariffGroup> getTariffGroupMap()
    {
        final Map<Integer, TariffGroup> result = new HashMap<>();
        final String query = "SELECT * FROM tariff_group";
        // Reads every group into a map keyed by id. Any failure is only printed, and the method
        // returns whatever was collected so far, possibly an empty map.
        try (final PreparedStatement ps = con.prepareStatement(query); final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                final TariffGroup tpg = getFromRS(rs);
                result.put(tpg.getId(), tpg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Получение списка тарифных групп.
     */
    public Map<Integer, TariffGroup> getTariffGroupMap(final String ids) {
        final Map<Integer, TariffGroup> result = new HashMap<>();
        // ids подставляется в запрос напрямую, поэтому допускается только список чисел
        if (ids == null || !ids.matches("[\\d\\s,-]*")) {
            return result;
        }
        final String query = "SELECT * FROM tariff_group WHERE id IN (" + ids + ")";
        try (final PreparedStatement ps = con.prepareStatement(query); final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                final TariffGroup tpg = getFromRS(rs);
                result.put(tpg.getId(), tpg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Получение тарифной группы по идентификатору.
     */
    @Deprecated
    public TariffGroup getTariffGroupById(final int id) {
        // A BGException from the inherited get is logged and turned into null, so callers must
        // check for null rather than catch the exception.
        try {
            return get(id);
        } catch (BGException ex) {
            logError(ex);
            return null;
        }
    }

    @Deprecated
        public Map<Integer, TariffGroup> getTariffGroupMask()
    {
        final Map<Integer, TariffGroup> result = new HashMap<>();
        try {
            final String query = "SELECT * FROM tariff_group";
            final PreparedStatement ps = con.prepareStatement( query);
            final ResultSet rs = ps.executeQuery();
            while( rs.next())
            {
                final TariffGroup group = getFromRS( rs);
                result.put( group.getId(), group);
            }
            rs.close();
            ps.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    private void updateGroupTariffList(final TariffGroup tariffGroup)
            throws SQLException {
        // Links are fully replaced. Because the delete runs first, a group whose plan list is null
        // ends up with no links at all.
        deleteGroupTariffList(tariffGroup.getId());

        if (tariffGroup.getPlanList() != null) {
            final String query = "INSERT INTO tariff_group_tariff (tgid, tpid, date1, date2, comment) VALUES (?, ?, ?, ?, ?)";
            final PreparedStatement ps = con.prepareStatement(query);
            // The group id is bound once before the loop because it is the same for every inserted
            // row; only the per-plan parameters are rebound on each pass.
            ps.setInt(1, tariffGroup.getId());
            for (final TariffGroupTariff plan : tariffGroup.getPlanList()) {
                ps.setInt(2, plan.getId());
                ps.setDate(3, TimeUtils.convertDateToSqlDate(plan.getDate1()));
                ps.setDate(4, TimeUtils.convertDateToSqlDate(plan.getDate2()));
                ps.setString(5, plan.getComment());
                ps.executeUpdate();
            }
            ps.close();
        }
    }

    private void deleteGroupTariffList(final int tariffGroupId)
            throws SQLException {
        final String query = "DELETE FROM tariff_group_tariff WHERE tgid=?";
        final PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, tariffGroupId);
        ps.executeUpdate();
        ps.close();
    }

    @Override
    public TariffGroup get(final String title)
            throws BGException {
        // Finds a group by exact title through the base class's condition query.
        return super.get("title=?", title);
    }

    @Override
    public List<TariffGroup> list() throws BGException {
        // Returns all groups with no filter, ordered by title.
        return super.list(null, "title");
    }

    private PreparedStatement loadPlanListPS;

    @Override
    protected TariffGroup getFromRS(final ResultSet rs) throws SQLException,
            BGException {
        final TariffGroup tariffGroup = new TariffGroup();
        tariffGroup.setId(rs.getInt("id"));
        tariffGroup.setTitle(rs.getString("title"));
        tariffGroup.setTransferMode(rs.getInt("tm"));
        tariffGroup.setDaysForward(rs.getInt("df"));
        tariffGroup.setPos(rs.getInt("pos"));
        tariffGroup.setDomainId(rs.getInt("domain_id"));

        // The link query is prepared once on first use and reused for every group read. Reading N
        // groups therefore runs N extra queries but only one preparation.
        if (loadPlanListPS == null) {
            loadPlanListPS = con
                    .prepareStatement("SELECT `group`.tpid, tariff.title, `group`.date1, `group`.date2, `group`.comment " +
                            "FROM tariff_group_tariff as `group` " +
                            "LEFT JOIN tariff_plan as `tariff` ON tariff.id=`group`.tpid " +
                            "WHERE `group`.tgid=?");
        }
        loadPlanListPS.setInt(1, tariffGroup.getId());
        // The plan list is reset to empty before filling, so a group with no links gets an empty
        // list instead of keeping a null one. Because of the LEFT JOIN, a link to a plan missing
        // from tariff_plan still appears, with a null title.
        tariffGroup.setPlanList(new ArrayList<>());
        final ResultSet planListRS = loadPlanListPS.executeQuery();
        while (planListRS.next()) {
            final int tariffId = planListRS.getInt(1);
            final String tariffTitle = planListRS.getString(2);
            final Date date1 = TimeUtils.convertSqlDateToDate(planListRS
                    .getDate(3));
            final Date date2 = TimeUtils.convertSqlDateToDate(planListRS
                    .getDate(4));
            final String comment = planListRS.getString(5);
            tariffGroup.addPlanList(tariffId, tariffTitle, date1, date2,
                    comment);
        }
        planListRS.close();

        return tariffGroup;
    }

    @Override
    protected void updateImpl(final TariffGroup tariffGroup)
            throws BGException, SQLException {
        // An id below 1 means a new row. For example, id 0 builds "INSERT INTO tariff_group SET
        // ..." with no WHERE, while id 7 builds an UPDATE ending in WHERE id=?.
        final boolean insert = tariffGroup.getId() < 1;

        final String query = (insert ? "INSERT INTO " : "UPDATE ") + tableName +
                " SET " +
                "title=?, tm=?, df=?, pos=?, domain_id=?" +
                (insert ? "" : " WHERE id=?");
        try (final PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int parameterIndex = 1;
            ps.setString(parameterIndex++, tariffGroup.getTitle());
            ps.setInt(parameterIndex++, tariffGroup.getTransferMode());
            ps.setInt(parameterIndex++, tariffGroup.getDaysForward());
            ps.setInt(parameterIndex++, tariffGroup.getPos());
            ps.setInt(parameterIndex++, tariffGroup.getDomainId());
            // The next free index, 6, is handed on, so the WHERE id parameter of an update can
            // take that position.
            executeUpdate(tariffGroup, parameterIndex, ps);
        }

        // Links are rewritten after the group row, so they use whatever id the group object holds
        // once the row has been written.
        updateGroupTariffList(tariffGroup);
    }

    @Override
    public void close() throws BGException {
        // Base resources are closed first, then the cached link statement. An SQL failure while
        // closing it is wrapped in BGException.
        super.close();
        try {
            if (loadPlanListPS != null && !loadPlanListPS.isClosed())
                loadPlanListPS.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
