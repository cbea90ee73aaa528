/*
 * Writes the data of tariff plan tpid into the response through getTariffPlan.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionTariffPlanInfo
    extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int tpid = this.getIntParameter("tpid", -1);
        // Only negative values are rejected; a tpid of 0 reaches getTariffPlan.
        if (tpid < 0)
            throw new BGIllegalArgumentException();
        getTariffPlan(tpid);
    }
}
