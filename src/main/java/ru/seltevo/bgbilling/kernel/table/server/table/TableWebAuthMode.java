/*
 * Defines a parameter, value and id column layout, but getRows always returns an empty list. Every
 * request to this table therefore gets its columns with no rows.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;

public class TableWebAuthMode
	extends BGTableInfoBase
{
	public TableWebAuthMode() {
		this.columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnTextLeft("Параметр", "name").setWidth(300),
				BGUTableColumn.buildColumnTextLeft("Значение", "value").setWidth(-1),
				BGUTableColumn.buildColumnId(),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		// A new list is returned on each call, so callers can add to it without affecting later
		// requests.
		return new ArrayList<>();
	}
}
