package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.contract.period.common.service.ContractPeriodService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

/**
 * Учетные периоды договора (вкладка "Учетный период" карточки договора), по страницам.
 */
public class TableContractPeriod extends BGTableInfoBase
{
	public TableContractPeriod() {
		columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnDateTime("Начало периода", "dateFrom"),
				BGUTableColumn.buildColumnDateTime("Окончание периода", "dateTo"),
				BGUTableColumn.buildColumnBoolean("Событие окончания", "generateCloseEvent", 130),
				BGUTableColumn.buildColumnBoolean("Событие отправлено", "sentCloseEvent", 130),
				BGUTableColumn.buildColumnUserName(),
				BGUTableColumn.buildColumnLastUpdate(),
				BGUTableColumn.buildColumnId(),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		SearchResult<ContractPeriod> searchResult = getContext().newService(ContractPeriodService.class, 0)
				.contractPeriodSearch(tableParams.getContractId(), tableParams.getSort(), tableParams.getPage());

		page = searchResult.getPage();
		List<BGUTableRowData> rowDatas = new ArrayList<>();

		for (ContractPeriod contractPeriod : searchResult.getList()) {
			PeriodWithTime period = contractPeriod.getPeriod();
			User user = UserMap.getUser(contractPeriod.getUserId());
			rowDatas.add(new BGUTableRowData()
					.addValue(getId(contractPeriod.getId()))
					.addValue(getDateTime("dateFrom", period != null ? period.getDateFrom() : null))
					.addValue(getDateTime("dateTo", period != null ? period.getDateTo() : null))
					.addValue("generateCloseEvent", contractPeriod.isGenerateCloseEvent())
					.addValue("sentCloseEvent", contractPeriod.isSentCloseEvent())
					.addValue("userName", user != null ? user.getName() : "#" + contractPeriod.getUserId())
					.addValue(getDateTime("lastUpdate", contractPeriod.getLastUpdate() != null
							? TimeUtils.convertLocalDateTimeToDate(contractPeriod.getLastUpdate()) : null)));
		}

		return rowDatas;
	}
}
