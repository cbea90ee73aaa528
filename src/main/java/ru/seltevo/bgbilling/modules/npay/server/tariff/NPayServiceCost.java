package ru.seltevo.bgbilling.modules.npay.server.tariff;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.ServiceCost;

/**
 * Стоимость абонентской платы за услугу в учётном периоде. Кроме дней периода несёт объём
 * услуги за весь месяц и за период (для расчёта пропорционально объёму), объёмы могут быть null.
 */
public class NPayServiceCost
    extends ServiceCost
{
    /**
     * объём услуги за месяц
     */
    public BigDecimal monthAmount;
    /**
     * объём услуги за учётный период
     */
    public BigDecimal periodAmount;

    public NPayServiceCost()
    {
    }

    @Override
    protected ServiceCost newCostInternal()
    {
        NPayServiceCost result = new NPayServiceCost();
        result.serviceId = serviceId;
        result.monthAmount = monthAmount;
        result.periodAmount = periodAmount;
        return result;
    }

    @Override
    protected String paramsToString()
    {
        return super.paramsToString() + "; monthAmount: " + monthAmount + "; periodAmount: " + periodAmount;
    }
}
