/*
 * Reads and writes number resources, each a number with a validity period and a category, and
 * finds which numbers are free, busy, reserved or long unused on a date by joining them with the
 * module's number_resource_use_<mid> table and with contracts. syncResourceUse rebuilds that use
 * table from the phone item tables and can stamp reservation dates, and the free, busy and
 * reserved lists all read that table. Lists of ids and numbers arrive as comma-separated strings,
 * are split by parseIds or parseNumbers and are bound through placeholders, while addFilters
 * appends the category and number-range conditions as literals. Most methods print an exception
 * and return whatever they had gathered so far.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class NumberResourceManager extends ResourceManager<NumberResource> {

	public NumberResourceManager(Connection con, int moduleId) {
		super(con, moduleId);
	}

	@Override
	protected String getTableName() {
		return "number_resource";
	}

	@Override
	protected NumberResource getResourceFromRs(ResultSet rs) {
		NumberResource result = new NumberResource();
		try {
			loadStandartResourceFromRs(rs, result);

			result.setNumber(rs.getString("number"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Used for the joined queries. Besides the number it reads the contract title and comment, and
	 * it rewrites the contract comment when the use row carries a reservation date. Example: with
	 * a reservation set, an empty reserve comment and a contract comment present, the result is
	 * "[Резерв до <date> ] <contract comment>". With a reserve comment present, the result is that
	 * comment followed by the reserving user's title.
	 */
	protected NumberResource getResourceFromRsWithContract(ResultSet rs) {
		NumberResource result = new NumberResource();
		try {
			loadStandartResourceFromRs(rs, result);

			result.setNumber(rs.getString("number"));
			result.setContractTitle(rs.getString("title"));
			result.setContractComment(rs.getString("comment"));
			Date dateReserve = rs.getDate("date_reserve");
			// The ruse-qualified labels read the use row's own columns. The user id is read for
			// every row but is only used inside the reservation branch.
			int userId = rs.getInt("ruse.reserve_user_id");
			if (dateReserve != null) {
				String comment = rs.getString("ruse.comment");
				StringBuilder contractComment = new StringBuilder();
				contractComment.append("[Резерв до " + dateReserve + " ] ");
				String cComment = result.getContractComment();
				if (Utils.isEmptyString(comment)
						&& !Utils.isEmptyString(cComment)) {
					contractComment.append(cComment);
				} else {
					contractComment.append(comment);
					User user = UserMap.getUser(userId);
					contractComment.append(" ( зарезервировал " + user.getTitle()
							+ ")");
				}
				result.setContractComment(contractComment.toString());
				result.setReserveComment(comment);
			}
			result.setDateReserve(dateReserve);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void updateResource(NumberResource res) {
		try {
			String query = null;
			PreparedStatement ps = null;
			// An id of zero or less means a new row: the insert asks for generated keys, and the
			// new id is written back after executeUpdate. Otherwise the row with that id is
			// overwritten, with the id bound last at index 5.
			if (res.getId() <= 0) {
				query = "INSERT INTO " + tableName
						+ " (date1, date2, category_id, number) VALUES (?, ?, ?, ?)";
				ps = con.prepareStatement(query,
						Statement.RETURN_GENERATED_KEYS);
			} else {
				query = "UPDATE " + tableName
						+ " SET date1=?, date2=?, category_id=?, number=? WHERE id=?";
				ps = con.prepareStatement(query);
				ps.setInt(5, res.getId());
			}

			ps.setDate(1, TimeUtils.convertDateToSqlDate(res.getDateFrom()));
			ps.setDate(2, TimeUtils.convertDateToSqlDate(res.getDateTo()));
			ps.setInt(3, res.getCategoryId());
			ps.setString(4, res.getNumber());
			ps.executeUpdate();
			if (res.getId() <= 0)
				res.setId(ServerUtils.lastInsertId(ps));
			ps.close();
		} catch (Exception e) {
			// Failures are printed and not rethrown, so after a failed insert the caller sees only
			// that the id is still zero or less.
			e.printStackTrace();
		}
	}

	/**
	 * ищет номера по номеру (возвращает список) 
	 * @param number
	 */
	public List<NumberResource> getResourceList(String number) {
		List<NumberResource> result = new ArrayList<NumberResource>();
		try {
			// Matches the number exactly. Several rows can share one number, as
			// getNumberResourceMap also allows, so a list is returned; it is empty when nothing
			// matches or the query fails.
			String query = "SELECT * FROM " + tableName + " WHERE number=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, number);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				result.add(getResourceFromRs(rs));
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * получить справочник номеров из списка id 
	 * @param ids
	 */

	public List<NumberResource> getResourceListByIds(String ids) {
		List<NumberResource> result = new ArrayList<NumberResource>();
		try {
			// parseIds turns "4, 9" into [4, 9] and placeholders(2) gives "?,?", so each id is
			// bound by position rather than written into the SQL.
			List<Integer> idList = parseIds(ids);
			String query = "SELECT * FROM " + tableName + " WHERE id IN ("
					+ placeholders(idList.size()) + ")";
			PreparedStatement ps = con.prepareStatement(query);
			int index = 1;
			for (Integer id : idList)
				ps.setInt(index++, id);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				result.add(getResourceFromRs(rs));
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Редактирование срока действия ресурса.
	 * @param ids - строка id ресурсов через запятую
	 * @param date1 - начало диапазона
	 * @param date2 - окончание диапазона
	 */
	public void updateResourcePeriod(String ids, Calendar date1, Calendar date2) {
		try {
			List<Integer> idList = parseIds(ids);
			String query = "UPDATE " + tableName
					+ " SET date1=?, date2=? WHERE id IN (" + placeholders(idList.size()) + ")";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date1));
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date2));
			// Indexes 1 and 2 hold the dates, so the ids start at 3. For ids "4,9", 4 is bound at
			// index 3 and 9 at index 4.
			int index = 3;
			for (Integer id : idList)
				ps.setInt(index++, id);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * возвращает ассоциативный массив <номер, список ресурсов>
	 */
	public Map<String, List<NumberResource>> getNumberResourceMap() {
		Map<String, List<NumberResource>> result = new HashMap<>();
		try {
			String query = "SELECT * FROM " + tableName;
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				NumberResource res = getResourceFromRs(rs);
				String number = res.getNumber();
				// Groups every resource row by its number; each new list starts with capacity 3
				// and keeps rows in result-set order.
				List<NumberResource> resourceList = result.get(number);
				if (resourceList == null) {
					resourceList = new ArrayList<NumberResource>(3);
					result.put(number, resourceList);
				}
				resourceList.add(res);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Закрыть номера
	 * @param numbers - строка номеров через "," с '' для каждого номера
	 * @param date - конечная дата
	 */
	public void closeResources(String numbers, Calendar date) {
		try {
			// parseNumbers unquotes each entry. An unterminated quote throws
			// IllegalArgumentException before any SQL runs; the catch below prints it and no row
			// is changed.
			List<String> numberList = parseNumbers(numbers);
			String query = "UPDATE " + tableName
					+ " SET date2=? WHERE number IN (" + placeholders(numberList.size()) + ")";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
			// The end date takes index 1, so the numbers are bound from index 2 onward.
			int index = 2;
			for (String number : numberList)
				ps.setString(index++, number);
			ps.executeUpdate();
			ps.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * получить список номеров с договорами на текущую дату
	 * @param categoryId - не 0 - вывод по категории
	 * @param fromNumber - не null - от этого номера
	 * @param toNumber - не null - до данного номера
	 */
	public List<NumberResource> getResourceList(int categoryId,
			String fromNumber, String toNumber) {
		List<NumberResource> result = new ArrayList<NumberResource>();
		try {
			StringBuilder query = new StringBuilder();
			query.append("SELECT res.*, contract.title,contract.comment, ruse.date_reserve, ruse.comment, ruse.reserve_user_id FROM ");
			query.append(tableName);
			query.append(" AS res LEFT JOIN number_resource_use_");
			query.append(mid);
			// A use row joins only if it has started by the database's current date and is still
			// open, ends today or later, or is reserved until today or later. Resources without
			// such a row still appear, with null contract fields. No validity filter applies to
			// the resource itself, so closed numbers are listed too.
			query.append(" AS ruse ON res.id=ruse.resource_id AND ruse.date1<= CURDATE() AND (ruse.date2 is null or ruse.date2>=CURDATE() or ruse.date_reserve>=CURDATE()) ");
			query.append(" LEFT JOIN contract ON contract.id=ruse.cid ");
			// The condition 1>0 is always true, which lets addFilters start every condition it
			// appends with AND.
			query.append(" WHERE 1>0 ");
			addFilters(categoryId, fromNumber, toNumber, query);
			query.append(" ORDER BY number");
			PreparedStatement ps = con.prepareStatement(query.toString());
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				result.add(getResourceFromRsWithContract(rs));
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 1) Свободные на дату (при reserved - также зарезервированные)
	 * @param categoryId - не 0 - вывод по категории
	 * @param date - дата
	 * @param numberFrom - не null - от этого номера
	 * @param numberTo - не null - до данного номера
	 */
	public List<NumberResource> getFreeNumberList(int categoryId, Calendar date,
			String numberFrom, String numberTo, boolean reserved) {
		return getNumberList(categoryId, date, numberFrom, numberTo, true,
				reserved);
	}

	/**
	 * 2) Имеют контрагента на дату (при reserved - без зарезервированных)
	 * @param categoryId - не 0 - вывод по категории
	 * @param date - дата
	 * @param numberFrom - не null - от этого номера
	 * @param numberTo - не null - до данного номера
	 */
	public List<NumberResource> getBusyNumberList(int categoryId, Calendar date,
			String numberFrom, String numberTo, boolean reserved) {
		return getNumberList(categoryId, date, numberFrom, numberTo, false,
				reserved);
	}

	/**
	 * базовый метод
	 * @param categoryId - не 0 - вывод по категории
	 * @param date - дата
	 * @param numberFrom - не null - от этого номера
	 * @param numberTo - не null - до данного номера
	 * @param free - - в свободных
	 * @param reserved - учёт зарезервированных
	 */
	private List<NumberResource> getNumberList(int categoryId, Calendar date,
			String numberFrom, String numberTo, boolean free, boolean reserved) {
		List<NumberResource> result = new ArrayList<NumberResource>();
		try {
			StringBuilder query = new StringBuilder(200);
			query.append("SELECT res.*, ruse.resource_id, contract.title, contract.comment, ruse.date_reserve, ruse.comment, ruse.reserve_user_id  FROM ");
			query.append(tableName);
			query.append(" AS res ");
			query.append(" LEFT JOIN ");
			query.append("number_resource_use_");
			query.append(mid);
			// A use row joins if it has started by the date and either has not ended by then or is
			// reserved at least until then. The three placeholders here and the two in WHERE all
			// receive the same date.
			query.append(" AS ruse ON ruse.resource_id=res.id AND  (ruse.date1 IS NULL OR ruse.date1<=?) AND  ((ruse.date2 IS NULL OR ruse.date2>=?) OR ruse.date_reserve>=?)");
			query.append(" LEFT JOIN contract ON contract.id=ruse.cid ");
			query.append(" WHERE (res.date1 IS NULL OR res.date1<=?)  AND (res.date2 IS NULL OR res.date2>=?)");
			addFilters(categoryId, numberFrom, numberTo, query);
			// HAVING filters on the joined use row: free means no row joined, busy means one did.
			// Example: on a date after a number's use ended but before its reservation runs out,
			// the reserved row joins. That number is therefore listed as free only when reserved
			// is set, and as busy only when reserved is not set.
			if (free) {
				query.append(" HAVING ruse.resource_id IS NULL ");
				if (reserved)
					query.append(" OR  ruse.date_reserve IS NOT NULL ");
			} else {
				query.append(" HAVING ruse.resource_id IS NOT NULL ");
				if (reserved)
					query.append(" AND  ruse.date_reserve IS NULL ");
			}
			query.append(" ORDER BY number");
			PreparedStatement ps = con.prepareStatement(query.toString());
			java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
			int index = 1;
			// addFilters adds no placeholders, so there are always exactly five, and all of them
			// get the same date.
			ps.setDate(index++, sqlDate);
			ps.setDate(index++, sqlDate);
			ps.setDate(index++, sqlDate);
			ps.setDate(index++, sqlDate);
			ps.setDate(index++, sqlDate);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				result.add(getResourceFromRsWithContract(rs));
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 3) Освобожденные не позднее ldate, а также ни разу не использованные
	 * @param categoryId - не 0 - вывод по категории
	 * @param date - дата
	 * @param numberFrom - не null - от этого номера
	 * @param numberTo - не null - до данного номера
	 * @param ldate - крайняя дата освобождения
	 */
	public List<NumberResource> getLastUseNumberList(int categoryId,
			Calendar date, String numberFrom, String numberTo, Calendar ldate) {
		List<NumberResource> result = new ArrayList<NumberResource>();
		try {
			StringBuilder query = new StringBuilder(200);
			query.append("SELECT res.*, outruse.ldate FROM ");
			query.append(tableName);
			query.append(" AS res ");
			query.append(" RIGHT JOIN ");
			// For each resource that has no open use row (date2 null), the derived table supplies
			// its latest end date, kept only if that date is not after ldate. The join then
			// attaches the resource row.
			query.append("( select resource_id, max(date2) as ldate from number_resource_use_"
					+ mid
					+ " as ruse "
					+ " where not exists (select * from number_resource_use_"
					+ mid
					+ " as inruse where date2 is null and ruse.resource_id=inruse.resource_id) "
					+ " group by resource_id  having ldate <= ?)");
			query.append(" AS outruse ON res.id = outruse.resource_id ");
			query.append(" WHERE (res.date1 IS NULL OR res.date1<=?)   "
					+ " AND (res.date2 IS NULL OR res.date2>=?)");
			addFilters(categoryId, numberFrom, numberTo, query);
			// The second part adds resources that never had any use row, with ldate null. UNION
			// ALL keeps both parts, and the final ORDER BY sorts the combined rows by number.
			query.append(" UNION ALL ");
			query.append("SELECT res.*, null as ldate FROM  ");
			query.append(tableName);
			query.append(" AS res ");
			query.append(" WHERE NOT EXISTS ");
			query.append(" (select * from number_resource_use_" + mid
					+ " as inruse where res.id=inruse.resource_id) ");
			query.append(" AND (res.date1 IS NULL OR res.date1<=?)  AND (res.date2 IS NULL OR res.date2>=?)");
			addFilters(categoryId, numberFrom, numberTo, query);
			query.append(" ORDER BY number");
			PreparedStatement ps = con.prepareStatement(query.toString());
			java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
			// Placeholders are bound in the order they appear in the text: ldate inside the
			// derived table first, then the date twice for the first part's WHERE and twice for
			// the second part's.
			ps.setDate(1, TimeUtils.convertCalendarToSqlDate(ldate));
			ps.setDate(2, sqlDate);
			ps.setDate(3, sqlDate);
			ps.setDate(4, sqlDate);
			ps.setDate(5, sqlDate);

			ResultSet rs = ps.executeQuery();
			while (rs.next())
				result.add(getResourceFromRs(rs));
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Получить зарезервированные номера
	 * @param categoryId - не 0 - вывод по категории
	 * @param date - дата
	 * @param numberFrom - не null - от этого номера
	 * @param numberTo - не null - до данного номера
	 */
	public List<NumberResource> getReservedNumberList(int categoryId,
			Calendar date, String numberFrom, String numberTo) {
		List<NumberResource> result = new ArrayList<NumberResource>();
		try {
			StringBuilder query = new StringBuilder(200);
			query.append("SELECT res.*, ruse.resource_id, contract.title, contract.comment, ruse.date_reserve, ruse.comment, ruse.reserve_user_id  FROM ");
			query.append(tableName);
			query.append(" AS res ");
			query.append(" LEFT JOIN ");
			query.append("number_resource_use_");
			query.append(mid);
			// The join and date binding are the same as in getNumberList.
			query.append(" AS ruse ON ruse.resource_id=res.id AND  (ruse.date1 IS NULL OR ruse.date1<=?) AND  ((ruse.date2 IS NULL OR ruse.date2>=?) OR ruse.date_reserve>=?)");
			query.append(" LEFT JOIN contract ON contract.id=ruse.cid ");
			query.append(" WHERE (res.date1 IS NULL OR res.date1<=?)  AND (res.date2 IS NULL OR res.date2>=?)");
			addFilters(categoryId, numberFrom, numberTo, query);
			// Only rows whose joined use row carries a reservation date are kept.
			query.append(" HAVING ruse.resource_id IS NOT NULL AND ruse.date_reserve IS NOT NULL ");
			query.append(" ORDER BY number");
			PreparedStatement ps = con.prepareStatement(query.toString());
			java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
			int index = 1;
			ps.setDate(index++, sqlDate);
			ps.setDate(index++, sqlDate);
			ps.setDate(index++, sqlDate);
			ps.setDate(index++, sqlDate);
			ps.setDate(index++, sqlDate);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				result.add(getResourceFromRsWithContract(rs));
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Splits on commas and trims each piece. A piece that is not an integer, such as the empty one
	 * in "1,,2", throws NumberFormatException, which the calling methods catch and print.
	 */
	private static List<Integer> parseIds(String ids) {
		List<Integer> result = new ArrayList<Integer>();
		for (String id : ids.split(",")) {
			result.add(Integer.parseInt(id.trim()));
		}
		return result;
	}

	/**
	 * Builds count question marks separated by commas; for example, 3 gives "?,?,?".
	 */
	private static String placeholders(int count) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				result.append(",");
			result.append("?");
		}
		return result.toString();
	}

	/**
	 * Splits a comma-separated list whose entries may be bare or single-quoted. Outside quotes,
	 * whitespace is dropped; inside quotes, a doubled quote yields one quote and a backslash takes
	 * the next character as is. Example: "'101', 102, 'a''b'" gives [101, 102, a'b]. Empty entries
	 * between commas are skipped, but '' yields an empty string, and an unclosed quote throws
	 * IllegalArgumentException.
	 */
	private static List<String> parseNumbers(String numbers) {
		List<String> result = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		boolean hasValue = false;
		int length = numbers.length();
		for (int i = 0; i < length; i++) {
			char c = numbers.charAt(i);
			if (quoted) {
				if (c == '\'' && i + 1 < length && numbers.charAt(i + 1) == '\'') {
					current.append(c);
					i++;
				} else if (c == '\'') {
					quoted = false;
				} else if (c == '\\' && i + 1 < length) {
					current.append(numbers.charAt(++i));
				} else {
					current.append(c);
				}
			} else if (c == '\'') {
				quoted = true;
				hasValue = true;
			} else if (c == ',') {
				if (hasValue)
					result.add(current.toString());
				current.setLength(0);
				hasValue = false;
			} else if (!Character.isWhitespace(c)) {
				current.append(c);
				hasValue = true;
			}
		}
		if (quoted)
			throw new IllegalArgumentException(numbers);
		if (hasValue)
			result.add(current.toString());
		return result;
	}

	/**
	 * 
	 * @param categoryId - не 0 - вывод по категории, включая подкатегории
	 * @param numberFrom - не null - от этого номера
	 * @param numberTo - не null - до данного номера
	 * @param query
	 */
	private void addFilters(int categoryId, String numberFrom, String numberTo,
			StringBuilder query) {
		// The category filter covers the category and all its descendants. When the rendered id
		// list is blank, no category condition is added.
		if (categoryId > 0) {
			String list = Utils.toString(getSubCategories(categoryId));
			if (!Utils.isBlankString(list)) {
				query.append(" AND category_id IN (" + list + ")");
			}
		}
		// The range bounds are written as string literals rather than placeholders, so the
		// callers' parameter indexes do not depend on which filters are present.
		if (Utils.notBlankString(numberFrom)) {
			query.append(" AND number>='");
			// экранирование для строкового литерала SQL
			query.append(numberFrom.replace("\\", "\\\\").replace("'", "''"));
			query.append("'");
		}
		if (Utils.notBlankString(numberTo)) {
			query.append(" AND number<='");
			query.append(numberTo.replace("\\", "\\\\").replace("'", "''"));
			query.append("'");
		}
	}

	@Override
	public void syncResourceUse() throws BGException {
		// The previous auto-commit mode is saved here and restored in finally. The delete, the
		// insert and the optional reservation update all run with auto-commit off, on one
		// statement.
		boolean autoCommit = false;
		try {
			try {
				autoCommit = con.getAutoCommit();
				con.setAutoCommit(false);
				Statement st = con.createStatement();
				// The use table is emptied and rebuilt: each resource whose number matches a phone
				// item number gets one use row per matching client item, with that item's dates
				// and contract. If the module's reserve setting is on, each resource with no open
				// row then gets date_reserve = its latest date2 plus the configured months
				// (default 1). This is written on the row holding that latest date, and only if
				// the result is today or later. With 1 month, a use that ended ten days ago stays
				// reserved for about twenty more days; one that ended two months ago gets no
				// reservation.
				st.executeUpdate("DELETE FROM number_resource_use_" + mid);
				st.executeUpdate("INSERT INTO number_resource_use_"
						+ mid
						+ " (resource_id,date1,date2,cid)"
						+ " SELECT r.id, ci.date1, ci.date2, ci.cid"
						+ " from number_resource_"
						+ mid
						+ " as r"
						+ " JOIN phone_item_number_"
						+ mid
						+ " n on r.number=n.number"
						+ " JOIN phone_client_item_"
						+ mid
						+ " ci on ci.id=n.item_id");
				// если стоит настройка по резервированию номера
				if(Setup.getSetup().getModuleSetup(mid).getBoolean("phone.resource.reserve", false)){
					// берем число месяцев для резерва(по умолчанию 1)
					int reserveMothCount = Setup.getSetup().getModuleSetup(mid).getInt("phone.resource.reserve.month.count", 1);
					/*
					 * вытаскиваем max(date2) плюс число месяцев резерва для каждого ресурса и если оно не меньше текущей даты,
					 * то это и есть дата резервации. Её и записываем в таблицу number_resource_use
					 */
					
					st.executeUpdate("UPDATE "
							+ "number_resource_use_"
							+ mid
							+ " nru "
							+ "INNER JOIN ( "
							+ " SELECT resource_id,max(date2) max_date2,max(date2) + interval "+reserveMothCount+" month date_reserve FROM number_resource_use_"+mid
							+ " WHERE resource_id NOT IN ( SELECT resource_id FROM "
							+ "number_resource_use_"+mid+" WHERE date2 IS NULL) "
							+ " GROUP BY resource_id HAVING date_reserve>=current_date)"
							+ " mstr  ON nru.resource_id=mstr.resource_id "
							+ " SET nru.date_reserve=mstr.date_reserve WHERE nru.date2=mstr.max_date2");
				}
				st.close();
			} catch (SQLException e) {
				// A failure of the rollback is attached to the original SQLException as
				// suppressed, and the original is then wrapped in BGException.
				if (autoCommit) {
					try {
						con.rollback();
					} catch (SQLException ex) {
						e.addSuppressed(ex);
					}
				}
				throw new BGException(e);
			}
		} finally {
			try {
				// The saved mode is restored even after a failure. An error here is wrapped in
				// BGException as well, and it replaces any exception already thrown from the try.
				con.setAutoCommit(autoCommit);
			} catch (SQLException e) {
				throw new BGException(e);
			}
		}
	}

	/**
	 * по категории возвращает cписок подкатегорий
	 * @param categoryId
	 */
	private List<Integer> getSubCategories(int categoryId) {
		List<Integer> res = new ArrayList<Integer>();
		NumberResourceCategory cat = new NumberResourceCategory();
		// Puts the whole category tree under one unsaved parent so that getSub can walk every root
		// in a single recursion. The tree is reloaded through a new category manager on each call.
		cat.setSubCategories(new NumberResourceCategoryManager(con, mid)
				.getCategoryTree());
		getSub(res, cat, categoryId, false);
		return res;
	}

	/**
	 * наполняет массив перечисленными категориями, при найденной категории
	 * со значением переданным в рекурсию, включая саму эту категорию.
	 * @param res
	 * @param category
	 * @param categoryId
	 * @param add
	 */
	private void getSub(List<Integer> res, NumberResourceCategory category,
			int categoryId, boolean add) {
		// Once the wanted id is met, add stays true for that branch, so the category and all its
		// descendants are collected in depth-first order. Example: for the tree 5 → {7, 8 → {9}}
		// and categoryId 8, the result is [8, 9]. Sibling 7 is skipped because add is passed down
		// the tree, never back up.
		if (category.getId() == categoryId || add) {
			res.add(category.getId());
			add = true;
		}
		if (category.subCategories != null) {
			for (NumberResourceCategory subCategory : category.subCategories)
				getSub(res, subCategory, categoryId, add);
		}
	}

	/**
	 * проверить номер на резервацию/существование
	 * возвращает строку занятых в этот период номеров или пустую.
	 * 
	 * @param number
	 * @param dateFrom
	 * @param dateTo
	 */
	public String checkResource(String number, Date dateFrom, Date dateTo) {
		StringBuilder result = new StringBuilder();

		try {
			StringBuilder query = new StringBuilder(200);
			query.append("SELECT res.*, ruse.resource_id FROM ");
			query.append(tableName);
			query.append(" AS res ");
			query.append(" INNER JOIN ");
			query.append("number_resource_use_");
			query.append(mid);
			query.append(""
					+ " AS ruse ON ruse.resource_id=res.id   "
					+ "AND (? IS NULL OR  ?>=ruse.date2) "
					+ " AND (? IS NULL OR ?<=ruse.date_reserve)");

			query.append(" AND number=?");
			query.append(" ORDER BY number");

			PreparedStatement ps = con.prepareStatement(query.toString());
			// dateTo fills the first pair of placeholders and dateFrom the second. A null date
			// turns its condition off through the "? IS NULL" test, so with both null every use
			// row of the number matches.
			java.sql.Date date1 = TimeUtils.convertDateToSqlDate(dateFrom); // start
			java.sql.Date date2 = TimeUtils.convertDateToSqlDate(dateTo); // end
			int index = 1;
			ps.setDate(index++, date2);
			ps.setDate(index++, date2);
			ps.setDate(index++, date1);
			ps.setDate(index++, date1);
			ps.setString(index++, number);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// добавляем в результатирующую строку
				if (result.length() != 0)
					result.append("; ");
				// Each matching use row appends the number, so two matching rows for 100 give
				// "100; 100". No match, or a failed query, gives an empty string.
				result.append(rs.getString("number"));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toString();

	}
}
