/*
 * Saves a service from the edit form. The id new inserts a row, and any other id updates that row
 * with the given title, mid and isusing flag, which defaults to false.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionUpdateService
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		String id = getParameter("id");
		String title = getParameter("title");
		int mid = getIntParameter("mid", -1);
		boolean isusing = getBooleanParameter("isusing", false);

		if (id != null && title != null && mid >=0) {
			// The title is trimmed, and a blank one is replaced by a fixed default text, so "  "
			// is stored as that text and " Web " as "Web".
			title = title.trim().length()==0 ? "не определенно" : title.trim();

			if ("new".equals(id)) {
				String query = "INSERT INTO service SET title=?, mid=?, isusing=?";
				try( PreparedStatement ps = con.prepareStatement(query)) {
					ps.setString(1, title);
					ps.setInt(2, mid);
					ps.setBoolean(3, isusing);
					ps.executeUpdate();
				}

			} else {
				String query = "UPDATE service SET title=?, mid=?, isusing=? WHERE id=?";
				try( PreparedStatement ps = con.prepareStatement(query) ) {
					ps.setString(1, title);
					ps.setInt(2, mid);
					ps.setBoolean(3, isusing);
					ps.setString(4, id);
					ps.executeUpdate();
				}
			}

			return;
		}

		// Reached only when id or title is missing or mid is negative; mid 0 passes the check.
		throw new BGMessageException("id ("+id+") == null || title ("+title+") == null || mid ("+mid+") < 0");
	}
}
