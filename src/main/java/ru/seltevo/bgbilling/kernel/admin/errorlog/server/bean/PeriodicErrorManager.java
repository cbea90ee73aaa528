package ru.seltevo.bgbilling.kernel.admin.errorlog.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.PeriodicProcessErrorMessage;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Менеджер для добавления ошибок возникающих в процессе расчета и хранения их
 * в таблице periodic_errors
 *
 * new PeriodicErrorManager(con);
 * initErrorMessage();
 * ...
 * while(...) {
 *     catch() {
 *         addErrorToList();
 *     }
 *     for cap..., check isCapReached();
 * }
 *
 * processErrors();
 */
public class PeriodicErrorManager extends BGLogger {

    /**
     * Default cap on errors per run, used until initErrorMessage reads the module setting
     * MAX_ERROR_PARAM.
     */
    private static int MAX_ERROR = 10;
    /**
     * параметр модуля: максимальное количество ошибок, которое добавятся в БД
     */
    public static String MAX_ERROR_PARAM = "max.periodic.errors";

    private int maxErrors;

    /**
     * количество накопленных ошибок
     */
    private int counter = 0;

    private PeriodicProcessErrorMessage errorMessage;

    private Connection con;

    /**
     * The connection is held for the manager's life; every query here runs on it and none of them
     * closes it.
     */
    public PeriodicErrorManager(Connection con) {
        super();
        this.con = con;

        maxErrors = MAX_ERROR;
    }

    /**
     * Инициалиазия строки с текстом ошибки, добавление к тексту ошибки заголовка
     * @param mid идентификатор модуля
     * @param moduleName имя модуля
     * @param calcDate дата (месяц) за который происходит добавление ошибок
     */
    public void initErrorMessage(int mid, String moduleName, String marker, Date calcDate) {
        // The title shows the marker after "mid=", not the numeric mid; mid is used only to look
        // up the module setup.
        String title = "Лог ошибок при переобсчете модуля " + moduleName + " (mid=" + marker + ")";
        errorMessage = new PeriodicProcessErrorMessage(calcDate, marker, title, "");

        Setup setup = Setup.getSetup();
        if(setup != null) {
            Preferences msetup = setup.getModuleSetup(mid);
            if(msetup != null) {
                // If either the global setup or the module setup is missing, maxErrors keeps its
                // current value, which is MAX_ERROR for a fresh manager.
                maxErrors = msetup.getInt(MAX_ERROR_PARAM, MAX_ERROR);
            }
        }
    }

    /**
     * Counts one error and reports whether the cap is reached. Every call increments the counter,
     * so call it once per error. With maxErrors 10, the tenth call returns true.
     */
    public boolean isCapReached() {
        counter++;
        return counter >= maxErrors;
    }

    /**
     * Добавление к сообщению текста ошибки
     *
     * @param errorSubj заголовок ошибки
     * @param errorText текст ошибки
     */
    public void addErrorToList(String errorSubj, String errorText) {
        // The separator goes only between entries, so the first error text is not preceded by a
        // divider line.
        if(Utils.notBlankString(errorMessage.getText())) {
            errorMessage.addText("\n\n-----------------------------------------------------\n\n");
        }
        errorMessage.addText(errorSubj + "\n" + errorText);
    }

