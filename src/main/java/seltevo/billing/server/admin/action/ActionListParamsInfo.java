/*
 * Lists, under "params", the id/title pairs that ContractParameterPrefDao returns for the argument
 * 7.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.common.model.IdTitle;

public class ActionListParamsInfo extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        Element params = createElement(rootNode, "params");
        for (IdTitle idTitle : new ContractParameterPrefDao(con).getContractParameterPrefIdTitleList(7))
            addListItem(params, idTitle.getId(), idTitle.getTitle());
    }
}
