/*
 * Shows the settings of one app as name/value rows. The app is picked from AppsCache by the
 * "appId" request parameter. Its data is parsed as JSON, and each top-level key becomes one row.
 * The rows are sorted by key, and an unknown app id gives an empty table.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.admin.apps.common.bean.AppInfo;
import ru.seltevo.bgbilling.kernel.admin.apps.server.bean.AppsCache;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.Utils;

public class TableAppParameters
	extends BGTableInfoBase
{
	public TableAppParameters() {
		this.columns = new BGUTableColumn[] {
				BGUTableColumn.buildColumnTextLeft("Параметр", "name").setWidth(300),
				BGUTableColumn.buildColumnTextLeft("Значение", "value").setWidth(-1),
		};
	}

	@Override
	public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
		int appId = Utils.parseInt(tableParams.get("appId"));

		// Takes the first cached app with that id. If no app matches, the result is null and the
		// method returns an empty row list.
		AppInfo appInfo = AppsCache.getInstanse().getAppInfos().stream().filter(a -> a.getAppId() == appId).findFirst().orElse(null);

		List<BGUTableRowData> rowDatas = new ArrayList<>();

		if (appInfo != null) {
			// The app data must be a JSON object. Non-string values are shown in their JSON text
			// form.
			JSONObject jsonObject = new JSONObject(appInfo.getData());
			List<String> keys = new ArrayList<>(jsonObject.keySet());
			// Sorting fixes the row order, because JSONObject does not keep the order of keys. For
			// example, keys "url" and "mode" are shown as mode, then url.
			Collections.sort(keys);
			for (String key : keys) {
				BGUTableRowData rowData = new BGUTableRowData()
						.addValue("name", key)
						.addValue("value", String.valueOf(jsonObject.get(key)));

				rowDatas.add(rowData);
			}
		}

		return rowDatas;
	}

}
