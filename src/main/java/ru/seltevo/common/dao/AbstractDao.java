/*
 * Base for table-bound data access objects: a subclass supplies the row mapper getFromRS and the
 * writer updateImpl, and the base builds SELECT, DELETE and INSERT/UPDATE statements against a
 * table name resolved once in the constructor from a base name, a module id and an optional month
 * date. Reads go through listImpl, get or getById, which bind positional parameters with
 * setStatementParam, map each row with getFromRS and then pass the whole batch to the loadData
 * hook. Two prepared statements stay open between calls, the cached list statement and the by-id
 * statement, and close releases both. A reflection path maps beans whose methods carry Column
 * annotations to and from rows without a hand-written mapper.
 */
package ru.seltevo.common.dao;

import java.io.Closeable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.persistence.Column;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;

public abstract class AbstractDao<B>
        extends AbstarctDaoConstant
        implements AutoCloseable
{
    /**
     * Matches only a whole string of word characters, whitespace, commas, underscores, hyphens and
     * dots, because \A and \z anchor it to the full input; "name DESC, id" matches, while text
     * with quotes or parentheses does not.
     */
    protected static final Pattern orderByPattern = Pattern.compile("\\A[\\w\\s\\d,_\\-\\.]+\\z");
    /**
     * Supplied by the caller; close releases only the statements this object prepared and leaves
     * the connection open.
     */
    protected final Connection con;
    protected final int moduleId;
    protected final String tableName;

    public AbstractDao(Connection con, int moduleId, String tableName)
    {
        this(con, moduleId, tableName, null);
    }

    public AbstractDao(Connection con, int moduleId, String tableName, Date date)
    {
        this.con = con;
        this.moduleId = moduleId;
        // The resolved name is computed before assignment because tableName is final and every
        // query in this class concatenates it directly.
        tableName = getTableName(tableName, moduleId, date);
        this.tableName = tableName;
    }

    /**
     * Chooses one of four forms: with a positive module id the name gets a module suffix, for
     * example "contract" and 5 give "contract_5", or a module-month name when a date is given;
     * with moduleId 0 or less only a date changes the name. This runs from the constructor, so an
     * override cannot rely on subclass fields, which are not yet initialised.
     */
    protected String getTableName(String tableName, int moduleId, Date date)
    {
        if (moduleId > 0)
        {
            if (date != null)
            {
                return ServerUtils.getModuleMonthTableName(tableName, date, moduleId);
            }
            else
            {
                return tableName + "_" + moduleId;
            }
        }
        else
        {
            if (date != null)
            {
                return ServerUtils.getMonthTableName(tableName, date);
            }
            else
            {
                return tableName;
            }
        }
    }

    /**
     * Always throws and never returns normally; callers still write a return after it only to
     * satisfy the compiler. The message is built as "message [SQL state, vendor code]", and the
     * SQLException is kept as the cause.
     */
    protected void processException(final SQLException e)
            throws BGException
    {
        throw new BGException(
                new StringBuilder()
                        .append(e.getMessage())
                        .append(" [")
                        .append(e.getSQLState())
                        .append(", ")
                        .append(e.getErrorCode())
                        .append("]")
                        .toString(),
                e);
    }

    /**
     * Maps the row the cursor is already on; every caller advances with next() itself, so an
     * implementation that moved the cursor would make rows be skipped.
     */
    protected abstract B getFromRS(final ResultSet rs)
            throws SQLException, BGException;

    /**
     * Called once per batch after all rows are mapped, so related data can be fetched for all
     * beans together; get and getById pass a fixed-size Arrays.asList list, so an override must
     * not add or remove elements.
     */
    protected void loadData(final List<B> list)
            throws SQLException
    {

    }

    /**
     * Shorthand with no join that wraps pageIndex and pageSize into a Page.
     */
    protected PreparedStatement listImplPS(String what, String filter, String orderBy, int pageIndex, int pageSize)
            throws SQLException, BGException
    {
        return listImplPS(what, null, filter, orderBy, new Page(pageIndex, pageSize));
    }

    /**
     * Assembles SELECT what FROM table, then optional join, WHERE filter and ORDER BY orderBy,
     * then the paging clause from sqlLimit(page); fragments are inserted verbatim, so any ? marks
     * in them must match the parameters later bound by listImpl, and null or empty fragments are
     * left out.
     */
    protected PreparedStatement listImplPS(String what, String join, String filter, String orderBy, Page page)
            throws SQLException, BGException
    {
        final StringBuilder sb = new StringBuilder().append("SELECT ");
        sb.append(what)
                .append(" FROM ").append(tableName);
        if (join != null && join.length() > 0)
        {
            sb.append(" ").append(join);
        }
        if (filter != null && filter.length() > 0)
        {
            sb.append(" WHERE ").append(filter);
        }
        if (orderBy != null && orderBy.length() > 0)
        {
            sb.append(" ORDER BY ").append(orderBy);
        }
        sb.append(sqlLimit(page));
        return con.prepareStatement(sb.toString());
    }

    /**
     * Drains rs from its current position and then calls loadData once; an empty result set gives
     * an empty list, and loadData still runs with it.
     */
    protected List<B> getListFromRS(final ResultSet rs)
            throws SQLException, BGException
    {
        List<B> result = new ArrayList<B>();

        while (rs.next())
        {
            result.add(getFromRS(rs));
        }

        loadData(result);

        return result;
    }

    /**
     * Null-safe equality used for the cache key: two nulls are equal, one null against a value is
     * not.
     */
    protected boolean eq(final Object o1, final Object o2)
    {
        if (o1 == o2)
        {
            return true;
        }

        if (o1 == null || o2 == null)
        {
            return false;
        }

        return o1.equals(o2);
    }

    /**
     * A single cached list statement: listImpl reuses it only while the query parts recorded in
     * the fields below are unchanged, so alternating between two different queries closes and
     * re-prepares the statement each time.
     */
    protected PreparedStatement cachePS;
    protected String cacheWhat;
    protected String cacheJoin;
    protected String cacheFilter;
    protected String cacheOrderBy;
    /**
     * Only whether paging is on is recorded, not the page index or size, so two calls that differ
     * only in those share the same statement.
     */
    protected boolean cachePaged;

    /**
     * Returns the rows of a possibly paged SELECT, or an empty list after logging an error when
     * the table does not exist. The prepared statement is taken from the cache when what, join,
     * filter, orderBy and pagedness all match the previous call; otherwise the old one is closed
     * and a new one is built. params are bound in order from index 1, so their count must match
     * the ? marks in the assembled SQL.
     */
    protected List<B> listImpl(Page page, String what, String join, String filter, String orderBy, Object... params)
            throws BGException, SQLException
    {
        List<B> result = new ArrayList<B>();

        if (!ServerUtils.tableExists(con, tableName))
        {
            getLogger().error("Table \"{}\" not found!", tableName);
            return result;
        }

        // A null page counts as unpaged, with index and size both 0.
        final int pageSize = page != null ? page.getPageSize() : 0;
        final int pageIndex = page != null ? page.getPageIndex() : 0;

        PreparedStatement ps;
        // Example: a call with filter "status=?", page index 1 and size 20, then one with index 2
        // and size 20, both count as paged, so the second reuses the statement and only rebinds
        // its parameters.
        if (cachePS != null
                && eq(what, cacheWhat) && eq(join, cacheJoin) && eq(filter, cacheFilter) && eq(orderBy, cacheOrderBy) && ((pageIndex > 0 && pageSize > 0) == cachePaged)
        )
        {
            ps = cachePS;
        }
        else
        {
            // The old statement is closed before being replaced, so at most one cached list
            // statement is open per instance.
            if (cachePS != null)
            {
                cachePS.close();
                cachePS = null;
            }

            // cachePS was already set to null above, so if preparing throws here, the next call
            // builds the statement again instead of matching stale key fields.
            ps = listImplPS(what, join, filter, orderBy, page);
            cachePS = ps;
            cacheWhat = what;
            cacheFilter = filter;
            cacheOrderBy = orderBy;
            cachePaged = (pageIndex > 0 && pageSize > 0);
            cacheJoin = join;
        }

        // idx runs from 1 to params.length, matching the 1-based JDBC parameter indexes.
        int idx = 0;
        for (int i = 0; i < params.length; i++)
        {
            idx++;
            setStatementParam(ps, idx, params[i]);
        }

        if (getLogger().isTraceEnabled())
        {
            getLogger().trace("psList = {}", ps);
        }

        try (ResultSet rs = ps.executeQuery())
        {
            // Only a select list containing SQL_CALC_FOUND_ROWS stores a record count in page,
            // read through ServerUtils.foundRows on the same connection; page must not be null in
            // that case.
            if (what.contains("SQL_CALC_FOUND_ROWS"))
            {
                page.setRecordCount(ServerUtils.foundRows(con));
            }

            while (rs.next())
            {
                result.add(getFromRS(rs));
            }

            loadData(result);
        }

        return result;
    }

    /**
     * Binds one value with setObject; a Calendar is first logged as an error together with a new
     * exception, which records the calling stack, and then replaced by its getTime() Date.
     */
    protected void setStatementParam(PreparedStatement ps, int idx, Object param)
            throws SQLException
    {
        if (param instanceof Calendar)
        {
            logError("param #" + idx + " has type Calendar", new BGException());
            param = ((Calendar) param).getTime();
        }

        ps.setObject(idx, param);
    }

    /**
     * Selects all columns with no join.
     */
    protected List<B> listImpl(final Page page, final String filter, final String orderBy, Object... params)
            throws BGException, SQLException
    {
        return listImpl(page, "*", null, filter, orderBy, params);
    }

    /**
     * Lists with a default Page; an SQLException is turned into BGException by processException,
     * so the empty-list return is never reached.
     */
    protected List<B> list(final String filter, final String orderBy, Object... params)
            throws BGException
    {
        try
        {
            return listImpl(new Page(), filter, orderBy, params);
        }
        catch (SQLException e)
        {
            processException(e);
            return Collections.emptyList();
        }
    }

    /**
     * Prefixing the select list with SQL_CALC_FOUND_ROWS makes listImpl store the total match
     * count in page, and the Result carries both the rows and that page; page must not be null.
     */
    protected Result<B> list(final Page page, final String filter, final String orderBy, Object... params)
            throws BGException
    {
        try
        {
            final List<B> result = listImpl(page, "SQL_CALC_FOUND_ROWS *", null, filter, orderBy, params);
            return new Result<B>(result, page);
        }
        catch (SQLException e)
        {
            processException(e);
            return new Result<B>(Collections.emptyList());
        }
    }

    /**
     * Returns the first matching row or null, ignoring any further rows; unlike listImpl it
     * prepares and closes a new statement on each call and does not check that the table exists.
     */
    protected B get(final String filter, Object... params)
            throws BGException
    {
        B result = null;

        final String query = "SELECT * FROM " + tableName + " WHERE " + filter;

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            for (int i = 0; i < params.length; i++)
            {
                setStatementParam(ps, i + 1, params[i]);
            }

            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    result = getFromRS(rs);
                }
                // getFromRS may itself return null, so loadData is guarded separately from
                // rs.next().
                if (result != null)
                {
                    loadData(Arrays.asList(result));
                }
            }
        }
        catch (SQLException e)
        {
            processException(e);
        }

        return result;
    }

    /**
     * Returns the number of rows removed; a filter is required because WHERE is always emitted,
     * and an SQLException reaches the caller unchanged instead of going through processException.
     */
    protected int delete(String filter, Object... params)
            throws SQLException
    {
        int result = 0;

        final String query = "DELETE FROM " + tableName + " WHERE " + filter;

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            for (int i = 0; i < params.length; i++)
            {
                setStatementParam(ps, i + 1, params[i]);
            }
            result = ps.executeUpdate();
        }

        return result;
    }

    /**
     * Streams beans from an open ResultSet one at a time instead of building a list, and closes
     * its resources itself once the last row has been read. iterator() returns the same object, so
     * it can drive only one for-each loop, and loadData is never called on this path.
     */
    public final class ResultSetIterator
            implements Iterable<B>, Iterator<B>, Closeable
    {
        private final ResultSet rs;
        /**
         * True while the cursor sits on a row not yet returned; the constructor reads the first
         * row ahead, so next() maps the current row and then advances.
         */
        private boolean hasNext;
        /**
         * When set, close also closes this statement.
         */
        private final Statement closeOnEndStatement;

        public ResultSetIterator(final ResultSet rs)
                throws BGException
        {
            this(rs, null);
        }

        /**
         * Moves to the first row at once, so an empty result set is closed here and hasNext is
         * false from the start; a failing next() is rethrown as BGException.
         */
        public ResultSetIterator(final ResultSet rs, final Statement closeOnEndStatement)
                throws BGException
        {
            this.rs = rs;
            this.closeOnEndStatement = closeOnEndStatement;

            try
            {
                this.hasNext = rs.next();
                if (!this.hasNext)
                {
                    close();
                }
            }
            catch (SQLException e)
            {
                this.hasNext = false;
                throw new BGException(e);
            }
        }

        @Override
        public boolean hasNext()
        {
            return hasNext;
        }

        /**
         * Maps the current row, then advances, closing the resources after the last row before
         * that bean is returned. A call after the end reads a closed ResultSet, and that failure,
         * like any mapping error, is rethrown as IllegalStateException.
         */
        @Override
        public B next()
        {
            try
            {
                B result = getFromRS(rs);
                hasNext = rs.next();
                if (!hasNext)
                {
                    close();
                }

                return result;
            }
            catch (Exception e)
            {
                hasNext = false;
                throw new IllegalStateException(e);
            }
        }

        /**
         * Closing a JDBC statement also closes its current ResultSet, so rs is closed separately
         * only when it belongs to a different statement. Errors are logged rather than thrown, so
         * close can run inside next and the constructor without an exception escaping.
         */
        @Override
        public void close()
        {
            try
            {
                if (closeOnEndStatement != null)
                {
                    closeOnEndStatement.close();

                    if (closeOnEndStatement != rs.getStatement())
                    {
                        rs.close();
                    }
                }
                else
                {
                    rs.close();
                }
            }
            catch (SQLException ex)
            {
                logError(ex);
            }
        }

        @Override
        public Iterator<B> iterator()
        {
            return this;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Lookup used by AbstractIdDao.get; by default it goes through getById.
     */
    protected B getImpl(int id)
            throws BGException, SQLException
    {
        return getById(id);
    }

    /**
     * Prepared on the first getById call and kept open for reuse until close.
     */
    protected PreparedStatement getByIdPS = null;

    /**
     * Must contain exactly one ? placeholder, because getById binds only index 1, to the id.
     */
    protected String getQueryById()
    {
        return "SELECT * FROM " + tableName + " WHERE id=?";
    }

    /**
     * Reuses getByIdPS and rebinds the id on each call, returning null when no row matches;
     * because the statement is prepared once, a getQueryById override takes effect only before the
     * first call.
     */
    protected B getById(int id)
            throws BGException, SQLException
    {
        PreparedStatement ps = getByIdPS;
        if (ps == null)
        {
            ps = getByIdPS = con.prepareStatement(getQueryById());
        }

        ps.setInt(1, id);

        B result = null;

        try (ResultSet rs = ps.executeQuery())
        {
            if (rs.next())
            {
                result = getFromRS(rs);
            }
            if (result != null)
            {
                loadData(Arrays.asList(result));
            }
        }

        return result;
    }

    /**
     * Deletes through the id column and returns the affected row count, which is 0 when no row has
     * that id.
     */
    protected int deleteImpl(int id)
            throws BGException, SQLException
    {
        return delete("id=?", id);
    }

    /**
     * Writes one bean; a subclass can delegate to ormUpdateImpl.
     */
    protected abstract void updateImpl(final B b)
            throws BGException, SQLException;

    public void update(final B b)
            throws BGException, SQLException
    {
        updateImpl(b);
    }

    /**
     * Besides closing both statements, this clears the cache key, so the instance can still be
     * used afterwards: getById and listImpl simply prepare their statements again. The connection
     * stays open.
     */
    @Override
    public void close()
            throws BGException
    {
        try
        {
            if (getByIdPS != null)
            {
                getByIdPS.close();
                getByIdPS = null;
            }

            if (cachePS != null)
            {
                cachePS.close();
                cachePS = null;
                cacheWhat = null;
                cacheJoin = null;
                cacheFilter = null;
                cacheOrderBy = null;
                cachePaged = false;
            }
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Builds an ORDER BY clause from entries of the form field:direction, keeping only fields
     * listed in fieldNames; direction "0" means ascending and any other value descending, while
     * malformed entries and unknown fields are dropped. Example: ["name:0", "id:1", "x:1"] with
     * fieldNames {"name", "id"} gives " ORDER BY name, id DESC", and with nothing usable the
     * result is "". The result already includes the keyword, unlike listImpl's orderBy argument.
     */
    public String getSQLOrder(List<String> sortFields, String[] fieldNames)
    {
        StringBuilder order = new StringBuilder();
        if (sortFields != null)
        {
            for (String field : sortFields)
            {
                String[] data = field.split(":");
                if (data.length == 2)
                {
                    for (String fieldName : fieldNames)
                    {
                        if (fieldName.equals(data[0]))
                        {
                            if (order.length() > 0)
                                order.append(", ");

                            order.append(fieldName).append("0".equals(data[1]) ? "" : " DESC");
                            break;
                        }
                    }
                }
            }
        }
        return order.length() > 0 ? " ORDER BY ".concat(order.toString()) : "";
    }

//    ---- Методы относящиеся к ORM ----

    /** Работа с полем периода */
    protected Period getPeriod(ResultSet rs)
            throws SQLException
    {
        // Always reads the fixed columns date_from and date_to; getDate yields null for SQL NULL
        // values, and those nulls are passed on as they are.
        Period period = new Period();
        period.setDateFrom(rs.getDate("date_from"));
        period.setDateTo(rs.getDate("date_to"));
        return period;
    }

    /**
     * Creates the bean through its public no-argument constructor and fills it from the current
     * row: a setPeriod method receives getPeriod(rs), and each other set method with a named
     * Column annotation receives that column, converted according to its single parameter type
     * (int, long, String, boolean, LocalDateTime, Date, Calendar or enum). Any failure, including
     * a missing column, is wrapped in BGException.
     */
    protected <T> T ormFromResultSet(ResultSet rs, Class<T> clazz)
            throws BGException
    {
        try
        {
            final T t = clazz.getConstructor().newInstance();

            Class<?> currentClass = clazz;
            // getMethods already includes inherited public methods, so each inherited setter is
            // invoked again at every level of this walk up the superclasses; setters therefore
            // have to tolerate repeated calls with the same value.
            while (!currentClass.equals(Object.class))
            {
                for (Method method : currentClass.getMethods())
                {
                    // Matched by name alone, without a Column annotation, so any bean with
                    // setPeriod needs date_from and date_to in the row.
                    if (method.getName().equals("setPeriod"))
                    {
                        method.invoke(t, getPeriod(rs));
                    }
                    else if (method.getName().startsWith("set"))
                    {
                        for (Annotation annotation : method.getAnnotations())
                        {
                            if (annotation.annotationType().equals(Column.class))
                            {
                                Column column = (Column) annotation;
                                String columnName = column.name().isEmpty() ? null : column.name();

                                // A Column with no name, or a setter that does not take exactly
                                // one argument, is skipped; column names are never derived from
                                // method names.
                                if (columnName == null || method.getParameterCount() != 1)
                                {
                                    break;
                                }

                                if (method.getParameterTypes()[0].equals(int.class))
                                {
                                    method.invoke(t, rs.getInt(columnName));
                                    break;
                                }
                                else if (method.getParameterTypes()[0].equals(long.class))
                                {
                                    method.invoke(t, rs.getLong(columnName));
                                    break;
                                }
                                else if (method.getParameterTypes()[0].equals(String.class))
                                {
                                    method.invoke(t, rs.getString(columnName));
                                    break;
                                }
                                else if (method.getParameterTypes()[0].equals(boolean.class))
                                {
                                    method.invoke(t, rs.getBoolean(columnName));
                                    break;
                                }
                                else if (method.getParameterTypes()[0].equals(LocalDateTime.class))
                                {
                                    method.invoke(t, TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp(columnName)));
                                    break;
                                }
                                else if (method.getParameterTypes()[0].equals(Date.class))
                                {
                                    // Date setters read a timestamp and keep the time of day,
                                    // while Calendar setters read only the date part.
                                    method.invoke(t, TimeUtils.convertTimestampToDate(rs.getTimestamp(columnName)));
                                    break;
                                }
                                else if (method.getParameterTypes()[0].equals(Calendar.class))
                                {
                                    method.invoke(t, TimeUtils.convertSqlDateToCalendar(rs.getDate(columnName)));
                                    break;
                                }
//                            в случае если это Enum
                                else if (method.getParameterTypes()[0].isEnum())
                                {
                                    // Enums are resolved through a static method named
                                    // get<SimpleName>ByCode, tried first with an int code and then
                                    // with a String code; for example enum Status needs
                                    // getStatusByCode(int) or getStatusByCode(String). If neither
                                    // works, the setter is not called and the field keeps its
                                    // default, without any error.
                                    Class<?> enumClass = method.getParameterTypes()[0];

                                    boolean find = false;
                                    try
                                    {
                                        Method getMethod = enumClass.getDeclaredMethod("get" + enumClass.getSimpleName() + "ByCode", int.class);
                                        method.invoke(t, getMethod.invoke(null, rs.getInt(columnName)));
                                        find = true;
                                    }
                                    catch (Exception e)
                                    {
                                    }

                                    if (!find)
                                    {
                                        try
                                        {
                                            Method getMethod = enumClass.getDeclaredMethod("get" + enumClass.getSimpleName() + "ByCode", String.class);
                                            method.invoke(t, getMethod.invoke(null, rs.getString(columnName)));
                                            find = true;
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                    }
                                }
                                // Leaves the annotation loop after the first Column annotation,
                                // whichever branch ran.
                                break;
                            }
                        }
                    }
                }

                currentClass = currentClass.getSuperclass();
            }

            return t;
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }

    }

    /**
     * Saves the bean with no extra SET or WHERE fragments.
     */
    protected void ormUpdateImpl(Object bean)
            throws BGException
    {
        ormUpdateImpl(bean, null, null, null, null);
    }

    protected void ormUpdateImpl(Object bean, String extraQuerySet)
            throws BGException
    {
        ormUpdateImpl(bean, extraQuerySet, null);
    }

    /**
     * No parameter arrays are passed, so the extra SET and WHERE fragments must not contain ?
     * placeholders.
     */
    protected void ormUpdateImpl(Object bean, String extraQuerySet, String extraQueryWhere)
            throws BGException
    {
        ormUpdateImpl(bean, extraQuerySet, extraQueryWhere, null, null);
    }

    /**
     * Inserts or updates one bean by reflection: a getId result below 1 means INSERT, otherwise
     * UPDATE. Both use the INSERT/UPDATE ... SET form with backtick-quoted columns: the extra SET
     * fragment comes first, then date_from and date_to for getPeriod, then one column per getter
     * or is-method with a Column annotation. Values are bound in that order, then the WHERE
     * parameters, and after an insert the generated key is written back through setId(int).
     */
    protected void ormUpdateImpl(Object bean, String extraQuerySet, String extraQueryWhere, Object[] extraSetParams, Object[] extraWhereParams)
            throws BGException
    {
        Objects.requireNonNull(bean, getClass().getName() + " update bean must not be null");

        try
        {
            Class<?> clazz = bean.getClass();
            // The bean must have a public getId returning int and, for inserts, a setId(int);
            // otherwise reflection throws and the call ends in BGException.
            Method getIdMethod = clazz.getMethod("getId");
            // Example: a bean with id 0 is inserted and receives its generated key, while a bean
            // with id 42 is updated with WHERE id=? bound to 42.
            boolean insert = ((int) getIdMethod.invoke(bean)) < 1;
            StringBuilder query = new StringBuilder((insert ? "INSERT INTO " : "UPDATE ")
                    + tableName
                    + " SET ");

            // extraQuerySet is placed before the generated columns, so extraSetParams are bound
            // first.
            StringBuilder setQuery = new StringBuilder(extraQuerySet == null ? "" : extraQuerySet);

            // This loop builds the column list and the binding loop below assigns the values; both
            // must select the same methods in the same sequence, or placeholders and values fall
            // out of step.
            for (Method method : clazz.getMethods())
            {
                // getPeriod is matched by name alone and always expands to the two date columns,
                // whether or not it is annotated.
                if (method.getName().equals("getPeriod"))
                {
                    if (setQuery.length() > 0)
                    {
                        setQuery.append(", ");
                    }
                    setQuery.append("date_from=?, date_to=?");
                }
                else if (method.getName().startsWith("get") || method.getName().startsWith("is"))
                {
                    // Getters whose names start with is count as well, so boolean properties named
                    // that way are also written.
                    for (Annotation annotation : method.getAnnotations())
                    {
                        if (annotation.annotationType().equals(Column.class))
                        {
                            Column column = (Column) annotation;
                            String columnName = column.name().isEmpty() ? null : column.name();
                            if (setQuery.length() > 0)
                            {
                                setQuery.append(", ");
                            }
                            setQuery.append("`" + columnName + "`")
                                    .append("=?");
                            break;
                        }
                    }
                }
            }

            query.append(setQuery);

            // For an update, a non-blank extraQueryWhere replaces the id condition entirely, so it
            // alone decides which rows change; an insert gets no WHERE, and its WHERE parameters
            // are ignored.
            if (!insert)
            {
                if (Utils.notBlankString(extraQueryWhere))
                {
                    query.append(" WHERE ")
                            .append(extraQueryWhere);
                }
                else
                {
                    query.append(" WHERE id=?");
                }
            }

            // Generated keys are requested for every statement, but only an insert reads them
            // afterwards.
            try (PreparedStatement ps = con.prepareStatement(query.toString(), PreparedStatement.RETURN_GENERATED_KEYS))
            {
                int index = 1;

                if (extraSetParams != null)
                {
                    for (Object param : extraSetParams)
                    {
                        setStatementParam(ps, index++, param);
                    }
                }

                for (Method method : clazz.getMethods())
                {
                    if (method.getName().equals("getPeriod"))
                    {
                        Period period = (Period) method.invoke(bean);
                        ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
                        ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getDateTo()));
                    }
                    else if (method.getName().startsWith("get") || method.getName().startsWith("is"))
                    {
                        for (Annotation annotation : method.getAnnotations())
                        {
                            if (annotation.annotationType().equals(Column.class))
                            {
                                Class<?> returnClass = method.getReturnType();
                                // Primitive values are bound by their type; String values pass
                                // through Utils.maskNull first, Date values are bound as
                                // timestamps, and Calendar values as dates only.
                                if (returnClass.equals(int.class))
                                {
                                    ps.setInt(index++, (int) method.invoke(bean));
                                    break;
                                }
                                else if (returnClass.equals(long.class))
                                {
                                    ps.setLong(index++, (long) method.invoke(bean));
                                    break;
                                }
                                else if (returnClass.equals(boolean.class))
                                {
                                    ps.setBoolean(index++, (boolean) method.invoke(bean));
                                    break;
                                }
                                else if (returnClass.equals(String.class))
                                {
                                    ps.setString(index++, Utils.maskNull((String) method.invoke(bean)));
                                    break;
                                }
                                else if (returnClass.equals(Date.class))
                                {
                                    ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp((Date) method.invoke(bean)));
                                    break;
                                }
                                else if (returnClass.equals(Calendar.class))
                                {
                                    ps.setDate(index++, TimeUtils.convertCalendarToSqlDate((Calendar) method.invoke(bean)));
                                    break;
                                }
                                else if (returnClass.isEnum())
                                {
                                    Object value = method.invoke(bean);
                                    Object code = null;
                                    try
                                    {
                                        Method getCode = returnClass.getMethod("getCode");
                                        if (value != null)
                                        {
                                            code = getCode.invoke(value);
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        logError(ex);
                                    }
                                    ps.setObject(index++, code);
                                }
                                else
                                {
                                    // Any other return type, including wrappers such as Integer
                                    // and LocalDateTime, goes to setObject unchanged.
                                    ps.setObject(index++, method.invoke(bean));
                                }

                                break;
                            }
                        }
                    }
                }

                // This mirrors the WHERE chosen when the SQL was built: extraWhereParams are bound
                // only with a non-blank extraQueryWhere, and otherwise the id fills the last
                // placeholder.
                if (!insert)
                {
                    if (Utils.notBlankString(extraQueryWhere))
                    {
                        if (extraWhereParams != null)
                        {
                            for (Object param : extraWhereParams)
                            {
                                setStatementParam(ps, index++, param);
                            }
                        }
                    }
                    else
                    {
                        ps.setInt(index++, (int) getIdMethod.invoke(bean));
                    }
                }

//                для id при вставке
                ps.executeUpdate();

                // The key from ServerUtils.lastInsertId is stored in the bean, so the caller sees
                // the new id once the call returns.
                if (insert)
                {
                    Method setIdMethod = clazz.getMethod("setId", int.class);
                    setIdMethod.invoke(bean, ServerUtils.lastInsertId(ps));
                }
            }
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
    }

    /**
     * The parameter shadows the field, so this drops only the table it is given, doing nothing if
     * that table does not exist.
     */
    protected void dropTemporaryTable(final String tableName)
            throws SQLException
    {
        final String query = "DROP TABLE IF EXISTS " + tableName;
        try (Statement st = con.createStatement())
        {
            st.executeUpdate(query);
        }
    }

    /**
     * Counts every row of the given table, without any filter, and stores the count in page; if no
     * row comes back, the count is left unchanged. Both arguments are checked for null before any
     * SQL runs.
     */
    protected void setPageRecordCount(final String tableName, final Page page)
            throws SQLException
    {
        Objects.requireNonNull(page, "page must be not null");
        Objects.requireNonNull(tableName, "tableName must be not null");

        final String query = "SELECT COUNT(*) FROM " + tableName;
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query))
        {
            if (rs.next())
            {
                page.setRecordCount(rs.getInt(1));
            }
        }
    }
}
