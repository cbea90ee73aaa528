/*
 * Produces the session report for logins: a summary followed by the session list under table/data,
 * with the stylesheet taken from module settings or from defaults that subclasses supply.
 * Subclasses must implement both default-XSLT methods and may override getFilter, whose value
 * doAction passes to both the summary and the session query. doAction takes logins, period, unit
 * and paging from the request. The sessions overloads report one login for a period or a calendar
 * month without paging, and every path ends by preparing rootNode for serialization.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.ReportUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * обзор сессий по логинам
 */
public abstract class ActionLoginSessions extends ActionBase
{
    public void doAction()
    	throws Exception
    {
    	String output = getParameter( "output" );
    	// Unit defaults to 1 and is set on ReportUtils before any data is added.
    	int unit = getIntParameter("unit", 1);
    	String xslConfName = "xslt.1";
    	String defaultXslt = getDefaultXslt();

    	// For csv output both the setting key (xslt.1.csv) and the default switch to their csv
    	// variants.
    	if( output != null && output.equals("csv") ) {
            xslConfName += ".csv";
            defaultXslt = getDefaultXsltCsv();
        }

    	String xsl = moduleSetup.get(xslConfName, defaultXslt);
        if( xsl != null )
            rootNode.setAttribute("xslt", xsl);
        List<Integer> ids = Utils.toIntegerList(getParameter("id", ""));
        Period period = getPeriod();
        ReportUtils lu = getReportUtils();
        lu.setUnit(unit);

        Element table = createElement(rootNode, "table");
    	addReportParams(period, lu, ids, table);

        Element data = createElement(table, "data");

        int col;
        Page page = getPage();

        int show_all = getIntParameter("show_all", -1);
        String filter = getFilter();
        // A negative show_all means paged output, and the count returned by addSums becomes the
        // page's record count.
        if (show_all < 0) {
        	col = lu.addSums(data, ids, period, filter);
        	page.setRecordCount(col);
            setPageAttribute(table, page);
        } else {
        	lu.addSums(data, ids, period, filter);
        }

        // Paging is requested only when show_all is negative, matching the branch above.
        lu.addSessions(data, ids, period, (show_all >= 0 ? false : true), page, " * ", filter);

        String reportTitle = moduleSetup.get("reportTitle.1", "Отчет по сессиям");
        table.setAttribute("reportTitle", reportTitle);

		ServerUtils.prepareElementToSerialize( rootNode );
    }

    /**
     * Отчет по сессиям одного логина за период, без постраничного вывода.
     */
    public void sessions(Period period, int lid)  throws  SQLException {
        Page page = new Page();

        String xsl = moduleSetup.get("xslt.1", getDefaultXslt());
        if (xsl != null) {
            rootNode.setAttribute("xslt", xsl);
        }
        ReportUtils lu = getReportUtils();
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // Index 0 and size 0, with the paging flag passed as false below.
        page.setPageIndex(0);
        page.setPageSize(0);

    	addReportParams(period, lu, lid, table);

    	List<Integer> lids = new ArrayList<Integer>();
    	lids.add(lid);
        lu.addSums(data, lids, period, null);
        lu.addSessions(data, lids, period, false, page, " * ", null);

        String reportTitle = moduleSetup.get("reportTitle.1", "Отчет по сессиям");
        table.setAttribute("reportTitle", reportTitle);

		ServerUtils.prepareElementToSerialize( rootNode );
    }

    public void sessions(final Calendar now, final int loginId) throws SQLException {
    	Period period = new Period( now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, now.getActualMaximum(Calendar.DATE) );
    	sessions(period, loginId);
	}

    /**
     * Subclass hook; the sessions method passes null regardless of any override.
     */
    protected String getFilter()
    {
        return null;
    }

    protected abstract String getDefaultXslt();
    protected abstract String getDefaultXsltCsv();
}
