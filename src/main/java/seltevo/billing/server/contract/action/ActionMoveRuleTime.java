/*
 * Swaps the name, dates, time, group and comment of two time-based deletion rules, keeping their
 * ids, so the rules trade places.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.common.TimeUtils;

/**
 * Меняет местами два правила удаления договоров по времени.
 */
public class ActionMoveRuleTime extends ActionBase {

	public ActionMoveRuleTime() {
	}

	@Override
	public void doAction() throws Exception {
		int id1 = getIntParameter("id1", -1);
		int id2 = getIntParameter("id2", -1);

		// Negative or absent ids, which default to -1, make the action do nothing.
		if (id1 < 0 || id2 < 0) {
			return;
		}

		String query = "SELECT name, date1, date2, time, gr, comment FROM contract_delete_time  WHERE id=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, id1);
		ResultSet rs1 = ps.executeQuery();

		ps = con.prepareStatement(query);
		ps.setInt(1, id2);
		ResultSet rs2 = ps.executeQuery();

		// One UPDATE statement serves both rows, with all parameters set afresh each time.
		query = "UPDATE contract_delete_time SET name=?, date1=?, date2=?, time=?, gr=?, comment=? WHERE id=?";
		PreparedStatement ps2 = con.prepareStatement(query);


		// Each row is copied onto the other id. If either id has no row nothing changes, since the
		// other row's copy targets the missing id or is skipped. Passing id1 equal to id2 rewrites
		// the row with its own values.
		if (rs1.next()) {
			ps2.setString(1, rs1.getString(1));
			ps2.setString(2, TimeUtils.formatDate(rs1.getDate(2)));
			ps2.setString(3, TimeUtils.formatDate(rs1.getDate(3)));
			ps2.setString(4, rs1.getString(4));
			ps2.setString(5, rs1.getString(5));
			ps2.setString(6, rs1.getString(6));
			ps2.setInt(7, id2);
			ps2.executeUpdate();
		}
		rs1.close();

		if (rs2.next()) {
			ps2.setString(1, rs2.getString(1));
			ps2.setString(2, TimeUtils.formatDate(rs2.getDate(2)));
			ps2.setString(3, TimeUtils.formatDate(rs2.getDate(3)));
			ps2.setString(4, rs2.getString(4));
			ps2.setString(5, rs2.getString(5));
			ps2.setString(6, rs2.getString(6));
			ps2.setInt(7, id1);
			ps2.executeUpdate();
		}
		rs2.close();
		ps.close();
		ps2.close();

	}
}
