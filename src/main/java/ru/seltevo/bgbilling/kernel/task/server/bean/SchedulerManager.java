/*
 * Reads and writes scheduler data through the single JDBC connection given to the constructor. It
 * covers four tables: scheduled task definitions, the run queue, periodic runs and the run log.
 * Task definitions are read as LightweightTaskData, with a joined class table as a fallback for
 * the class name and titles filled from TaskCache. Rows whose module fails
 * SchedulerUtils.checkExistModule are dropped. A module id is stored as text, with a leading "p"
 * marking a plugin: addTask and updateTask write that form, and getTaskList parses it back.
 * SQLExceptions are rethrown as BGException, and the connection itself is never closed by this
 * class.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.PeriodicTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.server.SchedulerUtils;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Получение, создание, обновление  или удаление данных, имеющих отношение к планировщику задач.
 */
public class SchedulerManager {

    /**
     * Table names are concatenated into the SQL text rather than bound as parameters, so they must
     * stay plain identifiers.
     */
    private static final String TASK_TABLE_NAME = "scheduled_tasks";
    private static final String QUEUE_TABLE = "scheduled_task_run";
    private static final String PERIODIC_TASK_TABLE = "scheduled_periodic_run";
    private static final String TASK_LOG_TABLE = "scheduled_task_log";

    /**
     * Every method runs its statements on this one connection, so commit behaviour follows
     * whatever auto-commit setting the connection already has.
     */
    private Connection con;

    public SchedulerManager(Connection connection) {
        this.con = connection;
    }

