/*
 * Brings the stored current status of contracts and of their objects into line with the status
 * periods in contract_status for the task's operating date. executeTask runs two passes on one
 * pooled connection, contracts first and then objects. Each pass first copies the status of the
 * period covering the date into rows whose stored status differs. It then resets rows with no
 * covering period to a fallback status, dated the day after their last ended period. Both passes
 * build and drop a session temporary table under the same name, so they must run in sequence, and
 * every change is logged and published as two events.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server.task;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Задача устанавливает текущий статус договора.
 */
public class ContractStatusSetter
    extends TaskBase
{
    /**
     * Shared by both passes. A temporary table lasts as long as the database session, so the
     * object pass can create it only after the contract pass has dropped it in its finally block.
     */
    private final String TEMP_TABLE_NAME = "tmp_contract_status_last";

    @Override
    public String getDescription()
    {
        return defaultDescription + "Задача установки статусов договоров.";
    }

    @Override
    protected boolean initTask()
    {
        return true;
    }

    @Override
    protected void executeTask()
    {
        // The operating time is cut to day precision. The same SQL date bounds the covering-period
        // checks and is the fallback status date when a row has no earlier ended period.
        Calendar date = getOperatingTime();
        Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);

        try (Connection con = setup.getDBConnectionFromPool();
             Connection conSlave = setup.getDBSlaveConnectionFromPool()) {

            // Contracts are done before objects. An exception in the contract pass skips the
            // object pass and is stored in error rather than rethrown.
            setContractStatus(sqlDate, con, conSlave);
            setContractObjectStatus(sqlDate, con, conSlave);
        } catch (Exception ex) {
            logError(ex);
            this.error = ex;
        }
    }

    private void setContractStatus(Date sqlDate, Connection con, Connection conSlave)
        throws SQLException, BGException
    {

        // Contracts with no covering period fall back to the default status from the cache. It is
        // inlined into the second query below as a number.
        int defaultStatus = StatusCache.getInstance().getDefaultStatus();
        String queryContractUpdate = "UPDATE contract SET status=?, status_date=? WHERE id=?";

        // One update statement serves both phases of this pass, with its three parameters reset
        // for each row.
        try (PreparedStatement psSetStatus = con.prepareStatement(queryContractUpdate)) {

            // Selects contract-level periods (object_id 0) that include the operating date, with
            // both ends inclusive and a null end meaning open. Only rows whose contract's stored
            // status differs are returned, so contracts already in step are neither touched nor
            // announced again.
            String query = "SELECT cs.cid AS contractId, cs.status AS statusCode, cs.date1, cs.date2, contract.title " +
                "FROM contract_status AS cs LEFT JOIN contract ON cs.cid=contract.id " +
                "WHERE cs.object_id=0 AND (cs.date1<=? AND (cs.date2 IS NULL OR cs.date2>=?) ) AND cs.status<>contract.status";

            try (PreparedStatement psSelect = con.prepareStatement(query)) {

                psSelect.setDate(1, sqlDate);
                psSelect.setDate(2, sqlDate);

                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        int contractId = rs.getInt("contractId");
                        int statusCode = rs.getInt("statusCode");
                        Date date1 = rs.getDate("date1");

                        String title = rs.getString("title");
                        getLogger().info("Set contract " + title + " status " + statusCode + " from " + TimeUtils.formatDate(date1));

                        psSetStatus.setInt(1, statusCode);
                        // The status date becomes the period's start, not the operating date, so a
                        // period that began earlier keeps its real start.
                        psSetStatus.setDate(2, date1);
                        psSetStatus.setInt(3, contractId);
                        psSetStatus.executeUpdate();

                        ContractStatus status = ContractStatus.builder()
                            .setDateFrom(date1)
                            .setDateTo(rs.getDate("date2"))
                            .setContractId(contractId)
                            .setStatus(statusCode)
                            .build();
                        // Each change is announced twice, as a direct event and a topic event,
                        // both built from the same status with its period bounds.
                        EventProcessor.getInstance().publish(new ContractStatusChangedEvent(status, 0));
                        EventProcessor.getInstance().publish(new ContractStatusChangedTopicEvent(status, 0));
                    }
                }
            }

            // For each contract, takes the latest end date among its contract-level periods that
            // closed before the operating date. Open-ended periods have a null date2 and drop out
            // of the comparison.
            query = "CREATE TEMPORARY TABLE " + TEMP_TABLE_NAME + " AS SELECT DISTINCT cid, MAX(date2) as date2 FROM contract_status " +
                "WHERE object_id=0 AND date2 < ? GROUP BY cid";

            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setDate(1, sqlDate);
                ps.executeUpdate();
            }

            // Finds contracts with no contract-level period covering the date, since the LEFT JOIN
            // leaves cs.id null, whose stored status is not yet the default. The temp join
            // supplies when their last period ended, or null when none ended before the date.
            query = "SELECT contract.id, temp.date2, contract.title FROM contract " +
                "LEFT JOIN contract_status AS cs ON cs.cid = contract.id AND cs.object_id=0 AND cs.date1 <= ? AND (cs.date2 is null or cs.date2 >= ? ) " +
                "LEFT JOIN " + TEMP_TABLE_NAME + " as temp ON contract.id = temp.cid " +
                "WHERE cs.id is null AND contract.status != " + defaultStatus;

            try (PreparedStatement psSelect = con.prepareStatement(query)) {

                psSelect.setDate(1, sqlDate);
                psSelect.setDate(2, sqlDate);

                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        int contractId = rs.getInt("id");
                        java.sql.Date date2 = rs.getDate("temp.date2");
                        // A last period ending on day D yields status date D+1, the first
                        // uncovered day. Without any ended period, the operating date is used.
                        if (date2 != null) {
                            date2 = TimeUtils.convertCalendarToSqlDate(TimeUtils.getNextDay(TimeUtils.convertDateToCalendar(date2)));
                        } else {
                            date2 = sqlDate;
                        }
                        String title = rs.getString("title");
                        getLogger().info("Set contract " + title + " status " + defaultStatus + " from " + TimeUtils.formatDate(date2));

                        psSetStatus.setInt(1, defaultStatus);
                        psSetStatus.setDate(2, date2);
                        psSetStatus.setInt(3, contractId);
                        psSetStatus.executeUpdate();

                        // No end date is set, because the fallback status has no period of its
                        // own.
                        ContractStatus status = ContractStatus.builder()
                            .setDateFrom(date2)
                            .setContractId(contractId)
                            .setStatus(defaultStatus)
                            .build();
                        EventProcessor.getInstance().publish(new ContractStatusChangedEvent(status, 0));
                        EventProcessor.getInstance().publish(new ContractStatusChangedTopicEvent(status, 0));
                    }
                }
            }
        } finally {
            try {
                // Dropped even when a step failed, with errors swallowed, so the name is free for
                // the object pass and for later runs on the same pooled connection.
                ServerUtils.dropExistTable(con, TEMP_TABLE_NAME);
            } catch (Exception ignored) {}
        }
    }

    private void setContractObjectStatus(Date sqlDate, Connection con, Connection conSlave)
        throws SQLException, BGException
    {
        String queryContractUpdate = "UPDATE `object` SET status=?, status_date=? WHERE id=?";

        try (PreparedStatement psSetStatus = con.prepareStatement(queryContractUpdate)) {

            // Same selection as for contracts, but over object-level periods (object_id above 0),
            // compared with the status stored on the object row. The contract id is carried into
            // the event.
            String query = "SELECT cs.cid AS contractId, cs.status AS statusCode, cs.date1, cs.date2, cs.object_id AS objectId, object.title " +
                "FROM contract_status AS cs LEFT JOIN `object` ON cs.object_id=object.id " +
                "WHERE cs.object_id>0 AND (cs.date1<=? AND (cs.date2 IS NULL OR cs.date2>=?) ) AND cs.status<>object.status";

            try (PreparedStatement psSelect = con.prepareStatement(query)) {

                psSelect.setDate(1, sqlDate);
                psSelect.setDate(2, sqlDate);

                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        int contractId = rs.getInt("contractId");
                        int objectId = rs.getInt("objectId");
                        int statusCode = rs.getInt("statusCode");
                        Date date1 = rs.getDate("date1");

                        String title = rs.getString("title");
                        getLogger().info("Set contract object " + title + " status " + statusCode + " from " + TimeUtils.formatDate(date1));

                        psSetStatus.setInt(1, statusCode);
                        psSetStatus.setDate(2, date1);
                        psSetStatus.setInt(3, objectId);
                        // The update is keyed by object id, not contract id.
                        psSetStatus.executeUpdate();

                        ContractStatus status = ContractStatus.builder()
                            .setDateFrom(date1)
                            .setDateTo(rs.getDate("date2"))
                            .setContractId(contractId)
                            .setObjectId(objectId)
                            .setStatus(statusCode)
                            .build();
                        EventProcessor.getInstance().publish(new ContractStatusChangedEvent(status, 0));
                        EventProcessor.getInstance().publish(new ContractStatusChangedTopicEvent(status, 0));
                    }
                }
            }

            // Latest ended period per object instead of per contract. This needs the contract pass
            // to have dropped the table of the same name first.
            query = "CREATE TEMPORARY TABLE " + TEMP_TABLE_NAME + " AS SELECT DISTINCT object_id, MAX(date2) as date2 FROM contract_status " +
                "WHERE object_id>0 AND date2 < ? GROUP BY object_id";

            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setDate(1, sqlDate);
                ps.executeUpdate();
            }

            // Objects fall back to status -1 ("contract status"), not the cache default, so they are
            // checked against -1, and the update below and the published event both carry -1.
            query = "SELECT object.id AS objectId, object.cid AS contractId, temp.date2, object.title AS title FROM `object` " +
                "LEFT JOIN contract_status AS cs ON cs.object_id = object.id AND cs.object_id>0 AND cs.date1 <= ? AND (cs.date2 is null or cs.date2 >= ? ) " +
                "LEFT JOIN " + TEMP_TABLE_NAME + " as temp ON object.id = temp.object_id " +
                "WHERE cs.id is null AND object.status != -1";

            try (PreparedStatement psSelect = con.prepareStatement(query)) {

                psSelect.setDate(1, sqlDate);
                psSelect.setDate(2, sqlDate);

                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        int contractId = rs.getInt("contractId");
                        int objectId = rs.getInt("objectId");
                        // Same fallback date rule as for contracts: the day after the last ended
                        // period, or the operating date.
                        java.sql.Date date2 = rs.getDate("temp.date2");
                        if (date2 != null) {
                            date2 = TimeUtils.convertCalendarToSqlDate(TimeUtils.getNextDay(TimeUtils.convertDateToCalendar(date2)));
                        } else {
                            date2 = sqlDate;
                        }
                        String title = rs.getString("title");
                        getLogger().info("Set contract object " + title + " status -1 from " + TimeUtils.formatDate(date2));

                        psSetStatus.setInt(1, -1);
                        psSetStatus.setDate(2, date2);
                        psSetStatus.setInt(3, objectId);
                        psSetStatus.executeUpdate();

                        ContractStatus status = ContractStatus.builder()
                            .setDateFrom(date2)
                            .setContractId(contractId)
                            .setObjectId(objectId)
                            .setStatus(-1)
                            .build();

                        EventProcessor.getInstance().publish(new ContractStatusChangedEvent(status, 0));
                        EventProcessor.getInstance().publish(new ContractStatusChangedTopicEvent(status, 0));
                    }
                }
            }
        } finally {
            try {
                ServerUtils.dropExistTable(con, TEMP_TABLE_NAME);
            } catch (Exception ignored) {}
        }
    }

}
