/*
 * Scheduled task that checks balance consistency for the operating month and the month before it,
 * and emails the findings to a configured address. initTask reads the email parameter; executeTask
 * takes a slave connection from the pool and runs checkSums on the previous month, checkRests on
 * the current month, and checkErrors on both. The checks share the report builder and append text
 * only when they find something, so executeTask spots new findings by comparing the report length
 * before and after a check. Within one check, intermediate sums pass between queries through
 * temporary tables created on that same connection.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.task;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.admin.errorlog.server.bean.PeriodicErrorManager;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailTaskBalanceValidator;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class Validator
    extends TaskBase
{
    /**
     * Connection for the current run; it is set in executeTask and closed there in finally, and
     * each check receives it as a parameter of the same name.
     */
    private Connection conSlave;
    private String email;
    /**
     * Accumulated report text shared by all checks; a length of zero after the checks means
     * nothing was found and selects the OK subject.
     */
    private StringBuilder report = new StringBuilder(1000);

    @Override
    public String getDescription()
    {
        return defaultDescription + "Задача валидации (проверки) балансов.";
    }

    @Override
    protected boolean initTask()
    {
        // Defaults to null when the task setup has no email parameter, so the blank check below
        // also covers an absent parameter.
        email = taskSetup.get("email", null);

        // With no recipient the report could not be delivered, so initialization logs the reason
        // and returns false.
        if (Utils.isBlankString(email))
        {
            getLogger().error("Param email not defined!");
            return false;
        }
        return true;
    }

    @Override
    protected void executeTask()
    {
        // Taken before the try block so the finally clause can always return it with
        // ServerUtils.closeConnection.
        conSlave = setup.getDBSlaveConnectionFromPool();
        try
        {
            final Calendar date = getOperatingTime();
            // Both calendars are clones, so shifting prevMonth leaves the operating time and the
            // current month untouched; Calendar.add rolls the year back when the operating month
            // is January.
            final Calendar month = (Calendar) date.clone();
            final Calendar prevMonth = (Calendar) date.clone();
            prevMonth.add(Calendar.MONTH, -1);

            // Snapshot of the report length; if checkSums appends anything, the length differs and
            // the advice about sum mismatches is added once.
            int size = report.length();
            checkSums(prevMonth, conSlave);
            if (report.length() != size)
            {
                report.append(
                    "\n\nЕдиничные ошибки расхождения сумм можно решить занесением и удалением фиктивного платежа в месяц с несхождением.");
                report.append(
                    "При многократных появлениях подобных ошибок обратитесь к разработчикам.");
            }

            // Same length comparison for the carried-rest check, so its advice text appears only
            // when that check reported contracts.
            size = report.length();
            checkRests(month, conSlave);
            if (report.length() != size)
            {
                report.append(
                    "\n\nЕдиничные ошибки переноса остатка можно решить занесением и удалением фиктивного платежа в месяц, с которого был неверно перенесен остаток.");
                report.append(
                    "При многократных появлениях подобных ошибок обратитесь к разработчикам.");
            }

            size = report.length();
            checkErrors(prevMonth, conSlave);
            checkErrors(month, conSlave);

            // Subject and body depend only on whether any check appended text; an empty report
            // sends a fixed "no errors" body.
            final String subject = report.length() == 0 ? "Валидация => ОК" : "Валидация => Ошибки";
            final String text = report.length() == 0 ? "Ошибок не обнаружено" : report.toString();

            getLogger().info(subject);

            new MailMsg(setup).sendMessage(new MailTaskBalanceValidator().setRecipients(email)
                .setSubject(subject).addTextPart("text", text));
        }
        catch (Exception ex)
        {
            // Any SQL or mail failure ends the run here, and no message is sent for it.
            logError(ex);
        }
        finally
        {
            ServerUtils.closeConnection(conSlave);
        }
    }

    // 6 раз обращаемся к таблицам платежей/расходов/начислений
    private final static int MAX_SUM_ERRORS = 200;

    /**
     * Names of the temporary tables checkSums builds and drops; each one holds per-contract totals
     * keyed by cid.
     */
    private final static String PAYMENT_SUM_TABLE = "_validator_payment_sum";
    private final static String PAYMENT_SUB_SUM_TABLE = "_validator_payment_sub_sum";
    private final static String CHARGE_SUM_TABLE = "_validator_charge_sum";
    private final static String CHARGE_SUB_SUM_TABLE = "_validator_charge_sub_sum";
    private final static String ACCOUNT_SUM_TABLE = "_validator_account_sum";
    private final static String ACCOUNT_SUB_SUM_TABLE = "_validator_account_sub_sum";
    private final static String TEMP_BALANCE = "_validator_temp_balance";

    /**
     * Compares stored monthly balance columns with totals recomputed from payments, charges and
     * accounts, first for contracts with scid >= 0 using their own rows only, then for scid = -1
     * contracts adding the totals of their sub-contracts.
     */
    private void checkSums(Calendar month, Connection conSlave)
        throws SQLException
    {
        final Date dateFrom = TimeUtils
            .convertCalendarToSqlDate(TimeUtils.getStartMonth(month));
        final Date dateTo = TimeUtils
            .convertCalendarToSqlDate(TimeUtils.getEndMonth(month));
        final int yy = month.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based while the tables store a 1-based month, so January (0)
        // becomes mm 1.
        final int mm = month.get(Calendar.MONTH) + 1;

        // цельная проверка платежи/расходы/баланс для всех договоров по суммам
        String query = null;
        // Drops leftovers first, because CREATE TEMPORARY TABLE fails if a table of the same name
        // still exists on this session.
        query = "DROP TABLE IF EXISTS " + PAYMENT_SUM_TABLE + ","
            + CHARGE_SUM_TABLE + "," + ACCOUNT_SUM_TABLE + ","
            + PAYMENT_SUB_SUM_TABLE + "," + CHARGE_SUB_SUM_TABLE + ","
            + ACCOUNT_SUB_SUM_TABLE + "," + TEMP_BALANCE;
        conSlave.createStatement().executeUpdate(query);

        // Snapshot of summa2, summa3 and summa4 for the month; they are later compared with
        // payment, account and charge totals respectively.
        query = "CREATE TEMPORARY TABLE " + TEMP_BALANCE
            + " AS SELECT DISTINCT cid, summa2, summa3, summa4 FROM contract_balance WHERE mm=? AND yy=?";

        try (PreparedStatement ps = conSlave.prepareStatement(query))
        {
            ps.setInt(1, mm);
            ps.setInt(2, yy);
            ps.executeUpdate();
        }

        // Payments are selected by date, from the first to the last day of the month inclusive,
        // and summed per contract.
        query = "CREATE TEMPORARY TABLE " + PAYMENT_SUM_TABLE
            + " AS SELECT DISTINCT cid, SUM(summa) AS summa FROM contract_payment WHERE dt>=? AND dt<=? GROUP BY cid";
        try (PreparedStatement ps = conSlave.prepareStatement(query))
        {
            ps.setDate(1, dateFrom);
            ps.setDate(2, dateTo);
            ps.executeUpdate();
        }

        // Sums payments of contracts with scid > 0 and sub_mode 0 under their scid, so the total
        // lands on the contract whose id equals that scid; the second query adds it for scid = -1
        // contracts.
        query = "CREATE TEMPORARY TABLE " + PAYMENT_SUB_SUM_TABLE
            + " AS SELECT DISTINCT contract.scid as cid, SUM(cp.summa) AS summa FROM contract_payment AS cp"
            + " LEFT JOIN contract ON contract.id=cp.cid"
            + " WHERE cp.dt>=? AND cp.dt<=? AND contract.scid > 0 AND contract.sub_mode=0 GROUP BY contract.scid";
        try (PreparedStatement ps = conSlave.prepareStatement(query))
        {
            ps.setDate(1, dateFrom);
            ps.setDate(2, dateTo);
            ps.executeUpdate();
        }

        query = "CREATE TEMPORARY TABLE " + CHARGE_SUM_TABLE
            + " AS SELECT DISTINCT cid, SUM(summa) AS summa FROM contract_charge WHERE dt>=? AND dt<=? GROUP BY cid";
        try (PreparedStatement ps = conSlave.prepareStatement(query))
        {
            ps.setDate(1, dateFrom);
            ps.setDate(2, dateTo);
            ps.executeUpdate();
        }

        query = "CREATE TEMPORARY TABLE " + CHARGE_SUB_SUM_TABLE
            + " AS SELECT DISTINCT contract.scid as cid, SUM(cc.summa) AS summa FROM contract_charge AS cc"
            + " LEFT JOIN contract ON contract.id=cc.cid"
            + " WHERE cc.dt>=? AND cc.dt<=? AND contract.scid > 0 AND contract.sub_mode=0 GROUP BY contract.scid";
        try (PreparedStatement ps = conSlave.prepareStatement(query))
        {
            ps.setDate(1, dateFrom);
            ps.setDate(2, dateTo);
            ps.executeUpdate();
        }

        // Account rows are filtered by yy and mm rather than by date, and each amount is rounded
        // to two decimals before summing; note the bind order here is yy then mm.
        query = "CREATE TEMPORARY TABLE " + ACCOUNT_SUM_TABLE
            + " AS SELECT DISTINCT cid, SUM( ROUND(summa,2) ) AS summa FROM contract_account WHERE yy=? AND mm=? GROUP BY cid";
        try (PreparedStatement ps = conSlave.prepareStatement(query))
        {
            ps.setInt(1, yy);
            ps.setInt(2, mm);
            ps.executeUpdate();
        }

        query = "CREATE TEMPORARY TABLE " + ACCOUNT_SUB_SUM_TABLE
            + " AS SELECT DISTINCT contract.scid as cid, SUM( ROUND(summa,2) ) AS summa FROM contract_account as ca"
            + " LEFT JOIN contract ON contract.id=ca.cid"
            + " WHERE ca.yy=? AND ca.mm=? AND contract.scid > 0 AND contract.sub_mode=0 GROUP BY contract.scid";
        try (PreparedStatement ps = conSlave.prepareStatement(query))
        {
            ps.setInt(1, yy);
            ps.setInt(2, mm);
            ps.executeUpdate();
        }

        // principal - 1 level
        // ToDo: округления??
        query = "SELECT contract.id, IF(balance.summa2, balance.summa2, 0) as summa2,"
            + " IF(balance.summa3, balance.summa3, 0) as summa3,"
            + " IF(balance.summa4, balance.summa4, 0) as summa4,"
            + " IF(payment.summa, payment.summa, 0) AS payment_summa,"
            + " IF(account.summa, account.summa, 0) AS account_summa,"
            + " IF(charge.summa, charge.summa, 0) AS charge_summa"
            + " FROM contract"
            + " LEFT JOIN " + TEMP_BALANCE + " AS balance ON contract.id=balance.cid"
            + " LEFT JOIN " + PAYMENT_SUM_TABLE + " AS payment ON contract.id=payment.cid"
            + " LEFT JOIN " + ACCOUNT_SUM_TABLE + " AS account ON contract.id=account.cid"
            + " LEFT JOIN " + CHARGE_SUM_TABLE + " AS charge ON contract.id=charge.cid"
            + " WHERE contract.scid >= 0"
            + " HAVING (summa2!=payment_summa) OR (summa3!=account_summa) OR (summa4!=charge_summa)"
            + " LIMIT ?";

        PreparedStatement ps1 = conSlave.prepareStatement(query);

        // LIMIT equals the cap, so this first pass never returns more than MAX_SUM_ERRORS rows.
        ps1.setInt(1, MAX_SUM_ERRORS);

        int cnt = 0;
        try (final ResultSet rs = ps1.executeQuery())
        {
            while (rs.next())
            {
                if (getLogger().isDebugEnabled())
                    getLogger().debug(
                        "Check sums alarm " + rs.getString(1) + " " + rs.getString(2)
                            + " " + rs.getString(3) + " " + rs.getString(4)
                            + " " + rs.getString(5) + " " + rs.getString(6)
                            + " " + rs.getString(7));

                // cnt counts listed contracts across both queries; the heading is written only for
                // the very first one.
                if (cnt++ == 0)
                {
                    report.append("\n\nОбнаружены расхождения суммы платежей/расходов/наработки за месяц ");
                    report.append(TimeUtils.format(month, "yyyy.MM"));
                    report.append(" для следующих кодов договоров:");
                }
                report.append("\n");
                report.append(rs.getString(1));
                // Reaching the cap appends a truncation note; because LIMIT equals the cap, the
                // loop ends right after anyway.
                if (cnt == MAX_SUM_ERRORS)
                {
                    report.append("\nПеречень кодов договоров усечен до ").append(MAX_SUM_ERRORS);
                }
            }
        }
        ps1.close();

        // также проверим подключения
        if (cnt < 200)
        {
            // Second pass for scid = -1 contracts: each expected total is the contract's own sum
            // plus the sub-contract sums grouped under its id, compared against the same balance
            // columns.
            query = "SELECT contract.id, IF(balance.summa2, balance.summa2, 0) as summa2,"
                + " IF(balance.summa3, balance.summa3, 0) as summa3,"
                + " IF(balance.summa4, balance.summa4, 0) as summa4,"
                + " IF(payment.summa, payment.summa, 0) + IF(payment_sub.summa, payment_sub.summa, 0) AS payment_summa,"
                + " IF(account.summa, account.summa, 0) + IF(account_sub.summa, account_sub.summa, 0) AS account_summa,"
                + " IF(charge.summa, charge.summa, 0) + IF(charge_sub.summa, charge_sub.summa, 0) AS charge_summa"
                + " FROM contract"
                + " LEFT JOIN " + TEMP_BALANCE + " AS balance ON contract.id=balance.cid"
                + " LEFT JOIN " + PAYMENT_SUM_TABLE + " AS payment ON contract.id=payment.cid"
                + " LEFT JOIN " + ACCOUNT_SUM_TABLE + " AS account ON contract.id=account.cid"
                + " LEFT JOIN " + CHARGE_SUM_TABLE + " AS charge ON contract.id=charge.cid"
                + " LEFT JOIN " + PAYMENT_SUB_SUM_TABLE + " AS payment_sub ON contract.id=payment_sub.cid"
                + " LEFT JOIN " + ACCOUNT_SUB_SUM_TABLE + " AS account_sub ON contract.id=account_sub.cid"
                + " LEFT JOIN " + CHARGE_SUB_SUM_TABLE + " AS charge_sub ON contract.id=charge_sub.cid"
                + " WHERE contract.scid = -1"
                + " HAVING (summa2!=payment_summa) OR (summa3!=account_summa) OR (summa4!=charge_summa)"
                + " LIMIT ?";

            ps1 = conSlave.prepareStatement(query);

            // Only the remaining budget is requested; for example, 150 rows in the first pass
            // leave a LIMIT of 50, keeping the combined list at 200.
            ps1.setInt(1, (MAX_SUM_ERRORS - cnt));

            try (final ResultSet rs = ps1.executeQuery())
            {
                while (rs.next())
                {
                    if (getLogger().isDebugEnabled())
                        getLogger().debug(
                            "Check sums alarm " + rs.getString(1) + " " + rs.getString(2)
                                + " " + rs.getString(3) + " " + rs.getString(4)
                                + " " + rs.getString(5) + " " + rs.getString(6)
                                + " " + rs.getString(7));

                    // cnt carries over from the first pass, so this heading appears only if the
                    // first pass listed nothing.
                    if (cnt++ == 0)
                    {
                        report.append("\n\nОбнаружены расхождения суммы платежей/расходов/наработки за месяц ");
                        report.append(TimeUtils.format(month, "yyyy.MM"));
                        report.append(" для следующих кодов договоров:");
                    }
                    report.append("\n");
                    report.append(rs.getString(1));
                    if (cnt == MAX_SUM_ERRORS)
                    {
                        report.append("\nПеречень кодов договоров усечен до ").append(MAX_SUM_ERRORS);
                    }
                }
            }
            ps1.close();
        }

        // Removes all seven temporary tables so the next run on this pooled connection starts
        // clean.
        query = "DROP TABLE IF EXISTS " + PAYMENT_SUM_TABLE + ","
            + CHARGE_SUM_TABLE + "," + ACCOUNT_SUM_TABLE + ","
            + PAYMENT_SUB_SUM_TABLE + "," + CHARGE_SUB_SUM_TABLE + ","
            + ACCOUNT_SUB_SUM_TABLE + "," + TEMP_BALANCE;
        conSlave.createStatement().executeUpdate(query);
    }

    /**
     * Cap on contract ids listed by checkRests; this query has no LIMIT, so the loop stops itself
     * with break.
     */
    private final static int MAX_REST_ERRORS = 200;
    private final static String BALANCE_DUMP_TABLE = "_validator_balance_dump";

    // проверка переносов остатков между месяцами
    private void checkRests(Calendar month, Connection conSlave)
        throws SQLException
    {
        // Month converted to 1-based as in checkSums; both values are bound into the dump and
        // comparison queries.
        final int yy = month.get(Calendar.YEAR);
        final int mm = month.get(Calendar.MONTH) + 1;

        // последний дамп баланса перед проверяемым месяцем
        String query = "DROP TABLE IF EXISTS " + BALANCE_DUMP_TABLE;
        conSlave.createStatement().executeUpdate(query);

        // For each contract, finds the latest balance month strictly before the checked one by
        // encoding yy*12+(mm-1) and decoding the maximum. For example, yy 10, mm 12 gives 131,
        // then 131%12+1 = 12 and FLOOR(131/12) = 10.
        query = "CREATE TEMPORARY TABLE " + BALANCE_DUMP_TABLE
            + " AS SELECT DISTINCT cid, MAX(yy*12+(mm-1))%12 + 1 AS mm,FLOOR(MAX(yy*12+(mm-1)) / 12) AS yy"
            + " FROM contract_balance" + " WHERE (yy*12 + mm)<(?*12 + ?)"
            + " GROUP BY cid";
        try (PreparedStatement ps = conSlave.prepareStatement(query))
        {
            ps.setInt(1, yy);
            ps.setInt(2, mm);
            ps.executeUpdate();
        }

        // The opening balance summa1 of the checked month must equal the previous dump month's
        // summa1 + summa2 - summa3 - summa4. The inner joins skip contracts lacking either row,
        // and only contracts with scid <= 0 or sub_mode 1 are checked.
        query = "SELECT cb.cid, cb.summa1,"
            + " (cbp.summa1 + cbp.summa2 - cbp.summa3 - cbp.summa4) AS summa_prev"
            + " FROM contract_balance AS cb INNER JOIN " + BALANCE_DUMP_TABLE
            + " AS dump ON cb.cid=dump.cid"
            + " INNER JOIN contract_balance AS cbp ON cb.cid=cbp.cid AND cbp.yy=dump.yy AND cbp.mm=dump.mm"
            + " INNER JOIN contract on cb.cid=contract.id"
            + " WHERE cb.yy=? AND cb.mm=? AND (contract.scid <= 0 OR contract.sub_mode = 1)"
            + " HAVING cb.summa1!=summa_prev";

        try (PreparedStatement ps = conSlave.prepareStatement(query))
        {
            ps.setInt(1, yy);
            ps.setInt(2, mm);

            int cnt = 0;
            try (final ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    if (cnt++ == 0)
                    {
                        report.append("\n\nОбнаружен некорректный входящий остаток на месяц ");
                        report.append(TimeUtils.format(month, "yyyy.MM"));
                        report.append(" для следующих кодов договоров:");
                    }
                    report.append("\n");
                    report.append(rs.getString(1));
                    if (cnt == MAX_REST_ERRORS)
                    {
                        report.append("\nПеречень кодов договоров усечен до ").append(MAX_REST_ERRORS);
                        // Stops reading once the cap is reached, because the query itself returns
                        // every mismatching contract.
                        break;
                    }
                }
            }
        }

        // Drops the dump table so a later run on this session can recreate it.
        query = "DROP TABLE IF EXISTS " + BALANCE_DUMP_TABLE;
        conSlave.createStatement().executeUpdate(query);
    }

    /**
     * Reports two error journals for one month: the periodic process error count from
     * PeriodicErrorManager and the row count of that month's data_log table.
     */
    private void checkErrors(Calendar month, Connection conSlave)
        throws Exception
    {
        final PeriodicErrorManager errorJournal = new PeriodicErrorManager(conSlave);

        // Only a positive count adds text, so a month without journal entries leaves the report
        // unchanged.
        final int periodicProcessErrors = errorJournal.getErrorCount(month.getTime());

        if (periodicProcessErrors > 0)
        {
            report.append("\n\nВ журнале ошибок периодических процессов за месяц ");
            report.append(TimeUtils.format(month, "yyyy.MM"));
            report.append(" есть ").append(periodicProcessErrors)
                .append(" ошибок. Необходимо проанализировать их и устранить причину либо удалить ошибки, если причина уже исправлена.");
        }

        // Table name carries the month as a six-digit yyyyMM suffix; existence is checked first,
        // so a month without such a table adds nothing instead of failing the query.
        final String dataLogErrorTable = "data_log_" + TimeUtils.format(month, "yyyyMM");
        if (ServerUtils.tableExists(conSlave, dataLogErrorTable))
        {
            final String query = "SELECT COUNT(*) FROM " + dataLogErrorTable;
            final PreparedStatement ps = conSlave.prepareStatement(query);

            final ResultSet rs = ps.executeQuery();
            // COUNT(*) yields one row; a count of zero adds nothing to the report.
            if (rs.next())
            {
                final int count = rs.getInt(1);
                if (count > 0)
                {
                    report.append("\n\nВ журнале ошибок обработки логов за месяц ");
                    report.append(TimeUtils.format(month, "yyyy.MM"));
                    report.append(" есть ").append(count)
                        .append(" ошибок. Необходимо проанализировать их, устранить причину и переобработать логи.");
                }
            }
            ps.close();
        }
    }
}
