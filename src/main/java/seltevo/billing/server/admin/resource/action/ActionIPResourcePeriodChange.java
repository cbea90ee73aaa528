package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResource;
import seltevo.billing.server.admin.resource.bean.IPResourceManager;
import seltevo.billing.server.admin.resource.bean.IPResourceUseManager;

import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Changes the period of several IP resource ranges at once, given as an ids string.
 */
public class ActionIPResourcePeriodChange
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		String ids = getParameter("ids");
		// A blank date means no bound on that side.
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

		if (mid <= 0 || Utils.isBlankString(ids)) {
			throw new BGIllegalArgumentException();
		}

		IPResourceManager resourceManager = new IPResourceManager(con, mid);
		IPResourceUseManager resourceUseManager = new IPResourceUseManager(con, mid);

		// One range whose uses fall outside the new period aborts the whole change.
		for (IPResource res : resourceManager.getResourceListByIds(ids)) {
			if (resourceUseManager.checkResourceOutRange(res.getId(), date1, date2)) {
				throw new BGMessageException("Использования ресурса " + res.getIp1String() + " - "
						+ res.getIp2String() + " выходят за его период!");
			}
		}

		resourceManager.updateResourcePeriod(ids, date1, date2);
	}
}
