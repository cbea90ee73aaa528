/*
 * Builds the report of usage per login for a contract over a period. The unit and stylesheet come
 * from parameters and module settings, then ReportUtils adds the login entries under table/data.
 * doAction uses the action's period and contract id, while amounts can also be called directly.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.ReportUtils;

import java.sql.SQLException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.common.model.Period;

/**
 * отчет по наработке на логины за период
 */
public class ActionLoginsAmount extends ActionBase
{
	@Override
	public void doAction() throws Exception {
		this.amounts(getPeriod(), cid);
	}
	 

	public void amounts(final Period period, final int cid) throws SQLException, DOMException {
		ReportUtils lu = getReportUtils();

		String output = getParameter("output");
		int unit = getIntParameter("unit", 1);

		lu.setUnit(unit);

		String xslConfName = "xslt.2";
		if( output != null && output.equals("csv") ) {
		    xslConfName += ".csv";
		}
		String xsl = moduleSetup.get(xslConfName, null);
		if( xsl != null )
		    rootNode.setAttribute("xslt", xsl);

		Element table = createElement(rootNode, "table");
        // Passes 0 in the login id place; no single login is selected.
        addReportParams(period, lu, 0, table);

		Element data = createElement(table, "data");

		lu.addLoginsAmounts(period, cid, data, module, getFilter());

		String reportTitle = moduleSetup.get("reportTitle.2", "Отчет по наработке на логины");
		table.setAttribute("reportTitle", reportTitle);
	}

	/**
	 * Subclasses may override this to pass a filter to addLoginsAmounts; here it is null.
	 */
	protected String getFilter()
	{
	    return null;
	}
}
