package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Справочник параметров объектов договора; тип параметра - код типа атрибута сущности.
 */
public class TableDirectoryContractObjectAttr extends BGTableInfoBase
{
	public TableDirectoryContractObjectAttr() {
		columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnId(),
				BGUTableColumn.buildColumnTextLeft("Название", "title"),
				BGUTableColumn.buildColumnTextCenter("Тип", "typeTitle"),
				BGUTableColumn.buildColumnBoolean("История", "history", 80),
				BGUTableColumn.buildColumnComment(),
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
					.addValue("typeTitle", EntitySpecAttrType.optEntitySpecAttrType(attr.getType())
							.map(EntitySpecAttrType::getTypeTitle).orElse("#" + attr.getType()))
					.addValue("history", attr.isHistory())
					.addValue(getComment(attr.getComment())));
		}

		return rowDatas;
	}
}
