/*
 * Sets the del field of one contract to the requested value.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;

public class ActionSetDelContract extends ActionBase {


	@Override
	public void doAction() throws Exception {
		int del = getIntParameter("del", -1);
		int cid = getIntParameter("cid", -1);
		// Only a cid of exactly -1, the default, aborts the update, and del must be zero or more.
		if (cid == -1){

			return;
		}

		if (del < 0){
			return;
		}

		String query = "UPDATE contract SET del=? WHERE id =?";

		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, del);
		ps.setInt(2, cid);

		ps.executeUpdate();

		ps.close();
	}
}
