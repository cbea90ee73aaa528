/*
 * Base DAO for beans of type B, bound to one connection and to a table name resolved once at
 * construction from a base name, a module id and an optional month. Subclasses supply getFromRS to
 * map a row and updateImpl to save a bean. The list, get and delete helpers build SQL around a
 * caller-written filter and bind positional parameters through setStatementParam. The orm helpers
 * use reflection over @Column-annotated public accessors, both to fill a new bean from a row and
 * to build and bind INSERT ... SET or UPDATE ... SET statements. queryPeriod and psSetPeriod form
 * a pair: the first adds placeholders and the second binds them in the same order.
 */
package ru.seltevo.bgbilling.common.dao;

import jakarta.annotation.Nonnull;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.persistence.Column;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;

public abstract class AbstractDao<B> extends AbstarctDaoConstant {

    /**
     * Accepts only a whole string of word characters, whitespace, commas, hyphens and dots; e.g.
     * "name DESC, id" matches, while "id; x" does not because of the semicolon.
     */
    protected static final Pattern orderByPattern = Pattern.compile("\\A[\\w\\s\\d,_\\-\\.]+\\z");

    /**
     * The methods shown close every statement and result set they open, but they never close this
     * connection.
     */
    protected final Connection con;
    protected final int moduleId;
    /**
     * Fixed at construction; every query in this class reads and writes this resolved name.
     */
    protected final String tableName;

    public AbstractDao(Connection con, int moduleId, String tableName) {
        // A null date means no month suffix is added.
        this(con, moduleId, tableName, null);
    }

    /**
     * DAO для месячной таблицы на заданную дату
     *
     * @param con
     * @param moduleId
     * @param tableName
     * @param date
     */
    public AbstractDao(Connection con, int moduleId, String tableName, Date date) {
        this.con = con;
        this.moduleId = moduleId;
        this.tableName = getTableName(tableName, moduleId, date);
    }

    protected String getTableName(String tableName, int moduleId, Date date) {
        // A moduleId of zero or below counts as no module. E.g. base "payment" with moduleId 3 and
        // no date gives "payment_3", and moduleId 0 with no date returns "payment" unchanged. When
        // a date is given, naming is left to ServerUtils.
        if (moduleId > 0) {
            if (date != null) {
                return ServerUtils.getModuleMonthTableName(tableName, date, moduleId);
            } else {
                return tableName + "_" + moduleId;
            }
        } else if (date != null) {
            return ServerUtils.getMonthTableName(tableName, date);
        } else {
            return tableName;
        }
    }

    /**
     * Called once per row after the caller has advanced the cursor with next(), so implementations
     * should read only the current row and must not move the cursor.
     */
    protected abstract B getFromRS(ResultSet rs) throws SQLException;

    /**
     * Создаёт PreparedStatement для заданной таблицы, фильтра и сортировки.
     * Query параметры должны быть установлены дополнительно.
     *
     * @param what
     * @param filter
     * @param orderBy
     * @param pageIndex
     * @param pageSize
     * @return
     * @throws SQLException
     */
    protected PreparedStatement listImplPS(String what, String filter, String orderBy, int pageIndex, int pageSize) throws SQLException {
        // The page arguments are wrapped in a Page, and no join clause is used.
        return listImplPS(what, null, filter, orderBy, new Page(pageIndex, pageSize));
    }

    /**
     * Создаёт PreparedStatement для заданной таблицы, фильтра и сортировки.
     * Query параметры должны быть установлены дополнительно.
     *
     * @param what
     * @param join
     * @param filter
     * @param orderBy
     * @param page
     * @return
     * @throws SQLException
     */
    protected PreparedStatement listImplPS(String what, String join, String filter, String orderBy, Page page) throws SQLException {
        // Produces "SELECT what FROM table [join] [WHERE filter] [ORDER BY orderBy]" plus any
        // limit. Empty strings are treated like null. Filter, join and orderBy are inserted
        // verbatim, so values must come in through ? placeholders that the caller binds
        // afterwards.
        StringBuilder sb = new StringBuilder(SQL_SELECT);
        sb.append(what).append(SQL_FROM).append(tableName);
        if (join != null && join.length() > 0) {
            sb.append(" ").append(join);
        }
        if (filter != null && filter.length() > 0) {
            sb.append(SQL_WHERE).append(filter);
        }
        if (orderBy != null && orderBy.length() > 0) {
            sb.append(SQL_ORDER).append(orderBy);
        }
        sb.append(sqlLimit(page));
        return con.prepareStatement(sb.toString());
    }

