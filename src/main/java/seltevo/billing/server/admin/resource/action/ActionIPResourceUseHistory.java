package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResourceUse;
import seltevo.billing.server.admin.resource.bean.IPResourceUseManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Writes the usage history of one IP resource range: the uses recorded for it and the uses of its
 * addresses ip1-ip2 (given as numbers), with contract, addresses and period per use.
 */
public class ActionIPResourceUseHistory
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		int resourceId = getIntParameter("resource_id", 0);
		long ip1 = getLongParameter("ip1", 0L);
		long ip2 = getLongParameter("ip2", -1L);

		if (mid <= 0 || resourceId <= 0) {
			throw new BGIllegalArgumentException();
		}

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		for (IPResourceUse ruse : new IPResourceUseManager(con, mid).getResourceUse(resourceId, ip1, ip2)) {
			Element row = createElement(data, "row");
			row.setAttribute("cid", String.valueOf(ruse.getContractId()));
			row.setAttribute("contract", ruse.getContractTitle());
			row.setAttribute("contract_comment", ruse.getContractComment());
			row.setAttribute("ip1", IPUtils.convertLongIpToString(ruse.getIp1()));
			row.setAttribute("ip2", IPUtils.convertLongIpToString(ruse.getIp2()));
			row.setAttribute("period", TimeUtils.formatPeriod(ruse.getDateFrom(), ruse.getDateTo()));
		}
	}
}