    /**
     * Добавляет к сообщению ошибку с указанной причиной и стеком исключения (stack trace)
     *
     * @param errorSubj
     * @param errorText
     * @param ex
     */
    public void addErrorToList(String errorSubj, String errorText, Exception ex) {
        // Must run after initErrorMessage; errorMessage is null before that.
        addErrorToList(errorSubj, errorText);
        errorMessage.addText("\n" + ex.toString());
        // стек исключения
        StackTraceElement[] trace = ex.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            errorMessage.addText("\n\tat " + trace[i]);
        }
    }

    /**
     * Возвращает количество накопленных ошибок
     */
    public int getCounter () {
        return counter;
    }

    /**
     * записывает накопленное сообщение об ошибках в таблицу periodic_errors
     */
    public void processErrors () {
        // With no counted errors nothing is written, even if addErrorToList was called, because
        // only isCapReached moves the counter.
        if(counter == 0) {
            return;
        }
        // если число ошибок достигло предельного
        if(counter >= maxErrors ) {
            errorMessage.addText("\n\nВнимание! При данном обсчете было зарегистрировано большое число ошибок. "
                    + "В журнал было добавлено " + maxErrors + " записей из " + counter + " выявленных.");
        }

        // запись в БД
        String sql = "INSERT INTO periodic_errors SET calc_date=?, subject=?, text=?, marker=?, reg_time=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setDate(1, TimeUtils.convertDateToSqlDate(errorMessage.getMonth()));
            ps.setString(2, errorMessage.getSubject());
            ps.setString(3, errorMessage.getText());
            ps.setString(4, errorMessage.getMarker());
            // setDate stores only the date part of the registration time.
            ps.setDate(5, TimeUtils.convertDateToSqlDate(errorMessage.getRegistrationTime()));
            ps.executeUpdate();
        } catch(Exception ex) {
            // An insert failure is logged and not rethrown, so the caller cannot tell whether the
            // row was saved.
            logError(ex);
        }
    }

    /**
     * удаление всех ошибок в таблице периодических с заданной датой расчета
     * и с заданным маркером
     * @param marker маркер события, по которому удаляются ошибки
     * @param recalcTime
     * @throws Exception
     */
    public void deleteErrorsByMarker(String marker, Date recalcTime) throws Exception {
        String query = "DELETE FROM periodic_errors WHERE marker=? AND calc_date=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, marker);
            ps.setDate(2, TimeUtils.convertDateToSqlDate(recalcTime));
            ps.executeUpdate();
        }
    }

    /**
     * Извлечение всех ошибок расчета начислений за заданный месяц.
     *
     * @param searchResult - возвращется с колличеством ошибок
     * @param month
     */
    public void getErrors(SearchResult<PeriodicProcessErrorMessage> searchResult, Date month, String contains) {
        List<PeriodicProcessErrorMessage> result = searchResult.getList();
        Period regPeriod = searchResult.getPeriod();
        Page page = searchResult.getPage();

        // SQL_CALC_FOUND_ROWS lets foundRows report the full match count despite the LIMIT added
        // by page.sqlLimit().
        String sql = "SELECT SQL_CALC_FOUND_ROWS calc_date, marker, subject, text, id, reg_time"
                + " FROM periodic_errors WHERE MONTH(calc_date) = MONTH(?) AND YEAR(calc_date) = YEAR(?) ";
        if(regPeriod != null) {
            // A row passes if it is on or after dateFrom and on or before dateTo; a missing bound
            // is not checked. Index order must match the setDate calls below.
            if(regPeriod.getDateFrom() != null) {
                sql += " AND reg_time >= ?";
            }
            if(regPeriod.getDateTo() != null) {
                sql += " AND reg_time <= ?";
            }
        }
        if(Utils.notBlankString(contains)) {
            sql += " AND ( subject LIKE ? OR text LIKE ? ) ";
        }
        sql += page.sqlLimit();

        try(PreparedStatement ps = con.prepareStatement(sql)) {
            int index = 1;
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(month));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(month));
            if(regPeriod != null) {
                if(regPeriod.getDateFrom() != null) {
                    ps.setDate(index++, TimeUtils.convertDateToSqlDate(regPeriod.getDateFrom()));
                }
                if(regPeriod.getDateTo() != null) {
                    ps.setDate(index++, TimeUtils.convertDateToSqlDate(regPeriod.getDateTo()));
                }
            }
            if(Utils.notBlankString(contains)) {
                // The text is wrapped in % as given; % or _ typed by the user still act as LIKE
                // wildcards.
                ps.setString(index++, "%" + contains + "%");
                ps.setString(index++, "%" + contains + "%");
            }
            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    result.add(readErrorFromRS(rs));
                }
            }
            // Must run on the same connection right after the select so that FOUND_ROWS refers to
            // it.
            page.setRecordCount(ServerUtils.foundRows(con));
        } catch(Exception ex) {
            // On failure, the list may be partly filled and the page count left unset; the error
            // is only logged.
            logError(ex);
        }
    }

    private PeriodicProcessErrorMessage readErrorFromRS(ResultSet rs) throws SQLException {
        // Column indexes follow the select order: calc_date, marker, subject, text, id, reg_time.
        PeriodicProcessErrorMessage item = new PeriodicProcessErrorMessage(rs.getDate(1), rs.getString(2), rs.getString(3), rs.getString(4));
        item.setId(rs.getInt(5));
        item.setRegistrationTime(rs.getDate(6));
        return item;
    }

    public boolean deleteErrorsByIds(List<Integer> ids) throws Exception {
        // Ids are joined into the SQL text rather than bound, so the list must hold only integers
        // and must not be empty, or the IN clause is invalid.
        String sql = "DELETE FROM periodic_errors WHERE id IN (" + Utils.toString(ids) + ")";
        try ( PreparedStatement ps = con.prepareStatement(sql)) {
            // Returns false when no row matched any of the ids.
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Возвращает количество ошибок, возникших в месяц `month`.
     * @param month
     * @return
     * @throws Exception
     */
    public int getErrorCount(Date month) throws Exception {
        int result = 0;
        String sql = "SELECT COUNT(*) FROM periodic_errors WHERE MONTH(calc_date) = MONTH(?) AND YEAR(calc_date) = YEAR(?) ";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setDate(1, TimeUtils.convertDateToSqlDate(month));
            ps.setDate(2, TimeUtils.convertDateToSqlDate(month));
            try(ResultSet rs = ps.executeQuery()) {
                if(rs.next()) {
                    result = rs.getInt(1);
                }
            }
        }
        return result;
    }
}
