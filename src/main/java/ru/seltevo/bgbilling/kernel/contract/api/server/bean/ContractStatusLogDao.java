/*
 * Records and reads the history of contract statuses in contract_status_log. updateImpl inserts a
 * new row on every call, so entries are appended rather than edited. getLogList and
 * searchContractStatusLog read one contract's entries for one object id, newest first, either all
 * at once or one page at a time.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.model.SearchResult;

public class ContractStatusLogDao
    extends AbstractIdDao<ContractStatusLog>
{
    public ContractStatusLogDao(Connection con)
    {
        super(con, 0, "contract_status_log");
    }

    @Override
    protected ContractStatusLog getFromRS(ResultSet rs) throws SQLException
    {
        return ContractStatusLog.builder()
            .setId(rs.getInt("id"))
            .setDate(rs.getTimestamp("date"))
            .setUserId(rs.getInt("uid"))
            .setContractId(rs.getInt("cid"))
            .setObjectId(rs.getInt("object_id"))
            .setStatus(rs.getInt("status"))
            .setDate1(rs.getDate("date1"))
            .setDate2(rs.getDate("date2"))
            .setComment(rs.getString("comment"))
            .build();
    }

    @Override
    protected void updateImpl(ContractStatusLog contractStatusLog) throws SQLException
    {
        // The statement is an INSERT whatever the bean's id, so each call adds a row, and the
        // generated id is not copied back into the bean.
        String query = "INSERT INTO "+tableName+" SET date=?, status=?, comment=?, uid=?, date1=?, date2=?, cid=?, object_id=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(contractStatusLog.getDate()));
            ps.setInt(index++, contractStatusLog.getStatus());
            ps.setString(index++, contractStatusLog.getComment());
            ps.setInt(index++, contractStatusLog.getUserId());
            // date1 and date2 are stored as plain dates, while date keeps its time of day as a
            // timestamp.
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contractStatusLog.getDate1()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contractStatusLog.getDate2()));
            ps.setInt(index++, contractStatusLog.getContractId());
            ps.setInt(index++, contractStatusLog.getObjectId());

            ps.executeUpdate();
        }
    }

    /**
     * Uses object id 0, so only rows stored with object_id=0 are returned.
     */
    public List<ContractStatusLog> getLogList(int contractId) throws SQLException
    {
        return getLogList(contractId, 0);
    }

    public List<ContractStatusLog> getLogList(int contractId, int objectId) throws SQLException
    {
        return list("cid=? AND object_id=?", "date desc", contractId, objectId);
    }

    public void searchContractStatusLog(SearchResult<ContractStatusLog> searchResult, int contractId, int objectId) throws SQLException
    {
        // The base class returns the page's rows together with an updated page. Both are copied
        // into the caller's searchResult, replacing its list.
        Result<ContractStatusLog> result = list(searchResult.getPage(), "cid=? AND object_id=?", "date desc", contractId, objectId);
        searchResult.setList(result.getList());
        searchResult.setPage(result.getPage());
    }
}
