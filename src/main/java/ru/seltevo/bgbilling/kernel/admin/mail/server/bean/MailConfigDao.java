/*
 * Reads and writes mail settings in the mail_config table. Each row is identified by component_id,
 * module_id and key, and holds subject, pattern and handler modes with their custom values. Rows
 * are mapped to MailConfig through getFromRS, and saving tries an update first and falls back to
 * an insert.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;

public class MailConfigDao extends AbstractDao<MailConfig> {

    public MailConfigDao(Connection con) {
        super(con, 0, "mail_config");
    }

    public List<MailConfig> list() throws SQLException {
        // Passes null for both arguments of the inherited list method.
        return list(null, null);
    }

    public MailConfig get(String componentId, int moduleId, String key) throws SQLException {
        // Looks up the row matching all three identifying columns; the values bind in the order of
        // the placeholders.
        return super.get("`component_id`=? AND `module_id`=? AND `key`=?", componentId, moduleId, key);
    }

    @Override
    protected MailConfig getFromRS(ResultSet rs) throws SQLException {
        // The three mode columns go through Enum.valueOf, so a stored value that is not exactly a
        // constant name throws IllegalArgumentException, and a null value throws
        // NullPointerException.
        return new MailConfig()
                .setComponentId(rs.getString("component_id"))
                .setModuleId(rs.getInt("module_id"))
                .setKey(rs.getString("key"))
                .setSubjectMode(MailConfig.SubjectMode.valueOf(rs.getString("subject_mode")))
                .setSubjectCustom(rs.getString("subject_custom"))
                .setPatternMode(MailConfig.PatternMode.valueOf(rs.getString("pattern_mode")))
                .setPatternCustom(rs.getString("pattern_custom"))
                .setHandlerMode(MailConfig.HandlerMode.valueOf(rs.getString("handler_mode")))
                .setHandlerCustom(rs.getString("handler_custom"))
                .setHandlerParams(rs.getString("handler_params"))
                ;
    }

    @Override
    protected void updateImpl(MailConfig mailConfig) throws SQLException {
        Objects.requireNonNull(mailConfig);

        // Becomes true only when the UPDATE changes at least one row; otherwise the row is treated
        // as missing and inserted below.
        boolean update = false;

        String querySet = "subject_mode=?, subject_custom=?, pattern_mode=?, pattern_custom=?, handler_mode=?, handler_custom=?, handler_params=?";

        String query = "UPDATE "+tableName+" SET "+querySet+" WHERE `component_id`=? AND `module_id`=? AND `key`=?";
        try (PreparedStatement psUpdate = con.prepareStatement(query)) {
            // The seven SET values bind first and the three identifying columns last, matching the
            // placeholder order in query; reordering querySet means changing both the update and
            // insert bindings.
            int index = 1;
            // All three modes must be non-null, because name() is called on each.
            psUpdate.setString(index++, mailConfig.getSubjectMode().name());
            psUpdate.setString(index++, mailConfig.getSubjectCustom());
            psUpdate.setString(index++, mailConfig.getPatternMode().name());
            psUpdate.setString(index++, mailConfig.getPatternCustom());
            psUpdate.setString(index++, mailConfig.getHandlerMode().name());
            psUpdate.setString(index++, mailConfig.getHandlerCustom());
            psUpdate.setString(index++, mailConfig.getHandlerParams());
            psUpdate.setString(index++, mailConfig.getComponentId());
            psUpdate.setInt(index++, mailConfig.getModuleId());
            psUpdate.setString(index++, mailConfig.getKey());
            update = psUpdate.executeUpdate() > 0;
        }

        if(!update) {
            // An INSERT ... SET with backquoted column names; here the identifying columns bind
            // first, followed by the same seven values as the update.
            query = "INSERT INTO "+tableName+" SET `component_id`=?, `module_id`=?, `key`=?, "+querySet;
            try (PreparedStatement psInsert = con.prepareStatement(query)) {
                int index = 1;
                psInsert.setString(index++, mailConfig.getComponentId());
                psInsert.setInt(index++, mailConfig.getModuleId());
                psInsert.setString(index++, mailConfig.getKey());
                psInsert.setString(index++, mailConfig.getSubjectMode().name());
                psInsert.setString(index++, mailConfig.getSubjectCustom());
                psInsert.setString(index++, mailConfig.getPatternMode().name());
                psInsert.setString(index++, mailConfig.getPatternCustom());
                psInsert.setString(index++, mailConfig.getHandlerMode().name());
                psInsert.setString(index++, mailConfig.getHandlerCustom());
                psInsert.setString(index++, mailConfig.getHandlerParams());
                psInsert.executeUpdate();
            }
        }
    }
}
