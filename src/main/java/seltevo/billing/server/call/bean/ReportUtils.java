/*
 * Builds and runs reports over a module's monthly session tables, whose names combine the module
 * id with the year and month. A static factory picks a module-specific subclass by reflection, and
 * every query then goes through one of the two selectSomethingFromSessions overloads, which
 * assemble SQL text from caller fragments and bind the day-of-month bounds. The summing methods
 * and the paged addSessions run those statements, while module subclasses supply row rendering and
 * the abstract amount and sum methods. The connection, module id and preferences are fixed at
 * construction, and setUnit is called before summing when traffic should be scaled.
 */
package seltevo.billing.server.call.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public abstract class ReportUtils
{
    /**
     * Shared JDBC connection; every statement here is created on it, and this class never closes
     * it.
     */
    protected Connection con;
    protected int mid;
    /**
     * Module preferences; the list summing method reads report.round.before.sum from it.
     */
    protected Preferences moduleSetup;
    /**
     * Assigned nowhere in this class, so getLoginManager returns null unless a subclass sets it.
     */
    protected LoginManager loginManager;
    
    /**
     * Loads the class named ReportUtils in the given module's server.bean package and calls the
     * first entry of its public constructors with the connection, module id and setup, so that
     * constructor must accept those three arguments. A missing class, a wrong signature or a
     * failing constructor is printed and yields null, so callers must check the result.
     */
    public static ReportUtils getReportUtils(String module, Connection con, int mid, ModuleSetup moduleSetup)
    {
        ReportUtils result = null;
        
        Class<?> clazz = null;
        
        try
        {
            clazz = Class.forName("ru.seltevo.bgbilling.modules." + module + ".server.bean.ReportUtils");
            if (clazz != null)
                result = (ReportUtils) clazz.getConstructors()[0].newInstance(con, mid, moduleSetup);
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Divisor applied to octet counts in the list summing method; 1 leaves traffic unscaled.
     */
    protected int unit;
    /**
     * Decimal places kept after dividing by unit: 0 for the default unit, 2 once setUnit receives
     * any other value.
     */
    protected int unit_scale;
    
    public void setUnit(int unit)
    {
        this.unit = unit;
        // Only a unit other than 1 changes the scale; unit_scale is not reset here.
        if (unit != 1)
            this.unit_scale = 2;
    }
    
    /**
     * Starts with unit 1 and scale 0, so sums show raw octets until setUnit is called.
     */
    public ReportUtils(Connection con, int mid, Preferences moduleSetup)
    {
        unit = 1;
        unit_scale = 0;
        this.con = con;
        this.mid = mid;
        this.moduleSetup = moduleSetup;
    }
    
    public LoginManager getLoginManager()
    {
        return loginManager;
    }
    
    /**
     * Builds but does not execute a statement over the month table chosen by the period's start
     * date, limited to one login and to sessions whose start day lies between the start and end
     * day of month. Only the day numbers of the two dates are compared, so the period is expected
     * to lie within one month. The filter, group, order and limits fragments are appended
     * verbatim, so each must begin with a space and its own keyword, such as " AND ..." or " ORDER
     * BY ...". Returns null when whatSelect is null, the table is missing or preparing fails;
     * otherwise the caller must close the statement.
     */
    public PreparedStatement selectSomethingFromSessions(int lid, Period period, String whatSelect, String filter, String group, String order, String limits)
    {
        PreparedStatement ps = null;
        // Calendar.MONTH is zero-based, hence the +1 to get the 1 to 12 month used in the table
        // name.
        String tableName = getSessionTableName((period.getDateFromCalendar()).get(Calendar.YEAR), (period.getDateFromCalendar()).get(Calendar.MONTH) + 1);
        
        if (whatSelect != null)
        {
            try
            {
                // Returning null for a month without a table lets callers treat it as having no
                // sessions instead of failing on a missing table.
                if (ServerUtils.tableExists(con, tableName))
                {
                    StringBuilder query = new StringBuilder();
                    query.append("SELECT ").append(whatSelect);
                    query.append(" FROM ").append(tableName);
                    query.append(" WHERE lid=? AND DAYOFMONTH( session_start )>=? ");
                    query.append(" AND DAYOFMONTH( session_start )<=? ");
                    
                    if (filter != null) query.append(filter);
                    if (group != null) query.append(group);
                    if (order != null) query.append(order);
                    if (limits != null) query.append(limits);
                    
                    ps = con.prepareStatement(query.toString());
                    // Binding order matches the placeholders: login id, then first day, then last
                    // day; a period from day 5 to day 20 selects sessions started on days 5
                    // through 20 inclusive.
                    ps.setInt(1, lid);
                    ps.setInt(2, period.getDateFromCalendar().get(Calendar.DAY_OF_MONTH));
                    ps.setInt(3, period.getDateToCalendar().get(Calendar.DAY_OF_MONTH));
                }
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
            }
        }
        
        return ps;
    }
    
    
    /**
     * Executes the statement from the single-login overload and returns its result set, or null
     * when no statement was built or execution fails; the statement is not closed here and stays
     * open behind the returned result.
     */
    @Deprecated
    public ResultSet selectSomthFromSessions(int lid, Period period, String whatSelect, String filter, String group, String order, String limits)
    {
        PreparedStatement ps = selectSomethingFromSessions(lid, period, whatSelect, filter, group, order, limits);
        
        ResultSet rs = null;
        if (ps != null)
        {
            try
            {
                rs = ps.executeQuery();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        
        return rs;
    }
    
    /**
     * Same query for several logins: the ids are written into an IN list in the SQL text rather
     * than bound, so the day bounds become parameters 1 and 2. An empty list returns null without
     * touching the database, avoiding an empty IN list.
     */
    public PreparedStatement selectSomethingFromSessions(List<Integer> lids, Period period, String whatSelect, String filter, String group, String order, String limits)
    {
        PreparedStatement ps = null;
        String tableName = getSessionTableName((period.getDateFromCalendar()).get(Calendar.YEAR), (period.getDateFromCalendar()).get(Calendar.MONTH) + 1);
        
        if (whatSelect != null && lids.size() > 0)
        {
            try
            {
                if (ServerUtils.tableExists(con, tableName))
                {
                    StringBuilder query = new StringBuilder();
                    query.append("SELECT ").append(whatSelect);
                    query.append(" FROM ").append(tableName);
                    query.append(" WHERE lid IN (").append(Utils.toString(lids)).append(")");
                    query.append(" AND DAYOFMONTH( session_start )>=? ");
                    query.append(" AND DAYOFMONTH( session_start )<=? ");
                    
                    if (filter != null) query.append(filter);
                    if (group != null) query.append(group);
                    if (order != null) query.append(order);
                    if (limits != null) query.append(limits);
                    
                    ps = con.prepareStatement(query.toString());
                    ps.setInt(1, period.getDateFromCalendar().get(Calendar.DAY_OF_MONTH));
                    ps.setInt(2, period.getDateToCalendar().get(Calendar.DAY_OF_MONTH));
                }
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
            }
        }
        
        return ps;
    }
    
    
    /**
     * Runs the statement from the list overload and returns its result set; as with the
     * single-login wrapper, null means nothing was built or execution failed, and the statement is
     * left open.
     */
    @Deprecated
    public ResultSet selectSomthFromSessions(List<Integer> lids, Period period, String whatSelect, String filter, String group, String order, String limits)
    {
        PreparedStatement ps = selectSomethingFromSessions(lids, period, whatSelect, filter, group, order, limits);
        
        ResultSet rs = null;
        if (ps != null)
        {
            try
            {
                rs = ps.executeQuery();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        
        return rs;
    }
    
    
    /**
     * Builds log_session_<mid>_<year><month>, zero-padding months below 10 so the month is always
     * two digits; mid 3 and month 7 of year Y give log_session_3_Y07.
     */
    protected String getSessionTableName(int year, int month)
    {
        StringBuffer sb = new StringBuffer("log_session_");
        sb.append(mid + "_");
        sb.append(year);
        if (month < 10) sb.append("0");
        sb.append(month);
        
        return sb.toString();
    }
    
    
    /**
     * Returns count, cost sum, time sum, input and output octet sums for one login from a single
     * aggregate query; the list is pre-filled with zeros so a missing month table still yields
     * usable totals.
     */
    public List<Object> getSessionsColSumTimeTinTout(int lid, Period period, String filter) throws SQLException
    {
        List<Object> result = new ArrayList<Object>();
        result.add(0);
        result.add(0.0f);
        result.add(0);
        result.add(0L);
        result.add(0L);
        
        String whatSelect = " COUNT(id), SUM(session_cost), SUM(session_time), SUM(input_octets), SUM(output_octets)";
        
        // No group, order or limit: the aggregate gives exactly one row whenever the table exists,
        // with the SUMs NULL when no session matches.
        PreparedStatement ps = selectSomethingFromSessions(lid, period, whatSelect, filter, null, null, null);
        
        if (ps != null)
        {
            ResultSet rs = ps.executeQuery();
            // JDBC getters read a NULL SUM as 0, so a login with no sessions gets zero totals and
            // a count of 0.
            if (rs.next())
            {
                result.set(0, rs.getInt(1));
                result.set(1, rs.getFloat(2));
                result.add(2, rs.getInt(3));
                result.add(3, rs.getLong(4));
                result.add(4, rs.getLong(5));
            }
            // Both are closed here because the statement is built and consumed within this method.
            rs.close();
            ps.close();
        }
        
        return result;
    }
    
    /**
     * Same totals for several logins, but rows are read one by one and summed in Java so that
     * octets can be scaled by unit as BigDecimal values; the last two defaults are therefore
     * BigDecimal zeros.
     */
    public List<Object> getSessionsColSumTimeTinTout(List<Integer> lids, Period period, String filter) throws SQLException
    {
        List<Object> result = new ArrayList<Object>();
        result.add(0);
        result.add(0.0f);
        result.add(0);
        result.add(new BigDecimal(0));
        result.add(new BigDecimal(0));
        
        String whatSelect = null;
        
        // Defaults to true: each session's octets are divided and rounded in SQL before summing;
        // when false the raw octets are summed and divided once at the end. With unit 1024 and
        // scale 2, two sessions of 1000 octets give 0.98 + 0.98 = 1.96 when rounding first, but
        // 2000 / 1024 = 1.953125, rounded to 1.95, when rounding after.
        boolean roundBeforeSumm = moduleSetup.getBoolean("report.round.before.sum", true);
        
        if (roundBeforeSumm)
            whatSelect = " id, session_cost, session_time, ROUND(input_octets/"+unit+","+unit_scale+"), ROUND(output_octets/"+unit+","+unit_scale+")";
        else
            whatSelect = " id, session_cost, session_time, input_octets, output_octets";
        
        PreparedStatement ps = selectSomethingFromSessions(lids, period, whatSelect, filter, null, null, null);
        
        if (ps != null)
        {
            ResultSet rs = ps.executeQuery();
            
            int countId = 0;            // id
            float costSum = 0.0f;       // session_cost
            int timeSum = 0;            // session_time
            BigDecimal input = BigDecimal.ZERO; // input_octets
            BigDecimal output = BigDecimal.ZERO; // output_octets
            
            while (rs.next())
            {
                // Each fetched row is one session, so counting rows stands in for COUNT(id); the
                // id value itself is not read.
                countId += 1;
                
                costSum += rs.getFloat(2);
                timeSum += rs.getInt(3);
                // A NULL octet value adds zero instead of making BigDecimal.add throw.
                BigDecimal amount = rs.getBigDecimal(4);
                input = input.add(amount != null ? amount : BigDecimal.ZERO);
                amount = rs.getBigDecimal(5);
                output = output.add(amount != null ? amount : BigDecimal.ZERO);
            }
            rs.close();
            ps.close();
            
            result.set(0, countId);
            result.set(1, costSum);
            result.add(2, timeSum);

            // Only the raw-sum branch still needs scaling; the rounded branch already divided in
            // SQL, and dividing again would shrink totals by another factor of unit.
            if( !roundBeforeSumm )
            {
                // HALF_UP turns 0.125 into 0.13 at scale 2; with unit 1 and scale 0 the division
                // leaves whole octet counts unchanged.
                final BigDecimal divisor = new BigDecimal(unit);
                input = input.divide(divisor, unit_scale, RoundingMode.HALF_UP);
                output = output.divide(divisor, unit_scale, RoundingMode.HALF_UP);
            }
            
            result.add(3, input);
            result.add(4, output);
        }
        
        return result;
    }
    
    
    /**
     * Writes sessions of the given logins into the sessions element, using columns as the select
     * list and ordering by session_start. Does nothing for an empty login list or a missing month
     * table.
     */
    public void addSessions(Element sessions, List<Integer> lids, Period period, boolean break_on_pages, Page page, String columns, String filter)
    {
        String whatSelect = columns;
        String group = null;
        String order = " ORDER BY session_start ";
        
        if (lids.size() > 0)
        {
            StringBuilder limit = new StringBuilder();
            
            // Without paging the limit stays an empty string, which appends nothing to the query.
            if (break_on_pages)
                limit.append(page.sqlLimit());
            
            PreparedStatement ps = selectSomethingFromSessions(lids, period, whatSelect, filter, group, order, limit.toString());
            
            if (ps != null)
            {
                try
                {
                    ResultSet rs = ps.executeQuery();
                    // Rendering is delegated to the ResultSet overload, which does nothing here,
                    // so rows appear only when a subclass overrides it.
                    addSessions(rs, sessions);
                    // Closing the statement also closes the result set it produced, as JDBC
                    // defines.
                    ps.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Each module supplies this and the Map overload below, which fills a map instead of an XML
     * element; both receive one login id, the caller's filter fragment and sqlFrom.
     */
    public abstract void addLoginsAmounts(Period period, int lid, Element loginsAmounts, String filter, String sqlFrom) throws SQLException;

    /**
     * Implemented by each module to add totals for the listed logins to the sums element.
     */
    public abstract int addSums(Element sums, List<Integer> lids, Period period, String filter) throws SQLException;
    
    /**
     * Empty default hook; module subclasses override it to render the result rows into sessions.
     */
    public void addSessions(ResultSet rs, Element sessions) { };
    
    public abstract void addLoginsAmounts(Period period, int lid, Map<String, Object> loginsAmounts, String filter, String sqlFrom) throws SQLException;
}
