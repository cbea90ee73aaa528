/*
 * Reads and writes tariff plan labels stored in tariff_label, together with their links to tariff
 * plans in tariff_label_link. All work runs on a connection supplied by the caller, which this
 * class never closes. Labels form a tree through parent_id, and the full list comes back ordered
 * by title, each label carrying a count of linked plans. A plan's label set is replaced as a
 * whole, and removing a label deletes its link rows before the label row. Every failure inside the
 * public methods is rethrown as BGException.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Менеджер для работы с метками тарифных планов
 *
 */
public class TariffLabelManager {
    protected static final String TABLE_TARIFF_LABEL = "tariff_label";
    protected static final String TABLE_TARIFF_LABEL_LINK = "tariff_label_link";

    private Connection con;

    public TariffLabelManager(Connection con) {
        this.con = con;
    }

    public List<TariffLabelItem> getTariffLabelItemList() throws BGException {
        List<TariffLabelItem> result = new ArrayList<TariffLabelItem>();

        try {
            Map<Integer, TariffLabelItem> map = new HashMap<Integer, TariffLabelItem>();
            Statement st = con.createStatement();
            // The first pass collects labels in title order and indexes them by id, so the counts
            // from the second query can be attached to the same objects.
            StringBuilder query = new StringBuilder("SELECT * FROM ").append(TABLE_TARIFF_LABEL).append(" ORDER BY title");
            ResultSet rs = st.executeQuery(query.toString());
            while (rs.next()) {
                TariffLabelItem tariffLabelItem = getTariffLabelItemFromRS(rs);
                map.put(tariffLabelItem.getId(), tariffLabelItem);
                result.add(tariffLabelItem);
            }
            rs.close();

            query.setLength(0);
            query.append("SELECT label_id, count(*) FROM ").append(TABLE_TARIFF_LABEL_LINK).append(" GROUP BY label_id");
            // Counts link rows per label_id. A count whose label is not in the map is ignored, and
            // labels with no links receive no count here.
            rs = st.executeQuery(query.toString());
            while (rs.next()) {
                TariffLabelItem tariffLabelItem = map.get(rs.getInt(1));
                if (tariffLabelItem != null) {
                    tariffLabelItem.setTariffLinkCount(rs.getInt(2));
                }
            }

            rs.close();
            st.close();

        } catch (Exception ex) {
            throw new BGException(ex);
        }

        return result;
    }

    public Set<Integer> getTariffLabelIds(int tariffPlanId) throws BGException {
        Set<Integer> result = new HashSet<Integer>();

        try {
            // tariffPlanId is an int, so appending it to the SQL text yields a plain number.
            StringBuilder query = new StringBuilder("SELECT label_id FROM ").append(TABLE_TARIFF_LABEL_LINK)
                    .append(" WHERE tariff_id=").append(tariffPlanId);
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query.toString());
            while (rs.next()) {
                result.add(rs.getInt(1));
            }
            rs.close();
            st.close();
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        return result;
    }

    public Set<Integer> getTariffIdsByLabelId(int labelId) throws BGException {
        Set<Integer> result = new HashSet<Integer>();

        // The id is bound as a parameter, and the result set is released when the statement closes
        // at the end of the try block.
        try (PreparedStatement ps = con.prepareStatement("SELECT tariff_id FROM " + TABLE_TARIFF_LABEL_LINK + " WHERE label_id=?")) {
            ps.setInt(1, labelId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getInt("tariff_id"));
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        return result;
    }

    public void setTariffLabelIds(int tariffPlanId, Set<Integer> labelIds) throws BGException {
        try {
            // All existing links of the plan are deleted first, then one row is inserted per label
            // id. An empty set therefore leaves the plan with no labels, and the Set type rules
            // out duplicate links.
            StringBuilder query = new StringBuilder("DELETE FROM ").append(TABLE_TARIFF_LABEL_LINK)
                    .append(" WHERE tariff_id=").append(tariffPlanId);
            Statement st = con.createStatement();
            st.executeUpdate(query.toString());
            st.close();

            query.setLength(0);
            // The plan id is fixed in the statement text and only the label id is rebound. For
            // example, plan 12 with labels {3, 5} runs two inserts on one prepared statement.
            query.append("INSERT INTO ").append(TABLE_TARIFF_LABEL_LINK).append(" SET tariff_id=").append(tariffPlanId).append(", label_id=?");
            PreparedStatement ps = con.prepareStatement(query.toString());
            for (Integer id : labelIds) {
                ps.setInt(1, id);
                ps.executeUpdate();
            }
            ps.close();
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    public void updateTariffLabelTreeItem(TariffLabelItem tariffLabelItem) throws BGException {
        try {
            // The NullPointerException is caught by the outer catch and wrapped, so callers see a
            // BGException for a null item.
            if (tariffLabelItem == null) {
                throw new NullPointerException("tariffLabelItem is null!");
            }

            StringBuilder query = new StringBuilder();

            // An id above 0 updates the existing row; an id of 0 or below inserts a new one. The
            // same test later decides whether the id parameter is bound and whether the generated
            // key is read.
            if (tariffLabelItem.getId() > 0) {
                query.append("UPDATE ").append(TABLE_TARIFF_LABEL).append(" SET parent_id=?, title=? WHERE id=?");
            } else {
                query.append("INSERT INTO ").append(TABLE_TARIFF_LABEL).append(" SET parent_id=?, title=?");
            }

            try (PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS)) {
                int index = 1;
                ps.setInt(index++, tariffLabelItem.getParentId());
                ps.setString(index++, tariffLabelItem.getTitle());
                if (tariffLabelItem.getId() > 0) {
                    ps.setInt(index++, tariffLabelItem.getId());
                }
                ps.executeUpdate();

                // After an insert, the generated key from ServerUtils.lastInsertId is stored on
                // the item, so the caller's object now refers to the new row.
                if (tariffLabelItem.getId() <= 0) {
                    tariffLabelItem.setId(ServerUtils.lastInsertId(ps));
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    public void removeTariffLabelItem(int tariffLabelItemId) throws BGException {
        try {
            Statement st = con.createStatement();

            // Link rows go first, so no link is left pointing at the removed label. Child labels
            // that name this id as parent_id are not touched.
            StringBuilder query = new StringBuilder("DELETE FROM ").append(TABLE_TARIFF_LABEL_LINK).append(" WHERE label_id=").append(tariffLabelItemId);
            st.executeUpdate(query.toString());

            query.setLength(0);
            query.append("DELETE FROM ").append(TABLE_TARIFF_LABEL).append(" WHERE id=").append(tariffLabelItemId);
            st.executeUpdate(query.toString());

            st.close();
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    // **********************************************************************
    // **************************  Private methods   ************************
    // **********************************************************************

    private TariffLabelItem getTariffLabelItemFromRS(ResultSet rs) throws SQLException {
        // Maps only the id, parent_id and title columns; the link count is filled separately in
        // getTariffLabelItemList.
        TariffLabelItem tariffLabelItem = new TariffLabelItem();
        tariffLabelItem.setId(rs.getInt("id"));
        tariffLabelItem.setParentId(rs.getInt("parent_id"));
        tariffLabelItem.setTitle(rs.getString("title"));

        return tariffLabelItem;
    }
}
