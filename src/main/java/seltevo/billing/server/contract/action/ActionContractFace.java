package seltevo.billing.server.contract.action;

/**
 * История изменения лица договора (таблица log_contract_face).
 */
public class ActionContractFace
	extends ActionContractModeFaceBase
{
	@Override
	protected String getTableName()
	{
		return "log_contract_face";
	}
}