    /**
     * Получает информацию о задачах, которые находятся в таблице планировщика.
     * Полученная информация представлена в виде LightWeightTaskData объекта,
     * который содержит основные атрибуты задачи.
     * @param moduleId - id модуля
     * @return список задач
     * @throws BGException - если возникла ошибка получения данных из БД
     */
    public List<LightweightTaskData> getTaskList(String moduleId) throws Exception {
        final List<LightweightTaskData> result = new ArrayList<>();

        // The LEFT JOIN keeps tasks that have no matching class row; for them sc.class is null.
        String query = "SELECT st.*, sc.class FROM `" + TASK_TABLE_NAME + "` AS st" +
            " LEFT JOIN `scheduled_class` AS sc ON st.class_id=sc.id";
        // A blank moduleId or "-2" means no filter, so tasks of all modules are returned. This
        // test is repeated below when binding, and both copies must stay identical or the
        // placeholder count and the bound parameters will disagree.
        if (Utils.notBlankString(moduleId) && !moduleId.equals("-2")) {
            query += " WHERE st.module_id=?";
        }

        try (PreparedStatement ps = this.con.prepareStatement(query)) {
            if (Utils.notBlankString(moduleId) && !moduleId.equals("-2")) {
                ps.setString(1, moduleId);
            }

            TaskCache taskCache = TaskCache.getInstance();

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int taskId = rs.getInt("st.id");
                    // The task's own class column wins; only when it is blank is the class name
                    // from the joined table used.
                    String className = Utils.notBlankString(rs.getString("st.class")) ? rs.getString("st.class") : rs.getString("sc.class");
                    String dependentTasks = rs.getString("st.dependent_tasks");
                    // dependent_tasks holds a JSON array; a blank column gives a null list, not an
                    // empty one. Malformed JSON throws an org.json runtime exception, which is not
                    // wrapped in BGException below.
                    List<DependentTask> dependentTaskList = Utils.notBlankString(dependentTasks) ? DependentTask.fromJSONArray(new JSONArray(dependentTasks)) : null;
                    // When neither column names a class, the first dependent task's class is used.
                    // For example, st.class blank, sc.class null and dependents [A, B] give
                    // className A.
                    if (Utils.isBlankString(className) && Utils.notEmptyCollection(dependentTaskList)) {
                        className = dependentTaskList.get(0).getClassName();
                    }
                    String mid = rs.getString("st.module_id");
                    int status = rs.getInt("st.status");
                    String taskParams = rs.getString("st.params");

                    // module_id must be non-null, as startsWith is called on it directly. "p12"
                    // gives plugin true and id 12, "5" gives plugin false and id 5, and a
                    // non-numeric remainder gives -1.
                    boolean isPlugin = mid.startsWith("p");
                    int id = Utils.parseInt(isPlugin ? mid.substring(1) : mid, -1);

                    // Rows that fail this check are skipped silently, so the result can hold fewer
                    // tasks than the table.
                    if (SchedulerUtils.checkExistModule(isPlugin, id, className, taskParams)) {
                        LightweightTaskData taskData = new LightweightTaskData(
                                rs.getInt("st.mm"),
                                rs.getInt("st.dm"),
                                rs.getInt("st.dw"),
                                rs.getInt("st.hh"),
                                rs.getLong("st.min")
                        );
                        taskData.setClassName(className);
                        taskData.setTitle(taskCache.getTaskDescription(className));
                        taskData.setPlugin(isPlugin);
                        taskData.setModuleId(id);
                        taskData.setPriority(rs.getInt("st.prior"));
                        taskData.setTaskStatus(TaskStatus.getTaskStatus(status));
                        taskData.setComment(rs.getString("st.comment"));
                        taskData.setId(taskId);
                        taskData.setParams(taskParams);
                        taskData.setPeriod(new Period(TimeUtils.convertTimestampToDate(rs.getTimestamp("st.date1")), TimeUtils.convertTimestampToDate(rs.getTimestamp("st.date2"))));
                        taskData.setDependentTasks(dependentTaskList);

                        result.add(taskData);
                        // Titles of dependent tasks are looked up by their own class names in the
                        // same cache as the main title.
                        if (taskData.getDependentTasks() != null) {
                            taskData.getDependentTasks().forEach(t -> t.setTitle(taskCache.getTaskDescription(t.getClassName())));
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            // Only SQLException is wrapped here; other exceptions, such as JSON parsing errors,
            // leave the method unchanged.
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Заносит информацию о новой добавленной задаче в БД.
     * @param task - добавляемая задача
     * @throws BGException - если возникла ошибка записи данных в БД
     */
    public void addTask(LightweightTaskData task) throws BGException {
        // class_id is always written as -1, so a task saved here carries its class name only in
        // the class column.
        String query = "INSERT INTO " + TASK_TABLE_NAME +
                " SET mm=?, dm=?, dw=?, hh=?, min=?, " +
                "prior=?, date1=?, date2=?, status=?, " +
                "class_id=-1, class=?, module_id=?, comment=?, params=?, dependent_tasks=?";
        try {
            // The bind order must follow the 14 placeholders: mm, dm, dw, hh, min, prior, date1,
            // date2, status, class, module_id, comment, params, dependent_tasks.
            int index = 1;

            PreparedStatement ps = this.con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            ps.setLong(index++, task.getMonth());
            ps.setLong(index++, task.getDay());
            ps.setLong(index++, task.getDayOfWeek());
            ps.setLong(index++, task.getHour());
            ps.setLong(index++, task.getMin());
            ps.setInt(index++, task.getPriority());
            // getPeriod() is dereferenced, so the task must carry a Period object.
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(task.getPeriod().getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(task.getPeriod().getDateTo()));
            // getTaskStatus() is dereferenced as well, so the task needs a status.
            ps.setInt(index++, task.getTaskStatus().getStatus());
            ps.setString(index++, task.getClassName());
            // Module 12 as a plugin is stored as "p12" and a kernel module 12 as "12", the form
            // getTaskList parses back.
            ps.setString(index++, (task.isPlugin() ? "p" : "") + task.getModuleId());
            ps.setString(index++, task.getComment());
            ps.setString(index++, task.getParams());
            // A null or empty dependent list is stored as an empty string, which getTaskList reads
            // back as a null list.
            ps.setString(index++, Utils.notEmptyCollection(task.getDependentTasks()) ? DependentTask.toJSONArray(task.getDependentTasks()).toString() : "");
            ps.executeUpdate();
            // The generated key is written back into the passed task; this relies on
            // RETURN_GENERATED_KEYS being requested when the statement is prepared.
            task.setId(ServerUtils.lastInsertId(ps));
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Обновляет поле с основными данными переданной задачи в БД, кроме свойств задач.
     * @param task - обновляемая задача
     * @throws BGException - если возникла ошибка записи данных в БД
     */
    public void updateTask(LightweightTaskData task) throws BGException {
        // Uses the same column layout as addTask, with the row id bound as the sixteenth parameter
        // for the WHERE clause.
        String query = "UPDATE " + TASK_TABLE_NAME +
                " SET mm=?, dm=?, dw=?, hh=?, min=?, " +
                "prior=?, date1=?, date2=?, status=?, " +
                "class_id=?, class=?, module_id=?, comment=?, params=?, dependent_tasks=? WHERE id=?";

        try {
            int index = 1;

            PreparedStatement ps = this.con.prepareStatement(query);
            ps.setLong(index++, task.getMonth());
            ps.setLong(index++, task.getDay());
            ps.setLong(index++, task.getDayOfWeek());
            ps.setLong(index++, task.getHour());
            ps.setLong(index++, task.getMin());
            ps.setInt(index++, task.getPriority());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(task.getPeriod().getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(task.getPeriod().getDateTo()));
            ps.setInt(index++, task.getTaskStatus().getStatus());
            // class_id is reset to -1 on every update, in line with addTask.
            ps.setInt(index++, -1);
            ps.setString(index++, task.getClassName());
            ps.setString(index++, (task.isPlugin() ? "p" : "") + task.getModuleId());
            ps.setString(index++, task.getComment());
            ps.setString(index++, task.getParams());
            ps.setString(index++, Utils.notEmptyCollection(task.getDependentTasks()) ? DependentTask.toJSONArray(task.getDependentTasks()).toString() : "");
            // If no row has this id, the update changes nothing and raises no error.
            ps.setInt(index++, task.getId());
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Удаляет задачу из БД по переданному id
     * @param id - идентификатор удаляемой задачи
     * @throws BGException - если возникла ошибка удаления данных из БД
     */
    public void deleteTask(int id) throws BGException {
        // Deleting an id that does not exist affects zero rows and does not throw.
        String query = "DELETE FROM " + TASK_TABLE_NAME + " WHERE id=?";

        try {
            int index = 1;

            PreparedStatement ps = this.con.prepareStatement(query);
            ps.setInt(index++, id);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Получение списка задач из очереди выполнения
     */
    public List<RunningTask> getRunningTaskList() throws BGException {
        List<RunningTask> result = new ArrayList<>();

        // The ascending sort on executed lists rows with executed 0 before those with 1, and each
        // group is ordered by id.
        try (PreparedStatement ps = con.prepareStatement("SELECT id, description, executed, start_time FROM " + QUEUE_TABLE + " ORDER BY executed, id"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                RunningTask task = new RunningTask();
                task.setId(rs.getInt("id"));
                task.setDescription(rs.getString("description"));
                // Only the value 1 counts as executed; any other stored value maps to false.
                task.setExecuted(rs.getInt("executed") == 1);
                task.setStartTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("start_time")));
                result.add(task);
            }

        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Получение периодических задач с оставшимися запусками (amount > 0)
     */
    public List<PeriodicTask> getPeriodicTaskList() throws BGException {
        List<PeriodicTask> result = new ArrayList<>();

        try {
            // Rows whose amount has reached 0 or below are excluded, so only tasks with runs left
            // are returned.
            String query = "SELECT * FROM `" + PERIODIC_TASK_TABLE + "` WHERE amount>0";
            PreparedStatement ps = this.con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                PeriodicTask task = new PeriodicTask();
                task.setId(rs.getInt("id"));
                task.setDescription(rs.getString("description"));
                task.setAmount(rs.getInt("amount"));
                result.add(task);
            }
            rs.close();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Удаляет информацию о текущей выполняемой задаче из таблицы очереди БД.
     * @param taskId - идентификатор задачи в очереди
     * @throws BGException - если возникла ошибка записи данных в БД
     */
    public void deleteCurrentRunTask(int taskId) throws BGException {
        // Removes a row of the run queue by its queue id; the task definition in the tasks table
        // is not touched.
        try (PreparedStatement ps = this.con.prepareStatement("DELETE FROM " + QUEUE_TABLE + " WHERE id=?");) {
            ps.setInt(1, taskId);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Извлекает список событий запуска задач и передает переданному searchResult
     *
     * @param taskId       задача, который производится вывод лог
     * @param searchResult результат, куда помещаеются результаты
     * @throws BGException если произошла ошибка
     */
    public void getTaskLog(int taskId, SearchResult<SchedulerTaskLog> searchResult) throws BGException {
        // Results are appended to the list held by searchResult, and nothing is returned. The list
        // is not cleared first, so existing entries stay.
        List<SchedulerTaskLog> result = searchResult.getList();
        Period period = searchResult.getPeriod();
        Page page = searchResult.getPage();

        // SQL_CALC_FOUND_ROWS lets MySQL's FOUND_ROWS() report the total match count regardless of
        // the LIMIT, which the page count uses below.
        String query = "SELECT SQL_CALC_FOUND_ROWS tl.* FROM `" + TASK_LOG_TABLE + "` tl ";

        // Starting from WHERE TRUE lets each optional filter be appended with AND, whichever of
        // them are present.
        String whereClause = " WHERE TRUE";
        if (period != null && period.getDateFrom() != null) {
            whereClause += " AND start>=?";
        }
        if (period != null && period.getDateTo() != null) {
            // The upper bound is the day after dateTo, so runs that finish during the dateTo day
            // are still included. Times are compared as epoch millisecond longs.
            whereClause += " AND finish<?";
        }
        // A taskId of 0 or less means no task filter. The int value is concatenated directly into
        // the query rather than bound.
        if (taskId > 0) {
            whereClause += " AND task_id=" + taskId;
        }
        query += whereClause + (page != null ? page.sqlLimit() : "");

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            // Parameters are bound in the same order as the clauses above: the start bound first,
            // then the finish bound.
            if (period != null && period.getDateFrom() != null) {
                ps.setLong(index++, period.getDateFrom().getTime());
            }
            if (period != null && period.getDateTo() != null) {
                ps.setLong(index++, TimeUtils.getNextDay(period.getDateTo()).getTime());
            }

            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    SchedulerTaskLog taskLogItem = new SchedulerTaskLog();
                    taskLogItem.setId(rs.getInt("tl.id"));
                    long startTime = rs.getLong("tl.start");
                    taskLogItem.setStartTime(startTime);
                    taskLogItem.setFinishTime(rs.getLong("tl.finish"));

                    int logTaskId = rs.getInt("tl.task_id");
                    taskLogItem.setTaskId(logTaskId);
                    // The title comes from the task_title stored with the log row, not from the
                    // task cache.
                    taskLogItem.setTaskTitle(rs.getString("task_title"));

                    result.add(taskLogItem);
                }
            }
            if (page != null) {
                // FOUND_ROWS is read on the same connection right after the query, which MySQL
                // needs to report the count of that query.
                page.setRecordCount(ServerUtils.foundRows(con));
            }

        } catch (SQLException e) {
            throw new BGException("Произошла ошибка при получении статистики планировщика", e);
        }
    }

    /**
     * Добавляет событие запуска задачи.
     *
     * @param taskLog событие
     * @throws BGException если произошла ошибка
     */
    public void updateTaskLog(SchedulerTaskLog taskLog) throws BGException {
        // Despite the name, each call inserts a new log row; existing rows are never changed.
        String query = "INSERT INTO `" + TASK_LOG_TABLE + "` SET task_id=?, start=?, finish=?, task_title=?";

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setInt(index++, taskLog.getTaskId());
            ps.setLong(index++, taskLog.getStartTime());
            ps.setLong(index++, taskLog.getFinishTime());
            ps.setString(index++, taskLog.getTaskTitle());

            ps.executeUpdate();
            // The generated row id is stored back into the passed log object.
            taskLog.setId(ServerUtils.lastInsertId(ps));
        } catch (SQLException e) {
            throw new BGException("Произошла ошибка при вставке информации о работе задачи", e);
        }
    }

    /**
     * Очищает таблицу логов запуска, удаляя все записи, для которых не существует записываемой задачи
     *
     * @throws BGException если произошла ошибка
     */
    public void deleteTaskLog() throws BGException {
        try (Statement statement = con.createStatement()) {
            List<Integer> ids = new ArrayList<>();
            // Finds log rows whose task no longer exists. Rows with task_id 0 are excluded and are
            // therefore always kept.
            ResultSet rs = statement.executeQuery("SELECT l.id FROM `" + TASK_LOG_TABLE + "` AS l" +
                    " LEFT JOIN `" + TASK_TABLE_NAME + "` AS t ON l.task_id=t.id" +
                    " WHERE l.task_id<>0 AND t.id IS NULL");
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            rs.close();

            // The delete is skipped when nothing was found, because an empty IN list is not valid
            // SQL.
            if (!ids.isEmpty()) {
                statement.execute("DELETE FROM `" + TASK_LOG_TABLE + "` WHERE id IN ( " + Utils.toString(ids) + " )");
            }
        } catch (SQLException e) {
            throw new BGException("Произошла ошибка при чистке лога запуска задач планировщика", e);
        }
    }
}
