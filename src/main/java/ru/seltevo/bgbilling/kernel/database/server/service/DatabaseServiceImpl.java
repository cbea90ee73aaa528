/*
 * Serves table browsing over JDBC, using the connection from AbstractService and packing each
 * result item as a JSON string. Table names are read from information_schema for the schema
 * configured under database.table.schema. They are then split into kernel and module tables by
 * their numeric name suffix, filtered by a mask and paged in memory. Per-table calls put the table
 * name into SQL through quoteTableName, while the schema and offset values are bound as
 * parameters. Dropping tables is limited to user id 1.
 */
package ru.seltevo.bgbilling.kernel.database.server.service;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.database.common.service.DatabaseService;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(
	endpointInterface = "ru.seltevo.bgbilling.kernel.database.common.service.DatabaseService"
)
public class DatabaseServiceImpl
	extends AbstractService
	implements DatabaseService
{
	@Override
	public List<String> getModulePluginList() throws Exception
	{
		List<String> list = new ArrayList<>();

		// The kernel is listed first under id 0, the same id that searchTableNames treats as the
		// kernel; each module from ModuleManager follows with its own id and title.
		JSONObject jsonObject = new JSONObject()
			.put("id", 0).put("title", "Ядро");
		list.add(jsonObject.toString());

		ModuleManager moduleManager = new ModuleManager(getConnection());
		moduleManager.getModules(null).forEach(e -> {
			JSONObject json = new JSONObject();
			json.put("id", e.getId());
			json.put("title", e.getTitle());
			list.add(json.toString());
		});

		return list;
	}

	@Override
	public SearchResult<String> searchTableNames(
		int moduleId,
		String tableNameMask,
		String[] sort,
		Page page
	) throws Exception
	{
		Connection con = getConnection();

		SearchResult<String> searchResult = new SearchResult<>(page);
		List<String> list = new ArrayList<>();

		// Falls back to "bgbilling" when the setup has no schema entry.
		String tableSchema = getSetup().get("database.table.schema", "bgbilling");

		// Size is data plus index length in megabytes, rounded to two decimals; the largest tables
		// come first and equal sizes are ordered by name.
		String query = "SELECT SQL_CALC_FOUND_ROWS table_name AS `name`,"
			+ " ROUND((data_length + index_length) / 1024 / 1024, 2) `size`"
			+ " FROM information_schema.TABLES"
			+ " WHERE table_schema=?"
			+ " ORDER BY `size` DESC, table_name ASC";

		class TableData
		{
			String name;
			BigDecimal size;
		}

		// All rows are read before any filtering, so the mask and module checks below run in Java,
		// not in SQL.
		List<TableData> tables = new ArrayList<>();

		try (PreparedStatement psSelect = con.prepareStatement(query))
		{
			// parameters
			int parameterIndex = 1;
			psSelect.setString(parameterIndex++, tableSchema);

			// query
			try (ResultSet resultSet = psSelect.executeQuery())
			{
				while (resultSet.next())
				{
					TableData tableData = new TableData();
					tableData.name = resultSet.getString("name");
					tableData.size = resultSet.getBigDecimal("size");
					tables.add(tableData);
				}
			}

			for (TableData tableData : tables)
			{
				// убираем из имени таблицы дату для примера "zte_alarm_archive_202211"
				String name = tableData.name;
				// Seven characters are the underscore plus the six digits, so the date suffix
				// never reaches the module check below.
				if (name.matches(".*_\\d{6}"))
				{
					// то убираем дату из названия
					name = name.substring(0, name.length() - 7);
				}

				// для проверки маски используем название таблицы без даты в конце
				if (Utils.notBlankString(tableNameMask)
					&& !name.matches(tableNameMask))
				{
					// A non-blank mask is a Java regular expression that must match the whole
					// date-stripped name; for example "user.*" keeps "user_log_202211" because it
					// is tested as "user_log".
					continue;
				}

				// Module id 0 means the kernel: any name still ending in an underscore and digits
				// is taken as a module table and skipped, so "contract" is kept and "inet_serv_5"
				// is not.
				if (moduleId == 0)
				{
					// пропускаем писания мотулей в конце которых указан id
					if (!name.matches(".*_\\d+"))
					{
						JSONObject json = new JSONObject()
							.put("name", tableData.name)
							.put("subsystem", "ядро")
							.put("size", tableData.size);
						list.add(json.toString());
					}
				}
				else
				{
					// только выбранного модуля
					if (name.matches(".*_" + moduleId))
					{
						// Matches only names ending in "_" plus this id, so moduleId 5 takes
						// "inet_5" but not "inet_15"; the subsystem label is the module's GUI
						// title with "[ID#5]" appended.
						JSONObject json = new JSONObject()
							.put("name", tableData.name)
							.put("subsystem",
								ModuleCache.getInstance().getModule(moduleId).getGuiTitle()
									+ " [ID#" + moduleId + "]")
							.put("size", tableData.size);
						list.add(json.toString());
					}
				}
			}

			// установка итогового количества записей
			page.setRecordCount(list.size());

			// постраничный список
			List<String> pageList = new ArrayList<>(list);
			// The record count is the size of the filtered list, and paging skips
			// page.indexStart() entries and then keeps at most one page of them.
			searchResult.setList(pageList.stream()
				.skip(page.indexStart())
				.limit(page.getPageSize())
				.toList());
		}

		return searchResult;
	}

	@Override
	public List<String> getTableInfo(String tableName) throws Exception
	{
		Connection con = getConnection();

		// to get the row count
		int tableRows = 0;

		// The exact count from COUNT(*) replaces information_schema's TABLE_ROWS below, which
		// MySQL only estimates for InnoDB tables.
		String query = "SELECT COUNT(*) FROM " + quoteTableName(tableName);

		try (Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(query))
		{
			while (rs.next())
			{
				tableRows = rs.getInt(1);
			}
		}

		List<String> list = new ArrayList<>();

		String tableSchema = getSetup().get("database.table.schema", "bgbilling");

		// Each column of the matching information_schema row becomes one name/value entry; the
		// list is empty if the table is not in the configured schema.
		query = "SELECT * FROM information_schema.TABLES WHERE table_schema=? AND table_name=?";

		try (PreparedStatement ps = con.prepareStatement(query))
		{
			// parameters
			int parameterIndex = 1;
			ps.setString(parameterIndex++, tableSchema);
			ps.setString(parameterIndex++, tableName);

			// query
			try (ResultSet resultSet = ps.executeQuery())
			{
				ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

				while (resultSet.next())
				{
					for (int column = 1; column <= resultSetMetaData.getColumnCount(); column++)
					{
						String columnName = resultSetMetaData.getColumnName(column);
						String value = "TABLE_ROWS".equals(columnName)
							? String.valueOf(tableRows) : resultSet.getString(column);

						JSONObject json = new JSONObject()
							.put("name", columnName)
							.put("value", value);
						list.add(json.toString());
					}
				}
			}
		}

		return list;
	}

	@Override
	public List<String> getTableDataRecord(String tableName, int recordIndex) throws Exception
	{
		Connection con = getConnection();

		List<String> list = new ArrayList<>();

		// An offset past the last row returns no row, and the result is then an empty list.
		String query = "SELECT * FROM " + quoteTableName(tableName) + " LIMIT 1 OFFSET ?";

		try (PreparedStatement psSelect = con.prepareStatement(query))
		{
			// parameters
			int parameterIndex = 1;
			psSelect.setInt(parameterIndex++, recordIndex);

			// query
			try (ResultSet resultSet = psSelect.executeQuery())
			{
				ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

				while (resultSet.next())
				{
					for (int column = 1; column <= resultSetMetaData.getColumnCount(); column++)
					{
						JSONObject json = new JSONObject();
						json.put("name", resultSetMetaData.getColumnName(column));
						json.put("value", resultSet.getString(column));
						list.add(json.toString());
					}
				}
			}
		}

		return list;
	}

	@Override
	public List<String> getTableDataHeaders(String tableName) throws Exception
	{
		Connection con = getConnection();

		List<String> list = new ArrayList<>();

		// LIMIT 1 is there only to get result-set metadata, which carries the column names even
		// when the table has no rows.
		String query = "SELECT * FROM " + quoteTableName(tableName) + " LIMIT 1";

		try (PreparedStatement psSelect = con.prepareStatement(query))
		{
			// query
			try (ResultSet resultSet = psSelect.executeQuery())
			{
				ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

				for (int column = 1; column <= resultSetMetaData.getColumnCount(); column++)
				{
					list.add(resultSetMetaData.getColumnName(column));
				}
			}
		}

		return list;
	}

	@Override
	public List<String> getTableData(String tableName, Page page) throws Exception
	{
		Connection con = getConnection();

		List<String> list = new ArrayList<>();

		// Each row becomes one JSON object keyed by column name; org.json's put drops a key whose
		// value is null, so NULL columns are absent from that row's object.
		String query = "SELECT * FROM " + quoteTableName(tableName) + page.sqlLimit();

		try (PreparedStatement psSelect = con.prepareStatement(query))
		{
			// query
			try (ResultSet resultSet = psSelect.executeQuery())
			{
				ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

				while (resultSet.next())
				{
					JSONObject json = new JSONObject();

					for (int column = 1; column <= resultSetMetaData.getColumnCount(); column++)
					{
						json.put(resultSetMetaData.getColumnName(column), resultSet.getString(column));
					}

					list.add(json.toString());
				}
			}
		}

		return list;
	}

	@Override
	public void dropTables(List<String> tableNames) throws Exception
	{
		// userId is inherited from AbstractService; any other user gets a message exception before
		// any table is touched.
		if (userId != 1)
		{
			throw new BGMessageException("Операция доступна только для пользователя 'admin'");
		}

		Connection con = getConnection();

		for (String tableName : tableNames)
		{
			ServerUtils.dropExistTable(con, tableName);
			// Committing after each table keeps the tables already dropped when a later drop
			// throws.
			con.commit();
		}
	}

	/**
	 * Экранирование имени таблицы для подстановки в запрос
	 */
	private static String quoteTableName(String tableName)
	{
		// Backticks inside the name are doubled, so "a`b" becomes "`a``b`" and the backtick stays
		// part of the identifier.
		return "`" + tableName.replace("`", "``") + "`";
	}
}
