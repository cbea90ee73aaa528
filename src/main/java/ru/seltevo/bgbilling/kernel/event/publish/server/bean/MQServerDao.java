/*
 * Maps rows of the publish_event_server table to MQServer beans and saves them, keeping a title
 * and a JSON data text per server. Reading goes through getFromRS. Saving goes through updateImpl,
 * which uses the inherited prepareStatement helper to choose between the new-row and existing-row
 * statements.
 */
package ru.seltevo.bgbilling.kernel.event.publish.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class MQServerDao extends AbstractIdDao<MQServer> {

    public MQServerDao(Connection con) {
        super(con, 0, "publish_event_server");
    }

    /**
     * The page is stored in the result but not passed to the list call, so the result carries the
     * full list that call returns.
     */
    public SearchResult<MQServer> searchMQServerList(Page page) throws SQLException {
        SearchResult<MQServer> searchResult = new SearchResult<>(page);
        searchResult.setList(list("", "title"));
        return searchResult;
    }

    @Override
    protected MQServer getFromRS(ResultSet rs) throws SQLException {
        MQServer mqServer = new MQServer();

        mqServer.setId(rs.getInt("id"));
        mqServer.setTitle(rs.getString("title"));

        String data = rs.getString("data");
        // An absent or empty data column is read as "{}", so callers always receive JSON object
        // text.
        if (data == null || data.isEmpty()) {
            data = "{}";
        }
        mqServer.setData(data);

        return mqServer;
    }

    @Override
    protected void updateImpl(MQServer mqServer) throws SQLException {
        String querySet = "title=?, data=?";

        try (PreparedStatement ps = prepareStatement(mqServer, querySet)) {
            int index = 1;
            ps.setString(index++, mqServer.getTitle());
            ps.setString(index++, mqServer.toJson().toString());
            // The title and data take placeholders 1 and 2, so index 3 is handed on as the next
            // free position.
            executeUpdate(mqServer, index, ps);
        }
    }
}
