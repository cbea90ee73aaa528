/*
 * Returns the tags of one module as a "tags" list appended to the root node.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Получение списка тегов для заданного модуля.
 */
public class ActionModuleTags extends ActionBase {

	public ActionModuleTags() {

	}

	@Override
	public void doAction() throws Exception {

		int mid = getIntParameter("mid", -1);

		rootNode.appendChild(getListTags(mid));
	}

	protected Element getListTags(int mid) throws SQLException {

		Element tags = createElement(null, "tags");
		// The table name is built from mid, so mid 5 reads gorod_tag_5 and the default -1 gives
		// gorod_tag_-1. The first two columns of each row become the item id and title, so the
		// table's column order matters.
		String query = "SELECT * FROM gorod_tag_" + mid + " ORDER BY title";

		PreparedStatement ps = con.prepareStatement(query);

		ResultSet rs = ps.executeQuery();
		while (rs.next()) {

			addListItem(tags, rs.getString(1), rs.getString(2));
		}
		rs.close();
		ps.close();

		return tags;
	}
}
