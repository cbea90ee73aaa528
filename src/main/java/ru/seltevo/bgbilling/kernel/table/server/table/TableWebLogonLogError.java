package ru.seltevo.bgbilling.kernel.table.server.table;

import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonError;
import seltevo.billing.server.contract.logon.LogonManager;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.model.SearchResult;

/**
 * Paged failed web logins for the contracts given in the "contracts" parameter.
 */
public class TableWebLogonLogError
	extends BGTableInfoBase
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

		List<BGUTableRowData> rowDatas = new ArrayList<>();
		for (ContractLogonBase item : searchResult.getList()) {
			ContractLogonError contractLogonError = (ContractLogonError) item;
			BGUTableRowData rowData = new BGUTableRowData()
					.addValue(getDateTime("date", contractLogonError.getDateTime()))
					.addValue("ip", contractLogonError.getRemoteIP())
					.addValue("login", contractLogonError.getLogin())
					.addValue("errorCode", "[" + contractLogonError.getErrorCode() + "] " + contractLogonError.getRequestData());
			rowDatas.add(rowData);
		}

		return rowDatas;
	}
}
