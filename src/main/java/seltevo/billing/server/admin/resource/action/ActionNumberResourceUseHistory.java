/*
 * Lists the use history of one number resource as table rows, one per use returned by the use
 * manager, each with the contract id, title and comment, the use period and the reserve date.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceUse;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.TimeUtils;

/**
 * {@link NumberResourceUse}
 */
public class ActionNumberResourceUseHistory
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		// resource_id defaults to 0, so a missing id is rejected along with any non-positive
		// value.
		int resourceId = getIntParameter("resource_id", 0);
		
		if (mid <= 0 || resourceId <= 0) {
			throw new BGIllegalArgumentException();
		}

		// The table and data elements are created before the query, so a resource with no uses
		// still yields an empty table.
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		List<NumberResourceUse> resourceUseList = new NumberResourceUseManager(con, mid).getResourceUse(resourceId);

		for (NumberResourceUse ruse : resourceUseList) {
			Element row = createElement(data, "row");
			row.setAttribute("cid", String.valueOf(ruse.getContractId()));
			row.setAttribute("contract", ruse.getContractTitle());
			row.setAttribute("contract_comment", ruse.getContractComment());
			row.setAttribute("period",
					TimeUtils.formatPeriod(ruse.getDateFrom(), ruse.getDateTo()));
			// Period and reserve date use the same TimeUtils helpers as ActionNumberResourceTable,
			// so both tables show dates alike.
			row.setAttribute("reserve", TimeUtils.formatDate(ruse.getDateReserve()));
		}
	}
}
