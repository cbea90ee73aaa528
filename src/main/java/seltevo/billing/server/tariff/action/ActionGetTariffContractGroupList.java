/*
 * Lists the enabled contract groups as id and title items under a "groups" element, for the
 * additional tariff settings.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;
import seltevo.billing.server.tariff.action.base.ActionBase;

import org.w3c.dom.Element;

//Дополнительные настройки тарифа. Список активных групп договоров
public class ActionGetTariffContractGroupList
    extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        Element groups = createElement(rootNode, "groups");
        // Only groups returned by getEnableGroupList appear; an empty list leaves an empty
        // "groups" element.
        for (ContractGroup contractGroup : (new ContractGroupManager(con)).getEnableGroupList())
        {
            addListItem(groups, contractGroup.getId(), contractGroup.getTitle());
        }
    }
}
