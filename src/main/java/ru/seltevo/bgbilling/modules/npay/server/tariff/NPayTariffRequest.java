package ru.seltevo.bgbilling.modules.npay.server.tariff;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffRequest;
import ru.seltevo.common.TimeUtils;

/**
 * Запрос расчёта абонентской платы по тарифу для одной услуги договора.
 */
public class NPayTariffRequest
    extends AbstractTariffRequest<NPayServiceCost>
{
    /**
     * Услуга абонплаты договора; её собственная стоимость (если задана) заменяет стоимость из тарифа.
     */
    public static class ServiceObject
    {
        private final int id;
        private final BigDecimal cost;

        public ServiceObject( final int id, final BigDecimal cost )
        {
            this.id = id;
            this.cost = cost;
        }

        public int getId()
        {
            return id;
        }

        public BigDecimal getCost()
        {
            return cost;
        }
    }

    private final ServiceObject serviceObject;

    /**
     * Период действия тарифного плана договора, null - без ограничения.
     */
    public Calendar tariffDateFrom, tariffDateTo;

    public NPayTariffRequest( final int domainId, final int moduleId, final int contractId, final List<Integer> contractLabelIds,
                              final ServiceObject serviceObject )
    {
        super( domainId, moduleId, contractId, contractLabelIds );
        this.serviceObject = serviceObject;
        this.objectId = serviceObject.getId();
    }

    public ServiceObject getServiceObject()
    {
        return serviceObject;
    }

    @Override
    protected CharSequence toStringRequestParams()
    {
        return new StringBuilder( super.toStringRequestParams() )
            .append( "tariffDateFrom: " ).append( TimeUtils.formatDate( tariffDateFrom ) )
            .append( "; tariffDateTo: " ).append( TimeUtils.formatDate( tariffDateTo ) )
            .append( "\n" );
    }
}
