/*
 * Reads every time-based contract deletion rule and emits one "service" element per rule under
 * table/data, with the period built from date1 and date2. Only the statuses key is taken from the
 * rule's params text, which is parsed as key=value lines split on CR or LF.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionGetRuleTime extends ActionBase {

	public ActionGetRuleTime() {
	}

	@Override
	public void doAction() throws Exception {
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		PreparedStatement ps = con.prepareStatement("SELECT * FROM contract_delete_time ");
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			Element service = createElement(data, "service");
			service.setAttribute("id", rs.getString("id"));
			service.setAttribute("name", rs.getString("name"));
			service.setAttribute("period", TimeUtils.formatPeriod(rs.getDate("date1"), rs.getDate("date2")));
			service.setAttribute("time", rs.getString("time"));
			service.setAttribute("gr", rs.getString("gr"));
			service.setAttribute("comment", rs.getString("comment"));
			// Keys other than statuses are parsed but never read, and a repeated statuses line
			// keeps the last value.
			HashMap<String, String> paramsMap = new HashMap<>();
			String params = rs.getString("params");
			if(Utils.notBlankString(params)) {
				StringTokenizer st = new StringTokenizer(params, "\r\n");
				while (st.hasMoreTokens()) {
					String keyValue = st.nextToken();
					if (keyValue.contains("=")) {
						// Limit -1 keeps an empty value after "=", so "statuses=" maps to an empty
						// string. With several "=" signs, only the text between the first two is
						// kept.
						String[] values = keyValue.split("=", -1);
						paramsMap.put(values[0], values[1]);
					}
				}
			}
			service.setAttribute("statuses", Utils.maskNull(paramsMap.get("statuses")));
		}
		rs.close();
		ps.close();
	}
}
