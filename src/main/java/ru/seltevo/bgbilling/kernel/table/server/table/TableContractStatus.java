/*
 * Pages through a contract's status history using ContractStatusService. Each record shows its
 * period, status, comment and id. Status ids are turned into titles through the StatusCache list.
 * The object whose statuses are searched comes from getObjectId, which subclasses can override.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowValue;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class TableContractStatus extends BGTableInfoBase
{
	public TableContractStatus() {
		columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnPeriod(),
				BGUTableColumn.buildColumnTextCenter("Статус", "status"),
				BGUTableColumn.buildColumnComment(),
				BGUTableColumn.buildColumnId().setWidth(90),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		// Object 0 (see getObjectId) asks for the contract's own statuses, and paging comes from the
		// request.
		SearchResult<ContractStatus> searchResult = getContext().newService(ContractStatusService.class, 0)
				.contractStatusSearch(tableParams.getContractId(), getObjectId(tableParams), tableParams.getPage());
		// The full cached status list is read once per call, then scanned linearly for each row.
		List<Status> statusList = StatusCache.getInstance().getStatusList();

		// The page is taken from the search result, so a caller that reads getPage after getRows
		// gets the page the service actually returned.
		page = searchResult.getPage();
		List<BGUTableRowData> rowDatas = new ArrayList<>();

		for (ContractStatus contractStatus : searchResult.getList()) {
			BGUTableRowData rowData = new BGUTableRowData()
					.addValue(getId(contractStatus.getId()))
					.addValue(getComment(contractStatus.getComment()))
					.addValue(getPeriod(new Period(contractStatus.getDateFrom(), contractStatus.getDateTo())))
					.addValue(new BGUTableRowValue("status", statusList.stream()
							.filter(a -> a.getId() == contractStatus.getStatus())
							.map(a -> a.getGuiTitle() + (contractStatus.getId() == 0 && contractStatus.getObjectId() > 0 ? " [дог.]" : ""))
							.findFirst()
							.orElse("#" + contractStatus.getStatus())));

			rowDatas.add(rowData);
		}

		return rowDatas;
	}

	/**
	 * Object whose statuses are listed; 0 lists the contract's own statuses.
	 */
	protected int getObjectId(BGUTableParams tableParams) {
		return 0;
	}
}
