/*
 * Changes the period of several number resources at once. The ids string is resolved into
 * resources, each is checked by the use manager against the new date1 to date2 range, and only
 * when none has uses outside it does updateResourcePeriod apply the range to the same ids string.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionNumberResourcePeriodChange
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		String ids = getParameter("ids");
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

		// date1 and date2 are not checked here and go to the checks and the update as converted.
		if (mid <= 0 || Utils.isBlankString(ids)) {
			throw new BGIllegalArgumentException();
		}

		NumberResourceManager resourceManager = new NumberResourceManager(con, mid);
		NumberResourceUseManager resourceUseManager = new NumberResourceUseManager(con, mid);

		List<NumberResource> resourceList = resourceManager.getResourceListByIds(ids);
		// A single resource whose uses fall outside the new range aborts the whole change before
		// anything is updated; the message names that resource's number.
		for (NumberResource res : resourceList) {
			if (resourceUseManager.checkResourceOutRange(res.getId(), date1, date2)) {
				throw new BGMessageException("Использования ресурса " + res.getNumber()
						+ " выходят за его период!");
			}
		}

		resourceManager.updateResourcePeriod(ids, date1, date2);
	}
}