    protected List<B> getListFromRS(ResultSet rs) throws SQLException {
        // Drains every remaining row; closing rs stays with the caller.
        List<B> result = new ArrayList<>();
        while (rs.next()) {
            result.add(getFromRS(rs));
        }
        return result;
    }

    /**
     * Сравнивает два объекта с проверкой на null.
     *
     * @param o1
     * @param o2
     */
    protected boolean eq(Object o1, Object o2) {
        // Identity also covers the case where both are null, which returns true.
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

    /**
     * Генерация запроса списка всех записей из таблицы
     *
     * @param page
     * @param what
     * @param join
     * @param filter
     * @param orderBy
     * @param params
     * @return
     * @throws SQLException
     */
    protected List<B> listImpl(Page page, String what, String join, String filter, String orderBy, Object... params) throws SQLException {
        List<B> result = new ArrayList<>();
        // A missing table is logged and answered with an empty list, with no query run and the
        // page's record count left unchanged.
        if (!ServerUtils.tableExists(con, tableName)) {
            getLogger().error("Table \"{}\" not found!", tableName);
            return result;
        }
        try (PreparedStatement ps = listImplPS(what, join, filter, orderBy, page)) {
            // Parameters bind 1-based in array order, so their count and order must match the ?
            // placeholders across what, join and filter.
            int idx = 0;
            for (int i = 0; i < params.length; i++) {
                idx++;
                setStatementParam(ps, idx, params[i]);
            }
            // The guard avoids rendering the statement text when trace logging is off.
            if (getLogger().isTraceEnabled()) {
                getLogger().trace("ps = {}", ps);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // This is a plain text check on what. When it matches, page must be non-null, and
                // the found-row count is fetched on the same connection right after the query and
                // before the rows are read.
                if (what.contains("SQL_CALC_FOUND_ROWS")) {
                    page.setRecordCount(ServerUtils.foundRows(con));
                }
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }
        return result;
    }

    protected void setStatementParam(PreparedStatement ps, int idx, Object param) throws SQLException {
        // A Calendar is replaced by its Date, with an error logged that carries a new exception so
        // the stack trace shows the caller. Every other value goes to setObject as is, and the
        // driver picks the SQL type.
        if (param instanceof Calendar) {
            logError("param #" + idx + " has type Calendar", new BGException());
            param = ((Calendar) param).getTime();
        }
        ps.setObject(idx, param);
    }

    /**
     * Генерация запроса списка всех записей из таблицы
     *
     * @param filter
     * @param orderBy
     * @param params
     * @return
     * @throws SQLException
     */
    protected List<B> listImpl(Page page, String filter, String orderBy, Object... params) throws SQLException {
        // Selects all columns with no join.
        return listImpl(page,
                        "*",
                        null,
                        filter,
                        orderBy,
                        params);
    }

    /**
     * Возвращает список всех записей из таблицы, удовлетворяющих условию.
     *
     * @param filter
     * @param orderBy
     * @return
     * @throws SQLException
     */
    protected List<B> list(String filter, String orderBy, Object... params) throws SQLException {
        // Uses a default Page; because what is "*", no found-row count is requested.
        return listImpl(new Page(), filter, orderBy, params);
    }

    /**
     * Возвращает страницу всех записей из таблицы, удовлетворяющих условию.
     *
     * @param page
     * @param filter
     * @param orderBy
     * @param params
     * @return
     * @throws SQLException
     */
    protected Result<B> list(Page page, String filter, String orderBy, Object... params) throws SQLException {
        // The SQL_CALC_FOUND_ROWS prefix makes listImpl store the total match count in page, and
        // Result pairs the rows with that same page object.
        List<B> result = listImpl(page, "SQL_CALC_FOUND_ROWS *", null, filter, orderBy, params);
        return new Result<>(result, page);
    }

    /**
     * Возвращает первую запись таблицы, удовлетворяющую условию.
     *
     * @param filter
     * @param params
     * @return
     * @throws SQLException
     */
    protected B get(String filter, Object... params) throws SQLException {
        B result = null;
        // The WHERE is always emitted, so filter must be a non-empty condition. With no LIMIT,
        // only the first row returned is mapped, and the result is null when no row matches.
        // Unlike listImpl, the table's existence is not checked.
        String query = "SELECT * FROM " + tableName + SQL_WHERE + filter;
        try (PreparedStatement ps = con.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                setStatementParam(ps, i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result = getFromRS(rs);
                }
            }
        }
        return result;
    }

    /**
     * Удаляет записи таблицы, удовлетворяющие условию
     *
     * @param filter
     * @param params
     * @return
     * @throws SQLException
     */
    protected int delete(String filter, Object... params) throws SQLException {
        int result = 0;
        // The WHERE is always emitted, so filter must be non-empty; the result is the driver's
        // affected-row count.
        String query = "DELETE FROM " + tableName + SQL_WHERE + filter;
        try (PreparedStatement ps = con.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                setStatementParam(ps, i + 1, params[i]);
            }
            result = ps.executeUpdate();
        }
        return result;
    }

