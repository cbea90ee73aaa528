/*
 * Computes monthly charges for "max traffic" services and writes them to contract accounts.
 * executeTask first fixes the billed month in startMonth and endMonth and reads the max.traffic.*
 * settings. It then calls processService once per configured service. processService selects the
 * contracts linked to that service during the month and walks each contract's tariff periods. For
 * each period it gets an amount from the subclass's getMaxServiceAmount and sends a calculate
 * request to the tariff tree, collecting costs in a shared ServiceCostCache. The balance and
 * tariff-detail writers run last. startMonth, endMonth and contractManager must be set before
 * processService or getTreeSet run.
 */
package seltevo.billing.server;

import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.CostSum;
import seltevo.billing.server.contract.bean.ServiceCostCache;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffTreesCache;
import seltevo.billing.server.tariff.detail.TariffDetailKey;
import seltevo.billing.server.tariff.detail.TariffDetailUtils;
import seltevo.billing.server.tariff.detail.TariffDetailValue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeSet;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.old.TariffRequest;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public abstract class MaxTrafficCalculator
    extends TaskBase
{
    /**
     * First day of the billed month, with the hour cleared. It is set at the start of executeTask
     * and read by processService and getTreeSet.
     */
    protected Calendar startMonth;

    /**
     * Last day of the billed month, derived from startMonth. It is used as the query bound and as
     * the default tariffing time.
     */
    protected Calendar endMonth;

    /**
     * Module settings under "max.traffic.". Each key is the id of the service to charge, and each
     * value is the sids string handed unchanged to getMaxServiceAmount.
     */
    private ParameterMap maxTraffics;

    private ContractManager contractManager;

    // настройки модуля
    private Preferences moduleSetup;

    /**
     * Optional comma-separated contract ids that limit the run. When blank, every linked contract
     * is processed.
     */
    private String cids;

    @Override
    public String getDescription()
    {
        return defaultDescription + "Модуль " + getModule() + ". " + "Задача обсчета " + "максимальный трафиков. "
                + "Код модуля " + moduleId + ". " + "Коды договоров: " + cids;
    }

    /**
     * Collects the ids of the module's services that have no max.traffic entry and are not listed
     * in service.recalc.ignore, joined by commas. For example, with services 1, 2 and 3,
     * max.traffic.2 set and ignore list "3", the result is "1". It returns an empty string when no
     * service qualifies.
     */
    public static final String getModuleServicesWithoutMaxTraf(Connection con, int mid, Preferences moduleConfig)
    {
        StringBuilder result = new StringBuilder();
        ParameterMap maxTraffics = moduleConfig.sub("max.traffic.");
        List<String> ignoreService = Utils.toList(moduleConfig.get("service.recalc.ignore"));
        for (Service service : ModuleCache.getInstance().getModuleServicesList(mid))
        {
            int serviceId = service.getId();
            if (maxTraffics.get(String.valueOf(serviceId)) == null
                    && !ignoreService.contains(String.valueOf(service.getId())))
            {
                if (result.length() > 0)
                {
                    result.append(",");
                }
                result.append(serviceId);
            }
        }
        return result.toString();
    }

    /**
     * Ограничить пересчёт подключениями из списка кодов договоров.
     * 
     * @param cids
     */
    public void setCids(String cids)
    {
        this.cids = cids;
    }

    /**
     * Clears the shared tariff tree cache so that this run reads current tariff trees.
     */
    @Override
    protected boolean initTask()
    {
        TariffTreesCache.getCache().clearCache();

        return true;
    }

    @Override
    protected void executeTask()
    {
        // Both pooled connections are returned in the finally block, including on the early return
        // when no max traffics are configured.
        Connection con = setup.getDBConnectionFromPool();
        Connection conSlave = setup.getDBSlaveConnectionFromPool();

        try
        {
            // установка периода работы функции
            startMonth = (Calendar) getOperatingTime().clone();
            // определить месяц и год из времени запуска
            startMonth.add(Calendar.HOUR_OF_DAY, -1);
            // Subtracting one hour before moving to day 1 bills the previous month when the task
            // runs just after midnight on the 1st. For example, 00:30 on 1 March becomes 23:30 on
            // 28 February and then 1 February. Minutes are not cleared.
            startMonth.set(Calendar.DAY_OF_MONTH, 1);
            startMonth.set(Calendar.HOUR_OF_DAY, 0);
            // endMonth is startMonth plus one month minus one day. For 1 February that gives 28
            // February, or the 29th in a leap year.
            endMonth = (Calendar) startMonth.clone();
            endMonth.add(Calendar.MONTH, 1);
            // последний день месяца
            endMonth.add(Calendar.DAY_OF_YEAR, -1);

            // получение значений максимального трафика для услуг
            moduleSetup = new ModuleSetup(con, moduleId);
            // Without any max.traffic.* setting there is nothing to charge, so the task logs an
            // error and stops.
            maxTraffics = moduleSetup.sub("max.traffic.");
            if (maxTraffics.entrySet().size() == 0)
            {
                getLogger().error("No max traffics defined!");
                return;
            }

            if (getLogger().isDebugEnabled())
            {
                for (Map.Entry<String, String> me : maxTraffics.entrySet())
                {
                    getLogger().debug("{} => {}", me.getKey(), me.getValue());
                }
            }

            // getTreeSet depends on this manager, so it has to exist before the first
            // processService call.
            contractManager = new ContractManager(con);
            // This single cache gathers costs from every processed service, so one setAccount call
            // can write them all.
            ServiceCostCache costCache = new ServiceCostCache();
            Set<Integer> affectedContracts = new HashSet<Integer>();

            // Comma-separated ids of the services charged in this run. setAccount receives it so
            // that the account step covers exactly these services.
            StringBuilder maxSids = new StringBuilder(20);

            Map<TariffDetailKey, TariffDetailValue> tariffDetailMap = new HashMap<TariffDetailKey, TariffDetailValue>(1024);
            Set<Integer> tariffDetailRangeTakeAllSet = TariffDetailUtils.getCostTypeRangeTakeAllIdSet(moduleSetup);

            for (Map.Entry<String, String> me : maxTraffics.entrySet())
            {
                // The setting key, after the "max.traffic." prefix, is the id of the service being
                // charged. It is parsed with a default of 0.
                int maxService = Utils.parseInt(me.getKey(), 0);
                String services = me.getValue();

                if (maxSids.length() > 0)
                {
                    maxSids.append(",");
                }
                maxSids.append(maxService);

                getLogger().info("Processing service " + maxService);

                processService(con, maxService, services, costCache, affectedContracts, tariffDetailMap);
            }

            // Writes the accumulated costs to the contract accounts for the month, limited to the
            // charged services and the cids filter. This runs only after every service has been
            // processed.
            BalanceUtils bu = new BalanceUtils(con);
            bu.setAccount(con, getLogger(), startMonth, costCache, maxSids.toString(), cids, null);
            bu.close();

            // Persists the tariff details gathered by all processService calls for the month, with
            // the range-take-all cost types read above.
            TariffDetailUtils.flushTariffDetail(getLogger(), getModule(), Setup.getSetup(), moduleSetup, con, moduleId,
                    startMonth, endMonth, cids, 0L, tariffDetailMap, tariffDetailRangeTakeAllSet, 2);
        }
        catch (Exception ex)
        {
            // An exception from any service aborts the whole run before setAccount. Costs already
            // collected are therefore not written.
            logError(ex);
        }
        finally
        {
            ServerUtils.closeConnection(con, conSlave);
        }
    }

    private void processService(Connection con, int maxService, String sids, ServiceCostCache costCache,
            Set<Integer> affectedCotracts, final Map<TariffDetailKey, TariffDetailValue> tariffDetailMap)
            throws SQLException, BGException
    {
        // Builds the optional contract filter. Only entries made of an optional minus sign and
        // digits are kept. For example, " 12, x, 7" gives " AND cid IN (12,7)". If no entry is
        // valid, the list becomes -1, so the filter still limits the query instead of being
        // dropped.
        String andCidPart = "";
        if (Utils.notBlankString(cids))
        {
            // в запрос попадают только числовые коды договоров
            StringBuilder cidList = new StringBuilder();
            for (String cid : cids.split(","))
            {
                String trimmed = cid.trim();
                if (trimmed.matches("-?\\d+"))
                {
                    if (cidList.length() > 0)
                    {
                        cidList.append(",");
                    }
                    cidList.append(trimmed);
                }
            }
            andCidPart = " AND cid IN (" + (cidList.length() > 0 ? cidList.toString() : "-1") + ")";
        }

        // получение списка подключений услуг
        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Selects links to the service that overlap the month. A link qualifies when it starts no
        // later than endMonth and ends no earlier than startMonth, and a NULL date counts as
        // open-ended.
        query = "SELECT cid, date1, date2 " +
                "FROM contract_service " +
                "WHERE sid=? " +
                "AND (date1 IS NULL OR date1<=?) " +
                "AND (date2 IS NULL OR date2>=?) "
                + andCidPart;
        ps = con.prepareStatement(query);
        ps.setInt(1, maxService);
        ps.setDate(2, TimeUtils.convertCalendarToSqlDate(endMonth));
        ps.setDate(3, TimeUtils.convertCalendarToSqlDate(startMonth));
        rs = ps.executeQuery();
        
        // Module statuses that count as suspended. They are used to find each contract's
        // suspension periods for the part_tariff_suspended share.
        Set<Integer> suspendedOrClosed = StatusCache.getInstance().getModuleSuspendStatusSet(moduleId);
        ContractStatusDao contractStatusDao = new ContractStatusDao(con);
        // проход на каждому подключению
        while (rs.next())
        {
            // получение списка тарифных планов
            int contractId = rs.getInt(1);
            // Suspension periods of this contract that fall within the billed month.
            List<Period> suspendPeriodList = contractStatusDao.getPeriodList(contractId, 0, suspendedOrClosed, startMonth.getTime(), endMonth.getTime());
            Calendar date1 = TimeUtils.convertDateToCalendar(rs.getDate(2));
            Calendar date2 = TimeUtils.convertDateToCalendar(rs.getDate(3));

            getLogger().debug("contractId: {}", contractId);

            // Tree sets are cached per contract for the whole task, so a contract holding several
            // max services is loaded and reset only once.
            TariffTreeSet treeSet = getTreeSet(contractId);

            // проход по всем тарифным планам
            for (TariffTreeSet.TariffSetEntry entry : treeSet.getEntries())
            {
                // получение данных по тарифно-сервисному дереву
                Period tariffPeriod = new Period();
                tariffPeriod.setDateFrom(entry.getDateFrom());
                tariffPeriod.setDateTo(entry.getDateTo());

                if (getLogger().isDebugEnabled())
                {
                    getLogger().debug("Tariff period: {}",
                            TimeUtils.formatPeriod(tariffPeriod.getDateFrom(), tariffPeriod.getDateTo()));
                }

                // проверка попадания периода
                if (tariffPeriod.getDateFrom() != null
                        && TimeUtils.dateBefore(endMonth, tariffPeriod.getDateFromCalendar()))
                    continue;
                // Tariff periods that start after the month ends have just been skipped. A start
                // on or before startMonth, or an end after endMonth, is cleared to null. After
                // this step, a null bound means the month boundary.
                if (tariffPeriod.getDateFrom() != null
                        && TimeUtils.dateBeforeOrEq(tariffPeriod.getDateFromCalendar(), startMonth))
                {
                    tariffPeriod.setDateFrom(null);
                }
                if (tariffPeriod.getDateTo() != null
                        && TimeUtils.dateBefore(endMonth, tariffPeriod.getDateToCalendar()))
                {
                    tariffPeriod.setDateTo(null);
                }

                // Skips the tariff period when the service link ended before the period starts.
                if (tariffPeriod.getDateFrom() != null && date2 != null
                        && TimeUtils.dateBefore(date2, tariffPeriod.getDateFromCalendar()))
                {
                    getLogger().debug("Skipping service already stop");
                    continue;
                }
                // Skips the tariff period when it ended before the service link started.
                if (tariffPeriod.getDateTo() != null && date1 != null
                        && TimeUtils.dateBefore(tariffPeriod.getDateToCalendar(), date1))
                {
                    getLogger().debug("Skipping service not start");
                    continue;
                }

                if (getLogger().isDebugEnabled())
                {
                    getLogger().debug(
                            "Process period: "
                                    + TimeUtils.formatPeriod(tariffPeriod.getDateFrom(), tariffPeriod.getDateTo()));
                }

                // получение значения максимального трафика
                TariffModuleTree tree = entry.getTree();
                // The subclass supplies the measured amount for the clipped period and the
                // configured sids.
                long amount = getMaxServiceAmount(contractId, tariffPeriod, sids);

                // The request is time-stamped at the end of the tariff period, or at endMonth when
                // the period runs to the end of the month.
                Calendar time = tariffPeriod.getDateToCalendar();
                if (time == null)
                {
                    time = endMonth;
                }
                getLogger().debug("Amount: {}", amount);

                // Hook that lets subclasses prepare the tree before the calculate request is sent.
                initTree(tree, contractId, time, maxService, amount);

                // отправка на тарификацию
                TariffRequest req = new TariffRequest();
                req.setRequestParam("cid", contractId);
                req.setRequestParam("time", time);
                req.setRequestParam("sid", maxService);
                req.setRequestParam("amount", amount);
                req.setRequestParam("action", "calculate");

                // учет коэффициента
                if (date1 == null || TimeUtils.dateBefore(date1, startMonth))
                    date1 = startMonth;
                if (date2 == null || TimeUtils.dateBefore(endMonth, date2))
                    date2 = endMonth;
                // Link dates are clipped to the month and counted inclusively. For example, a link
                // starting on the 11th of a 30-day month gives 30 - 11 + 1 = 20 days, so part is
                // 20/30, about 0.667. A link covering the whole month sends no part at all.
                int days = TimeUtils.daysDelta(date1, date2) + 1;
                int daysInMonth = startMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (days < daysInMonth)
                {
                    req.setRequestParam("part", (float) days / (float) daysInMonth);
                }
                
                // Shares of the month covered by this tariff entry, one plain and one taking the
                // suspension periods into account.
                req.setRequestParam("part_tariff", entry.getPartOnPeriod(startMonth, endMonth));
                req.setRequestParam("part_tariff_suspended", entry.getPartOnPeriod(startMonth, endMonth, suspendPeriodList));
                
                // The tree marks the request accepted and fills in the response parameters read
                // below.
                tree.processRequest(req);

                // передача данных о расчётах
                if (req.wasAccepted())
                {
                    // деталь счёта по услуге
                    Float costAmount = (Float) req.getResponseParam("costAmount");
                    Float cost = (Float) req.getResponseParam("cost");
                    Long divisor = (Long) req.getResponseParam("divisor");

                    // A value of -1 means no cost could be derived. A costAmount from the tree
                    // takes precedence. Otherwise the cost is amount * cost / divisor, for example
                    // 5000 * 2.0 / 1000 = 10.0. Only non-negative costs go into the cache.
                    double recordCost = -1.0d;
                    if (costAmount != null)
                    {
                        recordCost = costAmount;
                    }
                    else if (cost != null && divisor != null && divisor > 0)
                    {
                        recordCost = amount * cost / divisor;
                    }

                    if (recordCost >= 0)
                    {
                        CostSum am = new CostSum(contractId, maxService, BigDecimal.valueOf(recordCost));
                        costCache.addAmount(am);
                    }

                    // пометка того, что по данному договору тарифицирована
                    // услуга
                    // в этом периоде
                    affectedCotracts.add(contractId);

                    // Detail is recorded for every accepted request, including ones where
                    // recordCost stayed at -1.
                    TariffDetailUtils.putTariffDetail(tariffDetailMap, req, contractId, maxService, recordCost, amount);
                }
            }
        }

        // Under JDBC, closing the statement also closes its result set.
        ps.close();
    }

    /**
     * Does nothing by default.
     */
    protected void initTree(TariffModuleTree tree, int cid, Calendar time, int maxService, long amount)
    {

    }

    /**
     * Holds the tree set loaded for each contract id for the life of this task instance and is
     * shared across all processed services.
     */
    private Map<Integer, TariffTreeSet> treeSetMap = new HashMap<Integer, TariffTreeSet>();

    /**
     * On a contract's first use, loads its realtime tariff tree set as of startMonth. Before any
     * calculate request for that contract, it sends each tree a "reset" request carrying the cid.
     * Later calls return the cached set without resetting.
     */
    private TariffTreeSet getTreeSet(int cid)
    {
        TariffTreeSet result = treeSetMap.get(cid);
        if (result == null)
        {
            result = contractManager.getRealtimeTariffTreeSet(cid, startMonth.getTime(), getModule(), moduleId, true);
            treeSetMap.put(cid, result);

            TariffRequest request = new TariffRequest();
            request.setRequestParam("action", "reset");
            request.setRequestParam("cid", cid);
            for (TariffModuleTree tree : result.getTreeList())
            {
                tree.processRequest(request);
            }
        }
        return result;
    }

    protected abstract String getModule();

    /**
     * Returns the traffic amount to charge for the contract over the given period. sids is the raw
     * value of the max.traffic setting.
     */
    protected abstract long getMaxServiceAmount(int contractId, Period period, String sids);
    
    /**
     * Adds the "mid" parameter, with a default of -1, to the parameters inherited from TaskBase.
     */
    @Override
    public List<TaskParameter> taskParameters()
    {
        List<TaskParameter> taskParameters = super.taskParameters();
        taskParameters.add(new TaskParameter().setKey("mid").setTitle("module ID").setDefaultValue("-1"));
        return taskParameters;
    }
}
