/*
 * Fills a caller-supplied map with payment limits and autopayment settings for one module, reading
 * the module's setup and falling back to static fields of a caller-given constants class, which
 * are read by reflection. setAutopaymentData is the entry point for autopayment. It checks the
 * module and contract switches and fetches the contract's current autopayment. It then runs the
 * enabled, week, month and auto helpers in that order over one shared Preferences object. Values
 * are layered: first a constant or literal default, then the setup key, then, for autopayment
 * values, the saved mode data when an autopayment exists. The helpers catch their own lookup
 * failures, so a missing constant leaves keys out of the map instead of raising.
 */
package ru.seltevo.bgbilling.common.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.ContractAutopaymentManager;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class TransactionUtils {
	public static void setMinMaxSum(ParameterMap moduleSetup, Map<String, Object> dataMap, String prefix,
	        Class<?> constantsClass) {
	    try {
	        // Field names use prefix exactly as given, while the autopayment helpers upper-case
	        // it. For prefix "P" this reads KEY_P_SUM_MIN and KEY_P_SUM_MAX as setup keys, and
	        // P_SUM_MIN and P_SUM_MAX as Integer defaults. getDeclaredField sees only fields
	        // declared on constantsClass itself, and get(null) needs them static.
	        String keyModuleSumMin = (String) constantsClass.getDeclaredField("KEY_" + prefix + "_SUM_MIN").get(null);
	        String keyModuleSumMax = (String) constantsClass.getDeclaredField("KEY_" + prefix + "_SUM_MAX").get(null);
	        Integer moduleSumMin = (Integer) constantsClass.getDeclaredField(prefix + "_SUM_MIN").get(null);
	       	Integer moduleSumMax = (Integer) constantsClass.getDeclaredField(prefix + "_SUM_MAX").get(null);
	

		    // A setup value wins over the constant default, and both bounds pass through
		    // Utils.formatBigDecimalSumm. Any exception above is discarded by the catch, so the
		    // map may end up with sumMin alone or with neither key.
		    dataMap.put("sumMin", Utils.formatBigDecimalSumm(moduleSetup.getBigDecimal(
	                keyModuleSumMin, new BigDecimal(moduleSumMin))));
		    dataMap.put("sumMax", Utils.formatBigDecimalSumm(moduleSetup.getBigDecimal(
	                keyModuleSumMax, new BigDecimal(moduleSumMax))));
	    } catch (Exception e) {
	    }
	}
	
	public static void setAutopaymentData(int moduleId, int contractId, ParameterMap moduleSetup,
	        Map<String, Object> dataMap, Connection con, String prefix, AbstractAutopaymentManager autopaymentManager,
	        Class<?> constantsClass) throws Exception {
	
	    // When this flag is absent or false the method puts nothing, so dataMap then has no
	    // "autopayment.enable" key at all, not a false one.
	    boolean autopaymentEnable = moduleSetup.getBoolean(prefix + ".autopayment.enable", false);
	
	    // The contract-level check against con runs only when the module switch is on. Exceptions
	    // from it or from getCurrentAutopayment propagate to the caller.
	    if (autopaymentEnable && ContractAutopaymentManager.isContractAutopaymentEnabled(con, moduleId, contractId)) {
	        // May be null when the contract has no current autopayment; each helper tests for this
	        // and then keeps the setup defaults.
	        Autopayment autopayment = autopaymentManager.getCurrentAutopayment(contractId);
	        Preferences autopaymentModePreferences = new Preferences();
	        // Must run first, because it loads the autopayment's mode data into the shared
	        // preferences that the three mode helpers read afterwards.
	        setAutopaymentEnabled(moduleSetup, dataMap, autopayment, autopaymentModePreferences, prefix, constantsClass);
	        setAutopaymentModeWeek(moduleSetup, dataMap, autopayment, autopaymentModePreferences, prefix, constantsClass);
	        setAutopaymentModeMonth(moduleSetup, dataMap, autopayment, autopaymentModePreferences, prefix, constantsClass);
	        setAutopaymentModeAuto(moduleSetup, dataMap, autopayment, autopaymentModePreferences, prefix, constantsClass);
	    }
	}

	public static void setAutopaymentEnabled(ParameterMap moduleSetup, Map<String, Object> dataMap,
	        Autopayment autopayment, Preferences autopaymentModePreferences, String prefix, Class<?> constantsClass) {
	    try {
	    	// Uses the upper-cased prefix, e.g. prefix "p" gives P_AUTOPAYMENT_MODE_DEFAULT. If
	    	// the field is missing or not an Integer, the catch leaves both map keys unset and the
	    	// preferences stay empty.
	    	int autopaymentModeDefault = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_DEFAULT").get(null);
	        int autopaymentMode = moduleSetup.getInt(prefix + ".autopayment.mode.default", autopaymentModeDefault);
	
	        if (autopayment != null) {
	            // A saved autopayment overrides both defaults with its own mode code. Its mode
	            // data is parsed as newline-separated entries into the shared preferences.
	            autopaymentMode = autopayment.getMode().getCode();
	            autopaymentModePreferences.loadData(autopayment.getModeData(), "\n");
	        }

	        // Reached only after every lookup succeeds, so "autopayment.enable" is true whenever
	        // it is present.
	        dataMap.put("autopayment.enable", true);
	        dataMap.put("autopayment.mode", autopaymentMode);
	    } catch (Exception e) {
	    }
	}
	
	public static void setAutopaymentModeWeek(ParameterMap moduleSetup, Map<String, Object> dataMap,
	        Autopayment autopayment, Preferences autopaymentModePreferences, String prefix, Class<?> constantsClass) {
	
	    boolean autopaymentModeWeekEnable = moduleSetup.getBoolean(prefix + ".autopayment.mode.week.enable", false);
	
	    // Stored before the try, so the flag is in the map even when the lookups below fail.
	    dataMap.put("autopayment.mode.week.enable", autopaymentModeWeekEnable);
	
	    if (autopaymentModeWeekEnable) {
	        try {
	            // The day falls back to the literal 1, not to a constant field.
	            int autopaymentWeekDay = moduleSetup.getInt(prefix + ".autopayment.mode.week.day.default", 1);
	            int autopaymentWeekSumDefault = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_WEEK_SUM_DEFAULT").get(null);
	            BigDecimal autopaymentWeekSum = moduleSetup.getBigDecimal(
	                    prefix + ".autopayment.mode.week.sum.default", new BigDecimal(autopaymentWeekSumDefault));
	
	            // Saved values win. Example: constant 100, setup 150 and saved week sum 200 yield
	            // 200; with no autopayment the result is 150; with neither a setup nor a saved
	            // value it is 100.
	            if (autopayment != null) {
	                autopaymentWeekDay = autopaymentModePreferences.getInt("autopayment.mode.week.day",
	                        autopaymentWeekDay);
	                autopaymentWeekSum = autopaymentModePreferences.getBigDecimal("autopayment.mode.week.sum",
	                        autopaymentWeekSum);
	            }
	
	            dataMap.put("autopayment.mode.week.day", autopaymentWeekDay);
	            dataMap.put("autopayment.mode.week.sum", autopaymentWeekSum);
	            // Bounds are read with getInt, so they are whole numbers while the sum is a
	            // BigDecimal. They are looked up after day and sum are stored, so a missing MIN or
	            // MAX field leaves day and sum in the map without bounds.
	            int autopaymentModeWeekSumMin = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_WEEK_SUM_MIN").get(null);
	            dataMap.put("autopayment.mode.week.sum.min", moduleSetup.getInt(prefix + ".autopayment.mode.week.sum.min", autopaymentModeWeekSumMin));
	            int autopaymentModeWeekSumMax = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_WEEK_SUM_MAX").get(null);
	            dataMap.put("autopayment.mode.week.sum.max", moduleSetup.getInt(prefix + ".autopayment.mode.week.sum.max", autopaymentModeWeekSumMax));
	        } catch (Exception e) {
	        }
	    }
	}

	public static void setAutopaymentModeMonth(ParameterMap moduleSetup, Map<String, Object> dataMap,
	        Autopayment autopayment, Preferences autopaymentModePreferences, String prefix, Class<?> constantsClass) {
	
	    boolean autopaymentModeMonthEnable = moduleSetup.getBoolean(prefix + ".autopayment.mode.month.enable", false);
	
	    // Mirrors the week helper with month keys and constants. The flag is stored before the try
	    // for the same reason.
	    dataMap.put("autopayment.mode.month.enable", autopaymentModeMonthEnable);
	
	    if (autopaymentModeMonthEnable) {
	        try {
	            int autopaymentMonthDay = moduleSetup.getInt(prefix + ".autopayment.mode.month.day.default", 1);
	            int autopaymentMonthSumDefault = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_MONTH_SUM_DEFAULT").get(null);
	            BigDecimal autopaymentMonthSum = moduleSetup.getBigDecimal(prefix + ".autopayment.mode.month.sum.default", new BigDecimal(autopaymentMonthSumDefault));
	
	            if (autopayment != null) {
	                autopaymentMonthDay = autopaymentModePreferences.getInt("autopayment.mode.month.day",
	                        autopaymentMonthDay);
	                autopaymentMonthSum = autopaymentModePreferences.getBigDecimal("autopayment.mode.month.sum",
	                        autopaymentMonthSum);
	            }
	
	            dataMap.put("autopayment.mode.month.day", autopaymentMonthDay);
	            dataMap.put("autopayment.mode.month.sum", autopaymentMonthSum);
	            // A missing month MIN or MAX constant stops the method here, after day and sum are
	            // already stored.
	            int autopaymentModeMonthSumMin = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_MONTH_SUM_MIN").get(null);
	            dataMap.put("autopayment.mode.month.sum.min", moduleSetup.getInt(prefix + ".autopayment.mode.month.sum.min", autopaymentModeMonthSumMin));
	            int autopaymentModeMonthSumMax = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_MONTH_SUM_MAX").get(null);
	            dataMap.put("autopayment.mode.month.sum.max", moduleSetup.getInt(prefix + ".autopayment.mode.month.sum.max", autopaymentModeMonthSumMax));
	        } catch (Exception e) {
	        }
	    }
	}

	public static void setAutopaymentModeAuto(ParameterMap moduleSetup, Map<String, Object> dataMap,
	        Autopayment autopayment, Preferences autopaymentModePreferences, String prefix, Class<?> constantsClass) {
	
	    boolean autopaymentModeAutoEnable = moduleSetup.getBoolean(prefix + ".autopayment.mode.auto.enable", false);
	
	    // Stored unconditionally, like the week and month flags.
	    dataMap.put("autopayment.mode.auto.enable", autopaymentModeAutoEnable);
	
	    if (autopaymentModeAutoEnable) {
	        try {
	            // All three default constants are resolved before anything is stored, so if any
	            // one is missing, no auto sum reaches the map.
	            int autopaymentAutoDaySumDefault = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_AUTO_DAY_SUM_DEFAULT").get(null);
	            BigDecimal autopaymentAutoDaySum = moduleSetup.getBigDecimal(prefix + ".autopayment.mode.auto.day.sum.default", new BigDecimal(autopaymentAutoDaySumDefault));
	            int autopaymentAutoWeekSumDefault = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_AUTO_WEEK_SUM_DEFAULT").get(null);
	            BigDecimal autopaymentAutoWeekSum = moduleSetup.getBigDecimal(prefix + ".autopayment.mode.auto.week.sum.default", new BigDecimal(autopaymentAutoWeekSumDefault));
	            int autopaymentAutoMonthSumDefault = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_AUTO_MONTH_SUM_DEFAULT").get(null);
	            BigDecimal autopaymentAutoMonthSum = moduleSetup.getBigDecimal(prefix + ".autopayment.mode.auto.month.sum.default", new BigDecimal(autopaymentAutoMonthSumDefault));
	
	            // Each period sum is replaced independently. A saved entry missing for one period
	            // keeps that period's setup or constant value.
	            if (autopayment != null) {
	                autopaymentAutoDaySum = autopaymentModePreferences.getBigDecimal("autopayment.mode.auto.day.sum",
	                        autopaymentAutoDaySum);
	                autopaymentAutoWeekSum = autopaymentModePreferences.getBigDecimal("autopayment.mode.auto.week.sum",
	                        autopaymentAutoWeekSum);
	                autopaymentAutoMonthSum = autopaymentModePreferences.getBigDecimal("autopayment.mode.auto.month.sum",
	                        autopaymentAutoMonthSum);
	            }
	
	            dataMap.put("autopayment.mode.auto.day.sum", autopaymentAutoDaySum);
	            // Auto mode has only maximum bounds, read with getInt. The day, week and month
	            // pairs are stored in that order, so a missing week MAX leaves only the day pair
	            // in the map.
	            int autopaymentModeAutoDaySumMax = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_AUTO_DAY_SUM_MAX").get(null);
	            dataMap.put("autopayment.mode.auto.day.sum.max", moduleSetup.getInt(prefix + ".autopayment.mode.auto.day.sum.max", autopaymentModeAutoDaySumMax));
	
	            dataMap.put("autopayment.mode.auto.week.sum", autopaymentAutoWeekSum);
	            int autopaymentModeAutoWeekSumMax = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_AUTO_WEEK_SUM_MAX").get(null);
	            dataMap.put("autopayment.mode.auto.week.sum.max", moduleSetup.getInt(prefix + ".autopayment.mode.auto.week.sum.max", autopaymentModeAutoWeekSumMax));
	
	            dataMap.put("autopayment.mode.auto.month.sum", autopaymentAutoMonthSum);
	            int autopaymentModeAutoMonthSumMax = (Integer) constantsClass.getDeclaredField( prefix.toUpperCase() + "_AUTOPAYMENT_MODE_AUTO_MONTH_SUM_MAX").get(null);
	            dataMap.put("autopayment.mode.auto.month.sum.max", moduleSetup.getInt(prefix + ".autopayment.mode.auto.month.sum.max", autopaymentModeAutoMonthSumMax));
	        } catch (Exception e) {
	        }
	    }
	}

	public static void doAutopayment(ParameterMap moduleSetup, String prefix, Class<?> constantsClass) {

	}
}
