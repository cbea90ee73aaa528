package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;

/**
 * Копирование тарифного плана вместе с деревом (tpid - код копируемого плана); в ответе -
 * элемент "tariffPlan" копии.
 */
public class ActionCopyTariffPlan
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int tpid = getIntParameter( "tpid", -1 );
        if( tpid <= 0 )
            throw new BGIllegalArgumentException();

        int copyId;
        try( TariffPlanDao tariffPlanDao = new TariffPlanDao( con ) )
        {
            if( tariffPlanDao.get( tpid ) == null )
                throw new BGMessageException( "Тарифный план не найден!" );
            copyId = tariffPlanDao.copyTariffPlan( tpid );
        }
        getTariffPlan( copyId );
    }
}
