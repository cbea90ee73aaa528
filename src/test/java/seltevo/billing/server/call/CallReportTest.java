package seltevo.billing.server.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;

/**
 * The dial-up module's load reports (Отчеты - 1. Dial-Up; call/ReportsList: Report1..Report6)
 * as the report screen sends them with the parameters of Report_NParams (date1, date2, ids), over
 * sessions put into this month's session log log_session_1_&lt;yyyyMM&gt;.
 */
public class CallReportTest
	extends ServerTestBase
{
	private static final int RND = ThreadLocalRandom.current().nextInt( 100_000, 1_000_000 );

	private static Request report( int n, Object ids, LocalDate date1, LocalDate date2 )
	{
		return action( "call", "Report" + n ).setModuleId( 1 ).setAttribute( "ids", String.valueOf( ids ) )
			.setAttribute( "date1", TimeUtils.formatDate( date1 ) ).setAttribute( "date2", TimeUtils.formatDate( date2 ) );
	}

	private static String cell( Document doc, String row, String column )
		throws Exception
	{
		return XMLUtils.selectElement( doc, "//table/data/row[" + row + "]" ).getAttribute( column );
	}

	@Test
	public void reportsSumSessionsOfGroupAndPoolByPeriodDayAndHour()
		throws Exception
	{
		String group = "g" + RND;
		int nas = RND;
		LocalDate day1 = LocalDate.now().withDayOfMonth( 1 );
		LocalDate day2 = day1.plusDays( 1 );
		try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
		{
			int lid;
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO user_login_1 (cid, login, pswd, date1, realm_group) VALUES (0, ?, '', ?, ?)",
				Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setInt( 1, RND );
				ps.setObject( 2, day1 );
				ps.setString( 3, group );
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				lid = rs.getInt( 1 );
			}
			String table = ServerUtils.getModuleMonthTableName( "log_session", day1, 1 );
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + " (lid, nas_id, session_start, session_time) VALUES (?, ?, ?, ?)" ) )
			{
				// 10:30 на час (по получасу в 10 и 11 часов) и 23:30 на час (через полночь)
				Object[][] sessions = { { day1.atTime( 10, 30 ), 3600 }, { day2.atTime( 23, 30 ), 3600 } };
				for( Object[] session : sessions )
				{
					ps.setInt( 1, lid );
					ps.setInt( 2, nas );
					ps.setTimestamp( 3, Timestamp.valueOf( (LocalDateTime)session[0] ) );
					ps.setInt( 4, (Integer)session[1] );
					ps.executeUpdate();
				}
			}
		}

		Document groups = ok( report( 4, group, day1, day2 ) );
		assertEquals( group, cell( groups, "1", "f1" ) );
		assertEquals( "2", cell( groups, "1", "f2" ) );
		assertEquals( "2:00:00", cell( groups, "1", "f3" ) );
		assertEquals( "Группа", XMLUtils.selectElement( groups, "//table/columns/column[1]" ).getAttribute( "title" ) );

		Document days = ok( report( 2, nas, day1, day2 ) );
		assertEquals( TimeUtils.formatDate( day2 ), cell( days, "2", "f0" ) );
		assertEquals( "1", cell( days, "2", "f2" ) );
		assertEquals( "1", cell( ok( report( 3, nas, day1, day1 ) ), "1", "f2" ) );

		// среднее за 2 дня: по 1800 с в 10, 11, 23 и 0 часов - четверть порта
		Document hours = ok( report( 5, nas, day1, day2 ) );
		assertEquals( "00", cell( hours, "1", "f0" ) );
		assertEquals( "0.25", cell( hours, "1", "f3" ) );
		assertEquals( "0.50", cell( hours, "@f0='10'", "f2" ) );
		assertEquals( "0:15:00", cell( ok( report( 6, group, day1, day2 ) ), "@f0='23'", "f3" ) );

		assertFalse( XMLUtils.selectElements( ok( report( 1, "other" + RND, day1, day2 ) ), "//table/data/row" ).iterator().hasNext() );
		String error = error( report( 1, group, day1, day2 ).setAttribute( "date1", "" ) );
		assertTrue( error, error.contains( "Неверные параметры запроса" ) );
	}
}
