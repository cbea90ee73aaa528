/*
 * Lists the number resources that are free on a given date in one category, optionally limited by
 * from_number and to_number, and writes each as an item of a "list" element under the response
 * root.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import java.util.Calendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.TimeUtils;

public class ActionFreeNumberResourceList
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
		String fromNumber = getParameter("from_number");
		String toNumber = getParameter("to_number");
		int categoryId = getIntParameter("category_id", 0);
		
		// category_id defaults to 0, so only a negative value is rejected, while a missing date is
		// refused; from_number and to_number are passed to the manager unchecked.
		if(mid <= 0 || date == null || categoryId < 0) {
			throw new BGIllegalArgumentException();
		}
	
		Element list = createElement(rootNode, "list");
	
		for (NumberResource res : new NumberResourceManager(con, mid).getFreeNumberList(categoryId, date, fromNumber, toNumber,
				false)) {
			// The number serves as both the item's value and its label.
			addListItem(list, res.getNumber(), res.getNumber());
		}
	}
}
