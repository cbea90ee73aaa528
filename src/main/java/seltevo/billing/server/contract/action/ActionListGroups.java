/*
 * Lists the enabled contract groups as id/title items under a "groups" element, in the order the
 * group manager returns them.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import org.w3c.dom.Element;

@Deprecated
public class ActionListGroups extends ActionBase {

	@Override
	public void doAction() throws Exception {

		Element groupsElement = createElement(rootNode, "groups");
		for (ContractGroup contractGroup : new ContractGroupManager(con).getEnableGroupList()) {
			addListItem(groupsElement, contractGroup.getId(), contractGroup.getTitle());
		}
	}
}
