/*
 * Lists the failed logons of the request's contract within the request period and page. getRows
 * runs the search through LogonManager on the context connection and stores the page the search
 * returned. toRows then turns the found records into rows. toRows is protected, so a subclass can
 * run its own search and reuse the same row format.
 */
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

public class TableWebStatLogError
	extends BGTableInfoBase
{
	public TableWebStatLogError() {
		this.columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnDateTime("Дата и время", "date"),
				BGUTableColumn.buildColumnTextCenter("IP адрес", "ip").setWidth(150),
				BGUTableColumn.buildColumnTextCenter("Логин", "login").setWidth(150),
				BGUTableColumn.buildColumnTextLeft("Ошибка", "errorCode").setMaxWidth(-1),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {

		// The result object is created with the period and page, then filled in place by
		// searchLogonError.
		SearchResult<ContractLogonBase> searchResult = new SearchResult<>(tableParams.getPeriod(), tableParams.getPage());
		new LogonManager(getContext().getConnection()).searchLogonError(tableParams.getContractId(), searchResult);

		// The page is read back after the search, so it reflects what the search returned rather
		// than what was requested.
		page = searchResult.getPage();
		return toRows(searchResult);
	}

	/**
	 * Rows of the failed logins found: date and time, IP, login and "[code] request data".
	 */
	protected List<BGUTableRowData> toRows(SearchResult<ContractLogonBase> searchResult) {
		List<BGUTableRowData> rowDatas = new ArrayList<>();

		for (Object item : searchResult.getList()) {
			// Items that are not ContractLogonError are skipped without notice, so the row count
			// can be lower than the number of records found.
			if (item instanceof ContractLogonError contractLogonError) {
				BGUTableRowData rowData = new BGUTableRowData()
						.addValue(getDateTime("date", contractLogonError.getDateTime()))
						.addValue("ip", contractLogonError.getRemoteIP())
						.addValue("login", contractLogonError.getLogin())
						.addValue("errorCode", "[" + contractLogonError.getErrorCode() + "] " + contractLogonError.getRequestData());
				rowDatas.add(rowData);
			}
		}

		return rowDatas;
	}

}
