/*
 * Returns the msg_data of one error-log entry as text inside a message element. It looks the entry
 * up by id in a monthly table chosen the same way as in the list action: contract_error_ when mid
 * is 0, data_log_error_ for any other mid, for the month of date1 or else the current month.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;

public class ActionErrorLogMsg
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		int id = getIntParameter("id", -1);
		int mid = getIntParameter("mid", -1);
		Date date1 = getDateParameter("date1", null);


		Element message = createElement(rootNode, "message");

		String yyyymm = TimeUtils.format(date1==null ? new Date() : date1, "yyyyMM");
		String tableName = (mid==0?"contract_error_":"data_log_error_") + yyyymm;

		// The message element already exists, so a missing table or unknown id leaves it empty.
		if (ServerUtils.tableExists(con, tableName)) {
			String query = "SELECT msg_data FROM " + tableName + " WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				XMLUtils.createTextNode(message, rs.getString(1));
			}
			rs.close();
			ps.close();
		}
	}
}
