/*
 * Base class for web actions. It gathers output values in an ordered map, normalizes request
 * parameters (year, month, day, paging, status) into periods and pages, and fills payment-form
 * data such as min/max sums, customer address and e-mail, payment methods and autopayment
 * settings. It then renders a JSP through requestDispatcher, which copies the map into request
 * attributes at that moment. The protected fields req, context, con, moduleSetup, moduleId and
 * contractId are assigned outside the constructor. They must be set before execute or any helper
 * that reads them is called.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.BGPaymentModule;
import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.contract.bean.ContractModuleManager;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.AbstractTransactionStatus;
import ru.seltevo.bgbilling.common.bean.TransactionUtils;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.basic.server.bean.ModulePaymentMethods;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Extends BGLogger for logError. Subclasses only pass the module name, which is used as the JSP
 * folder and as the prefix for settings lookups.
 */
public abstract class AbstractAction extends BGLogger {

    /**
     * The ids start at -1 meaning not set; setModulePaymentMethods only queries contract modules
     * when contractId is above zero.
     */
    protected int userId = -1;
    protected int moduleId = -1;
    protected int contractId = -1;
    protected String moduleName;
    protected Setup setup = null;
    /**
     * May stay null. setCustomerAddress then falls back to the global Setup, but the autopayment
     * helpers read it without a null check.
     */
    protected ModuleSetup moduleSetup = null;
    protected ActionContext context;

    protected ActionRequest req;

    /**
     * Insertion order is kept so request attributes are set in the order values were produced. The
     * key "result" is reserved for setResult.
     */
    final Map<String, Object> result = new LinkedHashMap<>(8);

    static final String ACTION_RESULT = "result";

    protected ConnectionSet connectionSet;
    /**
     * Shared by getPageTitle, setModulePaymentMethods, the contract config DAOs and the
     * autopayment manager built in paymentForm.
     */
    protected Connection con;

