package seltevo.billing.server.contract.action;

/**
 * История изменения режима договора (таблица log_contract_mode).
 */
public class ActionContractMode
	extends ActionContractModeFaceBase
{
	@Override
	protected String getTableName()
	{
		return "log_contract_mode";
	}
}
