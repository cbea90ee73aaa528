/*
 * Reads and writes rows of the bgs_user_action_expression table through the shared AbstractIdDao
 * machinery: getFromRS turns each row into an ActionExpressionData and updateImpl binds an
 * entity's fields to the statement the base class prepares.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.common.Utils;

public class ActionExpressionDataDao
    extends AbstractIdDao<ActionExpressionData>
{
    public ActionExpressionDataDao(Connection con)
    {
        super(con, 0, "bgs_user_action_expression");
    }

    public List<ActionExpressionData> list() throws SQLException
    {
        // Passes no condition, so every row is returned, with the same "title" argument as the
        // filtered overload.
        return list(null, "title");
    }

    public List<ActionExpressionData> list(String componentId,
            List<Integer> actionsIds) throws SQLException
    {
        // componentId fills the single placeholder; a null or empty actionsIds drops the service
        // filter so every row of the component matches, otherwise the ids joined by Utils.toString
        // form an IN list on the service_id column, e.g. [3, 7] restricts the rows to service ids
        // 3 and 7.
        return list(
                "component_id=?" + (actionsIds != null && !actionsIds.isEmpty()
                        ? " AND service_id IN ( " + Utils.toString(actionsIds) + " )"
                        : ""), "title", componentId);
    }

    @Override
    protected ActionExpressionData getFromRS(ResultSet rs) throws SQLException
    {
        return ActionExpressionData.builder()
                .setId(rs.getInt("id"))
                .setComponentId(rs.getString("component_id"))
                .setTitle(rs.getString("title"))
                .setServiceId(rs.getInt("service_id"))
                .setServiceName(rs.getString("service_name"))
                .setServiceOperation(rs.getString("service_operation"))
                .setServiceExpression(rs.getString("service_expression"))
                .build();
    }

    @Override
    protected void updateImpl(ActionExpressionData actionExpressionData) throws SQLException
    {
        final String querySet = "component_id=?, title=?, service_id=?, service_name=?, "
                + "service_operation=?, service_expression=?";

        try (PreparedStatement ps = prepareStatement(actionExpressionData, querySet))
        {
            // The six setters must follow the column order of querySet; after them index is 7, the
            // next free placeholder position, which executeUpdate receives.
            int index = 1;

            ps.setString(index++,actionExpressionData.getComponentId());
            ps.setString(index++,actionExpressionData.getTitle());
            ps.setInt(index++,actionExpressionData.getServiceId());
            ps.setString(index++,actionExpressionData.getServiceName());
            ps.setString(index++,actionExpressionData.getServiceOperation());
            ps.setString(index++,actionExpressionData.getServiceExpression());

            executeUpdate(actionExpressionData, index, ps);
        }
    }
}
