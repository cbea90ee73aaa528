/*
 * Serves table data and per-user table layouts over a SOAP web service. For the "kernel"
 * component, tableDataSourceGet builds a new table object by reflection on every call. For other
 * components, it reuses shared instances held by TableCache. Each table call sets the user first,
 * then reads columns, rows, the page and attributes, in that order. The user-table methods store
 * and read layouts through BGUserTableDao on the service connection, under the caller's userId or
 * under user 0 for the common default.
 */
package ru.seltevo.bgbilling.kernel.table.server.service;

import jakarta.jws.WebService;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableDataSource;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUserTable;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableComponentDto;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableDto;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfo;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGUserTableDao;
import ru.seltevo.bgbilling.kernel.table.server.bean.TableCache;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.table.common.service.TableService")
public class TableServiceImpl
	extends AbstractService
	implements TableService
{
	/**
	 * The chained setters evaluate their arguments left to right, so getRows runs before getPage.
	 * This order matters because table classes such as TableContractStatus assign page inside
	 * getRows.
	 */
	@Override
	public BGUTableDataSource tableDataSourceGet(String component, int componentId, String tableKey, BGUTableParams tableParams)
		throws Exception, BGMessageException
	{
		if ("kernel".equals(component))
		{
			// The table key is appended to a fixed package and prefix: key "ContractStatus" loads
			// TableContractStatus. A missing class throws ClassNotFoundException, and a class that
			// is not a BGTableInfo throws ClassCastException. The instance is private to this
			// call, so no lock is taken.
			BGTableInfo tableInfo = Class
					.forName("ru.seltevo.bgbilling.kernel.table.server.table.Table" + tableKey)
					.asSubclass(BGTableInfo.class)
					.getConstructor().newInstance();
			// The user is set before any rows are read, so the rows can depend on the calling
			// user.
			tableInfo.setUserId(userId);
			return new BGUTableDataSource()
					.setColumns(tableInfo.getColumns())
					.setRows(tableInfo.getRows(tableParams, componentId))
					.setPage(tableInfo.getPage())
					.setAttributes(tableInfo.getAttributes());
		}
		// Other components look their tables up in the cache by simple class name. The matched
		// instance is shared, so calls on it are serialised to keep each call's user and page.
		for (BGTableInfo tableInfo : TableCache.getTableList(component))
			if (tableInfo.getClass().getSimpleName().equals("Table" + tableKey))
			{
				synchronized (tableInfo)
				{
					tableInfo.setUserId(userId);
					return new BGUTableDataSource()
							.setColumns(tableInfo.getColumns())
							.setRows(tableInfo.getRows(tableParams, componentId))
							.setPage(tableInfo.getPage())
							.setAttributes(tableInfo.getAttributes());
				}
			}

		// When no cached table of the component has a matching name, the caller gets an empty data
		// source with nothing set.
		return new BGUTableDataSource();
	}

	@Override
	public List<TableDto> tableList(String componentId) throws Exception, BGMessageException {
		// An all-digit id such as "3" is replaced by the name of module 3's installed module. Any
		// other id, such as "kernel", is used as the cache key unchanged.
		if (componentId.matches("^\\d+$"))
			componentId = ModuleCache.getInstance().getModule(Utils.parseInt(componentId)).getInstalledModule().getName();
		// A component with no table list in the cache yields an empty list instead of an
		// exception.
		return Optional
				.ofNullable(TableCache.getTableList(componentId))
				.orElse(Collections.emptyList())
				.stream()
				.map(BGTableInfo::toTableDto)
				.toList();
	}

	@Override
	public List<TableComponentDto> tableComponentList() throws Exception, BGMessageException {
		return TableCache.getTableComponentList();
	}

	@Override
	public void userTableSet(boolean defaultUserTable, BGUserTable userTable) throws Exception {
		// User 0 holds the shared default layout. Otherwise the layout is saved for the calling
		// user.
		userTable.setUserId(defaultUserTable ? 0 : userId);
		new BGUserTableDao(getConnection()).update(userTable);
	}

	@Override
	public BGUserTable userTableGet(boolean defaultUserTable, String module, String tableId) throws Exception {
		// The key is the same as in userTableSet: user 0 or the caller, plus module and table id.
		return new BGUserTableDao(getConnection()).get(defaultUserTable ? 0 : userId, module, tableId);
	}

	@Override
	public boolean userTableReset(boolean defaultUserTable, String module, String tableId) throws Exception {
		return new BGUserTableDao(getConnection()).delete(defaultUserTable ? 0 : userId, module, tableId);
	}

}
