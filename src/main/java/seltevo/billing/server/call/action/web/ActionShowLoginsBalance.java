/*
 * Reports spending per login over a chosen period and unit. doAction reads the period, the unit
 * and the module, and takes the client id from the session rather than from the request.
 * ReportUtils.addLoginsAmounts then fills either an XML element or dataMap through the setData
 * callbacks.
 */
package seltevo.billing.server.call.action.web;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.ReportUtils;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Period;

/**
 * 
 * Расходы по логинам
 */

public class ActionShowLoginsBalance extends ActionBase {
	
	private Period period = null;
	private ReportUtils lu = null;
	/**
	 * Client id read from the session attribute "clientid"; it stays null if that attribute is
	 * missing.
	 */
	private Integer clid = -1;
	private String module = null;
	private int unit = -1;
	
	@Override
    public void doAction() throws Exception {
		
		period = getPeriodByYearsAndDays();
		lu = getReportUtils();
		
		// Unit defaults to 1; it is echoed into the XML and set on ReportUtils before any amounts
		// are computed.
		unit = getIntParameter("unit", 1);
		Element unitEl = createElement(rootNode, "unit");
		unitEl.setAttribute("unit", String.valueOf(unit));
		lu.setUnit(unit);
		
		HttpSession ses = request.getSession(true);
		clid = (Integer)ses.getAttribute("clientid");
		module = getParameter("module");
		setData();
	}
	
	@Override
	protected void setDataForXslt() {
		Element amounts = createElement(rootNode, "amounts");
		try {
			// A failure is only printed, leaving the amounts element without report data.
			lu.addLoginsAmounts(period, clid, amounts, module, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
    protected void setDataToRequest() {		
		Calendar nowDate = new GregorianCalendar();
		int year = nowDate.get(Calendar.YEAR);		
		List<Integer> yearList = new ArrayList<Integer>();
		// Same year list as in the other reports: from the period's start year down to the current
		// year minus 3.
		for(int i = period.getDateFromCalendar().get(Calendar.YEAR); i>(year-4); i--){			 
			yearList.add(i);
		}
		try {
			lu.addLoginsAmounts(period, clid, dataMap, module, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		dataMap.put("unit", unit);
		dataMap.put("yearList", yearList);
		dataMap.put("per", period);
		dataMap.put("module", module);
		dataMap.put("mid", mid);		
	}
}
