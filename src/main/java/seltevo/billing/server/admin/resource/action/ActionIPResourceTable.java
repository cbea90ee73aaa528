package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResource;
import seltevo.billing.server.admin.resource.bean.IPResourceManager;
import seltevo.billing.server.admin.resource.bean.IPResourceUse;
import seltevo.billing.server.admin.resource.bean.IPResourceUseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Writes a table of IP resource ranges of a category filtered by the status parameter: "free" and
 * "busy" list the ranges valid on on_date without/with uses on that date, any other status lists
 * all ranges with their uses on the current date.
 */
public class ActionIPResourceTable
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		// category_id must be given explicitly: the default -1 fails the check, while 0 (all
		// categories) is accepted.
		int categoryId = getIntParameter("category_id", -1);
		Calendar onDate = TimeUtils.convertDateToCalendar(getDateParameter("on_date"));
		String status = getParameter("status");
		// A blank or malformed address means no bound.
		long ip1 = IPUtils.convertStringIPtoLong(getParameter("ip1", ""), -1);
		long ip2 = IPUtils.convertStringIPtoLong(getParameter("ip2", ""), -1);

		if(categoryId < 0 || mid <= 0 || Utils.isBlankString(status)) {
			throw new BGIllegalArgumentException();
		}

		boolean free = status.equals("free");
		boolean busy = status.equals("busy");
		if ((free || busy) && onDate == null) {
			throw new BGMessageException("Свободные или занятые адреса можно получить только на дату!");
		}

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		List<IPResource> resourceList = new IPResourceManager(con, mid).getResourceList(categoryId,
				free || busy ? onDate : null, ip1, ip2);
		List<IPResourceUse> useList = new IPResourceUseManager(con, mid).getResourceUse(free || busy ? onDate
				: new GregorianCalendar());

		for (IPResource resource : resourceList) {
			// A use belongs to the range when it is recorded for it or covers some of its addresses.
			List<IPResourceUse> uses = new ArrayList<>();
			for (IPResourceUse use : useList) {
				if (use.getResourceId() == resource.getId()
						|| (use.getIp1() <= resource.getIp2() && use.getIp2() >= resource.getIp1())) {
					uses.add(use);
				}
			}
			if ((free && !uses.isEmpty()) || (busy && uses.isEmpty())) {
				continue;
			}

			List<String> titles = new ArrayList<>();
			List<String> comments = new ArrayList<>();
			for (IPResourceUse use : uses) {
				if (Utils.notBlankString(use.getContractTitle()) && !titles.contains(use.getContractTitle())) {
					titles.add(use.getContractTitle());
				}
				if (Utils.notBlankString(use.getContractComment()) && !comments.contains(use.getContractComment())) {
					comments.add(use.getContractComment());
				}
			}

			Element row = createElement(data, "row");
			row.setAttribute("id", String.valueOf(resource.getId()));
			row.setAttribute("period", TimeUtils.formatPeriod(resource.getDateFrom(), resource.getDateTo()));
			row.setAttribute("ip1", resource.getIp1String());
			row.setAttribute("ip2", resource.getIp2String());
			row.setAttribute("count", String.valueOf(resource.getIp2() - resource.getIp1() + 1));
			row.setAttribute("title", Utils.toString(titles, ", "));
			row.setAttribute("comment", Utils.toString(comments, ", "));
		}
	}
}
