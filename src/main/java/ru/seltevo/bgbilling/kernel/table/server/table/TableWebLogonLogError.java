package ru.seltevo.bgbilling.kernel.table.server.table;

import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.LogonManager;

import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.common.model.SearchResult;

/**
 * Paged failed web logins for the contracts given in the "contracts" parameter; rows as
 * {@link TableWebStatLogError} builds them for one contract.
 */
public class TableWebLogonLogError
	extends TableWebStatLogError
{
	public TableWebLogonLogError() {
		this.columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnTextCenter("Дата и время", "date").setWidth(150),
				BGUTableColumn.buildColumnTextCenter("IP адрес", "ip").setWidth(300),
				BGUTableColumn.buildColumnTextCenter("Логин", "login").setWidth(150),
				BGUTableColumn.buildColumnTextLeft("Ошибка", "errorCode").setWidth(-1),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		String contracts = tableParams.get("contracts");

		LogonManager logonManager = new LogonManager(getContext().getConnection());
		SearchResult<ContractLogonBase> searchResult = new SearchResult<>(tableParams.getPeriod(), tableParams.getPage());
		logonManager.searchLogonError(contracts, searchResult);

		return toRows(searchResult);
	}
}
