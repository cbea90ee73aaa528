/*
 * Writes one contract's parameters into the response through ContractUtils, optionally preceded by
 * the list of parameter groups.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;

public class ActionContractParameters extends ActionBase {

	@Override
	public void doAction() throws Exception {

		// all=1 turns groupFlag off, and any other value keeps it on.
		boolean groupFlag = getIntParameter("all", 0) != 1;

		// The inherited cid is used when set, otherwise the "id" parameter; if both are negative
		// the request is rejected.
		if (cid < 0) {
			cid = getIntParameter("id", -1); 
		}
		
		if (cid < 0) {
			throw new BGIllegalArgumentException();
		}

		// With list=1 the groups come first, led by a "0" entry with a dashed title.
		if (getIntParameter("list", 0) == 1) {
			Element groups = createElement(rootNode, "groups");
			addListItem(groups, "0", "---------------");
			for (ContractParameterGroupName groupName : new ContractParameterGroupNameDao(con).list()) {
				addListItem(groups, groupName.getId(), groupName.getTitle());
			}
		}
		Element parameters = createElement(rootNode, "parameters");
		new ContractUtils(con).addContractParameters(cid, groupFlag, parameters, rootNode, userId);
	}
}
