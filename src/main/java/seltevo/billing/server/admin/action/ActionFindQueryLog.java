/*
 * Searches a monthly query log for entries in a date range and writes one row element per entry
 * into a paged table. The month of date1, or the current month when date1 is absent, picks the
 * table to read. Filters by user, contract ids and module actions are optional. Rows with a
 * positive contract id are collected so that a second query can replace the raw id in f4 with the
 * contract title. The SELECT, join and WHERE prefix must be built before buildWhereString, which
 * adds only AND clauses and the two date placeholders bound at indexes 1 and 2.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;

public class ActionFindQueryLog
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int userId = getIntParameter("userId", -1);
        Date date1 = getDateParameter("date1", null);
        Date date2 = getDateParameter("date2", null);

        // Only the month and year of cal1 are used; with no date1 they come from the current time.
        Calendar cal1 = new GregorianCalendar();
        if(date1 != null)
            cal1.setTime(date1);
        int mm = cal1.get(Calendar.MONTH) + 1;
        int yy = cal1.get(Calendar.YEAR);

        String actionList = getParameter("actionList", null);
        String cidList = getParameter("contractList", null);
        Page page = getPage();

        StringBuffer buf = new StringBuffer();
        Map<String, List<Element>> contractElement = new HashMap<String, List<Element>>();
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // The month is padded to two digits, so month 3 of year yy gives query_log_yy03 and month
        // 11 gives query_log_yy11.
        String tableName = "query_log_" + yy + (mm < 10 ? "0" : "") + mm;
        StringBuffer query = new StringBuffer();
        // Result columns are 1 user name, 2 ip, 3 time, 4 query text, 5 contract id and 6 "module
        // + action". SQL_CALC_FOUND_ROWS makes MySQL keep the row count before LIMIT, which is
        // read after the loop for paging.
        query.append("SELECT SQL_CALC_FOUND_ROWS t2.name, t1.ip, t1.dt, t1.query, t1.cid, ");
        query.append("concat( t1.module, ' + ', t1.action ) ");
        query.append("FROM ").append(tableName).append(" AS t1, user AS t2");

        // The action filter needs the join to user_module_action because it filters on t3.id; this
        // branch ends with AND so that the user join clause can follow.
        if(actionList != null && actionList.length() > 0)
        {
            query.append(", user_module_action AS t3 ");
            query.append("WHERE t1.action=t3.action AND t1.module=t3.module AND");
        }
        else
            query.append(" WHERE");

        query.append(" t1.user=t2.id");

        buildWhereString(userId, actionList, cidList, query);

        query.append(" ORDER BY t1.dt" + page.sqlLimit());

        PreparedStatement ps = con.prepareStatement(query.toString());
        // Parameter 1 is the inclusive start day. Parameter 2 is the end day, and the query adds
        // one day to it so that the whole of date2 is included.
        ps.setDate(1, TimeUtils.convertDateToSqlDate(date1));
        ps.setDate(2, TimeUtils.convertDateToSqlDate(date2));

        ResultSet rs = ps.executeQuery();
        while(rs.next()) {
            String cid = rs.getString(5);
            String queryStr = rs.getString(4);

            // A multi-line query is flattened with "; ", so "a\nb" becomes "a; b". StringTokenizer
            // skips empty tokens, so "a\n\nb" also gives "a; b".
            StringBuffer oneLineQuery = new StringBuffer();
            if(queryStr != null) {
                StringTokenizer st = new StringTokenizer(queryStr, "\n");
                while(st.hasMoreTokens()) {
                    oneLineQuery.append(st.nextToken());
                    if(st.hasMoreTokens())
                        oneLineQuery.append("; ");
                }
            }

            Element element = createElement(data, "row");

            element.setAttribute("f0", oneLineQuery.toString());
            element.setAttribute("f1", rs.getString(3));             //time
            element.setAttribute("f2", rs.getString(1));             //user_title
            element.setAttribute("f3", rs.getString(2));             //ip
            // f4 holds the raw contract id until the title lookup below overwrites it.
            element.setAttribute("f4", cid);                         //contract_title
            element.setAttribute("f5", rs.getString(6));             //action_title

            // getInt returns 0 for a NULL cid, so rows without a positive contract are left out of
            // the title lookup. The same cid may be appended to buf more than once, and the map
            // keeps every row element for that cid.
            if(rs.getInt(5) > 0)
            {
                if(buf.length() > 0) buf.append(", ");
                buf.append(cid);

                List<Element> list = contractElement.get(cid);
                if(list == null)
                {
                    list = new ArrayList<Element>();
                    contractElement.put(cid, list);
                }
                list.add(element);
            }
        }
        rs.close();
        ps.close();

        // The total is read right after the main query and before the contract query runs, so that
        // it still refers to the log search.
        page.setRecordCount(ServerUtils.foundRows(con));
        setPageAttribute(table, page);

        table.setAttribute("allRecord", Integer.toString(page.getRecordCount()));

        // Both queries return the id as a string, so the map keys built from column 5 match the
        // ids returned by the contract query.
        if(buf.length() > 0)
        {
            query = new StringBuffer();
            query.append("SELECT id, title FROM contract WHERE id IN ( ");
            query.append(buf.toString()).append(" )");

            ps= con.prepareStatement(query.toString());
            rs = ps.executeQuery();

            while(rs.next())
            {
                String contractTitle = rs.getString(2);
                List<Element> list = contractElement.get(rs.getString(1));
                for(Element element:list)
                    element.setAttribute("f4", contractTitle);
            }
            rs.close();
            ps.close();
        }
    }

    /**
     * Adds only AND clauses after the user join. A user_id of -1 means no user filter. The
     * contract and action lists pass through idList first. The last clause always holds the only
     * two placeholders, so they stay at indexes 1 and 2.
     */
    private void buildWhereString(int user_id, String actions, String cids, StringBuffer query)
    {
        if(user_id > -1)
            query.append(" AND t1.user=").append(user_id);
        if(cids != null && cids.length() > 0)
            query.append(" AND t1.cid IN ( ").append(idList(cids)).append(" )");

        if(actions != null && actions.length() > 0)
            query.append(" AND t3.id IN ( ").append(idList(actions)).append(" )");

        // The range is half-open: from the start of date1 up to, but not including, the day after
        // date2.
        query.append(" AND t1.dt>=? AND t1.dt<DATE_ADD( ?, INTERVAL 1 DAY )");
    }

    // keeps only the numeric ids of a comma-separated list, so it can be put into SQL
    private static String idList(String list)
    {
        StringBuilder result = new StringBuilder();
        for(String token : list.split(","))
        {
            token = token.trim();
            // Tokens are trimmed and kept only when they are optionally signed integers, so " 5,
            // x, -3,7" becomes "5, -3, 7".
            if(!token.matches("-?\\d+"))
                continue;
            if(result.length() > 0) result.append(", ");
            result.append(token);
        }
        return result.toString();
    }
}
