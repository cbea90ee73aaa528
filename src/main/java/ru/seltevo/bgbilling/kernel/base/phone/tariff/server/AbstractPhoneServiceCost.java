/*
 * Service cost record for phone tariffing that adds call-specific fields to ServiceCost: call type
 * and its source, cost map item id, accept level, the surcharge node, a default-cost flag and the
 * voice tariff config. The fields are protected, so subclasses and classes in the same package set
 * them, while other code reads them through getters.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.VoiceTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.ServiceCost;

public class AbstractPhoneServiceCost extends ServiceCost implements Cloneable
{
    protected int costType = -1;               // тип вызова
    protected int costSource = -1;             // источник определения
                                               // типа вызова
    protected int costMapItemId;
    protected int acceptLevel = -1;
    protected AddCallCostTariffTreeNode addCost = null; // данные из узла с надбавками
    protected boolean acceptDefault = false;   // стоимость обработанная по умолчанию

    protected VoiceTariffConfig config = null;

    protected AbstractPhoneServiceCost()
    {
    }

    @Override
    public AbstractPhoneServiceCost newCost()
    {
        // newCost copies only the base ServiceCost fields: service id, service period, date1,
        // date2 and amount. The phone-specific fields start again at their defaults: -1 for type,
        // source and level, 0 for the map item id, null for the surcharge node and config, and
        // false for the default flag.
        return new AbstractPhoneServiceCost().setServiceId(serviceId)
            .setServiceStart(serviceStart)
            .setServiceEnd(serviceEnd)
            .setDate1(date1)
            .setDate2(date2)
            .setAmount(amount)
            .to(AbstractPhoneServiceCost.class);
    }

    public int getCostType()
    {
        return costType;
    }
    
    public int getCostSource()
    {
        return costSource;
    }

    public boolean isAcceptDefault()
    {
        return acceptDefault;
    }

    public int getAcceptLevel()
    {
        return acceptLevel;
    }

    public VoiceTariffConfig getConfig()
    {
        return config;
    }

    public int getCostMapItemId()
    {
        return costMapItemId;
    }

    public AddCallCostTariffTreeNode getAddCost()
    {
        return addCost;
    }
}
