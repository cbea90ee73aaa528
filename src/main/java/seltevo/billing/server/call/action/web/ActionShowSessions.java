/*
 * Shows one login's session detail for a period, either on screen or as a downloaded file. Both
 * modes check that the login belongs to the current contract, list the contract's logins and add
 * sums and sessions through ReportUtils. The screen mode sets paging on a sessions element. The
 * file mode builds a table element with report parameters and streams an XSLT transform of the
 * whole document as HTML or CSV. getFilter supplies the SQL filter; getVoice_VoipFilter builds a
 * filter by session type and cost.
 */
package seltevo.billing.server.call.action.web;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.util.FileDownload;

/**
 * 
 * Детализация сессий
 */

public class ActionShowSessions extends ActionBase {

	@Override
    public void doAction() throws Exception {
		String file = getParameter("file", "0");
		Period period = getPeriodByYearsAndDays();
		ReportUtils lu = getReportUtils();
		Page page = getPage();
		
		int unit = getIntParameter("unit", 1);
		createElement(rootNode, "unit").setAttribute("unit", String.valueOf(unit));
		lu.setUnit(unit);
		
		// A missing login parameter gives -1; a login of another contract is dropped, so no sums
		// or sessions are added and the record count stays 0.
		Login login = LoginManager.getLoginManager(module, con, mid).getLoginById(getIntParameter("login", -1));
		
		if( login != null && login.getContractId() != cid ) {
			login = null;
		}
			
		if(file.equals("0")) { // если нужно выводить на экран
			Element sessions = createElement(rootNode, "sessions");
			Element logins = createElement(rootNode, "logins");
			getLoginManager().loginsList(logins, cid);
			String filter = getFilter( sessions );
			int col = 0;
			if( login != null ) { // если логин указан  
				List<Integer> lids = Collections.singletonList(login.getId());
				logins.setAttribute("id", String.valueOf(login.getId())); // выбираем логин
				// The count returned by addSums becomes the page's record count for paging.
				col = lu.addSums(sessions, lids, period, filter);
				// true here and false in file mode is the only difference between the two
				// addSessions calls.
				lu.addSessions(sessions, lids, period , true, page, " * ", filter);
			}
			page.setRecordCount(col); 
			setPageAttribute(sessions, page);
		} else { // если нужно выводить в файл
			Element table = createElement(rootNode, "table");
	    	Element data = createElement(table, "data");
	    	Element logins = createElement(rootNode, "logins");
	    	getLoginManager().loginsList(logins, cid);
	    	String filter = getFilter( data );
	    	int col = 0;
	    	List<Integer> lids = new ArrayList<>(); 
	    	if( login != null ) { // если логин указан 
	    		lids.add(login.getId());
	    		logins.setAttribute("id", String.valueOf(login.getId())); // выбираем логин
	    		col = lu.addSums(data, lids, period, filter);
		    	lu.addSessions(data, lids, period, false, page, " * ", filter);
		    	page.setRecordCount(col);
		    	setPageAttribute(table, page);
	    	}	    	
	    	// Called even without a login, with an empty id list.
	    	addReportParams(period, lu, lids, table);
	    	
	    	ContractUtils cu = new ContractUtils(con);
	    	Calendar date = period.getDateFromCalendar();
	    	// The month is zero-based in Calendar, hence the +1: a period starting in the first
	    	// month gives "<contract title>_sessions_<year>_1" before transliteration.
	    	String fileName = FileDownload.transliterationFileName( cu.getContractTitle( cid, false ) + "_sessions_" + date.get( Calendar.YEAR ) + "_" + (date.get( Calendar.MONTH ) + 1) ) ;
			
	    	request.setAttribute("contentType", "binary");
	    	String xsl;
	    	String ext;
	    	String contentType;
	    	String output = getParameter( "output", "" );
	    	// Only output=csv picks the CSV template, from setup key xslt.1.csv; any other value
	    	// gives HTML from xslt.1, each falling back to a module-prefixed file name.
	    	if( output != null && output.equals( "csv" ) ) {
		    	xsl = moduleSetup.get("xslt.1.csv", module + "_login_sessions_csv.xsl");
		    	ext = ".csv";
		    	contentType = "application/csv";
	    	}
	    	else {
		    	xsl = moduleSetup.get("xslt.1", module + "_login_sessions.xsl");
		    	ext = ".html";
		    	contentType = "text/html";
	    	}
	    	
			// The response is compressed only when the zip parameter is "1".
			XSLManager.getInstance().transformToResponse(response, xsl, new DOMSource( rootNode.getOwnerDocument() ), null, contentType, fileName + ext, "1".equals( getParameter( "zip", "0" ) ));
		}
		
	}
	
	
	/**
	 * Возвращает SQL-фильтр для сессий
	 */
	protected String getFilter(Element sessions) {		
		// Returns null, so addSums and addSessions get no extra condition; being protected,
		// subclasses can override it.
		return null;
	}
	
	/**
	 * Фильтр по направлению и по платным сессиям
	 */
	protected String getVoice_VoipFilter(Element sessions) {
		// E.g. direct=3 with nofree present gives " AND type=3 AND session_cost!=0 "; a direct
		// value of 0 or less adds nothing but is still written to the attribute.
		StringBuffer result = new StringBuffer();
		
		int direct = getIntParameter("direct", -1);		
		if(direct > 0) {
			result.append(" AND type=" + direct);
		}
		sessions.setAttribute("direct", String.valueOf(direct));
		
		String nofree = getParameter("nofree");
	    if (nofree != null) {
	    	result.append(" AND session_cost!=0 ");
	    	sessions.setAttribute("nofree", "1");
	    }
	    
	    return result.toString();
	}
}
