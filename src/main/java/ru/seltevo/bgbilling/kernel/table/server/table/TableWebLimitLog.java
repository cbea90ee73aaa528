package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.SearchResult;

/**
 * Временные изменения лимита абонентом в ЛК за период и их погашение (вкладка "Лог" управления
 * лимитом в ЛК карточки договора).
 */
public class TableWebLimitLog extends BGTableInfoBase
{
	public TableWebLimitLog() {
		columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnDateTime("Дата изменения", "date1"),
				BGUTableColumn.buildColumnDate("Дата погашения", "date2"),
				BGUTableColumn.buildColumnDecimal("Сумма", "sum"),
				BGUTableColumn.buildColumnTextCenter("Статус", "status"),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		SearchResult<ContractSubPanelLog> searchResult = getContext().newService(ContractLimitService.class, 0)
				.searchContractLimitLog(tableParams.getContractId(), tableParams.getPage(), tableParams.getPeriod(), tableParams.getSort());

		page = searchResult.getPage();
		List<BGUTableRowData> rowDatas = new ArrayList<>();

		for (ContractSubPanelLog log : searchResult.getList()) {
			rowDatas.add(new BGUTableRowData()
					.addValue(getDateTime("date1", log.getDate1()))
					.addValue("date2", log.getDate2() != null ? TimeUtils.formatDate(log.getDate2()) : "")
					.addValue("sum", log.getSum().toPlainString())
					.addValue("status", log.getStatus()));
		}

		return rowDatas;
	}
}
