/*
 * Lists the successful logons of the contracts named in the "contracts" request parameter. The
 * search is limited by the request period and page. LogonManager runs the search on the context's
 * database connection and fills a SearchResult. Each found record becomes one row: date and time,
 * remote IP, password type and session id.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonOk;
import seltevo.billing.server.contract.logon.LogonManager;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.model.SearchResult;

public class TableWebLogonLogOk
	extends BGTableInfoBase
{
	public TableWebLogonLogOk() {
		this.columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnTextCenter("Дата и время", "date").setWidth(150),
				BGUTableColumn.buildColumnTextCenter("IP адрес", "ip").setWidth(300),
				BGUTableColumn.buildColumnTextCenter("По паролю", "passwordType").setWidth(150),
				BGUTableColumn.buildColumnTextLeft("Код сессии", "sessionId").setWidth(-1),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		// The contracts string is passed to LogonManager unparsed.
		String contracts = tableParams.get("contracts");

		LogonManager logonManager = new LogonManager(getContext().getConnection());
		// The SearchResult serves as both input and output. It carries the period and page into
		// searchLogonOk and comes back holding the found records.
		SearchResult<ContractLogonBase> searchResult = new SearchResult<>(tableParams.getPeriod(), tableParams.getPage());
		logonManager.searchLogonOk(contracts, searchResult);

		List<BGUTableRowData> rowDatas = new ArrayList<>();
		for (ContractLogonBase item : searchResult.getList()) {
			// Each item is cast directly, so an item of another ContractLogonBase type would throw
			// ClassCastException. TableWebStatLogError instead skips such items.
			ContractLogonOk contractLogonOk = (ContractLogonOk) item;
			// The page field is left unset.
			BGUTableRowData rowData = new BGUTableRowData()
					.addValue(getDateTime("date", contractLogonOk.getDateTime()))
					.addValue("ip", contractLogonOk.getRemoteIP())
					.addValue("passwordType", contractLogonOk.getPasswordType())
					.addValue("sessionId", contractLogonOk.getSessionId());
			rowDatas.add(rowData);
		}

		return rowDatas;
	}
}
