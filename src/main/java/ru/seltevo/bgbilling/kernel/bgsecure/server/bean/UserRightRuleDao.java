/*
 * Persists user right rules in user_right_rule through the shared id-based DAO base, building
 * rules from rows and writing them back. Saving a new rule first looks for an identical stored
 * rule and reuses its id rather than inserting again. Otherwise one statement either inserts the
 * rule or updates it by id.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RightType;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRule;

public class UserRightRuleDao
        extends AbstractIdDao<UserRightRule>
{
    public UserRightRuleDao(final Connection con)
    {
        super(con, 0, "user_right_rule");
    }

    /**
     * Возвращает список правил из заданной группы прав.
     *
     * @param rightGroupId код группы прав
     * @return правила
     * @throws SQLException
     */
    public List<UserRightRule> getUserRightRules(int rightGroupId)
            throws SQLException
    {
        // Selects the rules of one group, binding the group id to the filter's placeholder and
        // ordering results by title.
        return list("group_id=?", "title", rightGroupId);
    }

    @Override
    protected UserRightRule getFromRS(final ResultSet rs)
            throws SQLException
    {
        // Builds the rule from named columns; the stored type byte becomes a RightType through its
        // code.
        return UserRightRule.builder()
                .setId(rs.getInt("id"))
                .setRightGroupId(rs.getInt("group_id"))
                .setTitle(rs.getString("title"))
                .setModuleId(rs.getInt("module_id"))
                .setRightType(RightType.getRightTypeByCode(rs.getByte("type")))
                .setActive(rs.getBoolean("active"))
                .setRule(rs.getString("rule"))
                .build();
    }

    @Override
    public void update(final UserRightRule userRightRule)
            throws SQLException
    {
        super.update(userRightRule);
    }

    @Override
    protected void updateImpl(final UserRightRule userRightRule)
            throws SQLException
    {
        // An id below 1 marks a rule not yet stored.
        final boolean insert = userRightRule.getId() < 1;
        if (insert) {
            // All five written fields must match, including title and rule text; active takes no
            // part in the match.
            final String filter = "group_id=? AND module_id=? AND title=? AND type=? AND rule=?";
            String sql = "SELECT id FROM " + tableName + " WHERE " + filter;

            try (PreparedStatement psSelect = con.prepareStatement(sql)) {
                int index = 1;
                psSelect.setInt(index++, userRightRule.getRightGroupId());
                psSelect.setInt(index++, userRightRule.getModuleId());
                psSelect.setString(index++, userRightRule.getTitle());
                psSelect.setByte(index++, userRightRule.getRightType().getCode());
                psSelect.setString(index++, userRightRule.getRule());

                try (final ResultSet rs = psSelect.executeQuery()) {
                    // If several rows match, the id of the last one read is kept.
                    while (rs.next()) {
                        userRightRule.setId(rs.getInt(1));
                    }
                }
            }

            // A match means the rule already exists: its id is now on the object, and nothing is
            // written.
            if (userRightRule.getId() > 0) {
                return;
            }
        }

        // Both forms share one SET list; the UPDATE adds WHERE id=?, whose value is not bound in
        // this method.
        String sql = (insert ? "INSERT INTO " : "UPDATE ") + tableName
                + " SET group_id=?, module_id=?, title=?, type=?, rule=?" + (insert ? "" : " WHERE id=?");

        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setInt(index++, userRightRule.getRightGroupId());
            ps.setInt(index++, userRightRule.getModuleId());
            ps.setString(index++, userRightRule.getTitle());
            ps.setByte(index++, userRightRule.getRightType().getCode());
            ps.setString(index++, userRightRule.getRule());

            // After the five bindings, index is 6, the position of the id placeholder in the
            // UPDATE. The base class executeUpdate receives it together with the rule.
            executeUpdate(userRightRule, index, ps);
        }
    }

}
