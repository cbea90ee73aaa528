/*
 * Publishes contract autopayment operations as a web service for one billing module. A shared
 * ContractAutopaymentManager is created at startup and closed at shutdown, and it answers the
 * enabled-flag calls and contract autopayment searches. Payment history and charging go to a
 * module-specific manager class that is found by reflection and built fresh for each call. The
 * modes a contract may use are built from the module setup under the module-name prefix, combined
 * with any defaults the module publishes in its Constants class. contractAutopaymentModeCheck then
 * validates a requested mode against that computed list.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.service;

import seltevo.billing.server.util.Config;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.jws.WebService;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode.ContractAutopaymentModeAuto;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode.ContractAutopaymentModePeriodic;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.ContractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.sql.ConnectionSet;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService")
public class ContractAutopaymentServiceImpl
    extends AbstractService
    implements ContractAutopaymentService
{
    /**
     * Shared by every request to this service instance; it is set in init and released in destroy,
     * so calls made outside that lifecycle find it null.
     */
    private ContractAutopaymentManager contractAutopaymentManager;

    @PostConstruct
    void init()
    {
        // Binds the manager to the connection and module id that the base service supplies when
        // the bean is constructed.
        contractAutopaymentManager = new ContractAutopaymentManager( getConnection(), moduleId);
    }

    @PreDestroy
    void destroy()
    {
        try
        {
            // The null check and the reset after close make a repeated destroy a no-op instead of
            // a second close.
            if( contractAutopaymentManager != null )
            {
                contractAutopaymentManager.close();
                contractAutopaymentManager = null;
            }
        }
        catch( Exception ex )
        {
            // Shutdown errors are only logged, so a failing close never stops the container from
            // tearing down the bean.
            logError(ex);
        }
    }
    @Override
    public SearchResult<ContractAutopayment> searchContractAutopayment(int contractId, Period period, String[] sort, Page page) throws Exception
    {
        // The result object carries the period, paging and sort into the manager, which fills it
        // in place; the same object is then returned.
        SearchResult<ContractAutopayment> searchResult = new SearchResult<>(period, page, sort);
        contractAutopaymentManager.searchContractAutopayment(searchResult, contractId);
        return searchResult;
    }

    @Override
    public boolean isEnabled(int contractId) throws Exception
    {
        return contractAutopaymentManager.isEnabled(contractId);
    }

    @Override
    public boolean setEnabled(int contractId, boolean enabled) throws Exception
    {
        // The current userId is passed along with the change, so the manager can attribute the
        // switch to the caller.
        return contractAutopaymentManager.setEnabled(contractId, enabled, userId);
    }

    /**
     * Per-module settings holder that getSetup().getConfig builds and hands out, holding the
     * module name, its key prefix and optional module-supplied defaults.
     */
    public static class ContractAutopaymentConf
        extends Config
    {
        final ParameterMap defaultAutopaymentSetup;
        final String module, prefix;

        public ContractAutopaymentConf(int moduleId, ParameterMap moduleSetup, Setup serverSetup)
        {
            super(moduleId, moduleSetup, serverSetup);
            module = ModuleCache.getInstance().getModule(moduleId).getName();
            // With a module named m, the prefix is "m.", so a key such as m.autopayment.enable is
            // later read as autopayment.enable after sub(prefix).
            prefix = module + ".";
            ParameterMap defaultAutopaymentSetup = null;
            // the module may supply its own default autopayment settings
            try
            {
                // The module may publish a static defaultAutopaymentSetup field in its own
                // Constants class; get(null) reads it as a static field.
                Class<?> constClass = Class.forName("ru.seltevo.bgbilling.modules." + module + ".server.bean.Constants");
                defaultAutopaymentSetup = (ParameterMap) constClass.getField("defaultAutopaymentSetup").get(null);
            }
            catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException | ClassNotFoundException e)
            {
                // A missing class or field is expected for modules without defaults, so it is
                // logged at debug level and the defaults stay null.
                LogManager.getLogger().debug(e.getMessage());
            }
            this.defaultAutopaymentSetup = defaultAutopaymentSetup;
        }
    }

    @Override
    public List<ContractAutopaymentMode> contractAutopaymentModeList(int contractId) throws Exception
    {
        // The config object comes from the setup for this module id rather than being rebuilt
        // here, so its reflective lookup is not repeated on each call.
        ContractAutopaymentConf contractAutopaymentConf = getSetup().getConfig(moduleId, ContractAutopaymentConf.class);
        return contractAutopaymentModeList(
            getSetup().getModuleSetup(moduleId), getConnectionSet(), moduleId,
            contractAutopaymentConf.prefix, contractAutopaymentConf.defaultAutopaymentSetup,
            contractId);
    }

    private List<ContractAutopaymentMode> contractAutopaymentModeList(ParameterMap moduleSetup, ConnectionSet connectionSet, int moduleId, String prefix, ParameterMap defaultSetup, int contractId) throws Exception
    {
        // Only the keys under the module prefix remain, with the prefix stripped, so every lookup
        // below uses short names.
        moduleSetup = moduleSetup.sub(prefix);
        if (defaultSetup != null)
        {
            // When the module publishes defaults, they are combined with the module keys through
            // inherit; without defaults, only the prefixed module keys are consulted.
            moduleSetup = defaultSetup.inherit(moduleSetup);
        }
        final boolean autopaymentEnable = moduleSetup.getBoolean("autopayment.enable", false);
        // A null result means autopayment is unavailable, either module-wide here or for this
        // contract on the next line. An empty list instead means it is enabled but no mode is
        // switched on.
        if (!autopaymentEnable) return null;
        if (!isEnabled(contractId)) return null;
        if (defaultSetup == null)
        {
            // Not an error: the built-in fallbacks in the getters below still produce usable
            // modes.
            getLogger().info("Autopayment enabled but defaultAutopaymentSetup not found");
        }
        // Modes are appended in a fixed order: week, then month, then auto. Each is included only
        // if its own enable flag is true.
        List<ContractAutopaymentMode> result = new ArrayList<>();
        final boolean autopaymentModeWeekEnable = moduleSetup.getBoolean("autopayment.mode.week.enable", false);
        if (autopaymentModeWeekEnable)
        {
            ContractAutopaymentModePeriodic mode = new ContractAutopaymentModePeriodic();
            mode.setMode(AutopaymentMode.WEEK);
            // With no keys set, the week mode has day 1, default sum 50 and an allowed sum range
            // of 50 to 3000.
            mode.setDay(moduleSetup.getInt("autopayment.mode.week.day.default", 1));
            mode.setSum(moduleSetup.getBigDecimal("autopayment.mode.week.sum.default", BigDecimal.valueOf(50)));
            mode.setSumMin(moduleSetup.getBigDecimal("autopayment.mode.week.sum.min", BigDecimal.valueOf(50)));
            mode.setSumMax(moduleSetup.getBigDecimal("autopayment.mode.week.sum.max", BigDecimal.valueOf(3000)));
            result.add(mode);
        }

        final boolean autopaymentModeMonthEnable = moduleSetup.getBoolean("autopayment.mode.month.enable", false);
        if (autopaymentModeMonthEnable)
        {
            ContractAutopaymentModePeriodic mode = new ContractAutopaymentModePeriodic();
            mode.setMode(AutopaymentMode.MONTH);
            // Same shape as the week mode but with a higher fallback maximum: day 1, sum 50, range
            // 50 to 10000.
            mode.setDay(moduleSetup.getInt("autopayment.mode.month.day.default", 1));
            mode.setSum(moduleSetup.getBigDecimal("autopayment.mode.month.sum.default", BigDecimal.valueOf(50)));
            mode.setSumMin(moduleSetup.getBigDecimal("autopayment.mode.month.sum.min", BigDecimal.valueOf(50)));
            mode.setSumMax(moduleSetup.getBigDecimal("autopayment.mode.month.sum.max", BigDecimal.valueOf(10000)));
            result.add(mode);
        }

        final boolean autopaymentModeAutoEnable = moduleSetup.getBoolean("autopayment.mode.auto.enable", false);
        if (autopaymentModeAutoEnable)
        {
            // The auto mode carries per-day, per-week and per-month limits, each with a suggested
            // default and a maximum, instead of a single sum and day.
            ContractAutopaymentModeAuto mode = new ContractAutopaymentModeAuto();
            mode.setMode(AutopaymentMode.AUTO);
            mode.setDaySum(moduleSetup.getBigDecimal("autopayment.mode.auto.day.sum.default", BigDecimal.valueOf(500)));
            mode.setDaySumMax(moduleSetup.getBigDecimal("autopayment.mode.auto.day.sum.max", BigDecimal.valueOf(3000)));
            mode.setWeekSum(moduleSetup.getBigDecimal("autopayment.mode.auto.week.sum.default", BigDecimal.valueOf(1000)));
            mode.setWeekSumMax(moduleSetup.getBigDecimal("autopayment.mode.auto.week.sum.max", BigDecimal.valueOf(5000)));
            mode.setMonthSum(moduleSetup.getBigDecimal("autopayment.mode.auto.month.sum.default", BigDecimal.valueOf(3000)));
            mode.setMonthSumMax(moduleSetup.getBigDecimal("autopayment.mode.auto.month.sum.max", BigDecimal.valueOf(10000)));
            result.add(mode);
        }
        return result;
    }

    /**
     * Проверить правильность заполнения параметров режима.
     */
    @Override
    public void contractAutopaymentModeCheck(int contractId, ContractAutopaymentMode autopaymentMode) throws Exception
    {
        if (autopaymentMode == null)
        {
            // Rejects a missing mode or mode type before the allowed list is computed, so the
            // checks below can rely on getMode being non-null.
            throw new BGIllegalArgumentException("autopaymentMode");
        }
        if (autopaymentMode.getMode() == null)
        {
            throw new BGIllegalArgumentException("autopaymentMode.mode");
        }
        if (autopaymentMode.getMode() == null)
        {
            throw new BGIllegalArgumentException("autopaymentMode.mode");
        }

        final List<ContractAutopaymentMode> contractAutopaymentModeList = contractAutopaymentModeList(contractId);
        // Covers both the null result (autopayment off for the module or contract) and an empty
        // list (no mode enabled).
        if (contractAutopaymentModeList == null || contractAutopaymentModeList.size() == 0)
        {
            throw new BGMessageException("Невозможно подключить автоплатеж для данного договора.", "autopayment.disabled");
        }
        // Matches on the mode enum alone, so the first allowed entry of the same type supplies the
        // limits; the list holds at most one entry per type.
        final ContractAutopaymentMode authorizedMode = contractAutopaymentModeList.stream()
                .filter(item->item.getMode() == autopaymentMode.getMode())
                .findFirst()
                .orElse(null);
        if (authorizedMode == null) {
            throw new BGMessageException("Невозможно подключить автоплатеж данного типа.", "autopaymentMode.mode.error");
        }
        switch (autopaymentMode.getMode())
        {
            case WEEK:
            case MONTH:
                // Both casts rely on the requested and allowed entries being of the same concrete
                // class for a given mode: week and month are always built as periodic modes.
                ContractAutopaymentModePeriodic requested = (ContractAutopaymentModePeriodic) autopaymentMode;
                ContractAutopaymentModePeriodic authorized = (ContractAutopaymentModePeriodic) authorizedMode;
                if (requested.getSum() == null) {
                    throw new BGIllegalArgumentException("autopaymentMode.sum");
                }
                // Both bounds are inclusive: with min 50 and max 3000, sums of 50 and 3000 pass,
                // while 49.99 or 3000.01 raise the range error.
                if (!(authorized.getSumMin().compareTo(requested.getSum()) <= 0 && authorized.getSumMax().compareTo(requested.getSum()) >= 0)) {
                    throw new BGMessageException("Сумма должна быть в пределах от " + authorized.getSumMin() + " до " + authorized.getSumMax() + ".", "autopaymentMode.sum.range");
                }
                return;
            case AUTO:
                ContractAutopaymentModeAuto requestedAuto = (ContractAutopaymentModeAuto) autopaymentMode;
                ContractAutopaymentModeAuto authorizedAuto = (ContractAutopaymentModeAuto) authorizedMode;
                // all three limits must be set and positive
                if (
                    !(requestedAuto.getDaySum() != null && BigDecimal.ZERO.compareTo(requestedAuto.getDaySum()) < 0
                        && requestedAuto.getWeekSum() != null && BigDecimal.ZERO.compareTo(requestedAuto.getWeekSum()) < 0
                        && requestedAuto.getMonthSum() != null && BigDecimal.ZERO.compareTo(requestedAuto.getMonthSum()) < 0)
                )
                {
                    throw new BGMessageException("Укажите ограничения.", "autopaymentMode.auto.sum.empty");
                }
                // The maximums are checked in order day, week, month, and only the first one
                // exceeded is reported. With a day max of 3000, a daySum of 4000 fails here even
                // if the week and month values are fine.
                if (requestedAuto.getDaySum() != null && authorizedAuto.getDaySumMax().compareTo(requestedAuto.getDaySum()) < 0)
                {
                    throw new BGMessageException("Сумма ограничения за день должна быть до " + authorizedAuto.getDaySumMax() + ".", "autopaymentMode.auto.day.sum");
                }
                if (requestedAuto.getWeekSum() != null && authorizedAuto.getWeekSumMax().compareTo(requestedAuto.getWeekSum()) < 0)
                {
                    throw new BGMessageException("Сумма ограничения за неделю должна быть до " + authorizedAuto.getWeekSumMax() + ".", "autopaymentMode.auto.week.sum");
                }
                if (requestedAuto.getMonthSum() != null && authorizedAuto.getMonthSumMax().compareTo(requestedAuto.getMonthSum()) < 0)
                {
                    throw new BGMessageException("Сумма ограничения за месяц должна быть до " + authorizedAuto.getMonthSumMax() + ".", "autopaymentMode.auto.month.sum");
                }
                return;
            default:
                // Reached only if the enum gains a mode that has no case here, since the mode was
                // already matched against the allowed list.
                throw new BGIllegalArgumentException("autopaymentMode.mode");
        }
    }

    // the manager implementation is provided by the module
    private AbstractAutopaymentManager newAutopaymentManager() throws Exception
    {
        ContractAutopaymentConf contractAutopaymentConf = getSetup().getConfig(moduleId, ContractAutopaymentConf.class);
        // The class is resolved by module name on every call. A missing class or a class without a
        // (Connection, int) constructor surfaces as a reflection exception to the caller.
        Class<?> managerClass = Class.forName("ru.seltevo.bgbilling.modules." + contractAutopaymentConf.module + ".server.bean.AutopaymentManager");
        Constructor<?> managerConstructor = managerClass.getConstructor(Connection.class, int.class);
        // Each call builds a new manager on the current connection; it is not cached in a field
        // like contractAutopaymentManager.
        return (AbstractAutopaymentManager) managerConstructor.newInstance(getConnection(), moduleId);
    }

    /**
     * Получить список платежей автоплатежа по договору.
     */
    @Override
    public SearchResult<Autopayment> autopaymentSearch(int contractId, Period period, String[] sort, Page page) throws Exception
    {
        // Contract ids of zero or below are rejected before any module manager is loaded.
        if (contractId <= 0) {
            throw new BGIllegalArgumentException();
        }
        SearchResult<Autopayment> searchResult = new SearchResult<>(period, page, sort);
        // History comes from the module-specific manager rather than the shared one, so its
        // storage and format depend on the module.
        AbstractAutopaymentManager autopaymentManager = newAutopaymentManager();
        autopaymentManager.searchAutopayment(searchResult, contractId);
        return searchResult;
    }

    /**
     * Списать сумму.
     */
    @Override
    public void autopaymentInvoke(int contractId, BigDecimal amount) throws Exception
    {
        if (contractId <= 0) {
            throw new BGIllegalArgumentException();
        }
        // The amount is passed to the module manager unchecked; any validation of its sign or
        // range is left to invokeAutopayment.
        AbstractAutopaymentManager autopaymentManager = newAutopaymentManager();
        autopaymentManager.invokeAutopayment(contractId, amount);
    }
}