    public AbstractAction(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Always records moduleName + "/body.jsp" (module "x" gives "x/body.jsp"). It only renders
     * "/WEB-INF/jspf/x/body.jsp" when the request carries getBody=true; otherwise the map is left
     * for the caller.
     */
    public void execute() throws Exception {
        setResultParam("jspPage", moduleName + "/body.jsp");
        if (req.getBoolean("getBody", false)) {
            requestDispatcher(moduleName, "body");
        }
    }

    /**
     * Overwrites any earlier value under the "result" key.
     */
    protected void setResult(Object o) {
        this.result.put(ACTION_RESULT, o);
    }

    protected Map<String, Object> getResult() {
        return result;
    }

    protected String getPageTitle(int webMenuItemId, String moduleName) throws Exception {
        // Module id 0 selects the kernel contract API module in the overload below.
        return getPageTitle(webMenuItemId, moduleName, 0);
    }

    /**
     * Finds the menu title by scanning the web menu items of a module instance for the given id.
     * Id 0 uses the contract API module. Any other id loads "<packageServer>.Module" by
     * reflection, but only when the cached module's name equals moduleName. A mismatch or missing
     * module skips the scan, and reflection failures surface as BGException.
     */
    protected String getPageTitle(int webMenuItemId, String moduleName, int moduleId) throws Exception {
        BGModule bgModule = null;
        ModuleBase moduleBase = null;
        if (moduleId == 0) {
            moduleBase = new ru.seltevo.bgbilling.kernel.contract.api.server.Module();
        } else {
            bgModule = ModuleCache.getInstance().getModule(moduleId);
            if (bgModule != null && bgModule.getName().equals(moduleName)) {
                try {
                    moduleBase = (ModuleBase) Class.forName(bgModule.getInstalledModule().getPackageServer() + ".Module").getConstructor().newInstance();
                } catch (Exception ex) {
                    throw new BGException(ex);
                }
            }
        }
        if (moduleBase != null) {
            for (MenuItem menuItem : moduleBase.getWebMenuItems(con, moduleName, moduleId)) {
                if (menuItem.getId() == webMenuItemId) {
                    return menuItem.getTitle();
                }
            }
        }
        // bgModule is also null for id 0, so an unmatched menu id there yields the fixed default
        // title rather than a module GUI title.
        return bgModule == null ? "Оплата" : bgModule.getGuiTitle();
    }

    protected void setResultParam(String name, Object param) {
        result.put(name, param);
    }

    protected Object getResultParam(String name) {
        return result.get(name);
    }

    /**
     * Writes to the given Result, not to this action's map; the parameters shadow the fields
     * result and moduleSetup. With showyears 3 and current year Y the list is Y, Y-1, Y-2, newest
     * first. Zero or a negative count gives an empty list.
     */
    protected void addYearsElement(Result<?> result, ParameterMap moduleSetup) {
        int showYears = moduleSetup.getInt("showyears", 3);
        int currentYear = new GregorianCalendar().get(GregorianCalendar.YEAR);
        List<IdTitle> yearList = new ArrayList<>();
        for (int i = 0; i < showYears; i++) {
            int yearValue = currentYear - i;
            IdTitle year = new IdTitle();
            year.setId(yearValue);
            year.setTitle(String.valueOf(yearValue));
            yearList.add(year);
        }
        result.setAttribute("year_list", yearList);
    }

    @Deprecated
    protected Period getPeriodByYearsAndDays() {
        Calendar currentDate = new GregorianCalendar();
        int year = req.getInt("year", currentDate.get(GregorianCalendar.YEAR));
        int month = req.getInt("month", currentDate.get(GregorianCalendar.MONTH) + 1);
        int dayFrom = req.getInt("day_from", 0);
        int dayTo = req.getInt("day_to", 0);
        int day = req.getInt("day", 0);

        // Raw request values are published before normalization, so the page sees what was asked,
        // not the adjusted days.
        setResultParam("year", year);
        setResultParam("month", month);
        setResultParam("day_from", dayFrom);
        setResultParam("day_to", dayTo);

        // A single "day" overrides both range ends, e.g. day=5 makes the period run from the 5th
        // to the 5th.
        if (day > 0) {
            dayFrom = day;
            dayTo = day;
        }
        if (dayFrom <= 0) {
            dayFrom = 1;
        }
        if (dayTo <= 0) {
            // The fallback end day is the length of the present calendar month, read from
            // currentDate, not from the requested year and month.
            dayTo = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        // Period receives a zero-based month, hence month - 1.
        Period p = new Period(year, month - 1, dayFrom, dayTo);
        setResultParam("date_from", p.getDateFrom());
        setResultParam("date_to", p.getDateTo());
        // "day" is only published when both ends fall on the same date, i.e. a single-day period.
        if (TimeUtils.dateEqual(p.getDateFrom(), p.getDateTo())) {
            setResultParam("day", p.getDateFromCalendar().get(Calendar.DAY_OF_MONTH));
        }
        setResultParam("period", p);
        setResultParam("now", new Date());

        return p;
    }

    /**
     * Получение периода по параметрам год, месяц, день начала и день конца. Параметры записываются в элемент date.
     */
    protected Period getPeriodByYearMonthDays() {
        Period period = new Period();
        Calendar calendar = new GregorianCalendar();
        // Time fields are cleared so the period starts at midnight of dayFrom.
        TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
        // The day is reset to 1 before year and month change, so that e.g. the 31st does not roll
        // over into the next month when the target month is shorter.
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        // set year into calendar
        int year = req.getInt("year", calendar.get(Calendar.YEAR));
        calendar.set(Calendar.YEAR, year);

        // set month into calendar
        int month = req.getInt("month", calendar.get(Calendar.MONTH) + 1);
        // An out-of-range month silently falls back to the current month instead of failing.
        if (month < 1 || month > 12) {
            month = calendar.get(Calendar.MONTH) + 1;
        }
        calendar.set(Calendar.MONTH, month - 1);

        // set date interval
        int dayMax = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        int dayFrom = req.getInt("day_from", 1);
        // Invalid start days become 1.
        if (dayFrom < 1 || dayFrom > dayMax) {
            dayFrom = 1;
        }
        calendar.set(Calendar.DAY_OF_MONTH, dayFrom);
        period.setDateFrom(calendar.getTime());

        int dayTo = req.getInt("day_to", dayMax);
        // An end before the start or past the month end becomes dayMax. Example: February, day_to
        // 30 gives dayTo 28.
        if (dayTo < dayFrom || dayTo > dayMax) {
            dayTo = dayMax;
        }
        calendar.set(Calendar.DAY_OF_MONTH, dayTo);
        // Moving to the next midnight and subtracting one millisecond makes the end inclusive,
        // e.g. 23:59:59.999 on dayTo.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        period.setDateTo(calendar.getTime());

        // Normalized values go into a "date" XML element under the context root node, not into the
        // result map.
        Element dateElement = XMLUtils.createElement(context.getRootNode(), "date");
        dateElement.setAttribute("year", String.valueOf(year));
        dateElement.setAttribute("month", String.valueOf(month));
        dateElement.setAttribute("day_from", String.valueOf(dayFrom));
        dateElement.setAttribute("day_to", String.valueOf(dayTo));

        return period;
    }

    /**
     * Time fields are not cleared here, so both ends carry the current time of day. A valid "day"
     * gives a one-instant period; otherwise the period spans the 1st to the last day of the month.
     */
    protected Period getPeriodByYearMonthDay() {
        Period period = new Period();
        Calendar now = new GregorianCalendar();
        Calendar calendar = (Calendar) now.clone();
        // Set to the 1st before changing year and month, for the same rollover reason as above.
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        // set year into calendar
        int year = req.getInt("year", calendar.get(Calendar.YEAR));
        calendar.set(Calendar.YEAR, year);

        // set month into calendar
        int month = req.getInt("month", calendar.get(Calendar.MONTH) + 1);
        if (month < 1 || month > 12) {
            month = calendar.get(Calendar.MONTH) + 1;
        }
        calendar.set(Calendar.MONTH, month - 1);

        int day = req.getInt("day", 0);
        int dayMax = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        if (day >= 1 && day <= dayMax) {
            calendar.set(Calendar.DAY_OF_MONTH, day);
            period.setDateFrom(calendar.getTime());
            period.setDateTo(calendar.getTime());
        } else {
            // An absent or out-of-range day is reported as 0 in the XML, marking a whole-month
            // period.
            day = 0;
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            period.setDateFrom(calendar.getTime());
            calendar.set(Calendar.DAY_OF_MONTH, dayMax);
            period.setDateTo(calendar.getTime());
        }

        Element dateElement = XMLUtils.createElement(context.getRootNode(), "date");
        dateElement.setAttribute("year", String.valueOf(year));
        dateElement.setAttribute("month", String.valueOf(month));
        dateElement.setAttribute("day", String.valueOf(day));

        return period;
    }

    protected Page getPage() {
        // Ten rows per page unless the request says otherwise.
        return getPage(10);
    }

    protected Page getPage(int defaultPageSize) {
        Page page = new Page();
        // pageIndex defaults to 1. Both values are taken as given and published under "page".
        page.setPageIndex(req.getInt("pageIndex", 1));
        page.setPageSize(req.getInt("pageSize", defaultPageSize));
        setResultParam("page", page);
        return page;
    }

    /**
     * Month and year default to now and are passed on without range checks. The month is made
     * zero-based for Period, as elsewhere in this class.
     */
    protected Period getPeriod() {
        Calendar nowDate = new GregorianCalendar();
        int mm = req.getInt("month", nowDate.get(Calendar.MONTH) + 1);
        int yy = req.getInt("year", nowDate.get(Calendar.YEAR));
        Period period = new Period(yy, mm - 1, 1, 32);
        setResultParam("period", period);
        return period;
    }

    /**
     * Returns the raw "status" parameter or the default's code, and publishes it. The option list
     * comes from reflectively invoking the static values() method on the default's runtime class.
     * If reflection fails, the error is logged and "statusList" is absent, but the status is still
     * returned.
     */
    protected String getStatus(AbstractTransactionStatus statusDefault) {
        String status = req.get("status");
        if (status == null) {
            status = statusDefault.getCode();
        }
        setResultParam("status", status);
        try {
            setResultParam("statusList", Arrays.asList((AbstractTransactionStatus[]) statusDefault.getClass().getMethod("values").invoke(statusDefault)));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            logError(ex);
        }
        return status;
    }

    protected void setMinMaxSum(String prefix, Class<?> constantsClass) {
        // The prefix is upper-cased before TransactionUtils writes the limits into the result map.
        TransactionUtils.setMinMaxSum(moduleSetup, result, prefix.toUpperCase(), constantsClass);
    }

    /**
     * Only a module class annotated with BGPaymentModule is instantiated. If the cache lookup
     * yields null, or loading or construction throws, the exception is caught and "paymentMethods"
     * is simply not set.
     */
    protected void setPaymentMethods() {
        BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);
        try {
            Class<?> clazz = Class.forName(bgModule.getInstalledModule().getPackageServer() + ".Module");
            if (clazz.isAnnotationPresent(BGPaymentModule.class)) {
                ModuleBase moduleBase = (ModuleBase) clazz.getConstructor().newInstance();
                setResultParam("paymentMethods", moduleBase.getPaymentMethods(bgModule.getId()));
            }
        } catch (Exception ex) {
        }
    }

    protected void setModulePaymentMethods() {
        List<ModulePaymentMethods> modulePaymentMethods = new ArrayList<>();
        // Stays empty when contractId is not positive or the lookup fails. No module then matches,
        // and an empty list is published.
        Set<Integer> contractModuleIds = new HashSet<>();
        if (contractId > 0) {
            try {
                contractModuleIds = new ContractModuleManager(con).getContractModuleSet(contractId);
            } catch (Exception ex) {
                logError(ex);
            }
        }
        // Keeps only modules attached to the contract whose server class is a payment module and
        // whose "<name>.enable" setting is not false (default true). A module that throws is
        // skipped without affecting the others.
        for (BGModule bgModule : ModuleCache.getInstance().getModulesList()) {
            if (!contractModuleIds.contains(bgModule.getId())) {
                continue;
            }
            try {
                Class<?> clazz = Class.forName(bgModule.getInstalledModule().getPackageServer() + ".Module");
                if (clazz.isAnnotationPresent(BGPaymentModule.class)
                        && Setup.getSetup().getModuleSetup(bgModule.getId()).getBoolean(bgModule.getName() + ".enable", true)) {
                    ModuleBase moduleBase = (ModuleBase) clazz.getConstructor().newInstance();
                    ModulePaymentMethods methods = new ModulePaymentMethods();
                    methods.setBgModule(bgModule);
                    methods.setPaymentMethods(moduleBase.getPaymentMethods(bgModule.getId()));
                    methods.setPaymentMode(moduleBase.getPaymentMode());
                    modulePaymentMethods.add(methods);
                }
            } catch (Exception ex) {
            }
        }
        // Always published, even when empty.
        setResultParam("modulePaymentMethods", modulePaymentMethods);
    }

    protected void setAutopaymentData(int moduleId, int contractId, ParameterMap moduleSetup,
            Connection con, String prefix, AbstractAutopaymentManager autopaymentManager,
            Class<?> constantsClass) throws Exception {
        TransactionUtils.setAutopaymentData(moduleId, contractId, moduleSetup, result, con, prefix, autopaymentManager, constantsClass);
    }

    /**
     * The setting key names are not fixed. They are read from static String fields of
     * constantsClass, e.g. prefix "abc" looks up KEY_ABC_FISCALIZATION_CUSTOMER_ADDRESS_ENABLE. A
     * missing field leaves the default key. Values come from moduleSetup when set, otherwise from
     * the global Setup.
     */
    protected void setCustomerAddress(String prefix, Class<?> constantsClass) throws BGException {
        prefix = prefix.toUpperCase();
        String keyCustomerAddressEnable = getFieldValue(constantsClass, "KEY_" + prefix + "_FISCALIZATION_CUSTOMER_ADDRESS_ENABLE", "");
        String keyCustomerAddressTitle = getFieldValue(constantsClass, "KEY_" + prefix + "_FISCALIZATION_CUSTOMER_ADDRESS_TITLE", "");
        String keyCustomerAddressRequired = getFieldValue(constantsClass, "KEY_" + prefix + "_FISCALIZATION_CUSTOMER_ADDRESS_REQUIRED", "");
        Setup setup = Setup.getSetup();
        boolean customerAddressEnable = moduleSetup != null ? moduleSetup.getBoolean(keyCustomerAddressEnable, false) : setup.getBoolean(keyCustomerAddressEnable, false);
        setResultParam("customerAddressEnable", customerAddressEnable);

        // The DAO is closed by try-with-resources. The address fields are published only when
        // enabled, while "paymentPhone" is published in every case.
        try (ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao(con, moduleId)) {
            if (customerAddressEnable) {
                setResultParam("customerAddressTitle", moduleSetup != null ? moduleSetup.get(keyCustomerAddressTitle, "Укажите E-mail или номер сотового для отправки чека") : setup.get(keyCustomerAddressTitle, "Укажите E-mail или номер сотового для отправки чека"));
                setResultParam("customerAddressRequired", moduleSetup != null ? moduleSetup.getBoolean(keyCustomerAddressRequired, false) : setup.getBoolean(keyCustomerAddressRequired, false));
                setResultParam("customerAddress", contractModuleConfigDao.get(contractId, "customerAddress"));
            }
            setResultParam("paymentPhone", contractModuleConfigDao.get(contractId, "payment.phone"));
        }
    }

    /**
     * Reads a static field via get(null). getDeclaredField sees only fields declared on that class
     * itself. A missing, inaccessible or non-String field returns the default.
     */
    private String getFieldValue(Class<?> constantsClass, String fieldName, String defaultValue) {
        String result = defaultValue;
        try {
            result = (String) constantsClass.getDeclaredField(fieldName).get(null);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * The same as getFieldValue for an Integer field, unboxed. Any failure returns the default.
     */
    private int getIntFieldValue(Class<?> constantsClass, String fieldName, int defaultValue) {
        int result = defaultValue;
        try {
            result = (Integer) constantsClass.getDeclaredField(fieldName).get(null);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Both flags come from the caller. The stored e-mail is only read when enabled, and DAO
     * failures are wrapped in BGException.
     */
    protected void setCustomerEmail(boolean customerEmailEnable, boolean customerEmailRequired) throws BGException {
        setResultParam("customerEmailEnable", customerEmailEnable);
        if (customerEmailEnable) {
            setResultParam("customerEmailRequired", customerEmailRequired);
            try (ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao(con, moduleId)) {
                setResultParam("customerEmail", contractModuleConfigDao.get(contractId, "customerEmail"));
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }
    }

    /**
     * Fills every form value first and renders last, because requestDispatcher copies the map only
     * once, at the moment it is called. The moduleName parameter shadows the field and picks
     * "/WEB-INF/jspf/<moduleName>/form.jsp".
     */
    protected void paymentForm(String moduleName, Class<?> constantsClass, Class<?> autopaymentManagerClass) throws Exception {
        setMinMaxSum(moduleName, constantsClass);
        setCustomerAddress(moduleName, constantsClass);
        setPaymentMethods();
        if (autopaymentManagerClass != null) {
            // The manager class needs a public constructor taking (Connection, int); it receives
            // this action's connection and module id.
            AbstractAutopaymentManager autopaymentManager = (AbstractAutopaymentManager) autopaymentManagerClass.getConstructor(Connection.class, int.class).newInstance(con, moduleId);
            setAutopaymentData(moduleId, contractId, moduleSetup, con, moduleName, autopaymentManager, constantsClass);
        }
        requestDispatcher(moduleName, "form");
    }

    /**
     * Each map entry becomes a request attribute, and the whole map is also exposed as "dataMap".
     * The JSP is included, not forwarded, so control returns here. Failures are logged and not
     * rethrown, so callers continue as if rendering succeeded.
     */
    protected void requestDispatcher(final String module, final String jsp) {
        try {
            for (Map.Entry<String, Object> e : result.entrySet()) {
                context.request.setAttribute(e.getKey(), e.getValue());
            }
            context.response.setContentType("text/html; charset=utf-8");
            context.request.setAttribute("dataMap", result);
            context.request.setAttribute("contentType", ActionResultContentType.binary);
            context.request.getRequestDispatcher("/WEB-INF/jspf/" + module + "/" + jsp + ".jsp").include(context.getRequest(), context.getResponse());
        } catch (Exception ex) {
            logError(ex);
        }
    }

    protected void autopaymentWeek(String prefix, Preferences modeDataMap, Autopayment autopayment, Class<?> constantsClass) {
        // Setting keys are lower-cased while the constant field names are upper-cased. Prefix
        // "Abc" gives "abc.autopayment.mode.week.day.default" and
        // "ABC_AUTOPAYMENT_MODE_WEEK_SUM_DEFAULT".
        String keyDayDefault = (prefix + ".autopayment.mode.week.day.default").toLowerCase();
        int autopaymentWeekDay = moduleSetup.getInt(keyDayDefault, 1);

        modeDataMap.set("autopayment.mode.week.day", String.valueOf(req.getInt("dayOfWeek", autopaymentWeekDay)));

        String keyWeekSumDefault = (prefix + ".autopayment.mode.week.sum.default").toLowerCase();
        int weekSumDefault = getIntFieldValue(constantsClass, (prefix + "_AUTOPAYMENT_MODE_WEEK_SUM_DEFAULT").toUpperCase(), 100);
        // Precedence for the sum is request "weekSum", then module setting, then constant field,
        // then 100.
        BigDecimal autopaymentWeekSum = moduleSetup.getBigDecimal(keyWeekSumDefault, new BigDecimal(weekSumDefault));
        autopaymentWeekSum = req.getBigDecimal("weekSum", autopaymentWeekSum);

        modeDataMap.set("autopayment.mode.week.sum", String.valueOf(autopaymentWeekSum));
        autopayment.setSum(autopaymentWeekSum);
        autopayment.setMode(AutopaymentMode.WEEK);
    }

    protected void autopaymentMonth(String prefix, Preferences modeDataMap, Autopayment autopayment, Class<?> constantsClass) {
        // The day defaults to 1 unless the module setting or the "dayOfMonth" parameter overrides
        // it.
        String keyMonthDefault = (prefix + ".autopayment.mode.month.day.default").toLowerCase();
        int autopaymentMonthDay = moduleSetup.getInt(keyMonthDefault, 1);

        modeDataMap.set("autopayment.mode.month.day", String.valueOf(req.getInt("dayOfMonth", autopaymentMonthDay)));

        String keyMonthSumDefault = (prefix + ".autopayment.mode.month.sum.default").toLowerCase();
        int monthSumDefault = getIntFieldValue(constantsClass, (prefix + "_AUTOPAYMENT_MODE_MONTH_SUM_DEFAULT").toUpperCase(), 100);
        // The same precedence as the week mode: request "monthSum", then setting, then constant,
        // then 100.
        BigDecimal autopaymentMonthSum = moduleSetup.getBigDecimal(keyMonthSumDefault, new BigDecimal(monthSumDefault));
        autopaymentMonthSum = req.getBigDecimal("monthSum", autopaymentMonthSum);

        modeDataMap.set("autopayment.mode.month.sum", String.valueOf(autopaymentMonthSum));
        autopayment.setSum(autopaymentMonthSum);
        autopayment.setMode(AutopaymentMode.MONTH);
    }

    /**
     * Each of the three caps resolves as request, setting, constant, then 100. All three are
     * stored in the mode data.
     */
    protected void autopaymentAuto(String prefix, Preferences modeDataMap, Autopayment autopayment, Class<?> constantsClass) {
        String keyAutoDaySumDefault = (prefix + ".autopayment.mode.auto.day.sum.default").toLowerCase();
        int autoDaySumDefault = getIntFieldValue(constantsClass, (prefix + "_AUTOPAYMENT_MODE_AUTO_DAY_SUM_DEFAULT").toUpperCase(), 100);
        BigDecimal autopaymentAutoMaxDaySum = moduleSetup.getBigDecimal(keyAutoDaySumDefault, new BigDecimal(autoDaySumDefault));
        autopaymentAutoMaxDaySum = req.getBigDecimal("maxDaySum", autopaymentAutoMaxDaySum);
        modeDataMap.set("autopayment.mode.auto.day.sum", String.valueOf(autopaymentAutoMaxDaySum));

        String keyAutoWeekSumDefault = (prefix + ".autopayment.mode.auto.week.sum.default").toLowerCase();
        int autoWeekSumDefault = getIntFieldValue(constantsClass, (prefix + "_AUTOPAYMENT_MODE_AUTO_WEEK_SUM_DEFAULT").toUpperCase(), 100);
        BigDecimal autopaymentAutoMaxWeekSum = moduleSetup.getBigDecimal(keyAutoWeekSumDefault, new BigDecimal(autoWeekSumDefault));
        autopaymentAutoMaxWeekSum = req.getBigDecimal("maxWeekSum", autopaymentAutoMaxWeekSum);
        modeDataMap.set("autopayment.mode.auto.week.sum", String.valueOf(autopaymentAutoMaxWeekSum));

        String keyAutoMonthSumDefault = (prefix + ".autopayment.mode.auto.month.sum.default").toLowerCase();
        int autoMonthSumDefault = getIntFieldValue(constantsClass, (prefix + "_AUTOPAYMENT_MODE_AUTO_MONTH_SUM_DEFAULT").toUpperCase(), 100);
        BigDecimal autopaymentAutoMaxMonthSum = moduleSetup.getBigDecimal(keyAutoMonthSumDefault, new BigDecimal(autoMonthSumDefault));
        autopaymentAutoMaxMonthSum = req.getBigDecimal("maxMonthSum", autopaymentAutoMaxMonthSum);
        modeDataMap.set("autopayment.mode.auto.month.sum", String.valueOf(autopaymentAutoMaxMonthSum));

        // Only the daily cap becomes the autopayment sum; the weekly and monthly caps live solely
        // in modeDataMap.
        autopayment.setSum(autopaymentAutoMaxDaySum);
        autopayment.setMode(AutopaymentMode.AUTO);
    }

}
