package seltevo.billing.server.contract.action;

/**
 * Удаляет правило удаления договоров по сумме с кодом id.
 */
public class ActionDeleteRuleMoney
	extends ActionDeleteRuleTime
{
	@Override
	protected String getTableName()
	{
		return "contract_delete_money";
	}
}
