/*
 * Shared base for DAO classes. It holds SQL keyword fragments with their spacing built in for
 * concatenation, an ORDER BY builder that maps client sort keys through a field map, and a LIMIT
 * helper. Its setters bind a PreparedStatement parameter only when a flag says the matching
 * placeholder was added. The setters draw positions from one IndexHolder, so they must be called
 * in the same order that the conditional placeholders appear in the SQL.
 */
package ru.seltevo.common.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IndexHolder;
import ru.seltevo.common.model.Page;

public class AbstarctDaoConstant extends BGLogger {
	protected static final String SQL_INSERT = "INSERT INTO ";
	protected static final String SQL_SELECT = "SELECT ";
	protected static final String SQL_DISTINCT = "DISTINCT ";
	protected static final String SQL_UPDATE = "UPDATE ";
	protected static final String SQL_DELETE = "DELETE ";
	protected static final String SQL_LEFT_JOIN = " LEFT JOIN ";
	protected static final String SQL_JOIN = " JOIN ";
	protected static final String SQL_VALUES = " VALUES ";
	protected static final String SQL_WHERE = " WHERE ";
	protected static final String SQL_ORDER = " ORDER BY ";
	protected static final String SQL_GROUP = " GROUP BY ";
	protected static final String SQL_LIMIT = " LIMIT ";
	protected static final String SQL_FROM = " FROM ";
	protected static final String SQL_ALL = " * ";
	protected static final String SQL_SET = " SET ";
	protected static final String SQL_IN = " IN ";
	protected static final String SQL_AND = " AND ";
	protected static final String SQL_EQ = "=?";
	protected static final String SQL_EQCS = "=?, ";
	protected static final String SQL_ON = " ON ";
	protected static final String SQL_NOT_IN = " NOT IN ";
	protected static final String SQL_CALC_FOUND_ROWS = "SQL_CALC_FOUND_ROWS ";
	protected static final String SQL_ON_DUPLICATE_KEY_UPDATE = " ON DUPLICATE KEY UPDATE ";

	/*
	 * Код ошибки.
	 */
	public static final String ERROR = "error";

	protected Map<String, String> fields;

	/**
	 * Each sort entry is "key:direction". Entries without exactly one colon, or whose key is
	 * missing from fields, are skipped; "0" means ascending and any other direction means DESC.
	 * Example: {"name:0","date:1","x"} with name→c.title and date→c.dt gives " ORDER BY c.title,
	 * c.dt DESC". Null arguments or no valid entry give "". Only mapped column names reach the
	 * SQL.
	 */
	public String getSQLOrder(String[] sort, Map<String, String> fields) {
		final StringBuilder order = new StringBuilder();

		if (sort != null && fields != null) {
			for (final String field : sort) {
				final String[] data = field.split(":");

				if (data.length == 2) {
					final String fieldName = fields.get(data[0]);

					if (fieldName != null) {
						if (order.length() > 0) {
							order.append(", ");
						}
						order.append(fieldName).append("0".equals(data[1]) ? "" : " DESC");
					}
				}
			}
		}
		return order.length() > 0 ? SQL_ORDER.concat(order.toString()) : "";
	}

	/**
	 * Строка для ограничения максимального числа получемых строк.
	 *
	 * @param page
	 */
	protected String sqlLimit(Page page) {
		// A null page, or a page size of zero or less, gives an empty string, so no limit is
		// applied.
		return Optional.ofNullable(page).filter(a -> a.getPageSize() > 0).map(a -> a.sqlLimit()).orElse("");
	}

	/**
	 * The index is taken from index.getNext() only when the flag is set, so a skipped value uses
	 * no parameter position; the two other setters follow the same rule.
	 */
	protected void psSetInt(PreparedStatement ps, boolean setInt, IndexHolder index, int value) throws SQLException {
		if (setInt) {
			ps.setInt(index.getNext(), value);
		}
	}

	protected void psSetDate(PreparedStatement ps, boolean setDate, IndexHolder index, Date date) throws SQLException {
		if (setDate) {
			ps.setDate(index.getNext(), TimeUtils.convertDateToSqlDate(date));
		}
	}

	protected void psSetString(PreparedStatement ps, boolean setString, IndexHolder index, String text) throws SQLException {
		if (setString) {
			ps.setString(index.getNext(), text);
		}
	}
}
