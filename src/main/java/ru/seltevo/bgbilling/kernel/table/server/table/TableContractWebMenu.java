/*
 * Lists the web menu items available to the contract given in the request. Each row has the item
 * id, a radio flag marking the selected item, and the title. The items come from BGWebService and
 * keep the order the service returns them in.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;

public class TableContractWebMenu
	extends BGTableInfoBase
{
	public TableContractWebMenu() {
		this.columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnId(),
				BGUTableColumn.buildColumnRadioCenter("selected"),
				BGUTableColumn.buildColumnTextLeft("Название", "title").setMaxWidth(-1),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		// The service is fetched through getService with id 0, while some sibling tables use
		// newService.
		BGWebService webService = getContext().getService(BGWebService.class, 0);
		List<WebMenuItem> menuItems = webService.webMenuContractList(tableParams.getContractId());

		List<BGUTableRowData> rowDatas = new ArrayList<>();
		// Each menu item gives exactly one row, so an empty item list gives an empty table.
		for (WebMenuItem item : menuItems) {
			BGUTableRowData rowData = new BGUTableRowData()
					.addValue(getId(item.getId()))
					.addValue("selected", item.isSelected())
					.addValue("title", item.getTitle());
			rowDatas.add(rowData);
		}

		return rowDatas;
	}

}
