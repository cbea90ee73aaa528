/*
 * Lists the tariff variables of the tariff plan named by the "tariffPlanId" request parameter.
 * Module ids are joined with the module list from ModuleService to show module titles. Each row
 * carries the shown columns plus hidden fields: id, upId, moduleId, type and the raw default
 * value. The "value" cell is a display form of that raw default.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;

public class TableTariffVars
	extends BGTableInfoBase
{
	public TableTariffVars() {
		this.columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnBoolean("Наслед.", "child", 80),
				BGUTableColumn.buildColumnTextCenter("Модуль", "moduleName").setWidth(200),
				BGUTableColumn.buildColumnTextCenter("Тип", "typeTitle").setWidth(200),
				BGUTableColumn.buildColumnTextLeft("Название", "title").setMinWidth(150).setMaxWidth(-1),
				BGUTableColumn.buildColumnTextLeft("Значение по умолчанию", "value").setMinWidth(150).setMaxWidth(-1),
				BGUTableColumn.buildColumnId(),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		int tariffPlanId = Utils.parseInt(tableParams.get("tariffPlanId"));
		List<TariffVar> tariffVars = getContext().getService(TariffService.class, 0).tariffVars(null, Arrays.asList(tariffPlanId));
		List<BGModule> modules = getContext().getService(ModuleService.class, 0).moduleList();

		List<BGUTableRowData> rowDatas = new ArrayList<>();

		for (TariffVar tariffVar : tariffVars) {
			// A variable with upId above 0 is inherited. If its default is empty, it shows
			// placeholder text instead.
			String value = tariffVar.getDefaultValue();
			if (tariffVar.getUpId() > 0 && value.isEmpty())
				value = "<знач. из родит. тарифа>";

			// For "list" variables, a leading "number:text" is rewritten: "12:Fast" becomes "Fast
			// [#12]". Values without that prefix, including the placeholder, are left unchanged.
			value = tariffVar.getType() != null && "list".equals(tariffVar.getType().getType()) ?
					value.replaceFirst("^(\\d+):(.*)", "$2 [#$1]") :
					value;

			// "value" holds the display form, while "defaultValue" keeps the raw text for editing.
			// When no module has the variable's moduleId, the module name falls back to fixed
			// placeholder text.
			BGUTableRowData rowData = new BGUTableRowData()
					.addValue("id", tariffVar.getId())
					.addValue("child", tariffVar.getUpId() > 0)
					.addValue("upId", tariffVar.getUpId())
					.addValue("moduleId", tariffVar.getModuleId())
					.addValue("moduleName", modules.stream().filter(a -> a.getId() == tariffVar.getModuleId()).findAny().map(a -> a.getTitle()).orElse("любой"))
					.addValue("type", tariffVar.getType() != null ? tariffVar.getType().name() : "")
					.addValue("typeTitle", tariffVar.getType() != null ? tariffVar.getType().getTitle() : "")
					.addValue("title", tariffVar.getTitle())
					.addValue("value", value)
					.addValue("defaultValue", tariffVar.getDefaultValue());

			rowDatas.add(rowData);
		}

		return rowDatas;
	}

}
