/*
 * Manages VLAN number ranges in inv_vlan_resource, each with a title, optional validity dates, a
 * comment and a category. updateImpl checks a range and binds its seven columns through the
 * AbstractIdDao helpers. The list overloads filter by one category or a set of categories. The
 * last overload adds a period filter built only from the dates that are non-null.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;

public class VlanResourceDao extends AbstractIdDao<VlanResource> {

    public VlanResourceDao(Connection con, int moduleId) {
        super(con, moduleId, "inv_vlan_resource");
    }

    @Override
    protected VlanResource getFromRS(ResultSet rs) throws SQLException {
        VlanResource result = new VlanResource();
        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        result.setVlanFrom(rs.getInt("vlanFrom"));
        result.setVlanTo(rs.getInt("vlanTo"));
        result.setDateFrom(rs.getDate("dateFrom"));
        result.setDateTo(rs.getDate("dateTo"));
        result.setComment(rs.getString("comment"));
        result.setCategoryId(rs.getInt("categoryId"));
        return result;
    }

    @Override
    protected void updateImpl(VlanResource vlanResource) throws SQLException {
        // Rejects negative bounds, reversed ranges and a blank title. 10..10 is a single VLAN and
        // passes, while 100..99 throws.
        if (vlanResource.getVlanTo() < 0 || vlanResource.getVlanFrom() < 0
                || vlanResource.getVlanTo() < vlanResource.getVlanFrom() ||
                Utils.isBlankString(vlanResource.getTitle())) {
            throw new BGRuntimeException();
        }
        // The placeholder order here must match the seven binds below.
        String querySet = "title=?, vlanFrom=?, vlanTo=?, dateFrom=?, dateTo=?, comment=?, categoryId=?";
        try (PreparedStatement ps = prepareStatement(vlanResource, querySet)) {
            int index = 1;
            ps.setString(index++, vlanResource.getTitle());
            ps.setInt(index++, vlanResource.getVlanFrom());
            ps.setInt(index++, vlanResource.getVlanTo());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(vlanResource.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(vlanResource.getDateTo()));
            ps.setString(index++, vlanResource.getComment());
            ps.setInt(index++, vlanResource.getCategoryId());
            executeUpdate(vlanResource, index, ps);
        }
    }

    public List<VlanResource> list() throws SQLException {
        return list(null, "id");
    }

    public List<VlanResource> list(int categoryId) throws SQLException {
        return list("categoryId=?", "id", categoryId);
    }

    /**
     * An empty set returns an empty list without a query, since "IN ()" is not valid SQL. A null
     * set is not checked, so size() throws a NullPointerException.
     */
    public List<VlanResource> list(Set<Integer> categoryIds) throws SQLException {
        if (categoryIds.size() == 0) {
            return new ArrayList<>();
        }
        return list("categoryId IN (" + Utils.toString(categoryIds) + ")", "id");
    }

    public List<VlanResource> list(Set<Integer> categoryIds, Date dateFrom, Date dateTo) throws SQLException {
        if (categoryIds.size() == 0) {
            return new ArrayList<>();
        }
        String filter = "categoryId IN (" + Utils.toString(categoryIds) + ") ";
        // A condition is added only for a non-null date, so the number of placeholders varies. A
        // row overlaps when it ends on or after the requested start and starts on or before the
        // requested end, and a null column counts as open.
        if (dateFrom != null) {
            filter += " AND (dateTo is NULL or dateTo >= ?)";
        }
        if (dateTo != null) {
            filter += " AND (dateFrom is NULL or dateFrom <= ?)";
        }
        // Each branch passes exactly as many values as placeholders were appended, in the same
        // order, with dateFrom's condition first. For example, dateFrom set and dateTo null gives
        // one placeholder, bound with dateFrom.
        if (dateFrom == null && dateTo == null) {
            return list(filter, "id");
        } else if (dateFrom != null && dateTo == null) {
            return list(filter, "id", dateFrom);
        } else if (dateFrom == null && dateTo != null) {
            return list(filter, "id", dateTo);
        }
        return list(filter, "id", dateFrom, dateTo);
    }

}
