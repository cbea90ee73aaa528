/*
 * Lists contract parameter definitions as id/title items under a multiParams element. The DAO is
 * called with the fixed argument 11, and the items keep the order the DAO returns.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.common.model.IdTitle;

public class ActionMultiListParamsInfo extends ActionBase {

    @Override
    public void doAction() throws Exception {
        Element multiParams = createElement(rootNode, "multiParams");

        ContractParameterPrefDao contractParameterPrefDao = new ContractParameterPrefDao(con);

        List<IdTitle> multiListParamsInfoList = contractParameterPrefDao.getContractParameterPrefIdTitleList(11);

        for (IdTitle info : multiListParamsInfoList) {
            addListItem(multiParams, info.getId(), info.getTitle());
        }
    }

}
