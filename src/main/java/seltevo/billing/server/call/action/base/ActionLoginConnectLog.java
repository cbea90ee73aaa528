/*
 * Lists up to 50 sessions for the given id within a period built from the current year and month,
 * running from day 1 to that month's actual last day, newest first. The rows go into a table/data
 * element, and ReportUtils both builds the query and writes the rows.
 */
package seltevo.billing.server.call.action.base;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.call.bean.ReportUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Period;

@ActionConType(2)
public abstract class ActionLoginConnectLog extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int id = getIntParameter( "id", -1 );
		GregorianCalendar now = new GregorianCalendar();

		Element table = createElement( rootNode, "table" );
		Element data = createElement( table,  "data" );

		Period period =  new Period( now.get( Calendar.YEAR ),
		                             now.get( Calendar.MONTH ),
		                             1,
		                             now.getActualMaximum( Calendar.DAY_OF_MONTH ) );

		ReportUtils reportUtils = getReportUtils();

		PreparedStatement ps = reportUtils.selectSomethingFromSessions( id, period, "*", "ORDER BY session_start DESC ",  null, null, " LIMIT 50");

		// When ReportUtils returns no statement, the report keeps an empty data element.
		if( ps != null )
		{
			ResultSet rs = ps.executeQuery();
			reportUtils.addSessions( rs, data );

			rs.close();
			ps.close();
		}
    }
}
