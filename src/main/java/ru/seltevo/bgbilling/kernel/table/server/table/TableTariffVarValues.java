/*
 * Pages through the values of one tariff variable, chosen by the "tariffVarId" request parameter,
 * using TariffService. Each row shows a period and a value. A value that is null is replaced by
 * placeholder text.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.SearchResult;

public class TableTariffVarValues
	extends BGTableInfoBase
{
	public TableTariffVarValues() {
		this.columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnTextCenter("Период", "period").setWidth(200),
				BGUTableColumn.buildColumnTextLeft("Значение по умолчанию", "value").setMinWidth(150).setMaxWidth(-1),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		TariffService tariffServiceImpl = getContext().newService(TariffService.class, 0);
		SearchResult<TariffVarValue> searchResult = tariffServiceImpl.tariffVarValues(Utils.parseInt(tableParams.get("tariffVarId")), tableParams.getPage());
		// The page is copied from the request parameters, not from the search result.
		page = tableParams.getPage();

		List<BGUTableRowData> rowDatas = new ArrayList<>();
		for (TariffVarValue tariffVarValue : searchResult.getList()) {
			BGUTableRowData rowData = new BGUTableRowData()
					.addValue("tariffVarId", String.valueOf(tariffVarValue.getTariffVarId()))
					.addValue(getPeriod(tariffVarValue.getPeriod()))
					.addValue("value", tariffVarValue.getValue() == null ? "<значение из род. тарифа>" : tariffVarValue.getValue());

			rowDatas.add(rowData);
		}

		return rowDatas;
	}
}
