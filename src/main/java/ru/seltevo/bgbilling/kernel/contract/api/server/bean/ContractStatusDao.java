/*
 * Reads and writes contract status periods in the contract_status table, where each row gives a
 * status code for a contract (object_id 0) or for one of its objects over a date1..date2 span, a
 * null date2 meaning open-ended. Read methods return the status on a date, rows overlapping a date
 * or a period, or clipped periods for accounting. changeStatus is the main write path: it
 * schedules future tasks through addFutureStatusTask, then trims, splits or deletes overlapping
 * rows through doByPeriod, updateStatus and deleteStatus, inserts the new row, copies a status
 * valid today into the contract or object table, writes a log entry and repeats for sub-contracts.
 * Each row change made by updateStatus or deleteStatus publishes a ContractStatusModifiedEvent,
 * after commit when a server context was present at construction, otherwise at once.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import seltevo.billing.server.util.Config;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectStatusChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractSetStatusLogicEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangingEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusModifiedEvent;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Работа с БД со статусами договоров.
 *
 */
public class ContractStatusDao
    extends AbstractIdDao<ContractStatus>
{

    /**
     * Server context of the constructing thread, or null when the thread context is not a
     * ServerContext; updateStatus and deleteStatus use it to choose between publishing after
     * commit and publishing at once.
     */
    private final ServerContext context;
    /**
     * Event processor singleton, used only when no server context is available.
     */
    private final EventProcessor ep;

    /**
     * Module id 0 and the table name are passed to the base DAO, so tableName in every query below
     * is contract_status.
     */
    public ContractStatusDao(Connection con)
    {
        super(con, 0, "contract_status");

        ThreadContext context = ThreadContext.get();
        // The thread context is captured once here, so the publishing mode stays fixed for the
        // life of this DAO, whatever thread later calls it.
        if (context instanceof ServerContext)
        {
            this.context = (ServerContext) context;
        }
        else
        {
            this.context = null;
        }

        this.ep = EventProcessor.getInstance();
    }

    /**
     * Построить объект статуса на основании ResultSet
     */
    @Override
    protected ContractStatus getFromRS(final ResultSet rs) throws SQLException
    {
        // Maps one row to a status by column name; date1 and date2 map to dateFrom and dateTo, and
        // a SQL NULL in date2 yields a null dateTo, that is, an open period.
        return ContractStatus.builder()
            .setId(rs.getInt("id"))
            .setContractId(rs.getInt("cid"))
            .setObjectId(rs.getInt("object_id"))
            .setDateFrom(rs.getDate("date1"))
            .setDateTo(rs.getDate("date2"))
            .setStatus(rs.getInt("status"))
            .setComment(rs.getString("comment"))
            .build();
    }

    /**
     * Base-class save: inserts when the id is 0 or negative and updates otherwise; unlike
     * updateStatus it publishes no event.
     */
    @Override
    protected void updateImpl(ContractStatus status) throws SQLException
    {
        Objects.requireNonNull(status);

        // A positive id marks an existing row; a fresh status built without an id goes to the
        // insert branch.
        boolean update = status.getId() > 0;

        // Both branches share the SET list, which uses MySQL's INSERT ... SET form; cid and
        // object_id are written only on insert, so an update can never move a row to another
        // contract or object.
        String query = (update ? "UPDATE " : "INSERT INTO ")
            + tableName
            + " SET date1=?, date2=?, status=?, comment=?"
            + (update ? " WHERE id=?" : ", cid=?, object_id=?");

        // Generated keys are requested in both branches but read only after an insert.
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            int index = 1;
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(status.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(status.getDateTo()));
            ps.setInt(index++, status.getStatus());
            ps.setString(index++, status.getComment());

            if (update)
            {
                ps.setInt(index++, status.getId());
            }
            else
            {
                ps.setInt(index++, status.getContractId());
                ps.setInt(index++, status.getObjectId());
            }

            ps.executeUpdate();

            if (!update)
            {
                // Stores the generated key on the passed object, so after an insert the caller's
                // status carries its new row id.
                status.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    /**
     * Получить статус "на дату".
     */
    public ContractStatus getStatus(int contractId, LocalDate date) throws SQLException
    {
        // Object id 0 restricts the lookup to contract-level rows.
        return getStatus(contractId, 0, date);
    }

    /**
     * Получить статус "на дату".
     */
    public ContractStatus getStatus(int contractId, int objectId, LocalDate date) throws SQLException
    {
        // Stays null when no row covers the date.
        ContractStatus result = null;

        // Selects rows valid on the date (date1 <= date <= date2, or no date2), for the contract
        // itself and, when objectId is positive, also for that object, so an object falls back to
        // the contract status.
        String query = "SELECT * FROM " + tableName + " WHERE cid=?"
            + " AND (object_id=0 " + ((objectId > 0) ? " OR object_id=?" : "") + ")"
            + " AND date1<=?"
            + " AND (date2 IS NULL OR date2>=?)";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            Date sqlDate = TimeUtils.convertLocalDateToSqlDate(date);
            int index = 1;

            ps.setInt(index++, contractId);

            if (objectId > 0)
            {
                ps.setInt(index++, objectId);
            }

            // The same date is bound twice, once for the date1 bound and once for the date2 bound.
            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);

            try (ResultSet rs = ps.executeQuery())
            {
                ContractStatus contractStatus = null;
                ContractStatus objectStatus = null;

                // If several rows of one kind match, the last one returned by the query is kept
                // for that kind.
                while (rs.next())
                {
                    ContractStatus status = getFromRS(rs);

                    // Rows are sorted by object id: a positive id means the row belongs to the
                    // object, 0 means it belongs to the contract.
                    if (status.getObjectId() > 0)
                    {
                        objectStatus = status;
                    }
                    else
                    {
                        contractStatus = status;
                    }
                }

                // An object row wins over a contract row; for example, a contract row with status
                // 0 and an object row with status 3 both valid on the date give status 3.
                result = objectStatus != null ? objectStatus : contractStatus;
            }
        }

        return result;
    }

    /**
     * Получить "на дату" список статусов.
     */
    public List<ContractStatus> getStatusList(int contractId, java.util.Date date) throws BGException
    {
        // Object id 0 restricts the list to contract-level rows.
        return getStatusList(contractId, 0, date);
    }

    /**
     * Получить "на дату" список статусов.
     */
    public List<ContractStatus> getStatusList(int contractId, int objectId, java.util.Date date) throws BGException
    {
        List<ContractStatus> result = new ArrayList<>();

        // Returns every row of exactly this contract/object pair that has not ended before the
        // date, including rows that start later, sorted by start date; unlike getStatus it adds no
        // contract-level fallback.
        String query = "SELECT * FROM " + tableName
            + " WHERE cid=? AND object_id=?"
            + " AND (date2 IS NULL OR ?<=date2)"
            + " ORDER BY date1";
        try
        {
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                ps.setInt(index++, contractId);
                ps.setInt(index++, objectId);
                // The date bounds only date2, so a row covering days 20..null is returned for day
                // 10 as well.
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(date));
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        result.add(getFromRS(rs));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, SQL or conversion, is wrapped in BGException.
            throw new BGException(ex);
        }

        return result;
    }

    /**
     * получить действующие статусы на дату для договоров
     */
    public Map<Integer, List<ContractStatus>> getContractStatusListMap(java.util.Date date) throws SQLException
    {
        // Groups all contract-level rows not yet ended on the date by contract id, each list
        // sorted by date1.
        Map<Integer, List<ContractStatus>> result = new HashMap<>();

        String query = "SELECT * FROM " + tableName
            + " WHERE object_id=0"
            + " AND (date2 IS NULL OR ?<=date2)"
            + " ORDER BY cid, date1";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(date));
            try (ResultSet rs = ps.executeQuery())
            {
                // Grouping relies on ORDER BY cid: a new list starts only when the contract id
                // changes from the previous row, so rows of one contract always arrive together.
                int curContractId = 0;
                List<ContractStatus> list = new ArrayList<>();
                while (rs.next())
                {
                    ContractStatus contractStatus = getFromRS(rs);
                    // curContractId starts at 0, so the first row with a nonzero cid always opens
                    // a new list that is stored in the map.
                    if (curContractId != contractStatus.getContractId())
                    {
                        // Assigns the current id and the fresh list in one step and puts them in
                        // the map at once, so rows added afterwards go into the stored list.
                        result.put(curContractId = contractStatus.getContractId(), list = new ArrayList<>());
                    }

                    list.add(contractStatus);
                }
            }
        }

        return result;
    }

    /**
     * получить все статусы для заказанного договора.
     */
    public List<ContractStatus> getStatusList(int contractId) throws SQLException
    {
        // All contract-level rows of the contract, unbounded by date, oldest start first.
        return list("cid=? AND object_id=0", "date1", contractId);
    }

    /**
     * получить все статусы для заказанного объекта договора.
     */
    public List<ContractStatus> getStatusList(int contractId, int objectId) throws SQLException
    {
        // The placeholder count must match the argument array: one value when objectId is 0, two
        // when it is positive, so the object's own rows are returned together with the
        // contract-level rows.
        return list("cid=? AND (object_id=0 " + ((objectId > 0) ? " OR object_id=?" : "") + ")", "date1",
            objectId > 0 ? new Object[] {contractId, objectId} : new Object[] {contractId});
    }

    /**
     * получить все статусы для заказанного объекта договора.
     */
    public void searchContractStatus(SearchResult<ContractStatus> searchResult, int contractId, int objectId)
        throws SQLException
    {
        // Only rows of exactly this object id, newest start first, paged by the page carried in
        // searchResult; the list and the updated page are copied back into it.
        Result<ContractStatus> result = list(searchResult.getPage(),
            "cid=? AND object_id=?", "date1 desc", contractId, objectId);
        searchResult.setList(result.getList());
        searchResult.setPage(result.getPage());
    }


    /**
     * Получает список статусов для организации или указанного объекта организации в соответствии с периодом.
     * @param contractId ИД организации
     * @param date дата
     * @return список статусов для организации или указанного объекта договора
     * @throws SQLException
     */
    public List<ContractStatus> list(final int contractId, final LocalDate date) throws SQLException
    {
        // Object id 0 makes this the contract-level list only.
        return list(contractId, 0, date);
    }


    /**
     * Получает список статусов для организации или указанного объекта организации в соответствии с периодом.
     * @param contractId организация
     * @param objectId объект организации
     * @param date дата
     * @return список статусов для организации или указанного объекта договора
     * @throws SQLException
     */
    public List<ContractStatus> list(final int contractId, final int objectId, final LocalDate date) throws SQLException
    {
        List<ContractStatus> result = new ArrayList<>();
        // A null date drops the date filter entirely and returns the full history.
        boolean useDate = date != null;
        // Like getStatusList(int, int), contract-level rows are always included and the object's
        // rows only for a positive objectId; the date filter keeps rows whose date2 is empty or
        // not before the date.
        String query= "SELECT * FROM " + tableName + " WHERE cid=? AND ( object_id=0 " + ((objectId > 0) ? " OR object_id=?" : "") + " ) "
                + ((useDate) ? " AND (date2 IS NULL OR ?<=date2)" : "") + " ORDER BY date1";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setInt(index++, contractId);
            if (objectId > 0)
            {
                ps.setInt(index++, objectId);
            }
            if (useDate)
            {
                ps.setDate(index++, TimeUtils.convertLocalDateToSqlDate(date));
            }
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(getFromRS(rs));
                }
            }
        }
        return  result;
    }

    /**
     * получить все статусы для заказанного договора после указанной даты.
     */
    public List<ContractStatus> getStatusListAfterDate(int contractId, Calendar date) throws SQLException
    {
        List<ContractStatus> result = new ArrayList<>();

        // Strictly later starts only: a row starting exactly on the given date is excluded.
        String query = "SELECT * FROM " + tableName + " WHERE cid=? AND object_id=0 AND date1>? ORDER BY date1";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);
            // Only the calendar's date is bound; the SQL DATE column drops any time of day.
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(getFromRS(rs));
                }
            }
        }

        return result;
    }

    /**
     * установка статуса в договоре
     */
    public void setContractStatus(ContractStatus status) throws SQLException
    {
        // Copies the current status code and its start date into the contract row itself, so the
        // contract table holds the status that is in force now.
        String query = "UPDATE contract SET status=?, status_date=? WHERE id=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, status.getStatus());
            // The status date recorded is the period start, not the day of the call.
            ps.setDate(2, TimeUtils.convertDateToSqlDate(status.getDateFrom()));
            ps.setInt(3, status.getContractId());
            ps.executeUpdate();
        }
    }

    /**
     * установка статуса в объекте
     */
    public void setContractObjectStatus(ContractStatus status) throws SQLException
    {
        // The object counterpart of setContractStatus, keyed by the status's object id rather than
        // its contract id.
        String query = "UPDATE `object` SET status=?, status_date=? WHERE id=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, status.getStatus());
            ps.setDate(2, TimeUtils.convertDateToSqlDate(status.getDateFrom()));
            ps.setInt(3, status.getObjectId());
            ps.executeUpdate();
        }
    }

    /**
     * Проверка статуса. Если дата начала статуса не указана, или она позже даты конца статуса, то такой статус будет
     * иметь отрицательный интервал действия.
     *
     * @param status проверяемый статус
     * @return пройдена ли проверка.
     */
    public static boolean isStatusPeriodValid(ContractStatus status)
    {
        // Valid means there is a start date and either no end date or an end not before the start;
        // for example, days 10..10 is a one-day period and passes, while days 10..9 fails.
        return status.getDateFrom() != null && (status.getDateTo() == null
                || TimeUtils.dateBeforeOrEq(status.getDateFrom(), status.getDateTo()));
    }


    /**
     * Изменить периоды, назначить статус новой дате. Вставить статус если он отсутствует.
     */
    public void changeStatus(ContractStatus newStatus, Integer userId) throws Exception
    {
        // Event processing is on by default.
        changeStatus(newStatus, userId, true);
    }

    /**
     * Изменить периоды, назначить статус новой дате. Вставить статус если он отсутствует.
     */
    public void changeStatus(ContractStatus newStatus, Integer userId, boolean processEvent) throws Exception
    {
        Objects.requireNonNull(newStatus);

        // All decisions below compare against today's date, taken once here.
        LocalDate now = LocalDate.now();

        LocalDate statusFrom = TimeUtils.convertDateToLocalDate(newStatus.getDateFrom());
        LocalDate statusTo = TimeUtils.convertDateToLocalDate(newStatus.getDateTo());

        //  если конечная дата меньше текущей, то задача на изменение статуса не создается
        if (statusTo == null || !statusTo.isBefore(now))
        {
            // Tasks are scheduled unless the whole period ended before today; a null user id is
            // recorded as 0 in the task.
            addFutureStatusTask(newStatus, userId != null ? userId : 0);
        }

        //  если начальная дата наступила или не задана и конечная дата не наступила или не задана,
        //  то статус сразу используется без конечной даты
        if ((statusFrom == null || !statusFrom.isAfter(now)) && (statusTo == null || statusTo.isAfter(now)))
        {
            // A period that already covers today is stored open-ended; for example, with today as
            // day 10 and a request for days 5..20, the row becomes 5..null, and the restore on day
            // 21 is left to the task that addFutureStatusTask just scheduled.
            newStatus.setDateTo(null);
        }

        //  если начальная дата больше текущей даты, то задача или установлена или закрыта выше
        if (statusFrom != null && statusFrom.isAfter(now))
        {
            // A period starting after today is only scheduled, and nothing is written to the
            // status table now.
            return;
        }

        if (userId == null)
        {
            userId = 0;
        }

        // When this setup flag is on, each overlapping row is first offered to event handlers,
        // which can take over its handling.
        boolean useEventSetStatusLogic = Setup.getSetup().getBoolean("use.event.set.status.logic", false);

        /**
         * Статус на входе
         */
        ContractStatus originalStatus = newStatus.clone();

        // Work goes on a second copy so that originalStatus keeps the values as requested, with
        // the end date already nulled by the step above, for the log and for sub-contracts.
        newStatus = newStatus.clone();

        Contract contract;
        try (ContractDao contractDao = new ContractDao(con, 0))
        {
            // Nothing is changed when the contract does not exist; the contract is also needed
            // later to check whether it is a super contract.
            if ((contract = contractDao.get(originalStatus.getContractId())) == null)
            {
                return;
            }
        }

        /**
         * день до даты dateFrom (используется для подвинутия правых границ периодов статусов к dateFrom)
         */
        Calendar prevDay = new GregorianCalendar();
        // Day before the new start, used as the new end of rows that overlap the new period from
        // the left; for a start on day 10 it is day 9.
        prevDay.setTime(originalStatus.getDateFrom());
        prevDay.add(Calendar.DAY_OF_MONTH, -1);

        /**
         * день после даты dateTo (используется для подвинутия левых границ периодов статусов к dateTo)
         */
        Calendar nextDay = null;

        // Only a bounded new period has a next day; the split and shift branches below run only
        // when newStatus has an end date, so they never use a null nextDay.
        if (originalStatus.getDateTo() != null)
        {
            nextDay = new GregorianCalendar();
            nextDay.setTime(originalStatus.getDateTo());
            nextDay.add(Calendar.DAY_OF_YEAR, +1);
        }

        List<ContractStatus> statusList = new ArrayList<>();

        ContractStatusDao contractStatusDao = new ContractStatusDao(con);

        // Candidates are rows of this exact contract/object pair that have not ended before the
        // new start, ordered by start date.
        statusList.addAll(contractStatusDao.getStatusList(originalStatus.getContractId(), originalStatus.getObjectId(),
            originalStatus.getDateFrom()));

        // Each existing row is handled by the first matching rule: outside the new period, fully
        // covered, containing it, starting inside it, or ending inside or after its start.
        for (ContractStatus status : statusList)
        {
            // если после предыдущей итерации период нового статуса стал неприемлимым, то выходим из цикла
            if (!isStatusPeriodValid(newStatus))
            {
                // Stops processing as soon as the new period no longer has a valid start and end.
                break;
            }

            if (useEventSetStatusLogic)
            {
                ContractSetStatusLogicEvent contractSetStatusLogicEvent = new ContractSetStatusLogicEvent(userId, status,
                newStatus, originalStatus);
                // A handler that marks the event processed has dealt with this row, so the
                // built-in rules below are skipped for it.
                contractSetStatusLogicEvent = EventProcessor.getInstance().request(contractSetStatusLogicEvent);
                if (contractSetStatusLogicEvent.isProcessed())
                {
                    continue;
                }
            }

            //  если статус за границами нового статуса, то он игнорируется
            if ((newStatus.getDateFrom() != null && (status.getDateTo() != null)
                    && !TimeUtils.dateBeforeOrEq(newStatus.getDateFrom(), status.getDateTo()))
                || (newStatus.getDateTo() != null && (status.getDateFrom() != null)
                    && !TimeUtils.dateBeforeOrEq(status.getDateFrom(), newStatus.getDateTo())))
            {
                // The row ends before the new start or starts after the new end, so it does not
                // overlap and is left as is.
                continue;
            }

            //  если статус полностью перекрыт периодом нового статуса, удаляем его
            if (TimeUtils.dateBeforeOrEq(newStatus.getDateFrom(), status.getDateFrom())
                && (newStatus.getDateTo() == null
                    || (status.getDateTo() != null)
                        && TimeUtils.dateBeforeOrEq(status.getDateTo(), newStatus.getDateTo())))
            {
                // The row lies entirely within the new period, for example a row of days 12..15
                // inside a new period of 10..20, so it is deleted.
                deleteStatus(status, userId);
                continue;
            }

            //Если дата действия нового статуса попадает в период действия старого, то осуществляем раздвоение статуса
            if (newStatus.getDateTo() != null && TimeUtils.periodInRange(newStatus.getDateFrom(), newStatus.getDateTo(),
                status.getDateFrom(), status.getDateTo()))
            {
                // The new period lies inside this row: for a row 1..null and a new period 10..20,
                // a copy with id 0 is inserted as 21..null and the original row is cut to 1..9.
                ContractStatus nextStatus = status.clone();
                nextStatus.setId(0);
                // Resetting the id makes updateStatus insert the copy as a new row instead of
                // overwriting the original.
                nextStatus.setDateFrom(nextDay.getTime());

                if (isStatusPeriodValid(nextStatus))
                    updateStatus(nextStatus, userId);

                // The original row keeps its id and ends the day before the new start; doByPeriod
                // deletes it if that leaves no valid period, as for a row that also starts on the
                // new start day.
                status.setDateTo(prevDay.getTime());
                doByPeriod(status, userId);

                continue;
            }

            //  если начальная дата статуса попадает в период нового статуса, то
            //  начальная дата статуса становится равной конечной дате нового статуса плюс 1 день
            if (newStatus.getDateTo() != null && TimeUtils.dateInRange(status.getDateFrom(), newStatus.getDateFrom(),
                    newStatus.getDateTo()))
            {
                // A row starting inside the new period is pushed to start the day after the new
                // end; for a row 15..30 and a new period 10..20 it becomes 21..30.
                status.setDateFrom(nextDay.getTime());
                doByPeriod(status, userId);
                continue;
            }

            //  если конечная дата статуса не задана или попадает в период нового статуса, то
            //  конечная дата статуса становится равной начальной дате нового статуса минус 1 день
            if (status.getDateTo() == null || TimeUtils.dateInRange(status.getDateTo(), newStatus.getDateFrom(),
                newStatus.getDateTo()))
            {
                // A row open-ended or ending inside the new period is cut to end the day before
                // the new start; for a row 1..12 and a new period 10..20 it becomes 1..9.
                status.setDateTo(prevDay.getTime());
                doByPeriod(status, userId);
                continue;
            }
        }

        // A fresh object without an id, so updateStatus below inserts it as a new row rather than
        // updating any existing one.
        ContractStatus statusEvent = ContractStatus.builder()
            .setContractId(newStatus.getContractId())
            .setObjectId(newStatus.getObjectId())
            .setDateFrom(newStatus.getDateFrom())
            .setDateTo(newStatus.getDateTo())
            .setStatus(newStatus.getStatus())
            .setComment(newStatus.getComment())
            .build();

        if (processEvent)
        {
            // Listeners see the new row and the request as given, after neighbouring rows were
            // adjusted and before the new row is saved.
            EventProcessor.getInstance().request(new ContractStatusChangingEvent(userId, statusEvent, originalStatus));
        }

        // если после предыдущей итерации период нового статуса стал неприемлимым, то не добавляем его
        if (isStatusPeriodValid(statusEvent)
            // статус -1 для объекта не сохраняется
            && !(statusEvent.getObjectId() > 0 && statusEvent.getStatus() == -1))
        {
            // The new row is saved only with a valid period, and an object row with status -1 is
            // never saved.
            updateStatus(statusEvent, userId);
        }

        // Если новый статус действует на данный момент (а именно сегодня), то меняем основной статус договора/объекта
        java.util.Date date = new java.util.Date();

        // Only a period covering the current moment changes the status copied into the contract or
        // object table; a past or future period leaves it alone.
        if (TimeUtils.dateBeforeOrEq(statusEvent.getDateFrom(), date)
            && (statusEvent.getDateTo() == null || TimeUtils.dateBeforeOrEq(date, statusEvent.getDateTo())))
        {
            // Object id 0 means a contract-level status; otherwise the object row is updated and
            // the object-specific events are used.
            if (statusEvent.getObjectId() == 0)
            {
                contractStatusDao.setContractStatus(statusEvent);

                if (processEvent)
                {
                    EventProcessor.getInstance().publishAfterCommit(new ContractStatusChangedEvent(statusEvent, userId));
                    EventProcessor.getInstance()
                        .publishAfterCommit(new ContractStatusChangedTopicEvent(statusEvent, userId));
                }
            }
            else
            {
                contractStatusDao.setContractObjectStatus(statusEvent);

                if (processEvent)
                {
                    EventProcessor.getInstance()
                        .publishAfterCommit(new ContractObjectStatusChangedEvent(statusEvent, userId));
                    EventProcessor.getInstance()
                        .publishAfterCommit(new ContractObjectStatusChangedTopicEvent(statusEvent, userId));
                }
            }
        }

        // The log records the request as given, with the original comment.
        ContractStatusLog log = ContractStatusLog.builder()
            .setDate(new java.util.Date())
            .setContractId(originalStatus.getContractId())
            .setObjectId(originalStatus.getObjectId())
            .setComment(originalStatus.getComment())
            .setUserId(userId)
            .setStatus(originalStatus.getStatus())
            .setDate1(originalStatus.getDateFrom())
            .setDate2(originalStatus.getDateTo())
            .build();

        // Compares the request with the stored period on status, start and end, treating a null on
        // only one side as a change, and notes the difference in the log comment.
        if (originalStatus.getStatus() != statusEvent.getStatus()
            || (statusEvent.getDateFrom() == null) || originalStatus.getDateFrom().getTime() != statusEvent.getDateFrom().getTime()
            || (originalStatus.getDateTo() == null && statusEvent.getDateTo() != null)
            || (originalStatus.getDateTo() != null && statusEvent.getDateTo() == null)
            || (originalStatus.getDateTo() != null && statusEvent.getDateTo() != null && originalStatus.getDateTo().getTime() != statusEvent.getDateTo().getTime()))
        {
            log.setComment(log.getComment()+"; статус изменился (последний промежуток: "+TimeUtils.formatDate(statusEvent.getDateFrom())+"-"+TimeUtils.formatDate(statusEvent.getDateTo())+":"+StatusCache.getInstance().getStatusTitle(statusEvent.getStatus())+")");
            if (!isStatusPeriodValid(statusEvent))
            {
                log.setComment(log.getComment()+"(т.е. выродился)");
            }
        }
        // The comments are compared null-safely.
        if (!Objects.equals(originalStatus.getComment(), statusEvent.getComment()))
        {
            // A changed comment is appended to the log comment together with the new comment text.
            log.setComment(log.getComment()+"; комментарий изменился: \""+statusEvent.getComment()+"\"");
        }

        // The log is written even when no row was saved.
        saveLog(log);

        // For a super contract, the same change is then applied recursively to its sub-contracts,
        // as chosen by the two configuration flags.
        if (contract.isSuper())
        {
            ContractStatusManagerConf conf = Setup.getSetup().getConfig(0, ContractStatusManagerConf.class);

            // Dependent sub-contracts are taken from the contract's own list of ids.
            if (conf.dependSubContractStatusChange)
            {
                for (int subId : Utils.toIntegerList(contract.getDependSubList()))
                {
                    // originalStatus is reused and mutated for each sub-contract, so after these
                    // loops it no longer holds the parent's contract id.
                    originalStatus.setContractId(subId);
                    changeStatus(originalStatus, userId, processEvent);
                }
            }

            if (conf.independSubContractStatusChange)
            {
                // Sub-contracts loaded through ContractDao with argument 1 are also given the same
                // change when the second flag is on.
                try (ContractDao contractDao = new ContractDao(con, 0))
                {
                    for (Contract contr : contractDao.getSubContracts(contract.getId(), 1))
                    {
                        originalStatus.setContractId(contr.getId());
                        changeStatus(originalStatus, userId, processEvent);
                    }
                }
            }
        }
    }

    /**
     * Добавление задач на изменения статуса организации на будущее время
     *
     * @param newStatus новый статус
     * @param userId ИД пользователя
     */
    private void addFutureStatusTask(ContractStatus newStatus, int userId) throws Exception
    {
        // Only the date parts matter; every comparison here is by day against today.
        LocalDate now = LocalDate.now();

        LocalDate statusFrom = TimeUtils.convertDateToLocalDate(newStatus.getDateFrom());
        LocalDate statusTo = TimeUtils.convertDateToLocalDate(newStatus.getDateTo());

        BGFutureTaskDao futureTaskDao = new BGFutureTaskDao(con);
        int taskId;

        // если дата начала наступила или не задана, а конечная дата задана и ещё не прошла
        if ((statusFrom == null || statusFrom.isBefore(now.plusDays(1))) && statusTo != null && statusTo.isAfter(now.minusDays(1)))
        {
            // Active status tasks of this contract, from module 0.
            List<BGFutureTask> futureTasks = futureTaskDao.list(
                0, BGFutureTaskType.CONTRACT_STATUS, BGEntityType.CONTRACT, newStatus.getContractId(), BGFutureTaskStatus.ACTIVE);

            // Looks for a task starting the day after the period ends, for example day 21 for a
            // period ending on day 20, and takes its id, or 0 if there is none.
            taskId = futureTasks.stream()
                .filter(a -> a.getStartTime().toLocalDate().isEqual(statusTo.plusDays(1)))
                .findFirst()
                .map(a -> a.getId())
                .orElse(0);

            // если задача на день после окончания статуса уже есть, то отменяем её
            if (taskId > 0)
            {
                // An existing task on that day is cancelled, and no new one is created in this
                // branch.
                futureTaskDao.cancel(BGFutureTaskType.CONTRACT_STATUS, taskId);

            }
            // иначе создаем задачу
            else
            {
                // The status to return to after the period: by default the cache's default status,
                // replaced by the status in force on the day before the new start when one exists.
                int status = StatusCache.getInstance().getDefaultStatus();
                if (statusFrom != null)
                {
                    // For a start on day 5, the status valid on day 4 is looked up; if none is
                    // found, the default stays.
                    status = Optional.ofNullable(getStatus(newStatus.getContractId(), statusFrom.minusDays(1)))
                        .map(a -> a.getStatus()).orElse(status);
                }

                // The task data is a copy of the new status with the restored code, starting the
                // day after the end and open-ended.
                ContractStatus contractStatus = newStatus.clone();
                contractStatus.setStatus(status);
                // For a period ending on day 20, the restore task starts on day 21.
                contractStatus.setDateFrom(TimeUtils.convertLocalDateToDate(statusTo.plusDays(1)));
                contractStatus.setDateTo(null);

                // The task's start time equals the restored status's start date, so the two always
                // agree.
                BGFutureTask futureTask = BGFutureTask.builder()
                    .setModuleId(0)
                    .setEntityType(BGEntityType.CONTRACT)
                    .setEntityId(contractStatus.getContractId())
                    .setCreateTime(LocalDateTime.now())
                    .setCreateUserId(userId)
                    .setType(BGFutureTaskType.CONTRACT_STATUS)
                    .setStartTime(TimeUtils.convertDateToLocalDateTime(contractStatus.getDateFrom()))
                    .setData(contractStatus.toJson()
                        .toString())
                    .build();

                futureTaskDao.update(futureTask);
            }
        }

        // если дата начала наступит в будущем
        if (statusFrom != null && statusFrom.isAfter(now))
        {
            // The new period starts after today, so the whole request is deferred to a task that
            // starts on the start day.
            List<BGFutureTask> futureTasks = futureTaskDao.list(
                0, BGFutureTaskType.CONTRACT_STATUS, BGEntityType.CONTRACT, newStatus.getContractId(), BGFutureTaskStatus.ACTIVE);

            // Keeps only tasks starting on exactly the same day as the new period.
            futureTasks = futureTasks.stream()
                .filter(a -> a.getStartTime().toLocalDate().isEqual(statusFrom))
                .toList();

            // Any task for that day is cancelled before the new one is added, so that day never
            // keeps more than one active status task from this method.
            futureTaskDao.cancel(BGFutureTaskType.CONTRACT_STATUS, futureTasks.stream()
                .map(a -> a.getId())
                .toList());

            // The task data is the full request, including its end date, serialized as JSON.
            BGFutureTask futureTask = BGFutureTask.builder()
                .setModuleId(0)
                .setEntityType(BGEntityType.CONTRACT)
                .setEntityId(newStatus.getContractId())
                .setCreateTime(LocalDateTime.now())
                .setCreateUserId(userId)
                .setType(BGFutureTaskType.CONTRACT_STATUS)
                .setStartTime(TimeUtils.convertDateToLocalDateTime(newStatus.getDateFrom()))
                .setData(newStatus.toJson()
                    .toString())
                .build();

            futureTaskDao.update(futureTask);

        }
    }

    /**
     * Получает список статусов за период.
     * @param contractId ИД организации
     * @param statuses статусы
     * @param startMonth начало периода
     * @param endMonth конец периода
     * @return список статусов за период
     * @throws SQLException
     */
    public List<ContractStatus> getStatusList(int contractId, Set<Integer> statuses,
        java.util.Date startMonth, java.util.Date endMonth) throws SQLException
    {
        // Rows returned here carry only id, date1 and date2; the contract id, object id, status
        // code and comment are left at the builder's defaults.
        ArrayList<ContractStatus> result = new ArrayList<>();

        // A null or empty statuses set means any status; otherwise the codes are joined into the
        // IN list, and only contract-level rows are searched.
        String query = "SELECT status.id, status.date1, status.date2 FROM " + tableName + " AS status"
            + " WHERE status.cid=? AND status.object_id=0"
            + ((statuses != null && !statuses.isEmpty()) ? " AND status.status IN (" +
            Utils.toString(statuses) + ')' : "")
            + " AND (? IS NULL OR status.date1 IS NULL OR status.date1<=?)" + " AND (status.date2 IS NULL OR status.date2>=?)"
            + " ORDER BY status.date1";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            int i = 1;

            // The period end is bound twice: once for its own null check and once as the upper
            // bound for date1, so a null end removes the upper bound.
            Date endMonthSql = TimeUtils.convertDateToSqlDate(endMonth);

            ps.setInt(i++, contractId);

            // These fill the two placeholders of the date1 condition, in that order.
            ps.setDate(i++, endMonthSql);
            ps.setDate(i++, endMonthSql);

            // The period start is the lower bound for date2, so rows that ended before the period
            // are dropped.
            ps.setDate(i++, TimeUtils.convertDateToSqlDate(startMonth));

            try (ResultSet rs = ps.executeQuery())
            {
                // Each row becomes a status built from the three selected columns.
                while (rs.next())
                    result.add(ContractStatus.builder()
                        .setId(rs.getInt(1))
                        .setDateFrom(rs.getDate(2))
                        .setDateTo(rs.getDate(3))
                        .build());
            }
        }

        // Shrinks the backing array to the number of rows read.
        result.trimToSize();
        return result;
    }

    /**
     * Получить список периодов учета
     * @param contractId id договора
     * @param objectId id объекта
     * @param statuses статусы
     * @param startMonth начальная дата
     * @param endMonth конечная дата
     * @return список периодов учета
     * @throws SQLException
     */
    public List<Period> getPeriodList(int contractId, int objectId, Set<Integer> statuses,
        java.util.Date startMonth, java.util.Date endMonth) throws SQLException
    {
        // Returns the overlapping status periods clipped to the requested period, one Period per
        // row, in start order.
        ArrayList<Period> result = new ArrayList<>();

        // Same filter as the previous method, but for the given object id (0 for the contract
        // itself) and reading only the two dates.
        String query = "SELECT status.date1, status.date2 FROM " + tableName + " AS status"
            + " WHERE status.cid=? AND status.object_id=?"
            + ((statuses != null && !statuses.isEmpty()) ? " AND status.status IN ("
            + Utils.toString(statuses) + ')' : "")
            + " AND (? IS NULL OR status.date1 IS NULL OR status.date1<=?)"
            + " AND (status.date2 IS NULL OR status.date2>=?)"
            + " ORDER BY status.date1";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            Date endMonthSql = TimeUtils.convertDateToSqlDate(endMonth);

            int i = 1;
            ps.setInt(i++, contractId);
            ps.setInt(i++, objectId);

            // The end placeholders come first, then the start, as in the WHERE clause.
            ps.setDate(i++, endMonthSql);
            ps.setDate(i++, endMonthSql);
            ps.setDate(i++, TimeUtils.convertDateToSqlDate(startMonth));

            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    // A missing start, or one before the period start, is replaced with the period
                    // start.
                    java.util.Date date1 = rs.getDate(1);

                    // For a period of days 1..30 and a row of days -5..null, date1 becomes day 1.
                    if (date1 == null || startMonth != null && TimeUtils.dateBefore(date1, startMonth))
                    {
                        date1 = startMonth;
                    }

                    java.util.Date date2 = rs.getDate(2);

                    // A missing end, or one after the period end, is replaced with the period end,
                    // so that row becomes days 1..30.
                    if (date2 == null || endMonth != null && TimeUtils.dateBefore(endMonth, date2))
                    {
                        date2 = endMonth;
                    }

                    // With a null startMonth or endMonth, a missing row date stays null in the
                    // Period.
                    result.add(new Period(date1, date2));
                }
            }
        }

        result.trimToSize();

        return result;
    }

    /**
     * Сохраняет статус, если его период корректен, иначе удаляет его.
     *
     * @param status
     *            запись с параметрами
     */
    protected void doByPeriod(ContractStatus status, Integer userId) throws BGException
    {
        // Saves a row that still has a valid period after trimming and deletes it otherwise; for
        // example, a row of days 10..20 cut to end on day 9 becomes 10..9 and is deleted.
        if (isStatusPeriodValid(status))
            updateStatus(status, userId);
        else
            deleteStatus(status, userId);
    }

    /**
     * Сохранение лога.
     */
    protected void saveLog(ContractStatusLog log) throws Exception
    {
        // A new log DAO on the same connection, so the log write shares the caller's transaction.
        new ContractStatusLogDao(con).update(log);
    }

    /**
     * Обновление или добавление статуса.
     *
     * @param status _status
     * @throws BGException
     */
    protected void updateStatus(ContractStatus status, Integer userId) throws BGException
    {
        // Same save logic as updateImpl, with event publishing added; the id decides between
        // insert and update.
        boolean update = status.getId() > 0;

        String query = (update ? "UPDATE " : "INSERT INTO ")
            + tableName
            + " SET date1=?, date2=?, status=?, comment=?"
            + (update ? " WHERE id=?" : ", cid=?, object_id=?");

        try
        {
            try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
            {
                int index = 1;
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(status.getDateFrom()));
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(status.getDateTo()));
                ps.setInt(index++, status.getStatus());
                ps.setString(index++, status.getComment());

                if (update)
                {
                    ps.setInt(index++, status.getId());
                }
                else
                {
                    ps.setInt(index++, status.getContractId());
                    ps.setInt(index++, status.getObjectId());
                }

                ps.executeUpdate();

                if (!update)
                {
                    // The new id is set on the passed object, so the event below carries the saved
                    // row's id.
                    status.setId(ServerUtils.lastInsertId(ps));
                }

                // The event carries no old value and the saved row as its new value, even when an
                // existing row was updated.
                ContractStatusModifiedEvent event = new ContractStatusModifiedEvent(status.getContractId(), userId, null, status);

                // Inside a server context the event is held until the transaction commits;
                // otherwise it is published immediately.
                if (context != null)
                {
                    context.publishAfterCommit(event);
                }
                else
                {
                    ep.publish(event);
                }
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Удалить записи о статусах объекта договора.
     *
     * @param contractId
     *            номер договора
     * @param objectId
     *            номер объекта договора
     * @return есть ли удаленные статусы
     * @throws BGException
     *             .
     */
    public boolean deleteContractObjectStatus(int contractId, int objectId) throws BGException
    {
        // Removes every status row of this object at once, without the per-row events that
        // deleteStatus publishes.
        String query = "DELETE FROM " + tableName + " WHERE cid=? AND object_id=?";

        try
        {
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                ps.setInt(index++, contractId);
                ps.setInt(index++, objectId);
                // True when at least one row was deleted.
                return ps.executeUpdate() > 0;
            }
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Удаление статуса.
     *
     * @param status
     *            _status
     * @throws BGException
     */
    protected void deleteStatus(ContractStatus status, int userId) throws BGException
    {
        // Deletion is by id only; the other fields of the status are used just for the event.
        String query = "DELETE FROM " + tableName + " WHERE id=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, status.getId());

            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }

        // The event carries the deleted row as its old value and no new value, published the same
        // way as in updateStatus.
        ContractStatusModifiedEvent event = new ContractStatusModifiedEvent(status.getContractId(), userId, status, null);
        if (context != null)
        {
            context.publishAfterCommit(event);
        }
        else
        {
            ep.publish(event);
        }
    }

    /**
     *
     * Глобальные настройки модуля биллинга
     *         
     */
    static class ContractStatusManagerConf
        extends Config
    {
        /**
         * Изменение статуса родительского договора меняет статус подчиненных
         */
        final boolean dependSubContractStatusChange;

        /**
         * Read from the global setup, defaulting to off, and parsed with Utils.parseBoolean.
         */
        final boolean independSubContractStatusChange = Utils
            .parseBoolean(Setup.getSetup().get("independ.subcontract.status.change", "no"));

        /**
         * The module setup and server setup are passed to Config, but both flags are read from the
         * global Setup.
         */
        public ContractStatusManagerConf(int moduleId, ParameterMap moduleSetup, Setup serverSetup)
        {
            super(moduleId, moduleSetup, serverSetup);

            // Defaults to "1", so changes to a super contract reach its dependent sub-contracts
            // unless the setup says otherwise.
            dependSubContractStatusChange = Utils
                .parseBoolean(Setup.getSetup().get("depend.subcontract.status.change", "1"));
        }
    }
}
