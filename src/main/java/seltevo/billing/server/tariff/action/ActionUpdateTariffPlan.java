/*
 * Builds a TariffPlan from the request parameters and passes it to TariffService for update,
 * skipping the call when the id or title is missing.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;

/**
 * Обновляет тарифный план
 */
public class ActionUpdateTariffPlan extends ActionBase {

    @Override
    public void doAction() throws Exception {
        // Absent parameters default as follows: tpid to -1, tpused to false, use_title_in_web to
        // true and face to 0. The values parameter is parsed into the contract label id filter
        // list.
        TariffPlan tariffPlan = TariffPlan.builder()
                .setId(getIntParameter("tpid", -1))
                .setUsed(getBooleanParameter("tpused", false))
                .setTitle(getParameter("title"))
                .setTitleWeb(getParameter("title_web"))
                .setUseTitleInWeb(getBooleanParameter("use_title_in_web", true))
                .setFilterFace(getIntParameter("face", 0))
                .setFilterMask(getParameter("mask"))
                .setConfig(getParameter("config"))
                .setComment(getParameter("comment"))
                .setDescription(getParameter("description"))
                .setFilterContractLabelIds(Utils.toIntegerList(getParameter("values")))
                .build();

        // A missing tpid or a null title ends the action with no update and no error.
        if (tariffPlan.getId() < 0 || tariffPlan.getTitle() == null) {
            return;
        }
        context.getService(TariffService.class, 0).tariffPlanUpdate(tariffPlan);
    }
}
