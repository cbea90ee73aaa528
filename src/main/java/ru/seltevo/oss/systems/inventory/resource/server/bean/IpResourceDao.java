/*
 * Stores IP address ranges per module: category, start and end addresses as bytes, prefix length,
 * validity dates, router, mask, DNS, config, comment and two reserve flags packed into one byte.
 * Writes always store dynamic as 0, and the list methods filter by category, id set, date overlap
 * and optionally that dynamic column. Row mapping takes a column prefix so the same code can read
 * resource columns from other queries.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;

public class IpResourceDao extends AbstractIdDao<IpResource> {

    public IpResourceDao(Connection con, int moduleId) {
        super(con, 0, "inv_ip_resource_" + moduleId);
    }

    @Override
    protected IpResource getFromRS(ResultSet rs) throws SQLException {
        return getIpResourceFromRS("", rs);
    }

    /**
     * Every column name is built as prefix plus the plain name, so an empty prefix reads this
     * table's own columns.
     */
    public IpResource getIpResourceFromRS(String prefix, ResultSet rs) throws SQLException {
        // bit 0 - reserve start, bit 1 - reserve end
        byte flags = rs.getByte(prefix + "flags");

        return IpResource.builder().setId(rs.getInt(prefix + "id")).setCategoryId(rs.getInt(prefix + "categoryId"))
                .setAddressFrom(rs.getBytes(prefix + "addressFrom")).setAddressTo(rs.getBytes(prefix + "addressTo"))
                .setPrefixLength(rs.getShort(prefix + "prefixLength")).setDateFrom(rs.getDate(prefix + "dateFrom"))
                .setDateTo(rs.getDate(prefix + "dateTo")).setSubnetMask(rs.getString(prefix + "subnetMask"))
                .setRouter(rs.getString(prefix + "router")).setDns(rs.getString(prefix + "dns"))
                .setReserveStart((flags & 0x01) > 0).setReserveEnd((flags & 0x02) > 0)
                .setConfig(rs.getString(prefix + "config")).setComment(rs.getString(prefix + "comment"))
                .build();
    }

    @Override
    protected void updateImpl(IpResource ipResource) throws SQLException {
        // dynamic is fixed at 0 in the SET clause, so it takes no placeholder and the 12 bound
        // values end with prefixLength and flags.
        String querySet = "categoryId=?, addressFrom=?, addressTo=?, dateFrom=?, dateTo=?, router=?, subnetMask=?, dns=?, config=?, comment=?, dynamic=0, prefixLength=?, flags=?";
        try (PreparedStatement ps = prepareStatement(ipResource, querySet)) {
            byte flags = 0;
            flags |= ipResource.isReserveStart() ? 0x01 : 0x00;
            // Packs the booleans in the same layout the reader decodes, e.g. both reserved gives
            // 0x03, only the end gives 0x02.
            flags |= ipResource.isReserveEnd() ? 0x02 : 0x00;

            int index = 1;
            ps.setInt(index++, ipResource.getCategoryId());
            // The address byte arrays are bound as blobs through in-memory streams.
            ps.setBlob(index++, new java.io.ByteArrayInputStream(ipResource.getAddressFrom()));
            ps.setBlob(index++, new java.io.ByteArrayInputStream(ipResource.getAddressTo()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(ipResource.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(ipResource.getDateTo()));
            // Router, subnet mask, DNS and config go through Utils.maskNull, while comment is
            // bound as given.
            ps.setString(index++, Utils.maskNull(ipResource.getRouter()));
            ps.setString(index++, Utils.maskNull(ipResource.getSubnetMask()));
            ps.setString(index++, Utils.maskNull(ipResource.getDns()));
            ps.setString(index++, Utils.maskNull(ipResource.getConfig()));
            ps.setString(index++, ipResource.getComment());
            ps.setShort(index++, ipResource.getPrefixLength());
            ps.setByte(index++, flags);

            executeUpdate(ipResource, index, ps);
        }
    }

    /**
     * Builds the filter piece by piece: empty or null id collections add no condition, and their
     * ids are written into the SQL text rather than bound, so only the dates and dynamic use
     * placeholders.
     */
    public List<IpResource> list(Collection<Integer> categoryIds, Collection<Integer> resourceIds, Date dateFrom, Date dateTo,
            Boolean dynamic) throws SQLException {
        List<IpResource> result = new ArrayList<>();

        StringBuilder sb = new StringBuilder(50).append("1=1");

        // categoryIds and resourceIds are combined with AND, so a resource must match both lists
        // when both are given.
        if (categoryIds != null && categoryIds.size() > 0) {
            sb.append(" AND categoryId IN (").append(Utils.toString(categoryIds)).append(")");
        }

        if (resourceIds != null && resourceIds.size() > 0) {
            sb.append(" AND id IN (").append(Utils.toString(resourceIds)).append(")");
        }

        // a null date disables the corresponding bound
        sb.append(" AND (dateFrom IS NULL OR ? OR dateFrom<=?) AND (dateTo IS NULL OR ? OR dateTo>=?) ");

        String query = " SELECT * FROM " + tableName + " WHERE " + sb.toString();

        if (dynamic != null) {
            query = query + " AND dynamic = ?";
        }
        query = query + " ORDER BY id";

        try (PreparedStatement ps = con.prepareStatement(query)) {

            // When dateFrom is null the flag is true and the null date bound at 2 is ignored;
            // dateTo works the same at 3 and 4.
            ps.setBoolean(1, dateFrom == null);
            ps.setDate(2, TimeUtils.convertDateToSqlDate(dateFrom));
            ps.setBoolean(3, dateTo == null);
            ps.setDate(4, TimeUtils.convertDateToSqlDate(dateTo));

            if (dynamic != null) {
                // The dynamic parameter is only appended when non-null, so its index is 5 only in
                // that case.
                ps.setBoolean(5, dynamic);
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }

        return result;
    }

    /**
     * Same category and date filtering as the collection variant, without an id or dynamic filter;
     * categoryIds must be non-null because its size is read, and an empty set adds no category
     * condition.
     */
    public List<IpResource> list(Set<Integer> categoryIds, Date dateFrom, Date dateTo) throws SQLException {
        List<IpResource> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder(100);
        sb.append(" SELECT * FROM " + tableName);
        sb.append(" WHERE 1 =1 ");

        if (categoryIds.size() > 0) {
            sb.append("AND categoryId IN (" + Utils.toString(categoryIds) + ")");
        }

        // a null date disables the corresponding bound
        sb.append(" AND (dateFrom IS NULL OR ? OR dateFrom<=?) AND (dateTo IS NULL OR ? OR dateTo>=?)");

        try (PreparedStatement ps = con.prepareStatement(sb.toString())) {

            java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
            java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);

            ps.setBoolean(1, dateFromSql == null);
            ps.setDate(2, dateFromSql);
            ps.setBoolean(3, dateToSql == null);
            ps.setDate(4, dateToSql);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }
        return result;
    }

    /**
     * A categoryId of zero or less lists all categories; a positive one adds a fifth placeholder
     * after the four date ones.
     */
    public List<IpResource> list(int categoryId, Date dateFrom, Date dateTo) throws SQLException {
        List<IpResource> result = new java.util.ArrayList<IpResource>();

        String query = "SELECT * FROM " + tableName + " WHERE 1=1 ";

        query += "AND (dateFrom IS NULL OR ? OR dateFrom<=?) AND (dateTo IS NULL OR ? OR dateTo>=?)";
        if (categoryId > 0) {
            query += " AND categoryId=?";
        }
        query += " ORDER BY id";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
            java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);

            ps.setBoolean(1, dateFromSql == null);
            ps.setDate(2, dateFromSql);
            ps.setBoolean(3, dateToSql == null);
            ps.setDate(4, dateToSql);
            if (categoryId > 0) {
                ps.setInt(5, categoryId);
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }

        return result;
    }

    public List<IpResource> list(int categoryId) throws SQLException {
        // Passes "id" along with the condition to the base list.
        return list("categoryId=?", "id", categoryId);
    }

    public List<IpResource> list() throws SQLException {
        // The empty condition applies no filter, so every resource in the module table is
        // returned.
        return list("", "id");
    }
}
