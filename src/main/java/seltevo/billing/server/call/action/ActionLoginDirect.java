/*
 * Builds a per-destination call report for one or more logins over a period. Sessions are grouped
 * by dest_code with summed time, rounded time, cost and call count, and each group becomes a row
 * under table/data. Unless show_all is given, the report is paged, and a separate unpaged query
 * counts calls with non-zero cost per destination to derive asr; acd is the average rounded time
 * per call, and both carry a color chosen from ranges in module settings. Parameters come from the
 * request or, when there is none, from the map given to setParameterMap, which lets the direct
 * overloads run without a request.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.call.bean.VoiceUtils;

import java.awt.Color;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class ActionLoginDirect extends ActionBase{

    /**
     * One color band: a value v matches when from <= v <= until, with both ends inclusive.
     */
    private class Range {

        private int from;
        private int until;
        private int color;

        public Range(int from, int until, int color) {
            this.from = from;
            this.until = until;
            this.color = color;
        }
    }

    /**
     * Each semicolon-separated part must split on ':' into exactly two pieces or it is skipped.
     * The range side is either "a-b" or a single number n, giving from = until = n; numbers that
     * fail to parse become 0.
     */
    private List<Range> loadColorRanges(String name, String def) {
        List<Range> result = new ArrayList<Range>();

        // 1-10:FF0000;11-50:#FFFF00;51-100:00FF00

        String asr = moduleSetup.get(name, def);
        String[] ranges = asr.split("\\s*;\\s*");
        for (String _range : ranges) {
            String[] range = _range.split("\\s*:\\s*");
            if (range.length == 2) {
                String[] r = range[0].split("\\s*-\\s*");
                // Splitting on '#' makes a leading '#' optional: "#FFFF00" gives ["", "FFFF00"]
                // and "FFFF00" gives ["FFFF00"]; any other piece count skips the part.
                String[] color = range[1].split("#");
                int col;
                if (color.length != 1 && color.length != 2) {
                    continue;
                }
                try {
                    // The last piece is read as hexadecimal, so "FFFF00" gives 16776960. A bad hex
                    // string falls back to white, whose getRGB value is -1 because its alpha byte
                    // is set, unlike parsed values.
                    col = Integer.parseInt(color[color.length-1], 16);
                } catch (Exception ex) {
                    col = Color.WHITE.getRGB();
                }

                if (r.length == 2) {
                    result.add(new Range(Utils.parseInt(r[0], 0),
                            Utils.parseInt(r[1], 0), col));
                } else if (r.length == 1) {
                    result.add(new Range(Utils.parseInt(r[0], 0),
                            Utils.parseInt(r[0], 0), col));
                }
            }


        }
        return result;
    }

    /**
     * Returns the color of the first range containing value, so earlier parts of the setting win
     * where ranges overlap. With no match, or the empty list produced by an empty setting, the
     * result is white.
     */
    private int getColor(List<Range> list, int value) {
        for (Range r : list) {
            if (r.from <= value && r.until >= value) {
                return r.color;
            }
        }
        return Color.WHITE.getRGB();
    }

    /**
     * Used in place of the request when request is null.
     */
    private HashMap<String, String> parameterMap;
    
	@Override
	public void doAction() throws Exception {
		this.direct(getPeriod(), Utils.toIntegerList(getParameter("id")));
	}
	
    public void direct(final Period period, final int lid) throws SQLException, DOMException, BGException {
    	direct(period, Collections.singletonList( lid ));
    }

	public void direct(final Calendar now, final int loginId) throws DOMException, SQLException, BGException {
    	// Covers the calendar's whole month from day 1 to its actual last day, e.g. 29 for
    	// February of a leap year.
    	Period period = new Period( now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, now.getActualMaximum(Calendar.DATE) );
    	direct(period, Collections.singletonList( loginId ));
    }

	public void direct(final Period period, final List<Integer> lids) throws SQLException, DOMException, BGException {
        String output = getParameter("output");

        String xslSetupName = "xslt.3";

        // With output=csv the setting key becomes xslt.3.csv; when the key has no value, no xslt
        // attribute is set.
        if (output != null) {
            if (output.equals("csv")) {
                xslSetupName += ".csv";
            }
        }

        String xsl = moduleSetup.get(xslSetupName, null);
        if (xsl != null) {
            rootNode.setAttribute("xslt", xsl);
        }
        Element table = createElement(rootNode, "table");

        Element data = createElement(table, "data");

        String whatSelect = " SQL_CALC_FOUND_ROWS dest_code, SUM(session_time) AS time , SUM(round_session_time) as roundTime, SUM(session_cost) AS sum, COUNT(id) AS count ";
        String group = " GROUP BY dest_code";
        String order = getParameter("order", "");

        String orderStr = null;
        // order=name is never put into SQL; those rows are sorted by destination title after
        // reading, so with paging that sort covers only the current page.
        if (!Utils.isEmptyString(order)) {
            // only column names with an optional direction are put into the query
            if (!order.equals("name")
                    && order.matches("[\\w.]+(\\s+(?i:asc|desc))?(\\s*,\\s*[\\w.]+(\\s+(?i:asc|desc))?)*")) {
                orderStr = " ORDER BY " + order;
            }
        }

        VoiceUtils vu = getVoiceUtils();

        ReportUtils lu = getReportUtils();
		Page page = getPage();

        // Any show_all value of 0 or more turns paging off: no LIMIT, no page attributes and no
        // non-free counts.
        boolean showAll = (getIntParameter("show_all", -1) >= 0 ? true : false);

        // With show_all the map stays empty, so every row's asr is computed from a non-free count
        // of 0.
        Map<Integer, Integer> noFreeCountMap = 
        		(!showAll ?
        			getNoFreeCountMap(period, lids, " GROUP BY dest_code", lu, page) :
        			new HashMap<Integer, Integer>());
		String filter = getVoice_VoipFilter();
		PreparedStatement ps = lu.selectSomethingFromSessions(lids, period, " SQL_CALC_FOUND_ROWS dest_code, SUM(session_time) AS time , SUM(round_session_time) as roundTime, SUM(session_cost) AS sum, COUNT(id) AS count ", filter, " GROUP BY dest_code", orderStr, (showAll ? null : getPage().sqlLimit()));

        if (ps != null) {
            ResultSet rs = ps.executeQuery();

            if( !showAll )
            {
	            // The non-free count query ran before the paged select, so the found-rows total
	            // read here belongs to that select and ignores its LIMIT.
	            int col = ServerUtils.foundRows(con);
	            page.setRecordCount(col);
	            setPageAttribute(table, page);
            }
            
            BigDecimal _money = BigDecimal.ZERO;

            List<Range> asrRanges = loadColorRanges("color.asr", "");
            List<Range> acdRanges = loadColorRanges("color.acd", "");
            
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

            if (rs != null) {
                while (rs.next()) {
                    Map<String, String> item = new HashMap<String, String>();

                    int time = rs.getInt("time");
                    int round_time = rs.getInt("roundTime");
                    BigDecimal money = rs.getBigDecimal("sum");
                    _money = _money.add(money);
                    int count = rs.getInt("count");
                    int destId = rs.getInt(1);
                    
                        item.put("dest", vu.getDestTitle(destId));
                        item.put("count", String.valueOf(count));
                        item.put("time", Utils.formatSessionTime(time));
                        item.put("round_time", Utils.formatSessionTime(round_time));
                        item.put("cost", money.toPlainString());
                        item.put("dest_code", String.valueOf(destId));

                        // Destinations without costed calls are absent from the map and count as
                        // 0.
                        int noFreeCount = (noFreeCountMap.get(destId) != null ? noFreeCountMap.get(destId) : 0);

                        // Percentage of calls that had a cost, e.g. 30 of 40 gives round(0.75 *
                        // 100) = 75, stored as "<color>;75%"; asr is only put when count is
                        // non-zero.
                        int asr = Math.round((float) noFreeCount / count * 100);
                        if (count != 0) {
                            item.put("asr", getColor(asrRanges, asr) + ";" + String.valueOf(asr) + "%");
                        }

                        // Average rounded time per call, e.g. 600 over 40 calls gives 15, then
                        // formatted and prefixed by its color.
                        int acd = Math.round((float) round_time / count);
                        item.put("acd", getColor(acdRanges, acd) + ";" + Utils.formatSessionTime(acd));

                    rows.add(item);
                }
            }
            rs.close();
            ps.close();

            // The rows were kept as maps rather than written straight away so that they can be
            // sorted here before elements are created.
            if (order.equals("name")) {
                Collections.sort(rows, new ItemSort());
            }

            for (Map<String, String> item : rows) {
                Element row = createElement(data, "row");
                row.setAttribute("dest", item.get("dest"));
                row.setAttribute("count", item.get("count"));
                row.setAttribute("time", item.get("time"));
                row.setAttribute("round_time", item.get("round_time"));
                row.setAttribute("cost", item.get("cost"));
                row.setAttribute("dest_code", item.get("dest_code"));
                row.setAttribute("asr", item.get("asr"));
                row.setAttribute("acd", item.get("acd"));
            }

            lu.addSums(data, lids, period, filter);

   			addReportParams(period, lu, lids, table);

            String reportTitle = moduleSetup.get("reportTitle.3", "Отчет по направлениям VoiceIP");
            table.setAttribute("reportTitle", reportTitle);
        }
    }

    /**
     * Counts calls with session_cost other than zero per dest_code, using the filter variant
     * called with false. No limit or order is passed.
     */
    private Map<Integer, Integer> getNoFreeCountMap(final Period period, final List<Integer> lids, final String group, ReportUtils lu, Page page) throws SQLException {
        
    	Map<Integer, Integer> noFreeCountMap = new HashMap<Integer, Integer>();
        // No page limit is applied, so the counts cover every destination that may appear on the
        // current page.
        PreparedStatement ps2 = lu.selectSomethingFromSessions(lids, period, "dest_code, COUNT(id) as count", getVoice_VoipFilter(false) + " AND session_cost!=0 ", group, null, null);
        ResultSet rs2 = ps2.executeQuery();
        while (rs2.next()) {
            int destId = rs2.getInt("dest_code");
            int count = rs2.getInt("count");
            noFreeCountMap.put(destId, count);
        }
        ps2.close();
        return noFreeCountMap;
    }

    /**
     * Orders rows by destination title with String.compareTo, which is case-sensitive.
     */
    private class ItemSort implements Comparator<Map<String, String>>
    {
        public int compare(Map<String, String> o1, Map<String, String> o2) {
            return o1.get("dest").compareTo(o2.get("dest"));
        }
    }

    /**
     * Устанавливает параметры вместо HttpServletRequest.
     */
    public void setParameterMap(HashMap<String, String> parameterMap) {
        this.parameterMap = parameterMap;
    }

    /**
     * The map is consulted only without a request; a missing map or key yields defaultValue.
     */
    @Override
    protected String getParameter(String name, String defaultValue) {
        if( request != null )
            return super.getParameter(name, defaultValue);
        String value = defaultValue;
        if( parameterMap != null )
            value = parameterMap.getOrDefault(name, defaultValue);
        return value;
    }

    @Override
    protected int getIntParameter(String name, int defaultValue) {
        if( request != null )
            return super.getIntParameter(name, defaultValue);
        int value = defaultValue;
        // A non-numeric mapped value makes Integer.parseInt throw NumberFormatException.
        if( parameterMap != null && parameterMap.get(name) != null )
            value = Integer.parseInt(parameterMap.get(name));
        return value;
    }
}
