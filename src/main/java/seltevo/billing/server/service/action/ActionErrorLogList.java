/*
 * Serves the error-log viewer in two modes chosen by mid. With mid -1 it only lists the selectable
 * logs: a prompt entry, the general log 0 and each module returned for a GetErrorLogModulesEvent.
 * Otherwise it picks a monthly table, counts the matching rows for paging, then writes one page of
 * them as error elements. Both queries share one WHERE string, so parameters must be bound in the
 * order its clauses were appended.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.GetErrorLogModulesEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;

public class ActionErrorLogList
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		int mid = getIntParameter("mid", -1);
		Date date1 = getDateParameter("date1", null);
		Date date2 = getDateParameter("date2", null);
		Page page = getPage();
		int all = 0;
		int sourceid = getIntParameter("sourceid", -1);
		PreparedStatement ps = null;

		if (mid == -1) {
			Element services = createElement(rootNode, "services");
			addListItem(services, "service", "-1", "Выберите журнал");
			addListItem(services, "service", "0", "Общий журнал");
			GetErrorLogModulesEvent event = new GetErrorLogModulesEvent();
			event = EventProcessor.getInstance().request(event);

			for (BGModule mod: event.getModulesList()) {
				addListItem(services, "service", ""+mod.getId(), mod.getTitle());
			}
		} else {
			// Only date1 selects the month, defaulting to the current one, while date2 only
			// filters rows within that month's table. mid 0 selects the contract_error_ tables,
			// and any positive mid selects data_log_error_.
			String yyyymm = TimeUtils.format(date1==null ? new Date() : date1, "yyyyMM");
			String tableName = (mid==0?"contract_error_":"data_log_error_") + yyyymm;
			String query = "SELECT count(*) FROM " + tableName;
			// Starting with true lets every filter be appended with AND. For example, mid 5,
			// sourceid 0 and only date2 give WHERE true AND mid=? AND dt<=?, bound as 5 at index 1
			// and date2 at index 2.
			String where = " WHERE true";
			if (mid > 0) {
				where += " AND mid=?";
				if (sourceid > 0)
					where += " AND source_id=?";
			}

			if (date1 != null) where += " AND dt>=?";
			if (date2 != null) where += " AND dt<=?";

			// When the month's table does not exist, all stays 0 and an empty errorMessages
			// element is still written.
			if (ServerUtils.tableExists(con, tableName)) {

				int index=1;
				ps = con.prepareStatement(query+where);
				if (mid > 0) {
					ps.setInt(index++, mid);
					if (sourceid > 0)
						ps.setInt(index++, sourceid);
				}

				if (date1 != null) ps.setDate(index++, TimeUtils.convertDateToSqlDate(date1));
				if (date2 != null) ps.setDate(index++, TimeUtils.convertDateToSqlDate(date2));
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					all = rs.getInt(1);
				}
				rs.close();
				ps.close();
			}

			// The total is stored on the page before its attributes are written and its SQL limit
			// is appended to the second query.
			page.setRecordCount(all);

			Element errorMessages = createElement(rootNode, "errorMessages");
			errorMessages.setAttribute("all", ""+all);
			setPageAttribute(errorMessages, page);

			query = "SELECT id, dt, hh, msg_title FROM " + tableName;

			if (ServerUtils.tableExists(con, tableName)) {
				int index=1;
				ResultSet rs = null;
				ps = con.prepareStatement(query+where+page.sqlLimit());
				if (mid > 0) {
					ps.setInt(index++, mid);
					if (sourceid > 0)
						ps.setInt(index++, sourceid);
				}

				if (date1 != null) ps.setDate(index++, TimeUtils.convertDateToSqlDate(date1));
				if (date2 != null) ps.setDate(index++, TimeUtils.convertDateToSqlDate(date2));

				try {
					rs = ps.executeQuery();
					while (rs.next()) {
						Element error = createElement(errorMessages,	"error");
						error.setAttribute("id", rs.getString(1));
						error.setAttribute("dt", rs.getString(2));
						error.setAttribute("hh", rs.getString(3));
						error.setAttribute("title", rs.getString(4));
					}
				} finally {
					if (rs != null) rs.close();
					ps.close();
				}
			}
		}
	}
}
