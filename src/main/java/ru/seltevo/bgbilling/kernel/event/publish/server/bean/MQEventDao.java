/*
 * Maps rows of the publish_event table to MQEvent beans and writes them back, keeping each event's
 * title and its JSON data text. The inherited listing and lookup code calls getFromRS once per
 * row. updateImpl binds the two columns and leaves the id handling and execution to inherited
 * helpers.
 */
package ru.seltevo.bgbilling.kernel.event.publish.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class MQEventDao extends AbstractIdDao<MQEvent> {

    public MQEventDao(Connection con) {
        super(con, 0, "publish_event");
    }

    /**
     * The page only goes into the result object. The list call gets no paging values, so the
     * result holds every row that call returns, not one page of them.
     */
    public SearchResult<MQEvent> searchMQEventList(Page page) throws SQLException {
        SearchResult<MQEvent> searchResult = new SearchResult<>(page);
        searchResult.setList(list("", "title"));
        return searchResult;
    }

    @Override
    protected MQEvent getFromRS(ResultSet rs) throws SQLException {
        MQEvent mqEvent = new MQEvent();

        mqEvent.setId(rs.getInt("id"));
        mqEvent.setTitle(rs.getString("title"));

        String data = rs.getString("data");
        // Null or empty stored data becomes "{}", so the bean always gets an empty JSON object
        // text instead of nothing.
        if (data == null || data.isEmpty()) {
            data = "{}";
        }
        mqEvent.setData(data);

        return mqEvent;
    }

    @Override
    protected void updateImpl(MQEvent mqEvent) throws SQLException {
        Objects.requireNonNull(mqEvent);

        // An id above zero marks an existing row. Zero or below tells the inherited helpers to
        // build the new-row form of the statement.
        boolean update = mqEvent.getId() > 0;

        String query = sqlCommandAndTable(update) //
                + " SET title=?, data=?" //
                + sqlWhereId(update);

        // Generated keys are requested so a newly inserted row's id can be read back during
        // executeUpdate.
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setString(index++, mqEvent.getTitle());
            ps.setString(index++, mqEvent.toJson().toString());
            // index is now 3, the next free placeholder position after title and data.
            executeUpdate(mqEvent, index, ps);
        }
    }
}
