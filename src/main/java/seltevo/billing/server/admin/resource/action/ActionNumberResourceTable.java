/*
 * Builds a table of number resources in one category, filtered by a status and an optional number
 * range, with one row per resource under table/data. The status chooses which manager query runs;
 * each row then carries the period, number, id, contract title and comment, and reserve date and
 * comment.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionNumberResourceTable
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		// category_id defaults to -1, so unlike the add action it must be supplied; status must be
		// non-blank, while on_date is not checked.
		int categoryId = getIntParameter("category_id", -1);
		Calendar onDate = TimeUtils.convertDateToCalendar(getDateParameter("on_date"));
		String status = getParameter("status");
		String fromNumber = getParameter("from_number");
		String toNumber = getParameter("to_number");
	
		if(categoryId < 0 || mid <= 0 || Utils.isBlankString(status)) {
			throw new BGIllegalArgumentException();
		}
	
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
	
		NumberResourceManager resourceManager = new NumberResourceManager(con, mid);
		List<NumberResource> resourceList = null;
	
		// free and busy pass false as the last argument and their _reserve variants pass true to
		// the same two queries.
		if (status.equals("free")) {
			resourceList = resourceManager.getFreeNumberList(categoryId, onDate, fromNumber,
					toNumber, false);
		} else if (status.equals("busy")) {
			resourceList = resourceManager.getBusyNumberList(categoryId, onDate, fromNumber,
					toNumber, false);
		} else if (status.equals("free_reserve")) {
			resourceList = resourceManager.getFreeNumberList(categoryId, onDate, fromNumber,
					toNumber, true);
		} else if (status.equals("busy_reserve")) {
			resourceList = resourceManager.getBusyNumberList(categoryId, onDate, fromNumber,
					toNumber, true);
		} else if (status.equals("lastuse")) {
			// lastuse is the only query given the current time, with on_date passed as its last
			// argument.
			resourceList = resourceManager.getLastUseNumberList(categoryId,
					new GregorianCalendar(), fromNumber, toNumber, onDate);
		} else if (status.equals("reserved")) {
			resourceList = resourceManager.getReservedNumberList(categoryId, onDate, fromNumber,
						toNumber);
		} else {
			// Any other non-blank status falls back to the plain list by category and number
			// range, which ignores on_date.
			resourceList = resourceManager.getResourceList(categoryId, fromNumber, toNumber);
		}
	
		for (NumberResource resource : resourceList) {
			Element row = createElement(data, "row");
			// Rows are written the same way whatever the status, with the period formatted from
			// dateFrom and dateTo.
			row.setAttribute("period",
					TimeUtils.formatPeriod(resource.getDateFrom(), resource.getDateTo()));
			row.setAttribute("number", resource.getNumber());
			row.setAttribute("id", String.valueOf(resource.getId()));
			row.setAttribute("title", resource.getContractTitle());
			row.setAttribute("comment", resource.getContractComment());
			row.setAttribute("dateReserve", TimeUtils.formatDate(resource.getDateReserve()));
			row.setAttribute("reserveComment", resource.getReserveComment());
		}
	}
}
