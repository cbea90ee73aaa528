package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.module.common.TransferData;
import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.contract.period.common.service.ContractPeriodService;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableDataSource;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

/**
 * The contract card tabs "Учетный период" (ContractSubPanel_Period), "Web / Пароль
 * статистики" (ContractSubPanel_Password), the web statistics limit (ContractSubPanel_WebStat) and
 * web menu (ContractSubPanel_WebMenu) with their server tables, the additional actions that event
 * scripts offer (ContractSubPanel_Additional), and the HTML printable card
 * (ContractPanel_Card1, action ContractCard with contract.xsl), and "Управление лимитом в ЛК"
 * (ContractSubPanel_LimitManage_Manage and _Log) with their server tables.
 */
public class ContractCardTabsTest
	extends ServerTestBase
{
	/** The table of a tab, loaded as BGDataSourceTableModel.loadData does it from the kernel context. */
	private static BGUTableDataSource table( String name, int cid )
		throws Exception
	{
		return ContractPatternTest.port( TableService.class ).tableDataSourceGet( "kernel", 0, name,
			new BGUTableParams().setContractId( cid ).setPage( new Page( 1, 25 ) ) );
	}

	private static String value( BGUTableRowData row, String name )
	{
		return row.optValue( name ).orElse( null );
	}

	@Test
	public void periodTabListsTheContractPeriods()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "P" + System.nanoTime() );
		ContractPeriodService service = ContractPatternTest.port( ContractPeriodService.class );

		// the editor's OK on a new period
		ContractPeriod period = new ContractPeriod();
		period.setContractId( cid );
		PeriodWithTime time = new PeriodWithTime();
		time.setLocalDateTimeFrom( LocalDateTime.of( 2026, 1, 1, 0, 0 ) );
		time.setLocalDateTimeTo( LocalDateTime.of( 2026, 2, 1, 12, 30 ) );
		period.setPeriod( time );
		int id = service.contractPeriodUpdate( period ).getId();

		BGUTableDataSource source = table( "ContractPeriod", cid );
		assertEquals( 1, source.getPage().getRecordCount() );
		BGUTableRowData row = source.getRows().get( 0 );
		assertEquals( String.valueOf( id ), value( row, "id" ) );
		assertEquals( "01.01.2026 00:00:00", value( row, "dateFrom" ) );
		assertEquals( "01.02.2026 12:30:00", value( row, "dateTo" ) );
		assertEquals( "Администратор", value( row, "userName" ) );

		// delete of the selected row; a second delete of the same row removes nothing
		assertTrue( service.contractPeriodDelete( id ) );
		assertFalse( service.contractPeriodDelete( id ) );
		assertEquals( List.of(), table( "ContractPeriod", cid ).getRows() );
	}

	@Test
	public void passwordTabSetsPasswordAndLogsIt()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "W" + System.nanoTime() );
		TransferData transfer = transfer( "admin", "admin" );

		// OK with a typed password, then with "авто"
		Document typed = send( transfer, action( "contract", "UpdateContractPassword" ).setContractId( cid ).setAttribute( "value", "Secret12" ) );
		assertFalse( "error".equals( typed.getDocumentElement().getAttribute( "status" ) ) );
		assertEquals( "Secret12", ContractPatternTest.port( ContractService.class ).contractGet( cid ).getPassword() );
		send( transfer, action( "contract", "UpdateContractPassword" ).setContractId( cid ).setAttribute( "value", "" ).setAttribute( "set_pswd", "1" ) );
		String generated = ContractPatternTest.port( ContractService.class ).contractGet( cid ).getPassword();
		assertTrue( generated.length() > 0 && !"Secret12".equals( generated ) );

		// an empty typed password is refused and not logged
		Document empty = send( transfer, action( "contract", "UpdateContractPassword" ).setContractId( cid ).setAttribute( "value", " " ) );
		assertEquals( "error", empty.getDocumentElement().getAttribute( "status" ) );

		BGUTableDataSource source = table( "WebPassword", cid );
		assertEquals( 2, source.getPage().getRecordCount() );
		assertEquals( "Администратор", value( source.getRows().get( 0 ), "userName" ) );
		assertNotNull( value( source.getRows().get( 0 ), "lastUpdate" ) );
	}

	@Test
	public void printableCardIsHtmlWithTheContractData()
		throws Exception
	{
		ContractParameterService parameters = ContractPatternTest.port( ContractParameterService.class );
		ContractParameterGroupAttr attr = new ContractParameterGroupAttr();
		attr.setId( 0 );
		attr.setTitle( "Печать " + System.nanoTime() );
		attr.setType( 1 );
		attr.setComment( "" );
		int paramId = parameters.contractParameterGroupAttrUpdate( attr );
		int cid = ContractCardTest.newContract( "C" + System.nanoTime() );
		String value = "ул. Печатная, " + System.nanoTime();
		ContractPatternTest.port( ContractService.class ).contractParameterUpdate( cid, new EntityAttrText( cid, paramId, value ) );

		TransferData transfer = transfer( "admin", "admin" );
		transfer.postData( action( "contract", "ContractCard" ).setAttribute( "cid", cid ).setAttribute( "contentType", "html" ) );
		String html = transfer.getString();
		assertTrue( html, html.contains( "<html>" ) && html.contains( "Карточка договора" ) );
		assertTrue( html, html.contains( attr.getTitle() ) && html.contains( value ) );

		// without a contract the action refuses: an error for the client, no card
		transfer.postData( action( "contract", "ContractCard" ).setAttribute( "contentType", "html" ) );
		assertNotNull( transfer.getError() );
		assertFalse( transfer.getString().contains( "<html>" ) );
	}

	@Test
	public void webStatLimitIsSetPerContract()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "J" + System.nanoTime() );
		// "Персональный" with 50, then "По умолчанию"
		Document doc = ok( action( "contract", "WebRequestLimit" ).setContractId( cid ).setAttribute( "mode", "3" ).setAttribute( "limit", "50" ) );
		assertEquals( "50", XMLUtils.selectElement( doc, "//web_limit" ).getAttribute( "limit" ) );
		assertEquals( "0", XMLUtils.selectElement( doc, "//web_limit" ).getAttribute( "status" ) );
		doc = ok( action( "contract", "WebRequestLimit" ).setContractId( cid ).setAttribute( "mode", "1" ) );
		assertEquals( "-1", XMLUtils.selectElement( doc, "//web_limit" ).getAttribute( "limit" ) );
		// the tab needs a contract
		error( action( "contract", "WebRequestLimit" ).setAttribute( "mode", "2" ) );
	}

	@Test
	public void webMenuIsChosenForContractAndKeptWhileUsed()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "Y" + System.nanoTime() );
		BGWebService service = port( BGWebService.class );
		WebMenuItem item = new WebMenuItem();
		item.setTitle( "Меню " + System.nanoTime() );
		int menuId = service.webMenuInfoUpdate( item ).getId();

		// double click on the row of the menu
		service.setWebMenuIdForContract( menuId, cid );
		BGUTableRowData row = table( "ContractWebMenu", cid ).getRows().stream().filter( r -> String.valueOf( menuId ).equals( value( r, "id" ) ) ).findFirst().get();
		assertEquals( "true", value( row, "selected" ) );
		try
		{
			service.webMenuDataDelete( menuId );
			fail( "a menu given to a contract was deleted" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Удаление запрещено" ) );
		}
	}

	@Test
	public void additionalActionsAreTheOnesScriptsOffer()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "A" + System.nanoTime() );
		// an event script that offers action 7 to this contract only
		String event = "ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent";
		String name = "OfferAction" + cid;
		DynamicCodeService dynamic = port( DynamicCodeService.class );
		dynamic.updateSource( "test.ev." + name, "package test.ev;\n"
			+ "public class " + name + " extends ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase<" + event + ">\n{\n"
			+ "	public void onEvent( " + event + " e, ru.seltevo.bgbilling.server.util.Setup setup, ru.seltevo.common.sql.ConnectionSet set )\n	{\n"
			+ "		if( e.getContractId() == " + cid + " ) e.addAction( new ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction( 7, \"Пересчёт\" ) );\n	}\n}\n" );
		assertTrue( dynamic.compile( "test.ev." + name ).getErrors().isEmpty() );
		EventScriptService scripts = port( EventScriptService.class );
		EventScriptLink link = new EventScriptLink();
		link.setTitle( name );
		link.setClassName( "test.ev." + name );
		link.setEventKey( "0_" + event );
		scripts.updateEventScriptLink( link );
		// the processor rereads the links when the change event comes over the bus
		Thread.sleep( 2000 );
		try
		{
			Document list = ok( action( "contract", "AdditionalActionList" ).setContractId( cid ) );
			assertEquals( "Пересчёт", XMLUtils.selectElement( list, "//list/item[@id='7']" ).getAttribute( "title" ) );
			Document refused = ok( action( "contract", "AdditionalAction" ).setContractId( cid ).setAttribute( "action_id", 8 ) );
			assertEquals( "Действие не разрешено!", XMLUtils.selectElement( refused, "//report/row" ).getAttribute( "text" ) );
			Document done = ok( action( "contract", "AdditionalAction" ).setContractId( cid ).setAttribute( "action_id", 7 ) );
			assertFalse( XMLUtils.selectElement( done, "//report/row" ).getAttribute( "text" ).contains( "не разрешено" ) );
		}
		finally
		{
			for( EventScriptLink saved : scripts.getEventLinksByScript( 0 ) )
			{
				if( saved.getClassName().equals( link.getClassName() ) )
				{
					scripts.deleteEventScriptLink( saved.getId() );
				}
			}
		}
	}

	@Test
	public void webLimitTabsListModeChangesAndLimitMoves()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "L" + System.nanoTime() );
		// "Заблокировано", then "Разблокировано"
		ContractLimitService limits = ContractPatternTest.port( ContractLimitService.class );
		limits.setContractLimitMode( cid, 1 );
		limits.setContractLimitMode( cid, 0 );
		BGUTableDataSource source = table( "WebLimitManager", cid );
		assertEquals( 2, source.getPage().getRecordCount() );
		assertEquals( "заблокировано", value( source.getRows().get( 0 ), "value" ) );
		assertTrue( value( source.getRows().get( 0 ), "userName" ).contains( "Администратор" ) );
		assertTrue( source.getAttributes().stream().anyMatch( a -> "mode".equals( a.getKey() ) && "0".equals( a.getValue() ) ) );

		// two temporary limit changes of the subscriber, as the cabinet records them
		try( Connection con = Setup.getSetup().getDBConnectionFromPool();
			 PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_limit_manage (cid, status, date1, date2, summ) VALUES (?, ?, NOW(), CURDATE(), ?)" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, 0 );
			ps.setBigDecimal( 3, new BigDecimal( "150" ) );
			ps.executeUpdate();
			ps.setInt( 2, 2 );
			ps.setBigDecimal( 3, new BigDecimal( "70.5" ) );
			ps.executeUpdate();
		}
		source = ContractPatternTest.port( TableService.class ).tableDataSourceGet( "kernel", 0, "WebLimitLog",
			new BGUTableParams().setContractId( cid ).setPeriod( new Period( new Date( System.currentTimeMillis() - 86_400_000L ), null ) ).setPage( new Page( 1, 25 ) ) );
		assertEquals( 2, source.getPage().getRecordCount() );
		assertEquals( List.of( "не погашено", "погашено" ), source.getRows().stream().map( r -> value( r, "status" ) ).toList() );
		assertEquals( "70.5", value( source.getRows().get( 1 ), "sum" ) );
	}
}

