/*
 * Persists action groups in bgs_action_group and keeps their action links in step through a
 * UserPermitionsManager that shares the same connection. Each group read also loads its actions,
 * and each write stores the action ids both as a comma string in the row and through
 * updateUserActions.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.common.Utils;

public class BGSActionGroupDao
    extends AbstractIdDao<BGSActionGroup>
{
    private UserPermitionsManager userPermitionsManager;

    public BGSActionGroupDao(Connection con)
    {
        super(con, 0, "bgs_action_group");
        this.userPermitionsManager = new UserPermitionsManager(con);
    }

    public List<BGSActionGroup> getList() throws SQLException
    {
        return list(null, null);
    }

    /**
     * actionGroupIds is placed as-is inside IN (...), so it must already be a comma-separated id
     * list, e.g. "2,5" gives WHERE id IN (2,5); a null or blank value returns an empty list
     * without running a query.
     */
    public List<BGSActionGroup> getByIds(String actionGroupIds) throws SQLException
    {
        List<BGSActionGroup> result = new ArrayList<>();

        if (Utils.isBlankString(actionGroupIds))
        {
            return result;
        }

        String query = "SELECT * FROM " + tableName + " WHERE id IN (" + actionGroupIds + ")";

        try (Statement statement = con.createStatement();
            ResultSet rs = statement.executeQuery(query))
        {
            while (rs.next())
            {
                result.add(getFromRS(rs));
            }
        }

        return result;
    }

    @Override
    protected BGSActionGroup getFromRS(ResultSet rs) throws SQLException
    {
        BGSActionGroup actionGroup = new BGSActionGroup();

        int id = rs.getInt("id");
        actionGroup.setId(id);
        actionGroup.setTitle(rs.getString("title"));
        // Calls getActions once per row, so listing n groups makes n further lookups, always with
        // the flag false.
        actionGroup.setActions(userPermitionsManager.getActions(id, false));

        return actionGroup;
    }

    @Override
    protected void updateImpl(BGSActionGroup actionGroup) throws SQLException
    {
        final String querySet = "title=?, bgs_action_ids=?";

        try (PreparedStatement ps = prepareStatement(actionGroup, querySet))
        {
            // Null actions become an empty string; otherwise the action ids are joined with
            // commas, e.g. actions 4 and 9 give "4,9".
            String actions = actionGroup.getActions() == null
                    ? ""
                    : Utils.toString(actionGroup.getActions().stream().map(BGSAction::getId).toList(),",");

            int index = 1;

            ps.setString(index++,actionGroup.getTitle());
            ps.setString(index++,actions);

            executeUpdate(actionGroup, index, ps);
        }

        // Runs after the row statement is closed, with the same false flag that getFromRS passes
        // to getActions.
        userPermitionsManager.updateUserActions(
                actionGroup.getId(), actionGroup.getActions(), false);
    }
}
