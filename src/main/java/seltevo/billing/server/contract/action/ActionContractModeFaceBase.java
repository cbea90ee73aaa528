/*
 * Pages through the change history of one contract setting. It reads the dt, uid and value columns
 * from the table that a subclass names through getTableName and writes each change as a row with
 * date, user and value under table/data. User names are loaded into a map once, before the history
 * query. A COUNT query then supplies the total that drives paging. Subclasses may add attributes
 * to the table element through setExtraParams.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;

public class ActionContractModeFaceBase extends ActionBase {

	@Override
	public void doAction() throws Exception {
		// Without a non-negative cid nothing is written.
		int cid = getIntParameter("cid", -1);
		if (cid < 0) {
			return;
		}
		Page page = getPage();

		int view = getIntParameter("view", 1);
		String type = getParameter("type");
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		setExtraParams(table);
		Map<Integer, String> users = new HashMap<>();
		String query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user";
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery(query);
		while (rs.next()) {
			users.put(rs.getInt(1), rs.getString(2));
		}
		rs.close();
		st.close();

		// view 1 sorts oldest first and any other value sorts newest first; the page's own limit
		// clause is appended.
		query = "SELECT dt, uid, value FROM " + getTableName() + " WHERE cid=? ORDER BY dt " + (view == 1 ? "ASC " : "DESC ") + page.sqlLimit();
		PreparedStatement ps = con.prepareStatement(query);

		ps.setInt(1, cid);

		rs = ps.executeQuery();
		while (rs.next()) {
			Element element = createElement(data, "row");

			element.setAttribute("date", TimeUtils.formatFullDate(rs.getTimestamp(1)));
			// Добавляем пользователя применивишего изменение
			String user = "?????";
			if (rs.getInt(2) > 0) {
				Integer key = rs.getInt(2);
				if (users.containsKey(key)) {
					user = users.get(key);
				}
			} else if (rs.getInt(2) < 0) {
				user = "пользователь";
			}

			element.setAttribute("user", user);
			// For type "mode", value 1 shows as debit and anything else as credit; for other
			// types, 0 shows as a natural person and anything else as a legal entity.
			if (type.equals("mode")) {
				element.setAttribute("value", rs.getInt(3) == 1 ? "Дебет" : "Кредит");
			} else {
				element.setAttribute("value", rs.getInt(3) == 0 ? "Физическое" : "Юридическое");
			}
		}
		rs.close();
		ps.close();
		query = "SELECT COUNT(*) FROM " + getTableName() + " WHERE cid=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();
		int records = 0;
		while (rs.next()) {
			records = rs.getInt(1);
		}
		rs.close();
		ps.close();
		page.setRecordCount(records);
		setPageAttribute(table, page);
		table.setAttribute("allRecord", String.valueOf(records));
	}

	protected void setExtraParams(Element table) throws SQLException {

	}

	/** Текущее значение столбца column договора в атрибуте attribute таблицы: по нему панель выбирает значение списка. */
	protected void setContractValue(Element table, String column, String attribute) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM contract WHERE id=?")) {
			ps.setInt(1, cid);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					table.setAttribute(attribute, rs.getString(1));
				}
			}
		}
	}

	/**
	 * Returns null here, so subclasses must override it before doAction can query anything.
	 */
	protected String getTableName() {
		return null;
	}
}
