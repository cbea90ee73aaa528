/*
 * Creates a tariff plan titled "New tariff plan", saves it with TariffPlanDao and then writes the
 * saved plan's data into the response through getTariffPlan.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;

//добавление нового тарифа
public class ActionAddTariffPlan
    extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        TariffPlan tariffPlan = TariffPlan.builder()
                .setTitle("New tariff plan")
                .build();
        // Any positive "used" value marks the plan as used; a missing, zero or negative value
        // leaves it unused.
        int actual = getIntParameter("used", 0);
        tariffPlan.setUsed(actual > 0);
        try (TariffPlanDao tariffPlanDao = new TariffPlanDao(con))
        {
            tariffPlanDao.update(tariffPlan);
        }
        // getId is read only after the DAO call, and its value selects which plan is written to
        // the response.
        getTariffPlan(tariffPlan.getId());
    }
}
