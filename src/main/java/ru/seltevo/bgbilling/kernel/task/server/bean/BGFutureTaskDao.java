/*
 * Stores deferred tasks in the task_future table and reads them back through an id-keyed generic
 * DAO. getFromRS turns each row into an immutable BGFutureTask, and updateImpl writes one back.
 * For a new task, updateImpl first sets status code 3 on every existing row with the same start
 * time, module, type and entity. The cancel, status and delete methods always include the task
 * type in their WHERE clause, so an id of a task with another type matches nothing. listForRun
 * picks due rows with status code 1, oldest start first.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class BGFutureTaskDao
    extends AbstractIdDao<BGFutureTask>
{
    /**
     * All statements below are prepared on this connection, and no method here closes it, so the
     * caller keeps ownership.
     */
    public BGFutureTaskDao(Connection con)
    {
        super(con, 0, "task_future");
    }

    /**
     * Parameters are collected in the same order as the placeholders in the WHERE text. For
     * example, list(5, T, E, 10, null) binds four values and adds no status clause, so every
     * status is returned, ordered by start_time. A null task type or entity type throws
     * NullPointerException from name().
     */
    public List<BGFutureTask> list(int moduleId, BGFutureTaskType futureTaskType, BGEntityType entityType, int entityId, BGFutureTaskStatus status)
        throws SQLException
    {
        List<Object> params = new ArrayList<>();
        params.add(moduleId);
        params.add(futureTaskType.name());
        params.add(entityType.name());
        params.add(entityId);

        // The status value is added only when the matching " AND task_status=?" clause is
        // appended, which keeps the placeholder and parameter counts equal.
        if (status != null && status != BGFutureTaskStatus.ALL)
        {
            params.add(status.getCode());
        }
        return list("module_id=? AND type=? AND entity_type=? AND entity_id=?" + (status == null || status == BGFutureTaskStatus.ALL ? "" : " AND task_status=?"), "start_time", params.toArray());
    }

    public void cancel(BGFutureTaskType futureTaskType, int id)
        throws SQLException
    {
        updateStatus(futureTaskType, id, BGFutureTaskStatus.CANCEL);
    }

    /**
     * Issues one UPDATE per id. An empty list does nothing, and a null list throws. If one update
     * fails, ids processed before it stay cancelled unless the caller rolls back.
     */
    public void cancel(BGFutureTaskType futureTaskType, List<Integer> ids)
        throws SQLException
    {
        for (int id : ids)
        {
            cancel(futureTaskType, id);
        }
    }

    /**
     * The row count is not checked, so a wrong type or an unknown id changes nothing and raises no
     * error.
     */
    public void updateStatus(BGFutureTaskType futureTaskType, int id, BGFutureTaskStatus status)
        throws SQLException
    {
        Objects.requireNonNull(futureTaskType);
        Objects.requireNonNull(status);

        final String query = "UPDATE " + tableName + " SET task_status=? WHERE type=? AND id=?";
        try (final PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setInt(index++, status.getCode());
            ps.setString(index++, futureTaskType.name());
            ps.setInt(index++, id);

            ps.executeUpdate();
        }
    }

    public void delete(BGFutureTaskType futureTaskType, int id)
        throws SQLException
    {
        delete("type=? AND id=?", futureTaskType.name(), id);
    }

    /**
     * Returns early on an empty list, so no statement is run with an empty IN list. The ids are
     * written into the SQL text, while the type is bound as a parameter.
     */
    public void delete(BGFutureTaskType futureTaskType, List<Integer> ids)
        throws SQLException
    {
        Objects.requireNonNull(ids);
        if (ids.isEmpty())
        {
            return;
        }

        delete("type=? AND id IN ( " + Utils.toString(ids) + " )", futureTaskType.name());
    }

    @Override
    protected BGFutureTask getFromRS(ResultSet rs)
        throws SQLException
    {
        // Stored type and entity names must match enum constant names exactly, or valueOf throws
        // IllegalArgumentException. The status is looked up by its numeric code.
        return BGFutureTask.builder()
            .setId(rs.getInt("id"))
            .setStartTime(TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("start_time")))
            .setModuleId(rs.getInt("module_id"))
            .setType(BGFutureTaskType.valueOf(rs.getString("type")))
            .setStatus(BGFutureTaskStatus.getBGFutureTaskStatusByCode(rs.getInt("task_status")))
            .setEntityType(BGEntityType.valueOf(rs.getString("entity_type")))
            .setEntityId(rs.getInt("entity_id"))
            .setData(rs.getString("data"))
            .setCreateTime(TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("create_time")))
            .setCreateUserId(rs.getInt("create_user_id"))
            .build();
    }

    @Override
    protected void updateImpl(BGFutureTask futureTask)
        throws SQLException
    {
        Objects.requireNonNull(futureTask);

        // An id above zero means the row already exists, while zero or a negative id is treated as
        // a new task.
        boolean update = futureTask.getId() > 0;

        if (!update)
        {
            List<Integer> ids = new ArrayList<>();
            // выключаем старые задачи
            String query = "SELECT id FROM " + tableName
                + " WHERE start_time=? AND module_id=? AND type=? AND entity_type=? AND entity_id=?";

            try (final PreparedStatement ps = con.prepareStatement( query )) 
            {
                int index = 1;
                ps.setTimestamp( index++, TimeUtils.convertLocalDateTimeToTimestamp( futureTask.getStartTime() ) );
                ps.setInt( index++, futureTask.getModuleId() );
                ps.setString( index++, futureTask.getType().name() );
                ps.setString( index++, futureTask.getEntityType().name() );
                ps.setInt( index++, futureTask.getEntityId() );
            
                try ( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        ids.add( rs.getInt( "id" ) );
                    }
                }
            }

            if( !ids.isEmpty() )
            {
                // Every matched id gets status code 3 in one statement, whatever its current
                // status was, before the new row is written.
                query = "UPDATE " + tableName + " SET task_status=3 WHERE id IN ( " + Utils.toString(ids) + " )";
                try (final PreparedStatement ps = con.prepareStatement(query))
                {                
                    ps.executeUpdate();
                }
            }
        }

        // The column order here fixes the setter order below. After the nine setters, index is 10,
        // and that next free position is handed to the inherited executeUpdate.
        String querySet = "start_time=?, module_id=?, type=?, task_status=?, entity_type=?, entity_id=?" +
                ", data=?, create_time=?, create_user_id=?";

        try (final PreparedStatement ps = prepareStatement(futureTask, querySet)) {
            int index = 1;
            ps.setTimestamp( index++, TimeUtils.convertLocalDateTimeToTimestamp( futureTask.getStartTime() ) );
            ps.setInt( index++, futureTask.getModuleId() );
            ps.setString( index++, futureTask.getType().name() );
            ps.setInt( index++, futureTask.getStatus().getCode() );
            ps.setString( index++, futureTask.getEntityType().name() );
            ps.setInt( index++, futureTask.getEntityId() );
            ps.setString( index++, futureTask.getData() );
            ps.setTimestamp( index++, TimeUtils.convertLocalDateTimeToTimestamp( futureTask.getCreateTime() ) );
            ps.setInt( index++, futureTask.getCreateUserId() );

            executeUpdate(futureTask, index, ps);
        }
    }

    public List<BGFutureTask> listForRun()
        throws SQLException
    {
        // The due time is compared against the database clock (NOW()), not the JVM clock.
        return list("start_time < NOW() AND task_status=1", "start_time");
    }

    public void deleteOld(BGFutureTaskType futureTaskType, int days)
        throws SQLException
    {
        // The cutoff is a date, not a time. With days=0, rows of this type whose start_time falls
        // before today's date are deleted.
        delete("type=? AND start_time<?", futureTaskType.name(), TimeUtils.convertLocalDateToSqlDate(LocalDate.now().minusDays(days)));
    }
}
