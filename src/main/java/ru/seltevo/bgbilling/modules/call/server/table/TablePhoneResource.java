package ru.seltevo.bgbilling.modules.call.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResource;
import ru.seltevo.oss.systems.inventory.resource.common.service.PhoneResourceService;

/**
 * Ресурсы номеров категории модуля (таблица "PhoneResource" вкладки номерной ёмкости,
 * параметр categoryId).
 */
public class TablePhoneResource extends BGTableInfoBase
{
	public TablePhoneResource() {
		columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnTextCenter("Диапазон", "range"),
				BGUTableColumn.buildColumnPeriod(),
				BGUTableColumn.buildColumnComment(),
				BGUTableColumn.buildColumnId(),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		int categoryId = Utils.parseInt(tableParams.get("categoryId"), -1);
		List<BGUTableRowData> rowDatas = new ArrayList<>();
		for (PhoneResource phoneResource : getContext().newService(PhoneResourceService.class, moduleId).phoneResourceList(categoryId)) {
			rowDatas.add(new BGUTableRowData()
					.addValue(getId(phoneResource.getId()))
					.addValue("range", phoneResource.getPhoneFrom() + " - " + phoneResource.getPhoneTo())
					.addValue(getPeriod(new Period(phoneResource.getDateFrom(), phoneResource.getDateTo())))
					.addValue(getComment(phoneResource.getComment())));
		}
		return rowDatas;
	}
}
