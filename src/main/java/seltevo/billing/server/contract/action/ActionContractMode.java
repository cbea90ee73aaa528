package seltevo.billing.server.contract.action;

import java.sql.SQLException;

import org.w3c.dom.Element;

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

	/** Текущий режим договора: по нему панель выбирает значение списка. */
	@Override
	protected void setExtraParams( Element table )
		throws SQLException
	{
		setContractValue( table, "mode", "mode" );
	}
}