    /**
     * Возвращает запись с заданным идентификатором. Если записи с таким id нет, возвращает null.
     *
     * @param id
     * @return
     * @throws SQLException
     */
    protected B getImpl(int id) throws SQLException {
        // Goes through getById, so a subclass that overrides getById or getQueryById changes what
        // this returns.
        return getById(id);
    }

    /**
     * Генерация запроса поиска по id
     *
     * @return
     */
    protected String getQueryById() {
        // Overrides must keep exactly one placeholder, because getById binds only the id at index
        // 1.
        return "SELECT * FROM " + tableName + SQL_WHERE + "id=?";
    }

    /**
     * Поиск записи по id
     *
     * @return
     */
    protected B getById(int id) throws SQLException {
        B result = null;
        try (PreparedStatement ps = con.prepareStatement(getQueryById())) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result = getFromRS(rs);
                }
            }
        }
        return result;
    }

    /**
     * Удаление записи по id
     *
     * @param id
     * @return
     * @throws SQLException
     */
    protected int deleteImpl(int id) throws SQLException {
        // The int is autoboxed into the varargs array and bound through setStatementParam.
        return delete("id=?", id);
    }

    /**
     * Вставка или изменение записи.
     * Если id объекта >0, объект считается изменившимся и заменяет запись в БД.
     * Если id == 0, объект считается новым и вставляется в БД.
     *
     * @param o
     * @throws SQLException
     */
    protected abstract void updateImpl(B o) throws SQLException;

    /**
     * Вставка или изменение записи.
     * Если id объекта >0, объект считается изменившимся и заменяет запись в БД.
     * Если id == 0, объект считается новым и вставляется в БД.
     *
     * @param o
     * @throws SQLException
     */
    public void update(B o) throws SQLException {
        // Public entry point that only forwards, so all save logic lives in the subclass's
        // updateImpl.
        updateImpl(o);
    }

    /**
     * Генерация запроса сортировки по дирнамическому полю сортировки в виде массива строк 'ключ:1' ключ заведомо отображается к полю БД
     * пример 'sort' : [ 'rn:0', 'name:1' ]
     * 
     * @param sortFields
     *            - опция сортировки
     * @param fieldNames
     *            - поля
     * @return
     */
    public String getSQLOrder(List<String> sortFields, String[] fieldNames) {
        // Unlike the map-based overload, a key is accepted only when it equals a whitelist entry
        // exactly (case-sensitive), and that entry itself is written as the column. E.g.
        // ["name:1", "x:0"] with {"id", "name"} gives " ORDER BY name DESC". fieldNames must be
        // non-null whenever a token splits into two parts.
        final StringBuilder order = new StringBuilder();
        if (sortFields != null) {
            for (String field : sortFields) {
                String[] data = field.split(":");
                if (data.length == 2) {
                    for (String fieldName : fieldNames) {
                        if (fieldName.equals(data[0])) {
                            if (order.length() > 0) {
                                order.append(", ");
                            }
                            order.append(fieldName).append("0".equals(data[1]) ? "" : " DESC");
                            break;
                        }
                    }
                }
            }
        }
        return order.length() > 0 ? SQL_ORDER.concat(order.toString()) : "";
    }

    protected Period getPeriod(ResultSet rs) throws SQLException {
        // Reads the fixed columns date_from and date_to, so any table mapped with a period must
        // have them.
        return new Period(rs.getDate("date_from"), rs.getDate("date_to"));
    }

    protected String queryPeriod(Period period, @Nonnull String fieldName) {
        // A null period gives an empty string. Otherwise " AND f>=?" is added when a start date
        // exists, and " AND f<?" when an end date exists. The upper test is strict because
        // psSetPeriod binds the day after the end date, so rows on the end date still match.
        Objects.requireNonNull(fieldName, "fieldName must not be null");
        return Optional.ofNullable(period)
                .map(p -> Optional.ofNullable(p.getLocalDateFrom())
                        .map(d -> SQL_AND + fieldName + ">=?")
                        .orElse("")
                        + Optional.ofNullable(p.getLocalDateTo())
                        .map(d -> SQL_AND + fieldName + "<?")
                        .orElse(""))
                .orElse("");
    }

    /**
     * Binds the bounds in the same order and under the same presence checks as queryPeriod, then
     * returns the next free index. E.g. index 3 with both bounds set binds 3 and 4 and returns 5;
     * a null period returns 3 unchanged.
     */
    protected int psSetPeriod(@Nonnull final PreparedStatement ps, final int index, final Period period) throws SQLException {
        Objects.requireNonNull(ps, "ps must not be null");
        if (period == null) {
            return index;
        }
        int newIndex = index;
        LocalDate from = period.getLocalDateFrom();
        if (from != null) {
            ps.setDate(newIndex++, TimeUtils.convertLocalDateToSqlDate(from));
        }
        LocalDate to = period.getLocalDateTo();
        if (to != null) {
            ps.setDate(newIndex++, TimeUtils.convertLocalDateToSqlDate(to.plusDays(1)));
        }
        return newIndex;
    }

    protected <T> T ormFromResultSet(ResultSet rs, Class<T> clazz) throws SQLException {
        try {
            // clazz needs a public no-argument constructor; any reflection or SQL failure in this
            // method is rethrown as an SQLException.
            T t = clazz.getConstructor().newInstance();
            Class<?> currentClass = clazz;
            // getMethods already includes inherited public methods, so each level up the hierarchy
            // visits the inherited setters again and sets them again with the same column values.
            while (!currentClass.equals(Object.class)) {
                for (Method method : currentClass.getMethods()) {
                    // setPeriod is filled from date_from and date_to whether or not it is
                    // annotated.
                    if (method.getName().equals("setPeriod")) {
                        method.invoke(t, getPeriod(rs));
                        continue;
                    }
                    if (!method.getName().startsWith("set")) {
                        continue;
                    }
                    for (Annotation annotation : method.getAnnotations()) {
                        if (annotation.annotationType().equals(Column.class)) {
                            final Column column = (Column) annotation;
                            // An empty @Column name, or a setter that does not take exactly one
                            // parameter, leaves the property unset.
                            final String columnName = column.name().isEmpty() ? null : column.name();
                            if (columnName != null && method.getParameterCount() == 1) {
                                // The column is read according to the setter's parameter type; a
                                // type not listed here, and not an enum, is left unset.
                                if (method.getParameterTypes()[0].equals(int.class)) {
                                    method.invoke(t, rs.getInt(columnName));
                                    break;
                                }
                                if (method.getParameterTypes()[0].equals(long.class)) {
                                    method.invoke(t, rs.getLong(columnName));
                                    break;
                                }
                                if (method.getParameterTypes()[0].equals(String.class)) {
                                    method.invoke(t, rs.getString(columnName));
                                    break;
                                }
                                if (method.getParameterTypes()[0].equals(boolean.class)) {
                                    method.invoke(t, rs.getBoolean(columnName));
                                    break;
                                }
                                if (method.getParameterTypes()[0].equals(LocalDateTime.class)) {
                                    method.invoke(t, TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp(columnName)));
                                    break;
                                }
                                if (method.getParameterTypes()[0].equals(Date.class)) {
                                    method.invoke(t, TimeUtils.convertTimestampToDate(rs.getTimestamp(columnName)));
                                    break;
                                }
                                if (method.getParameterTypes()[0].equals(Calendar.class)) {
                                    method.invoke(t, TimeUtils.convertSqlDateToCalendar(rs.getDate(columnName)));
                                    break;
                                }
                                // Looks for a static get<EnumSimpleName>ByCode(int) method and
                                // reads the column as an int. If that fails for any reason, it
                                // tries the String variant. If both fail, the property stays unset
                                // and nothing is reported.
                                if (method.getParameterTypes()[0].isEnum()) {
                                    Class<?> enumClass = method.getParameterTypes()[0];
                                    boolean find = false;
                                    try {
                                        Method getMethod = enumClass.getDeclaredMethod("get" + enumClass.getSimpleName() + "ByCode", int.class);
                                        method.invoke(t, getMethod.invoke(null, rs.getInt(columnName)));
                                        find = true;
                                    } catch (Exception ignored) {
                                    }
                                    if (!find) {
                                        try {
                                            Method getMethod = enumClass.getDeclaredMethod("get" + enumClass.getSimpleName() + "ByCode", String.class);
                                            method.invoke(t, getMethod.invoke(null, rs.getString(columnName)));
                                            find = true;
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            }
                            // Only the first @Column annotation on a setter is used.
                            break;
                        }
                    }
                }
                currentClass = currentClass.getSuperclass();
            }
            return t;
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    protected void ormUpdateImpl(Object bean) throws SQLException {
        try {
            // Each overload passes its missing arguments as null to the five-argument form.
            ormUpdateImpl(bean, null, null, null, null);
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    protected void ormUpdateImpl(Object bean, String extraQuerySet) throws SQLException {
        ormUpdateImpl(bean, extraQuerySet, null);
    }

    protected void ormUpdateImpl(Object bean, String extraQuerySet, String extraQueryWhere) throws SQLException {
        try {
            ormUpdateImpl(bean, extraQuerySet, extraQueryWhere, null, null);
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    /**
     * Builds and runs one statement for the bean. The second loop over getMethods must see the
     * same methods in the same order as the first, so that each bound value lands on the
     * placeholder generated for it.
     */
    protected void ormUpdateImpl(Object bean, String extraQuerySet, String extraQueryWhere, Object[] extraSetParams, Object[] extraWhereParams) throws SQLException {
        Objects.requireNonNull(bean, getClass().getName() + " update bean must not be null");
        try {
            Class<?> clazz = bean.getClass();
            final Method getIdMethod = clazz.getMethod("getId");
            // The bean needs a public getId returning an int. An id below 1 means insert; 1 or
            // more means update.
            final boolean insert = (Integer) getIdMethod.invoke(bean) < 1;
            // Both commands use the MySQL "SET col=?" form, so inserts and updates share one
            // column list.
            final StringBuilder query = new StringBuilder((insert ? SQL_INSERT : SQL_UPDATE) + tableName + SQL_SET);
            // extraQuerySet comes before the generated columns, so extraSetParams are bound first;
            // extraWhereParams are bound after the SET values.
            final StringBuilder setQuery = new StringBuilder(extraQuerySet == null ? "" : extraQuerySet);
            for (Method method : clazz.getMethods()) {
                // getPeriod adds two placeholders, date_from then date_to, regardless of
                // annotation.
                if (method.getName().equals("getPeriod")) {
                    if (setQuery.length() > 0) {
                        setQuery.append(", ");
                    }
                    setQuery.append("date_from=?, date_to=?");
                    continue;
                }
                if (!method.getName().startsWith("get") && !method.getName().startsWith("is")) {
                    continue;
                }
                for (Annotation annotation : method.getAnnotations()) {
                    if (annotation.annotationType().equals(Column.class)) {
                        final Column column = (Column) annotation;
                        final String columnName = column.name().isEmpty() ? null : column.name();
                        if (setQuery.length() > 0) {
                            setQuery.append(", ");
                        }
                        // Column names are wrapped in backquotes, so reserved words can be used as
                        // column names.
                        setQuery.append("`" + columnName + "`").append(SQL_EQ);
                        break;
                    }
                }
            }
            query.append(setQuery);
            // Inserts get no WHERE. Updates use extraQueryWhere when it is not blank, and
            // otherwise match on id.
            if (!insert) {
                if (Utils.notBlankString(extraQueryWhere)) {
                    query.append(SQL_WHERE).append(extraQueryWhere);
                } else {
                    query.append(SQL_WHERE + "id=?");
                }
            }
            // Generated keys are requested so that lastInsertId can read the new id after an
            // insert.
            try (PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS)) {
                int index = 1;
                // Binding order follows the text order: extra SET values first, then the generated
                // columns, then the extra WHERE values, and finally the id.
                if (extraSetParams != null) {
                    for (Object param : extraSetParams) {
                        setStatementParam(ps, index++, param);
                    }
                }
                for (Method method : clazz.getMethods()) {
                    if (method.getName().equals("getPeriod")) {
                        final Period period = (Period) method.invoke(bean);
                        // getPeriod must return a non-null Period at this point; its dates are
                        // bound as SQL DATE values.
                        ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
                        ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getDateTo()));
                        continue;
                    }
                    if (!method.getName().startsWith("get") && !method.getName().startsWith("is")) {
                        continue;
                    }
                    for (Annotation annotation : method.getAnnotations()) {
                        if (annotation.annotationType().equals(Column.class)) {
                            final Class<?> returnClass = method.getReturnType();
                            if (returnClass.equals(int.class)) {
                                ps.setInt(index++, (Integer) method.invoke(bean));
                                break;
                            }
                            if (returnClass.equals(long.class)) {
                                ps.setLong(index++, (Long) method.invoke(bean));
                                break;
                            }
                            if (returnClass.equals(boolean.class)) {
                                ps.setBoolean(index++, (Boolean) method.invoke(bean));
                                break;
                            }
                            if (returnClass.equals(String.class)) {
                                // Strings pass through Utils.maskNull before binding.
                                ps.setString(index++, Utils.maskNull((String) method.invoke(bean)));
                                break;
                            }
                            if (returnClass.equals(Date.class)) {
                                ps.setDate(index++, TimeUtils.convertDateToSqlDate((Date) method.invoke(bean)));
                                break;
                            }
                            if (returnClass.equals(Calendar.class)) {
                                // Both Date and Calendar are bound as SQL DATE values, so only the
                                // date part is stored.
                                ps.setDate(index++, TimeUtils.convertCalendarToSqlDate((Calendar) method.invoke(bean)));
                                break;
                            }
                            if (returnClass.equals(LocalDateTime.class)) {
                                final LocalDateTime value = (LocalDateTime) method.invoke(bean);
                                ps.setTimestamp(index++, value == null ? null : Timestamp.valueOf(value));
                                break;
                            }
                            // Any other type that is not an enum goes to setStatementParam and is
                            // bound with setObject.
                            if (!returnClass.isEnum()) {
                                setStatementParam(ps, index++, method.invoke(bean));
                                break;
                            }
                            if (returnClass.isEnum()) {
                                try {
                                    // The enum must declare a public getCode returning String or
                                    // int; a null enum value is bound as a typed SQL NULL.
                                    Method getCode = returnClass.getMethod("getCode");
                                    final Object value = method.invoke(bean);
                                    if (getCode != null) {
                                        if (getCode.getReturnType().equals(String.class)) {
                                            if (value == null) {
                                                ps.setNull(index++, Types.VARCHAR);
                                            } else {
                                                ps.setString(index++, (String) getCode.invoke(value));
                                            }
                                            break;
                                        } else if (getCode.getReturnType().equals(int.class)) {
                                            if (value == null) {
                                                ps.setNull(index++, Types.INTEGER);
                                            } else {
                                                ps.setInt(index++, (Integer) getCode.invoke(value));
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    logError(ex);
                                }
                            }
                            break;
                        }
                    }
                }
                // Extra WHERE values are bound only for updates, right after all the SET values.
                if (!insert && extraWhereParams != null) {
                    for (Object param : extraWhereParams) {
                        setStatementParam(ps, index++, param);
                    }
                }
                // The id is bound last, and only when the default "id=?" condition was generated.
                if (!insert && Utils.isBlankString(extraQueryWhere)) {
                    ps.setInt(index++, (Integer) getIdMethod.invoke(bean));
                }
                ps.executeUpdate();
                if (insert) {
                    // The generated key is written back through a public setId(int), so after an
                    // insert the bean holds its new database id.
                    Method setIdMethod = clazz.getMethod("setId", int.class);
                    setIdMethod.invoke(bean, ServerUtils.lastInsertId(ps));
                }
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }
}
