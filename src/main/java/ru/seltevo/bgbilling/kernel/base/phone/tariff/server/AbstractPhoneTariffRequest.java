package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffRequest;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList;

/**
 * Запрос тарификации звонка: номера A (phoneFrom) и B (phoneTo), их ещё не разобранные узлами
 * префиксов остатки (phoneFromRest, phoneToRest; null - номер ещё не разбирался), найденные
 * направление (dest) и зона (zone).
 */
public abstract class AbstractPhoneTariffRequest<S extends AbstractPhoneServiceCost>
    extends AbstractTariffRequest<S>
{
    public String phoneFrom;
    public String phoneFromRest;
    public String phoneTo;
    public String phoneToRest;
    public int dest;
    public int zone;

    public AbstractPhoneTariffRequest( final int moduleId, final int contractId, final long sessionId )
    {
        super( moduleId, contractId, sessionId );
    }

    public AbstractPhoneTariffRequest( final int domainId, final int moduleId, final int contractId, final List<Integer> contractLabelIds,
                                       final long sessionId, final ProductPeriodRuntimeList productPeriodRuntimeList, final int accountingPeriodId,
                                       final long accountingPeriodMillisFrom, final long accountingPeriodMillisTo,
                                       final ContractStatusList suspendedPeriodList )
    {
        super( domainId, moduleId, contractId, contractLabelIds, sessionId, productPeriodRuntimeList, accountingPeriodId, accountingPeriodMillisFrom,
               accountingPeriodMillisTo, suspendedPeriodList );
    }

    @Override
    protected CharSequence toStringRequestParams()
    {
        StringBuilder result = new StringBuilder( super.toStringRequestParams() );
        result.append( "phoneFrom: " ).append( phoneFrom ).append( "; phoneTo: " ).append( phoneTo )
              .append( "; dest: " ).append( dest ).append( "; zone: " ).append( zone ).append( "\n" );
        return result;
    }
}
