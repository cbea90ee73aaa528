/*
 * Declares the web-service contract for browsing the billing database: listing the kernel and its
 * modules, searching table names with paging, reading a table's metadata, column names, one record
 * or a page of rows, and dropping tables. Each result item is returned as a string rather than as
 * a typed bean.
 */
package ru.seltevo.bgbilling.kernel.database.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Сервис работы с табилцами и данными в БД
 */
@WebService
public interface DatabaseService
{
	@WebMethod
	List<String> getModulePluginList() throws Exception;

	@WebMethod
	SearchResult<String> searchTableNames(
		@WebParam(
			name = "moduleId"
		) int moduleId,
		@WebParam(
			name = "tableNameMask"
		) String tableNameMask,
		@WebParam(
			name = "sort"
		) String[] sort,
		@WebParam(
			name = "page"
		) Page page
	) throws Exception;

	@WebMethod
	List<String> getTableInfo(
		@WebParam(
			name = "tableName"
		) String tableName
	) throws Exception;

	/**
	 * recordIndex is a zero-based row offset, so 0 asks for the first row the query returns.
	 */
	@WebMethod
	List<String> getTableDataRecord(
		@WebParam(
			name = "tableName"
		) String tableName,
		@WebParam(
			name = "recordIndex"
		) int recordIndex
	) throws Exception;

	@WebMethod
	List<String> getTableDataHeaders(
		@WebParam(
			name = "tableName"
		) String tableName
	) throws Exception;

	@WebMethod
	List<String> getTableData(
		@WebParam(
			name = "tableName"
		) String tableName,
		@WebParam(
			name = "page"
		) Page page
	) throws Exception;

	@WebMethod
	void dropTables(
		@WebParam(
			name = "tableNames"
		) List<String> tableNames
	) throws Exception;
}
