/*
 * Builds a per-destination summary of one login's sessions over a period. doAction first checks
 * that the login belongs to the current contract. It then runs one query grouped by destination
 * code through ReportUtils and turns each row into a map of display strings, while adding the raw
 * numbers to running totals kept in fields. setData passes the rows and totals to setDataForXslt
 * as XML elements or to setDataToRequest as dataMap entries. Both callbacks skip rows and totals
 * when login is null.
 */
package seltevo.billing.server.call.action.web;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.call.bean.VoiceUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * 
 * Детализация / разбивка по направлениям
 */

public class ActionLoginDirect extends ActionBase {

	/**
	 * One map per destination row in query order; its keys dest, col, time, round_time and sum are
	 * read back by setDataForXslt.
	 */
	private List<Map<String, Object>> listMaps = new ArrayList<Map<String, Object>>();
	private String login = null;
	/**
	 * Totals start at zero, so a login with no sessions reports zeros rather than nothing.
	 */
	private int _count = 0, _time = 0, 
			_roundTime = 0;
	private BigDecimal _money = BigDecimal.ZERO;
	private Period period = null;
	
	@Override
    public void doAction() throws Exception {
		// Also used by setDataToRequest to build the year list.
		period = getPeriodByYearsAndDays();
		ReportUtils lu = getReportUtils();
		login = getParameter("login", null);
		if (login != null) {
			// A non-numeric id throws out of doAction; an unknown login or one of another contract
			// sets login to null, so nothing is queried.
			Login loginBean = LoginManager.getLoginManager(module, con, mid).getLoginById(Integer.parseInt(login));
			if( loginBean == null || loginBean.getContractId() != cid ) {
				login = null;
			}
		}
		if (login != null) { 
			// Column order matters: 1 dest_code, 2 time, 3 rounded time, 4 cost, 5 count, matching
			// the rs.getX indices below.
			String whatSelect = " dest_code, SUM(session_time), " +
					"SUM(round_session_time), SUM(session_cost), COUNT(id) ";
			String group = " GROUP BY dest_code";
			// Хелпер для преобразования кода направления в текст
			VoiceUtils vu = getVoiceUtils();
			Map<String,Object> map;
			int time = 0, roundTime = 0, count = 0;
			BigDecimal money = BigDecimal.ZERO;
			PreparedStatement ps;
			ResultSet rs;
			int lid = Integer.parseInt(login);
			ps = lu.selectSomethingFromSessions(lid, period, whatSelect, null, group, null, null);
			// A null statement skips the query, leaving an empty list and zero totals.
			if (ps != null) { 
				rs = ps.executeQuery();
				try {
					while (rs.next()) { 
						 map = new HashMap<String, Object>();
						 time = rs.getInt(2);
						 roundTime = rs.getInt(3);
						 money = rs.getBigDecimal(4);
						 count = rs.getInt(5);
						 // Генерация итоговых значений
						 _count += count;
						 _roundTime += roundTime;
						 _time += time;
						 _money =_money.add(money);
						 // Заполнение списка
						 map.put("dest", vu.getDestTitle(rs.getInt(1)));
						 map.put("col", String.valueOf(count));
						 // Rows keep formatted times, while totals stay in raw numbers and are
						 // formatted only on output.
						 map.put("time", Utils.formatSessionTime(time));
						 map.put("round_time", Utils.formatSessionTime(roundTime));
						 map.put("sum", money.toPlainString());
						 listMaps.add(map);
					} 
					rs.close();
					ps.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		setData();
	}
	
	@Override
	protected void setDataForXslt() {
		Element directs = createElement(rootNode, "directs");
		Element logins = createElement(rootNode, "logins");
		getLoginManager().loginsList(logins, cid);
		 
		// Without a valid login the directs element stays empty and no login is marked as
		// selected.
		if (login != null) { // если данные для операции по кнопке Показать были переданы
			 for(Map<String,Object> map: listMaps){
				 Element row = createElement(directs, "row");
				 row.setAttribute("dest", map.get("dest").toString());
				 row.setAttribute("col", map.get("col").toString());
				 row.setAttribute("time", map.get("time").toString());
				 row.setAttribute("round_time", map.get("round_time").toString());
				 row.setAttribute("sum", map.get("sum").toString());
			 }
			 directs.setAttribute("count_amount", String.valueOf(_count)); 
			 directs.setAttribute("time_amount", Utils.formatSessionTime(_time)); 
			 directs.setAttribute("round_time_amount", Utils.formatSessionTime(_roundTime)); 
			 // The money total goes through Utils.formatCost, whereas each row's sum uses
			 // toPlainString.
			 directs.setAttribute("money_amount", Utils.formatCost(_money)); 
			 logins.setAttribute("id", login);
		}
	}
	
	@Override
    protected void setDataToRequest() {
		Calendar nowDate = new GregorianCalendar();	 
		int year = nowDate.get(Calendar.YEAR);		 
		List<Integer> yearList = new ArrayList<Integer>();
		// Years count down from the period's start year while above the current year minus 4: for
		// current year Y and start Y that gives Y, Y-1, Y-2, Y-3; a start of Y-4 or earlier gives
		// an empty list.
		for(int i = period.getDateFromCalendar().get(Calendar.YEAR); i>(year-4); i--){			 
			yearList.add(i);
		}			 
		dataMap.put("per", period);
		dataMap.put("module", module);
		dataMap.put("mid", mid);
		dataMap.put("loginList", getLoginManager().getContractLogins(cid));
    	dataMap.put("yearList", yearList);
    	if (login != null) { // если логин указан
    		dataMap.put("listMaps", listMaps); 
    		dataMap.put("count_amount", String.valueOf(_count)); 
    		dataMap.put("time_amount", Utils.formatSessionTime(_time));
    		dataMap.put("round_time_amount", Utils.formatSessionTime(_roundTime));
    		dataMap.put("money_amount", Utils.formatCost(_money));
    		dataMap.put("loginId", login);    		
    	}
    		  
	}
}
