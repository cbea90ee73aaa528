package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelManage;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.model.SearchResult;

/**
 * Журнал блокировки/разблокировки управления лимитом в ЛК (вкладка "Управление лимитом в ЛК"
 * карточки договора), по страницам; текущий режим уходит клиенту в атрибуте "mode".
 */
public class TableWebLimitManager extends BGTableInfoBase
{
	public TableWebLimitManager() {
		columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnDateTime("Дата", "date"),
				BGUTableColumn.buildColumnUserName(),
				BGUTableColumn.buildColumnTextCenter("Режим", "value"),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		SearchResult<ContractSubPanelManage> searchResult = getContext().newService(ContractLimitService.class, 0)
				.searchContractLimitManage(tableParams.getContractId(), tableParams.getPage(), tableParams.getSort());

		page = searchResult.getPage();
		attributes.add(new KeyValue("mode", searchResult.getAttribute("mode")));
		List<BGUTableRowData> rowDatas = new ArrayList<>();

		for (ContractSubPanelManage manage : searchResult.getList()) {
			rowDatas.add(new BGUTableRowData()
					.addValue(getDateTime("date", manage.getDate()))
					.addValue("userName", manage.getUser())
					.addValue("value", manage.getValue()));
		}

		return rowDatas;
	}
}
