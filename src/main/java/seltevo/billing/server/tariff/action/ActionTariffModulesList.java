/*
 * Writes the module list returned by TariffPlanDao.getModuleList under the root element through
 * buildList.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;

public class ActionTariffModulesList
    extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        TariffPlanDao tariffPlanDao = new TariffPlanDao(con);
        // The raw Iterable cast lets the list reach buildList whatever its element type.
        buildList(rootNode, (Iterable)tariffPlanDao.getModuleList());
    }
}
