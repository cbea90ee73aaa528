/*
 * Persists request recordings in bgs_request_record. Each row holds a start time, an optional stop
 * time, a user, a title, a total action count, and the set of recorded actions stored as a JSON
 * array string. getFromRS and updateImpl convert between a row and a RequestRecordLog, and two
 * private helpers turn the action set into JSON and back. searchRequestRecordLogList fills a
 * SearchResult with every row, ordered by id.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.SearchResult;

public class RequestRecordLogDao
    extends AbstractIdDao<RequestRecordLog>
{
    public RequestRecordLogDao(Connection con)
    {
        super(con, 0, "bgs_request_record");
    }

    @Override
    protected RequestRecordLog getFromRS(ResultSet rs)
        throws SQLException
    {
        RequestRecordLog log = new RequestRecordLog();
        log.setStartRecordingTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("start_record_time")));
        Timestamp stopTime = rs.getTimestamp("stop_record_time");
        // A null stop_record_time stays null rather than being passed to the converter.
        log.setEndRecordingTime(stopTime != null ? TimeUtils.convertTimestampToDate(stopTime) : null);
        log.setUserId(rs.getInt("user_id"));
        log.setId(rs.getInt("id"));
        log.setTitle(rs.getString("title"));
        log.setAllActionsCount(rs.getInt("all_actions_count"));
        log.setActions(actionsFromJsonArray(rs.getString("actions")));

        return log;
    }

    @Override
    protected void updateImpl(RequestRecordLog requestRecordLog)
        throws SQLException
    {
        // Six placeholders in this order; index ends at 7 and is passed to executeUpdate.
        String querySet = "start_record_time=?, stop_record_time=?, all_actions_count=?, actions=?, title=?, user_id=?";

        try (PreparedStatement ps = prepareStatement(requestRecordLog, querySet))
        {
            int index = 1;
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(requestRecordLog.getStartRecordingTime()));
            ps.setTimestamp(index++, requestRecordLog.getEndRecordingTime() != null 
                ? TimeUtils.convertDateToTimestamp(requestRecordLog.getEndRecordingTime()) : null);
            ps.setInt(index++, requestRecordLog.getAllActionsCount());
            ps.setString(index++, actionsToJsonArray(requestRecordLog.getActions()));
            ps.setString(index++, requestRecordLog.getTitle());
            ps.setInt(index++, requestRecordLog.getUserId());

            executeUpdate(requestRecordLog, index, ps);
        }
    }

    private String actionsToJsonArray(Set<RecordAction> actions)
    {
        if (Utils.isEmptyCollection(actions))
        {
            // A null or empty set is stored as an empty string, not "[]". actionsFromJsonArray
            // reads a blank value back as an empty set, so the round trip still holds.
            return "";
        }

        JSONArray arr = new JSONArray();
        // The order of the JSON array follows the set's iteration order.
        for (RecordAction action : actions)
        {
            JSONObject json = new JSONObject();
            json.put("moduleId", action.getModuleId());
            json.put("operation", action.getOperation());
            json.put("description", action.getDescription());
            json.put("service", action.getService());
            json.put("actionId", action.getActionId());

            arr.put(json);
        }

        return arr.toString();
    }

    private Set<RecordAction> actionsFromJsonArray(String jsonArray)
    {
        if (Utils.isBlankString(jsonArray))
        {
            return new HashSet<>();
        }

        Set<RecordAction> result = new HashSet<>();

        JSONArray arr = new JSONArray(jsonArray);
        for (int i = 0; i < arr.length(); i++)
        {
            JSONObject json = arr.getJSONObject(i);

            RecordAction action = new RecordAction();
            // optString gives "" for a missing key, so a stored object that lacks a field yields
            // an empty string rather than null.
            action.setOperation(json.optString("operation"));
            action.setService(json.optString("service"));
            action.setModuleId(json.optString("moduleId"));
            action.setDescription(json.optString("description"));
            action.setActionId(json.optString("actionId"));
            result.add(action);
        }

        return result;
    }

    public void searchRequestRecordLogList(SearchResult<RequestRecordLog> searchResult)
        throws SQLException
    {
        Objects.requireNonNull(searchResult);
        // Adds to the list already inside searchResult instead of replacing it. Every row is read
        // with no filter or paging, ordered by id. A null argument fails at once in
        // requireNonNull.
        searchResult.getList().addAll(list(null, "id"));
    }
}
