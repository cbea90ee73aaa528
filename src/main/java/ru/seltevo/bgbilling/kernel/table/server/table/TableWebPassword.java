package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.model.SearchResult;

/**
 * Журнал смены пароля статистики договора (вкладка "Web / Пароль статистики"), по страницам;
 * имена колонок совпадают с ключами сортировки ContractPasswordLogDao.
 */
public class TableWebPassword extends BGTableInfoBase
{
	public TableWebPassword() {
		columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnDateTime("Дата и время", "lastUpdate"),
				BGUTableColumn.buildColumnUserName().setMaxWidth(-1),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		SearchResult<ContractPasswordLogItem> searchResult = getContext().newService(ContractService.class, 0)
				.contractPasswordLogs(tableParams.getContractId(), tableParams.getSort(), tableParams.getPage());

		page = searchResult.getPage();
		List<BGUTableRowData> rowDatas = new ArrayList<>();

		for (ContractPasswordLogItem item : searchResult.getList()) {
			User user = UserMap.getUser(item.getUserId());
			rowDatas.add(new BGUTableRowData()
					.addValue(getDateTime("lastUpdate", item.getDatetime()))
					.addValue("userName", user != null ? user.getName() : "#" + item.getUserId()));
		}

		return rowDatas;
	}
}
