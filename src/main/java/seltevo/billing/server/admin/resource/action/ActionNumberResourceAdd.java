/*
 * Adds one or more number resources to a category from a given date. The numbers text is split by
 * parseNumberResources, and every number is checked against all existing periods of the same
 * number from the manager's map. Only if no number clashes is each one stored through
 * updateResource with the category and start date, so one clash aborts the whole batch before
 * anything is written.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionNumberResourceAdd
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		int categoryId = getIntParameter("category_id", 0);
		String numbers = getParameter("numbers");
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
	
		// categoryId defaults to 0, so only negatives fail; numbers must be non-blank and date
		// present.
		if(mid <= 0 || categoryId < 0 || Utils.isBlankString(numbers) || date == null) {
			throw new BGIllegalArgumentException();
		}
	
		List<String> numberList = parseNumberResources(numbers);
		// A null result from the parser skips the whole add without an error.
		if (numberList != null) {
		  
			NumberResourceManager resourceManager = new NumberResourceManager(con, mid);
			
			// The map is fetched once and keyed by number text, so each lookup below is a plain
			// get rather than a query per number.
			Map<String, List<NumberResource>> resourceMap = resourceManager.getNumberResourceMap();
		
			for (String number : numberList) {
				List<NumberResource> existResource = resourceMap.get(number);
			
				if( existResource != null ) {
					for( NumberResource res : existResource) {
						// A number clashes when the date falls inside an existing period of that
						// same number or an existing period of it begins after the date; earlier
						// closed periods do not block the add.
						if (TimeUtils.dateInRange(date, TimeUtils.convertDateToCalendar(res.getDateFrom()),
								TimeUtils.convertDateToCalendar(res.getDateTo()))
							|| date.before(TimeUtils.convertDateToCalendar(res.getDateFrom())))
							throw new BGMessageException("Номер " + number + " уже существует на указанную дату");
					}
				}
			}


			// This loop runs only after every number has passed the clash check above.
			for (String number : numberList) {
				NumberResource resource = new NumberResource();
				resource.setCategoryId(categoryId);
				// Only the start date is set here; no end date is given to the new resource.
				resource.setDateFrom(TimeUtils.convertCalendarToDate(date));
				resource.setNumber(number);
				resourceManager.updateResource(resource);
			}

		}
	}
}
