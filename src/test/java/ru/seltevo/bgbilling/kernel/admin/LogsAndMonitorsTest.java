package ru.seltevo.bgbilling.kernel.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.BGSQueryLogParam;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.database.common.service.DatabaseService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.AppNotificationEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import seltevo.billing.module.common.TransferData;
import seltevo.billing.server.ServerTestBase;

/**
 * The error log (ErrorLogViewerPanel), the query log of user requests, the database
 * monitor (DatabaseMonitor), the apps monitor (AppsMonitor) and the web logs (WebLogViewer),
 * through the calls of these screens.
 */
public class LogsAndMonitorsTest
	extends ServerTestBase
{
	private static <T> T port( Class<T> iface, String login, String password )
	{
		Preferences params = new Preferences();
		params.set( "system.username", login );
		params.set( "system.password", password );
		return new WSClient( params, false ).getPort( EXECUTER_URL, iface, 0 );
	}

	/**
	 * A user (password pw) in a role whose kit allows the given actions of actions/kernel.xml (1,
	 * viewing users, among them); returns its id once the server knows its role.
	 */
	private static int userInRole( String name, String... actionIds )
		throws Exception
	{
		RoleService roles = port( RoleService.class, "admin", "admin" );
		UserService users = port( UserService.class, "admin", "admin" );

		PermissionKit kit = new PermissionKit( 0, name );
		for( String actionId : actionIds )
		{
			kit.getActions().add( new BGSAction( "0", actionId ) );
		}
		int kitId = roles.updatePermissionKit( kit );
		Role role = new Role( 0, name );
		role.getPermissionKits().add( roles.getByKitId( kitId ) );
		roles.updateRole( role );
		User user = new User();
		user.setLogin( name );
		user.setName( "Журнал" );
		user.setDescription( "" );
		user.setEmail( "" );
		user.setPasswordPlainText( "pw" );
		user.setRoleId( roles.getRoles().stream().filter( r -> r.getTitle().equals( name ) ).findFirst().get().getId() );
		users.updateUser( user, new ArrayList<>() );
		int userId = users.listUsers().stream().filter( u -> u.getLogin().equals( name ) ).findFirst().get().getId();

		UserService asUser = port( UserService.class, name, "pw" );
		long end = System.currentTimeMillis() + 10_000;
		while( true )
		{
			try
			{
				asUser.listUsers();
				return userId;
			}
			catch( Exception e )
			{
				// the role of a new user is known to the server after the event of the change
				if( System.currentTimeMillis() > end )
				{
					throw e;
				}
				Thread.sleep( 200 );
			}
		}
	}

	/** Rows of the general error log of today with the given title, read page by page as the screen does. */
	private static List<String> errorLogIds( TransferData transferData, String title )
		throws Exception
	{
		List<String> ids = new ArrayList<>();
		String today = TimeUtils.formatDate( new Date() );
		int pageCount = 1;
		for( int pageIndex = 1; pageIndex <= pageCount; pageIndex++ )
		{
			Request request = action( "service", "ErrorLogList" );
			request.setModuleId( 0 );
			request.setAttribute( "date1", today );
			request.setAttribute( "date2", today );
			request.setPageIndex( pageIndex );
			request.setPageSize( 500 );
			Document doc = send( transferData, request );
			Element list = XMLUtils.selectElement( doc, "/data/errorMessages" );
			pageCount = Integer.parseInt( list.getAttribute( "pageCount" ) );
			for( Element error : XMLUtils.selectElements( list, "error" ) )
			{
				if( title.equals( error.getAttribute( "title" ) ) )
				{
					ids.add( error.getAttribute( "id" ) );
				}
			}
		}
		return ids;
	}

	@Test
	public void alarmGoesToErrorLogOnceAnInterval()
		throws Exception
	{
		String key = "test.alarm." + System.nanoTime();
		String subject = "Проверка журнала " + key;
		AlarmSender.sendAlarm( key, 60_000, subject, "Текст тревоги" );
		// the same key inside the interval is not sent again
		AlarmSender.sendAlarm( key, 60_000, subject, "Второй раз" );

		TransferData transferData = transfer( "admin", "admin" );
		Document journals = send( transferData, action( "service", "ErrorLogList" ) );
		assertNotNull( XMLUtils.selectNode( journals, "/data/services/service[@id='0']" ) );

		List<String> ids = errorLogIds( transferData, subject );
		long end = System.currentTimeMillis() + 10_000;
		while( ids.isEmpty() && System.currentTimeMillis() < end )
		{
			Thread.sleep( 200 );
			ids = errorLogIds( transferData, subject );
		}
		Thread.sleep( 500 );
		ids = errorLogIds( transferData, subject );
		assertEquals( 1, ids.size() );

		Request request = action( "service", "ErrorLogMsg" );
		request.setModuleId( 0 );
		request.setAttribute( "id", ids.get( 0 ) );
		request.setAttribute( "date1", TimeUtils.formatDate( new Date() ) );
		String message = XMLUtils.selectText( send( transferData, request ), "/data/message" );
		assertTrue( message, message.startsWith( "Текст тревоги" ) );
	}

	@Test
	public void queryLogHoldsTheCheckedActionsOfAUser()
		throws Exception
	{
		UserService users = port( UserService.class, "admin", "admin" );
		int userId = userInRole( "q" + Long.toString( System.nanoTime() % 100_000_000L, 36 ), "1" );

		BGSQueryLogParam param = new BGSQueryLogParam();
		param.setUserId( userId );
		assertTrue( users.bgsQueryLog( param, new Period( new Date(), new Date() ), new Page( 1, 100 ) ).getList().stream()
			.anyMatch( e -> e.getUserId() == userId && "0".equals( e.getModuleId() ) && "1".equals( e.getActionId() )
				&& "Просмотр пользователей".equals( e.getActionTitle() ) ) );
	}

	@Test
	public void databaseMonitorShowsTablesAndOnlyAdminDrops()
		throws Exception
	{
		DatabaseService service = port( DatabaseService.class, "admin", "admin" );

		List<String> found = service.searchTableNames( 0, "bgs_request_unreg.*", null, new Page( 1, 50 ) ).getList();
		assertEquals( 1, found.size() );
		assertEquals( "bgs_request_unregistration", new JSONObject( found.get( 0 ) ).getString( "name" ) );

		assertTrue( service.getTableInfo( "user" ).stream().map( JSONObject::new )
			.anyMatch( j -> "TABLE_NAME".equals( j.getString( "name" ) ) && "user".equals( j.getString( "value" ) ) ) );
		assertTrue( service.getTableDataHeaders( "user" ).contains( "login" ) );
		assertTrue( service.getTableData( "user", new Page( 1, 1000 ) ).stream().map( JSONObject::new )
			.anyMatch( j -> "admin".equals( j.getString( "login" ) ) ) );

		// dropping tables is for the administrator only, even with the right of actions/kernel.xml to drop them
		String name = "d" + Long.toString( System.nanoTime() % 100_000_000L, 36 );
		userInRole( name, "1", "516" );
		try
		{
			port( DatabaseService.class, name, "pw" ).dropTables( Arrays.asList( "bgs_request_unregistration" ) );
			fail( "a user other than admin dropped a table" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Операция доступна только для пользователя 'admin'" ) );
		}
		assertEquals( 1, service.searchTableNames( 0, "bgs_request_unreg.*", null, new Page( 1, 50 ) ).getList().size() );
	}

	@Test
	public void appsMonitorShowsAnAppUntilItStopsNotifying()
		throws Exception
	{
		AdminService service = port( AdminService.class, "admin", "admin" );
		int appId = 900_000 + (int)( System.nanoTime() % 99_999 );
		// what a running application (kernel/application/server/Application) publishes every period
		EventProcessor.getInstance().publish( new AppNotificationEvent().setAppId( appId ).setAppName( "Тестовое приложение" )
			.setUptime( 5_000 ).setPublishPeriod( 1 ).setData( "{}" ) );

		long end = System.currentTimeMillis() + 10_000;
		while( service.appInfoItemList().stream().noneMatch( a -> a.getAppId() == appId ) && System.currentTimeMillis() < end )
		{
			Thread.sleep( 100 );
		}
		assertTrue( service.appInfoItemList().stream().anyMatch( a -> a.getAppId() == appId && "Тестовое приложение".equals( a.getAppName() ) ) );
		assertEquals( "{}", service.appInfoGet( appId ).getData() );

		// no notification for three periods: the application is taken as stopped
		Thread.sleep( 3_500 );
		assertTrue( service.appInfoItemList().stream().noneMatch( a -> a.getAppId() == appId ) );
	}

	@Test
	public void webLogonLogShowsTheCabinetLoginsOfAContract()
		throws Exception
	{
		ContractCreateData data = new ContractCreateData();
		data.setPatternId( 0 );
		data.setTitle( "WLOG-" + Long.toString( System.nanoTime() % 100_000_000L, 36 ) );
		data.setDateFrom( new Date() );
		ContractService contracts = port( ContractService.class, "admin", "admin" );
		int contractId = contracts.contractCreate( data );
		contracts.contractPasswordUpdate( contractId, "Webpas7", false );
		// the login form of the cabinet (web.auth.modes=0:1, by title): a wrong password, then the right one
		for( String password : new String[] { "Wrong7", "Webpas7" } )
		{
			HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( EXECUTER_URL.replace( "/executer", "/webexecuter" )
				+ "?user=" + URLEncoder.encode( data.getTitle(), StandardCharsets.UTF_8 ) + "&pswd=" + password ) ).build(), HttpResponse.BodyHandlers.discarding() );
		}

		String today = TimeUtils.formatDate( new Date() );
		Request request = action( "admin", "WebLogonLog" ).setAttribute( "contracts", contractId ).setAttribute( "date1", today ).setAttribute( "date2", today );
		Document doc = ok( request.setAttribute( "logType", "ok" ) );
		assertEquals( "1", XMLUtils.selectText( doc, "/data/table/@recordCount" ) );
		assertEquals( data.getTitle(), XMLUtils.selectText( doc, "/data/table/data/row/@contract" ) );
		doc = ok( request.setAttribute( "logType", "error" ) );
		assertEquals( "1", XMLUtils.selectText( doc, "/data/table/@recordCount" ) );
		assertEquals( data.getTitle(), XMLUtils.selectText( doc, "/data/table/data/row/@login" ) );
		assertTrue( XMLUtils.selectText( doc, "/data/table/data/row/@errorCode" ).startsWith( "[1] " ) );

		// the "Web-авторизации" tables of the web logs tab (WebLogTabLogon): their "Дата и время" column, the failed one's login
		TableService tables = port( TableService.class, "admin", "admin" );
		BGUTableParams params = new BGUTableParams().setPeriod( new Period( new Date(), new Date() ) ).addParam( "contracts", String.valueOf( contractId ) );
		List<BGUTableRowData> rows = tables.tableDataSourceGet( "kernel", 0, "WebLogonLogOk", params ).getRows();
		assertEquals( 1, rows.size() );
		assertEquals( today, rows.get( 0 ).optValue( "date" ).orElse( "" ).substring( 0, 10 ) );
		rows = tables.tableDataSourceGet( "kernel", 0, "WebLogonLogError", params ).getRows();
		assertEquals( 1, rows.size() );
		assertEquals( today, rows.get( 0 ).optValue( "date" ).orElse( "" ).substring( 0, 10 ) );
		assertEquals( data.getTitle(), rows.get( 0 ).optValue( "login" ).orElse( "" ) );
	}

	@Test
	public void periodicErrorsAreFilteredByTheRegistrationPeriod()
		throws Exception
	{
		// two errors of this month's calculation: one registered today, one 40 days ago
		String subject = "Периодическая " + System.nanoTime();
		Date today = new Date();
		try( Connection con = Setup.getSetup().getDBConnectionFromPool();
			PreparedStatement ps = con.prepareStatement( "INSERT INTO periodic_errors SET calc_date=?, subject=?, text='', marker='', reg_time=?" ) )
		{
			for( int daysAgo : new int[] { 0, 40 } )
			{
				ps.setDate( 1, new java.sql.Date( today.getTime() ) );
				ps.setString( 2, subject + " " + daysAgo );
				ps.setDate( 3, new java.sql.Date( today.getTime() - daysAgo * 86_400_000L ) );
				ps.executeUpdate();
			}
		}
		AdminService service = port( AdminService.class, "admin", "admin" );
		for( Period period : new Period[] { new Period( today, today ), new Period( today, null ) } )
		{
			List<String> found = new ArrayList<>();
			service.periodicProcessErrorMessageSearch( subject, today, period, new Page( 1, 100 ) ).getList().forEach( m -> found.add( m.getSubject() ) );
			assertEquals( Arrays.asList( subject + " 0" ), found );
		}
	}
}
