/*
 * Manages phone number ranges in inv_phone_resource, each from phoneFrom to phoneTo with optional
 * validity dates, a comment and a category. updateImpl checks a range and binds it through the
 * AbstractIdDao helpers. The list overloads build WHERE fragments with placeholders for category
 * and date filters and pass them, with their values, to the base list. importData turns
 * tab-separated text into new ranges of one category and saves each through update as soon as it
 * is parsed.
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
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResource;

public class PhoneResourceDao extends AbstractIdDao<PhoneResource> {

    public PhoneResourceDao(Connection con, int moduleId) {
        super(con, moduleId, "inv_phone_resource");
    }

    @Override
    protected PhoneResource getFromRS(ResultSet rs) throws SQLException {
        return new PhoneResource(rs.getInt("id"))
                .setPhoneFrom(rs.getLong("phoneFrom"))
                .setPhoneTo(rs.getLong("phoneTo"))
                .setDateFrom(rs.getDate("dateFrom"))
                .setDateTo(rs.getDate("dateTo"))
                .setComment(rs.getString("comment"))
                .setCategoryId(rs.getInt("categoryId"));
    }

    @Override
    protected void updateImpl(PhoneResource phoneResource) throws SQLException {
        // Rejects negative bounds and reversed ranges. Equal bounds are allowed and describe a
        // single number: 100..100 passes, 100..99 throws.
        if (phoneResource.getPhoneTo() < 0 || phoneResource.getPhoneFrom() < 0
                || phoneResource.getPhoneTo() < phoneResource.getPhoneFrom()) {
            throw new BGRuntimeException();
        }
        String querySet = "phoneFrom=?, phoneTo=?, dateFrom=?, dateTo=?, comment=?, categoryId=?";
        try (PreparedStatement ps = prepareStatement(phoneResource, querySet)) {
            int index = 1;
            ps.setLong(index++, phoneResource.getPhoneFrom());
            ps.setLong(index++, phoneResource.getPhoneTo());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(phoneResource.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(phoneResource.getDateTo()));
            ps.setString(index++, phoneResource.getComment());
            ps.setInt(index++, phoneResource.getCategoryId());
            executeUpdate(phoneResource, index, ps);
        }
    }

    public List<PhoneResource> list() throws SQLException {
        return list(null, "id");
    }

    /**
     * Unlike the other lists, this one is ordered by phoneFrom, so ranges come back in numeric
     * order.
     */
    public List<PhoneResource> list(int categoryId) throws SQLException {
        return list("categoryId=?", "phoneFrom", categoryId);
    }

    /**
     * Получение ресурсов, обьединенных в одну категорию, с фильтраванием по dateFrom & dateTo ресурса
     */
    public List<PhoneResource> list(int categoryId, Date date) throws SQLException {
        // The same date fills both placeholders, so a row's start must be on or before it and its
        // end on or after it. A null date column counts as open: a row from 01.01 to 31.12 matches
        // 15.06, and so does a row with both dates null.
        return list("categoryId=? and (dateFrom IS NULL OR dateFrom <= ?) and ( dateTo IS NULL OR dateTo >= ? ) ",
                "id", categoryId, date, date);
    }
    /**
     * Returns resources whose validity overlaps dateFrom..dateTo; a null argument leaves that side
     * of the period open.
     */
    public List<PhoneResource> list(Date dateFrom, Date dateTo) throws SQLException {
        // The binding order is dateTo, dateTo, dateFrom, dateFrom, because the row's start is
        // compared with the requested end and the row's end with the requested start. Each pair
        // feeds one "? IS NULL" test and one comparison.
        return list("(dateFrom IS NULL OR ? IS NULL OR dateFrom <= ?) and ( dateTo IS NULL OR ? IS NULL OR dateTo >= ? ) ",
                "id", dateTo, dateTo, dateFrom, dateFrom);
    }

    /**
     * A null or empty set returns an empty list without a query, since "IN ()" is not valid SQL.
     * The ids are joined into the SQL text by Utils.toString instead of being bound.
     */
    public List<PhoneResource> list(Set<Integer> categoryIds) throws SQLException {
        if (categoryIds == null || categoryIds.size() == 0) {
            return new ArrayList<>();
        }
        return list("categoryId IN (" + Utils.toString(categoryIds) + ")", "id");
    }

    /**
     * Each line is split on tabs into phoneFrom, phoneTo, dateFrom, dateTo (dd.MM.yyyy) and
     * comment. Missing trailing fields become 0, null, null and an empty string: "100\t199" yields
     * the range 100..199 with no dates. Lines are saved one at a time, so when a later line
     * throws, the earlier lines have already gone through update.
     */
    public void importData(int categoryId, String importData) throws SQLException {
        if (importData == null) {
            throw new BGRuntimeException("importData is null!!!");
        }
        if (categoryId < 1) {
            throw new BGRuntimeException("categoryId not set!!!");
        }
        for (String line : importData.split("\n")) {
            String[] resourceData = line.split("\t");
            PhoneResource phoneResource = new PhoneResource()
                    .setCategoryId(categoryId)
                    .setPhoneFrom(resourceData.length > 0 ? Utils.parseLong(resourceData[0]) : 0)
                    .setPhoneTo(resourceData.length > 1 ? Utils.parseLong(resourceData[1]) : 0)
                    .setDateFrom(resourceData.length > 2 ? TimeUtils.parseDate(resourceData[2], "dd.MM.yyyy") : null)
                    .setDateTo(resourceData.length > 3 ? TimeUtils.parseDate(resourceData[3], "dd.MM.yyyy") : null)
                    .setComment(resourceData.length > 4 ? resourceData[4] : "");

            update(phoneResource);
        }
    }
}
