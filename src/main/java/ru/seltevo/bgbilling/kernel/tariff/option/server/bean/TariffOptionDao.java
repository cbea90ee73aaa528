/*
 * Loads and saves tariff option definitions in the tariff_option table through AbstractIdDao's
 * generic list and update helpers. Set-valued fields are stored as strings: Utils.toString writes
 * them and Utils.toIntegerSet reads them back. These fields are tariff ids, contract labels,
 * dependencies, incompatibilities and hidden labels. Options can be listed by a set of ids or by
 * whether their date range covers a given day, and both listings are ordered by title.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class TariffOptionDao extends AbstractIdDao<TariffOption> {

    public TariffOptionDao(Connection con) {
        super(con, 0, "tariff_option");
    }

    /**
     * <p>
     * Метод возвращает список описаний тарифных опций для запрашиваемых
     * identifiers.
     * </p>
     * <p>
     * Если передать в identifiers {@code null} или пустой список,
     * то вернётся пустой список.
     * </p>
     *
     * @param identifiers набор идентификиторов для которых нужно получить
     *                    описания услуг
     * @return список описаний услуг
     */
    public List<TariffOption> list(final List<Integer> identifiers) throws SQLException {
        // The ids are placed into the SQL text through Utils.toString. The empty check also avoids
        // an IN clause with nothing in it.
        return identifiers == null || identifiers.isEmpty() ? Collections.<TariffOption>emptyList()
               : list("id IN ( " + Utils.toString(identifiers) + " )", "title");
    }


    public List<TariffOption> list(Date currentTime) throws SQLException {
        // Only the day of currentTime counts. A null date1 or date2 means no bound, and both
        // bounds are inclusive: an option valid until the 10th is still listed on the 10th.
        final java.sql.Date sdate = TimeUtils.convertDateToSqlDate(currentTime);
        return list("(date1 IS NULL OR date1<=?) AND (date2 IS NULL OR ?<=date2)", "title", sdate, sdate);
    }

    @Override
    protected TariffOption getFromRS(ResultSet rs) throws SQLException {
        return TariffOption.builder()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setTariffIdSet(Utils.toIntegerSet(rs.getString("tariff_ids")))
                .setContractLabels(Utils.toIntegerSet(rs.getString("contract_labels")))
                .setComment(rs.getString("comment"))
                .setDescription(rs.getString("description"))
                .setConfig(rs.getString("config"))
                .setDateFrom(rs.getDate("date1"))
                .setDateTo(rs.getDate("date2"))
                .setDepends(Utils.toIntegerSet(rs.getString("depends")))
                .setIncompatible(Utils.toIntegerSet(rs.getString("incompatible")))
                .setHideForWeb(rs.getBoolean("hideForWeb"))
                .setHideForContractLabels(Utils.toIntegerSet(rs.getString("hide_for_web_contract_labels")))
                .setHideForContractGroupsMode(rs.getInt("hideForWebContractGroupsMode"))
                .build();
    }

    @Override
    protected void updateImpl(final TariffOption option) throws SQLException {
        final String querySet =
                "title=?, " +
                "tariff_ids=?, " +
                "contract_labels=?, " +
                "comment=?, " +
                "description=?, " +
                "config=?, " +
                "date1=?, " +
                "date2=?, " +
                "depends=?, " +
                "incompatible=?, " +
                "hideForWeb=?, " +
                "hide_for_web_contract_labels=?, " +
                "hideForWebContractGroupsMode=?";

        // Parameters are bound in the same order as querySet, so adding a column means changing
        // both in step.
        try (PreparedStatement ps = prepareStatement(option, querySet)) {
            int num = 1;
            ps.setString(num++, option.getTitle());
            ps.setString(num++, Utils.toString(option.getTariffIdSet()));
            ps.setString(num++, Utils.toString(option.getContractLabels()));
            ps.setString(num++, option.getComment());
            ps.setString(num++, option.getDescription());
            ps.setString(num++, option.getConfig());
            ps.setDate(num++, TimeUtils.convertDateToSqlDate(option.getDateFrom()));
            ps.setDate(num++, TimeUtils.convertDateToSqlDate(option.getDateTo()));
            ps.setString(num++, Utils.toString(option.getDepends()));
            ps.setString(num++, Utils.toString(option.getIncompatible()));
            ps.setBoolean(num++, option.isHideForWeb());
            ps.setString(num++, Utils.toString(option.getHideForContractLabels()));
            ps.setInt(num++, option.getHideForContractGroupsMode());

            // After 13 fields, num is passed on as 14, the next free parameter index.
            executeUpdate(option, num, ps);
        }
    }
}
