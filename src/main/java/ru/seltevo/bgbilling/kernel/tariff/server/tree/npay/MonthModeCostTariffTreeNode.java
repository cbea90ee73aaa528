/*
 * Works out the cost of a service for an accounting period and writes it to the request's
 * serviceCost. The base price is taken from the service object's own cost if it has one.
 * Otherwise, when costMode is "var", it comes from a contract tariff variable, and failing that
 * from the configured "cost" parameter. The type parameter picks the formula: a flat price, a
 * share by accounting days, a share by volume, the larger of those two, or a share by the days the
 * tariff is active within the current month. executeImpl always returns 1.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree.npay;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayTariffContext;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayTariffRequest;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;

public class MonthModeCostTariffTreeNode extends DefaultTariffTreeNode<NPayTariffRequest, NPayTariffContext> {
    protected final BigDecimal cost;
    protected final String costMode;
    protected final int type;
    protected final int tariffVarId;

//    type (0 = Фикс стоимость,
//     1 = Фикс * учетные дни,
//     2 = Фикс * объём за период / объём за месяц
//     3 = Больше из п.1 и п.2
//     4 - Фикс * дней в тарифном периоде)
//    costMode (const - фиксированная стоимость
//    var - стоимость переменой из тарифа)

    public MonthModeCostTariffTreeNode(int id, ParameterMap parameterMap) {
        super(id, parameterMap);
        // A missing "cost" parameter gives zero, so an unconfigured node charges nothing unless a
        // service or variable cost overrides it.
        cost = parameterMap.getBigDecimal("cost", BigDecimal.ZERO);
        type = parameterMap.getInt("type", 0);
        costMode = parameterMap.get("costMode", "const");
        tariffVarId = parameterMap.getInt("tariffVarId", 0);

    }

    @Override
    protected int executeImpl(Long treeNodeId, NPayTariffRequest tariffRequest, NPayTariffContext tariffContext) {
        // The service object's own cost wins over both the configured cost and the tariff
        // variable. The variable is read only when the object has no cost and costMode is "var".
        BigDecimal inCost = cost;
        if (tariffRequest.getServiceObject().getCost() != null) {
            inCost = tariffRequest.getServiceObject().getCost();
        } else if ("var".equals(costMode)) {
            String value = tariffRequest.getContractTariffVarValue(tariffVarId);
            if (value != null) {
                // A variable value that is not a decimal number makes the BigDecimal constructor
                // throw NumberFormatException.
                inCost = new BigDecimal(value);
            }
        }

        BigDecimal outCost = BigDecimal.ZERO;

        int monthDays = tariffRequest.getAccountingMonthDays();
        int periodDays = tariffRequest.serviceCost.getAccountingPeriodDays();
        BigDecimal monthAmount = tariffRequest.serviceCost.monthAmount;
        BigDecimal periodAmount = tariffRequest.serviceCost.periodAmount;

        MathContext mathContext = tariffContext.mc;
        // Types 2 and 3 use volume only when both monthAmount and periodAmount are present.
        // Without both, type 2 yields zero and type 3 falls back to the day share.
        boolean amount = (monthAmount != null && periodAmount != null);

//      cost - фиксированная стоимость

//    type (
//     0 = Фикс стоимость,
//     1 = Фикс * учетные дни,
//     2 = Фикс * объём за период / объём за месяц
//     3 = Больше из п.1 и п.2
//     4 - Фикс * дней в тарифном периоде)


        switch (type) {
            case 0 -> {
                // The full price is charged once any accounting day falls in the period. For
                // example, a cost of 300 with periodDays 1 gives 300, and periodDays 0 gives 0.
                outCost = periodDays > 0 ? inCost : BigDecimal.ZERO;
            }
            case 1 -> // 1 = Фикс * учетные дни,
            {
                // With cost 300, 10 period days and 30 month days, this gives 300*10/30 = 100. If
                // monthDays is 0, BigDecimal.divide throws ArithmeticException.
                outCost = inCost.multiply(BigDecimal.valueOf(periodDays), mathContext)
                        .divide(BigDecimal.valueOf(monthDays), mathContext);
            }
            case 2 -> // 2 = Фикс * объём за период / объём за месяц
            {
                // With cost 300, periodAmount 5 and monthAmount 20, this gives 75. A zero
                // monthAmount throws ArithmeticException.
                outCost = amount ? inCost.multiply(periodAmount, mathContext).divide(monthAmount, mathContext) : BigDecimal.ZERO;
            }
            case 3 -> {
                // Starts from the day share and replaces it with the volume share only if that is
                // strictly larger. With a day share of 100 and a volume share of 75, the result
                // stays 100.
                outCost = inCost.multiply(BigDecimal.valueOf(periodDays), mathContext)
                        .divide(BigDecimal.valueOf(monthDays), mathContext);
                if (amount) {
                    BigDecimal costPropAmount = inCost.multiply(periodAmount, mathContext).divide(monthAmount, mathContext);
                    if (costPropAmount.compareTo(outCost) > 0) {
                        outCost = costPropAmount;
                    }
                }
            }
            case 4 -> //4 - Фикс * дней в тарифном периоде
            {
                if (periodDays > 0) {
                    Calendar startMonth = TimeUtils.getStartMonth(tariffContext.getCurrentDay());
                    // The month start is cut back to midnight, while endMonth keeps whatever time
                    // getEndMonth returns.
                    startMonth = TimeUtils.clear_HOUR_MIN_MIL_SEC(startMonth);

                    Calendar endMonth = TimeUtils.getEndMonth(tariffContext.getCurrentDay());

                    Calendar dateFrom = tariffRequest.tariffDateFrom;
                    Calendar dateTo = tariffRequest.tariffDateTo;

                    // The tariff's active range is clamped to the current month; a missing bound
                    // means the month edge.
                    if (dateFrom == null || TimeUtils.dateBefore(dateFrom, startMonth)) {
                        dateFrom = startMonth;
                    }

                    if (dateTo == null || TimeUtils.dateBefore(endMonth, dateTo)) {
                        dateTo = endMonth;
                    }

                    // Counts inclusive days by day-of-month. For example, a tariff from the 10th
                    // to a month end on the 31st gives 31 - 10 + 1 = 22.
                    int periodDaysTariff = dateTo.get(Calendar.DAY_OF_MONTH) - dateFrom.get(Calendar.DAY_OF_MONTH) + 1;

                    // With cost 310, 22 tariff days and 31 month days, this gives 310*22/31 = 220.
                    outCost = inCost.multiply(BigDecimal.valueOf(periodDaysTariff), mathContext)
                            .divide(BigDecimal.valueOf(monthDays), mathContext);
                } else {
                    outCost = BigDecimal.ZERO;
                }
            }
            // Any type outside 0 to 4 charges nothing.
            default -> outCost = BigDecimal.ZERO;
        }
        // The result goes back through the shared request rather than the return value.
        tariffRequest.serviceCost.setCost(outCost);
        return 1;
    }
}
