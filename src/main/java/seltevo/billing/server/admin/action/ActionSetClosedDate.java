/*
 * Sets the closed-period date for a period type from request parameters. typeId defaults to 1, and
 * a missing date is rejected before ClosedDateChecker is called.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;

public class ActionSetClosedDate extends ActionBase {
	@Override
	public void doAction() throws Exception {
		final String date = getParameter("date");
		final int typeId = getIntParameter("typeId", 1);
		if(date == null) {
			throw new BGIllegalArgumentException();
		}
		ClosedDateChecker.getInstance().setClosePeriodDate(typeId, TimeUtils.convertStringToDate(date));
	}
}
