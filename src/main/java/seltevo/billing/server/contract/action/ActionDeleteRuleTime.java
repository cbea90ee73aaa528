package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;

/**
 * Удаляет правило удаления договоров по времени с кодом id.
 */
public class ActionDeleteRuleTime
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		PreparedStatement ps = con.prepareStatement( "DELETE FROM " + getTableName() + " WHERE id=?" );
		ps.setInt( 1, getIntParameter( "id", -1 ) );
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Таблица правил, из которой удаляется запись.
	 */
	protected String getTableName()
	{
		return "contract_delete_time";
	}
}
