/*
 * Reads and writes global script run logs kept in a per-month table derived from
 * log_gscript_process and the current date. Both methods open a pooled connection for that table,
 * hand it to GlobalScriptLogDao and close it with try-with-resources.
 */
package seltevo.billing.server.script.global.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptLogDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Класс для работы с логами (логи хранятся в таблице log_gscript_process).
 */
@Deprecated
public class GlobalScriptLogManager extends BGLogger {

    /**
     * Возвращает логи из таблицы текущего месяца за выбранный период времени.
     * @param start Дата начала
     * @param end Дата конца
     * @param page Страница
     * @return Список логов
     */
    public List<GlobalScriptLog> getScriptLogList(Date start, Date end, Page page) {
        // Errors while reading are logged and not rethrown, so a failure returns whatever rows
        // were converted up to that point.
        List<GlobalScriptLog> result = new ArrayList();
        // The table is picked from the current date, not from start or end, so a period reaching
        // into an earlier month still reads only this month's table.
        String tableName = ServerUtils.getMonthTableName("log_gscript_process", new GregorianCalendar().getTime());
        try (Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool(tableName)) {
            GlobalScriptLogDao logDao = new GlobalScriptLogDao(trashCon, tableName);
            // Each kernel log entry is copied into this package's GlobalScriptLog, with its date
            // stored as the time.
            for (ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog log : logDao.getScriptLogList(new Period(start, end), null, page)) {
                GlobalScriptLog logO = new GlobalScriptLog();
                logO.setData(log.getData());
                logO.setTime(log.getDate());
                logO.setTitle(log.getTitle());
                result.add(logO);
            }
        } catch (Exception ex) {
            logError(ex);
        }
        return result;
    }

    /**
     * Записывает в базу лог выполнения скрипта.
     * @param functionName Название скрипта
     */
    public String writeLog(String functionName, String out, String err, String ex, Calendar startTime) throws SQLException {
        // Unlike the reader, the writer lets SQLException reach the caller; the connection is
        // still closed when it is thrown.
        String tableName = ServerUtils.getMonthTableName("log_gscript_process", new GregorianCalendar().getTime());
        
        try (Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool(tableName)) {
            return new GlobalScriptLogDao(trashCon, tableName).writeLog(functionName, out, err, ex, startTime);
        }
        
    }
}
