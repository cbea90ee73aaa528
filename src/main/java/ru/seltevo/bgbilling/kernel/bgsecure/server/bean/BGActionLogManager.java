/*
 * Stores entries of the server_current_actions table: getFromRS maps a row to an ActionLogEntry,
 * and updateImpl inserts a new entry, filling in the user's name and reading back the generated
 * id. Existing entries are never rewritten.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionLogEntry;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;

public class BGActionLogManager
    extends AbstractIdDao<ActionLogEntry>
{
    private static final String TABLE = "server_current_actions";

    public BGActionLogManager(Connection con)
    {
        super(con, 0, TABLE);
    }

    /**
     * Reports only whether the table exists on this connection, via ServerUtils.tableExists.
     */
    public boolean isConnectionActive()
    {
        return ServerUtils.tableExists(con, TABLE);
    }

    @Override
    protected ActionLogEntry getFromRS(ResultSet rs) throws SQLException
    {
        // u_name and dtime are written on insert but not read back into the entry here.
        return ActionLogEntry.builder()
                .setId(rs.getInt("id"))
                .setAction(rs.getString("action"))
                .setQuery(rs.getString("query"))
                .setUserId(rs.getInt("uid"))
                .setModuleId(rs.getInt("mid"))
                .setModuleTitle(rs.getString("m_title"))
                .build();
    }

    @Override
    protected void updateImpl(ActionLogEntry actionLogEntry) throws SQLException
    {
        Objects.requireNonNull(actionLogEntry);
        // A positive id marks an entry already stored, so it is left untouched; only ids of 0 or
        // below are inserted.
        if (actionLogEntry.getId() > 0)
        {
            return;
        }

        final String query = "INSERT INTO " + tableName + " SET action=?, query=?, "
                + "uid=?, u_name=?, mid=?, m_title=?, dtime=?";

        // RETURN_GENERATED_KEYS is what lets ServerUtils.lastInsertId read the new row's key from
        // this statement.
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            int index = 1;

            ps.setString(index++, actionLogEntry.getAction());
            ps.setString(index++, actionLogEntry.getQuery());
            ps.setInt(index++,actionLogEntry.getUserId());
            // The name is looked up in UserMap at write time and stored alongside the uid.
            ps.setString(index++,UserMap.getUser(actionLogEntry.getUserId()).getName());
            ps.setInt(index++, actionLogEntry.getModuleId());
            ps.setString(index++, actionLogEntry.getModuleTitle());
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(actionLogEntry.getDatetime()));

            ps.executeUpdate();
            // Storing the generated key makes a second call with the same entry return early at
            // the id check.
            actionLogEntry.setId(ServerUtils.lastInsertId(ps));
        }
    }
}
