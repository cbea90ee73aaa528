package seltevo.billing.server.contract.action;

import java.sql.SQLException;

import org.w3c.dom.Element;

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

	/** Текущее лицо договора: по нему панель выбирает значение списка. */
	@Override
	protected void setExtraParams( Element table )
		throws SQLException
	{
		setContractValue( table, "fc", "face" );
	}
}
