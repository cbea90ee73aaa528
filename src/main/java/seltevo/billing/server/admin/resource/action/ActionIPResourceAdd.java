package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResource;
import seltevo.billing.server.admin.resource.bean.IPResourceManager;

import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Adds the address range ip1-ip2 to a category, starting on the given date with no end date.
 */
public class ActionIPResourceAdd
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		int categoryId = getIntParameter("category_id", 0);
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
		long ip1 = IPUtils.convertStringIPtoLong(getParameter("ip1", ""), -1);
		long ip2 = IPUtils.convertStringIPtoLong(getParameter("ip2", ""), -1);

		if(mid <= 0 || categoryId < 0 || date == null || ip1 < 0 || ip2 < 0) {
			throw new BGIllegalArgumentException();
		}
		if (ip1 > ip2) {
			throw new BGMessageException("Начальный адрес больше конечного!");
		}

		IPResourceManager resourceManager = new IPResourceManager(con, mid);

		// The new range has no end date, so any range with some of these addresses that is not
		// closed before the date clashes.
		for (IPResource res : resourceManager.getResourceList(0, null, ip1, ip2)) {
			if (res.getDateTo() == null || !TimeUtils.convertDateToCalendar(res.getDateTo()).before(date)) {
				throw new BGMessageException("Адреса " + res.getIp1String() + " - " + res.getIp2String()
						+ " уже существуют на указанную дату");
			}
		}

		IPResource resource = new IPResource();
		resource.setCategoryId(categoryId);
		resource.setDateFrom(TimeUtils.convertCalendarToDate(date));
		resource.setIp1(ip1);
		resource.setIp2(ip2);
		resourceManager.updateResource(resource);
	}
}
