/*
 * Deletes contracts that match active cleanup rules read from contract_delete_time and
 * contract_delete_money. Rules and candidate contracts are read through the slave connection,
 * while balances, titles and the removal use the main one. The closed-age rules and the balance
 * rules each collect ids up to their own per-run limit. The titles of all collected ids are mailed
 * when an address is configured, and the whole list is then passed to ContractRemover in one call.
 * Limits, address and the folder handed to the remover come from task settings read in initTask.
 */
package ru.seltevo.bgbilling.kernel.contract.task;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailTaskContractCleaner;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.common.Utils;

/**
 * Удаляет договоры на основе данных о времени, группе и балансу<br>
 * Правила берутся из таблиц<br>
 * <b>contract_delete_money</b><br>
 * <b>contract_delete_time</b>
 */
public class ContractCleaner
    extends TaskBase
{
    /**
     * Per-run caps for the two rule kinds, overridden by the max_closed and max_balance settings.
     */
    private int _max_by_close = 10;
    private int _max_by_balance = 10;
    /**
     * Without an email setting no mail is sent, but removal still runs.
     */
    private String _email = null;
    private String _folder = "/";

    @Override
    public String getDescription()
    {
        return defaultDescription + "Задача удаления старых договоров.";
    }

    @Override
    protected boolean initTask()
    {
        _max_by_close = taskSetup.getInt("max_closed", _max_by_close);
        _max_by_balance = taskSetup.getInt("max_balance", _max_by_balance);
        _email = taskSetup.get("email", _email);
        _folder = taskSetup.get("folder", _folder);

        return true;
    }

    /**
     * исполнитель задача для удаления договоров
     */
    @Override
    public void executeTask()
    {
        // The remover is declared last, so it is closed before both connections.
        try (Connection con = setup.getDBConnectionFromPool();
             Connection conSlave = setup.getDBSlaveConnectionFromPool();
             ContractRemover remover = new ContractRemover(con, _folder)) {

            Vector<Integer> cids = new Vector<>();

            String query;

            /*
             * удаление договоров, закрытых более N месяцев назад<br>
             * contract_delete_time
             */
            query = "SELECT time, gr, params " +
                    "FROM contract_delete_time " +
                    "WHERE ( ISNULL(date2) OR date2 >= CURDATE() ) AND ( ISNULL(date1) OR date1 <= CURDATE()  )";
            // A rule applies when today lies inside its date range, with a null bound meaning
            // open. The rule result set stays open in this try while deleteByClose walks it.
            try (
                    PreparedStatement psSelectRulesTime = conSlave.prepareStatement(query);
                    ResultSet rsRule = psSelectRulesTime.executeQuery();
            ) {
                cids.addAll(deleteByClose(conSlave, rsRule));
            }

            /*
             * удаление договоров, в которых баланс <= N<br>
             * contract_delete_money
             */
            query = "SELECT time, gr, money, params " +
                    "FROM contract_delete_money " +
                    "WHERE ( ISNULL(date2) OR date2 >= CURDATE() ) AND ( ISNULL(date1) OR date1 <= CURDATE()  )";
            try (
                    PreparedStatement psSelectRulesMoney = conSlave.prepareStatement(query);
                    ResultSet rsRule = psSelectRulesMoney.executeQuery();
            ) {
                cids.addAll(deleteByBalance(con, conSlave, rsRule));
            }

            // формируем сообщение для отпраки
            ContractUtils cu = new ContractUtils(con);
            // Titles are looked up by id. An empty id list leaves the message empty, which
            // suppresses the mail.
            StringBuffer msg = new StringBuffer();
            for (Integer cid : cids) {
                msg.append("\n");
                msg.append(cu.getContractTitle(cid, true));
            }

            // отправляем список на почту
            if (_email != null && msg.length() > 0) {
                // Mailing happens before removal, so a failure while mailing jumps to the catch
                // and no contract is removed in this run.
                new MailMsg(setup).sendMessage(
                        new MailTaskContractCleaner()
                                .setRecipients(_email)
                                .setSubject("These contracts were deleted!")
                                .addTextPart("text", msg.toString()));
            }

            // удаляем
            getLogger().info("Removing " + cids);
            remover.removeContracts(cids, true);
        } catch (Exception e) {
            logError(e);
            error = e;
        }
    }

    /**
     * Набирает договора, закрытые более N месяцев назад
     */
    private Vector<Integer> deleteByClose(Connection conSlave, ResultSet rsRules) throws SQLException
    {
        Vector<Integer> cids = new Vector<>();

        // Each rule runs its own query. A contract qualifies when its group bits share any bit
        // with the rule's gr, its scid is 0, and it was closed more than the rule's time in months
        // ago.
        while (rsRules.next()) {
            // поиск договоров по указанным критериям условиям
            String query = "SELECT id" +
                    " FROM contract" +
                    " WHERE !(date2 is NULL) && date2 < date_sub(curdate(), interval ? month) AND gr&?>0 AND scid=0";

            // добавляем статусы для фильтрации
            String statuses = getStatuses(getParamsMap(rsRules.getString("params")).get("statuses"));
            // Statuses are appended as literal SQL text, and only when the rule's params give a
            // non-blank list.
            if (Utils.notBlankString(statuses)) {
                query += " AND status IN ( " + statuses + ")";
            }
            query += " ORDER BY title";

            // время удалений
            long gr = rsRules.getLong("gr");
            int months = rsRules.getInt("time");
            try (PreparedStatement ps = conSlave.prepareStatement(query);) {
                ps.setInt(1, months);
                ps.setLong(2, gr);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // вставляем подходящие нам
                    cids.add(rs.getInt(1));
                    // ограничиваем количество удалений за один запуск
                    if (cids.size() > _max_by_close) {
                        return cids;
                    }
                }
                rs.close();
            }
        }
        return cids;
    }

    /**
     * Набирает договора, в которых баланс <= N
     */
    private Vector<Integer> deleteByBalance(Connection con, Connection conSlave, ResultSet rsRules) throws SQLException
    {
        Vector<Integer> cids = new Vector<>();
        int count = 0;
        // Balances and account movement are read through the main connection. The helper is closed
        // when the rule loop ends.
        try (BalanceUtils bu = new BalanceUtils(con)) {
            POS_1:
            while (rsRules.next()) {
                // время удалений
                long gr = rsRules.getLong("gr");
                float money = rsRules.getFloat("money");
                int timeCount = rsRules.getInt("time");
                // параметры для фильтрации информации
                Map<String, String> params = getParamsMap(rsRules.getString("params"));
                String statuses = getStatuses(params.get("statuses"));
                // A typePeriod of 0 or missing measures time in months, and any value of 1 or more
                // uses days in SQL. Only exactly 1 converts days to months for the movement check
                // below.
                int periodType = Utils.parseInt(params.get("typePeriod"), 0);
                // тип периода ( месяцы, дни )
                String periodSql = periodType < 1 ? "MONTH" : "DAY";

                // поиск договоров по указанным условиям
                String query = "SELECT id" +
                        " FROM contract" +
                        " WHERE (( date1 IS NULL ) OR DATE_ADD( date1, INTERVAL ? " + periodSql + " )<=NOW()) AND scid=0";
                // A gr of 0 or less adds no group filter, so only one parameter is bound.
                // Contracts with no start date, or one at least time periods ago, qualify.
                if (gr > 0) {
                    query += " AND gr&?>0 ";
                }

                // добавляем фильтрацию по статусам
                if (Utils.notBlankString(statuses)) {
                    query += " AND status IN ( " + statuses + ")";
                }
                try (PreparedStatement ps = conSlave.prepareStatement(query)) {
                ps.setInt(1, timeCount);
                if (gr > 0) {
                    ps.setLong(2, gr);
                }
                ResultSet rsCidFromGroups = ps.executeQuery();

                // если удалять с момента нулевого баланса, то кол-во месяцев для проверки
                // транзакций ( между двумя месяцами )  равно порогу удаления
                int months = timeCount;
                // For days, months becomes the number of calendar-month steps from the operating
                // date minus time days up to the operating date. For example, 45 days back from
                // the 10th of a month lands two months earlier, so months is 2.
                if (periodType == 1) {

                    // вычисляем по дням
                    Calendar from = (Calendar) getOperatingTime().clone();
                    from.add(Calendar.DAY_OF_YEAR, -timeCount);
                    Calendar to = (Calendar) getOperatingTime().clone();

                    // вычисляем количество календарных моменсяев
                    months = to.get(Calendar.MONTH) + 12 * to.get(Calendar.YEAR) - (from.get(Calendar.MONTH) + 12 * from.get(Calendar.YEAR));
                }

                while (rsCidFromGroups.next()) {
                    int cid = rsCidFromGroups.getInt(1);

                    // Only contracts whose balance at the operating time is at or below the rule's
                    // money threshold go on to the movement check.
                    if (bu.getBalance(getOperatingTime().getTime(), cid).floatValue() <= money) {
                        // true - если поступлений от юзера не было
                        boolean delete = true;
                        int i = 0;
                        // Checks the operating month and the months minus 1 months before it. The
                        // do-while runs at least once, so even with months 0 the current month is
                        // checked, and any month with movement spares the contract.
                        do {
                            // обработка месяцами
                            Calendar time = (Calendar) getOperatingTime().clone();
                            time.add(Calendar.MONTH, -i);
                            if (bu.wasMoveByAccount(time, cid)) {
                                // убираем юзера из удаления ( было начисление )
                                delete = false;
                                // выходим...
                                break;
                            }
                            i++;
                        } while (i < months);

                        // удаляем
                        if (delete) {
                            cids.add(cid);
                            count++;
                            // ограничиваем количество удалений за один запуск
                            if (count > _max_by_balance) {
                                break POS_1;
                            }
                        }
                    }
                }
                }
            }
        }
        return cids;
    }

    /**
     * Парсит параметы из строки
     *
     * @param params строка с параметрами
     * @return Хеш с параметрами
     */
    private Map<String, String> getParamsMap(String params)
    {
        // Params are lines of key=value, and a later duplicate key overwrites an earlier one.
        // Lines without '=' or with nothing after it are skipped. split keeps only the text up to
        // a second '=', so a=b=c maps a to b.
        Map<String, String> paramsMap = new HashMap<>();
        if (Utils.notBlankString(params)) {
            StringTokenizer st = new StringTokenizer(params, "\r\n");
            while (st.hasMoreTokens()) {
                String keyValue = st.nextToken();
                if (keyValue.contains("=")) {
                    String[] values = keyValue.split("=");
                    if (values.length > 1) {
                        paramsMap.put(values[0], values[1]);
                    }
                }
            }
        }
        return paramsMap;
    }

    /**
     * Отфильтровать некорректные значения статусов
     */
    private String getStatuses(String statuses)
    {
        // Blank input returns null. Otherwise the text goes through an integer set and back to
        // text before callers put it into the IN list.
        if (Utils.isBlankString(statuses)) {
            return null;
        }
        return Utils.toString(Utils.toIntegerSet(statuses));
    }
}
