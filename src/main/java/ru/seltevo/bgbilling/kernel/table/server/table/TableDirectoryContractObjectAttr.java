package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;

/**
 * Параметры объектов договоров (справочник объектов): код, название, тип, история, комментарий.
 */
public class TableDirectoryContractObjectAttr
	extends BGTableInfoBase
{
	public TableDirectoryContractObjectAttr() {
		this.columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnTextLeft("Название", "title").setMinWidth(150).setMaxWidth(-1),
				BGUTableColumn.buildColumnTextCenter("Тип", "typeTitle").setWidth(100),
				BGUTableColumn.buildColumnBoolean("История", "history", 80),
				BGUTableColumn.buildColumnComment(),
				BGUTableColumn.buildColumnId(),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		List<BGUTableRowData> rowDatas = new ArrayList<>();

		for (ObjectParameterGroupAttr attr : getContext().newService(ContractObjectService.class, 0).objectParamSearch().getList()) {
			rowDatas.add(new BGUTableRowData()
					.addValue(getId(attr.getId()))
					.addValue("title", attr.getTitle())
					.addValue("type", attr.getType())
					.addValue("typeTitle", typeTitle(attr.getType()))
					.addValue("history", attr.isHistory())
					.addValue(getComment(attr.getComment())));
		}

		return rowDatas;
	}

	/**
	 * Названия типов, как в редакторе параметра объекта.
	 */
	private static String typeTitle(int type) {
		switch (type) {
			case 1: return "текст";
			case 3: return "флаг";
			case 4: return "список";
			case 5: return "дата";
			case 8: return "адрес";
			default: return "#" + type;
		}
	}
}
