package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrServicingPerson;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

/**
 * The contract directories of DirectoryEditor (parameter groups, list values, contract groups,
 * comment patterns, named numbers) and what rests on them: the parameters tab of the card
 * and the search by a text or list parameter in ContractOpen.
 */
public class ContractDirectoryTest
	extends ServerTestBase
{
	@Test
	public void parameterOfGroupIsShownOnCardAndFoundBySearch()
		throws Exception
	{
		String title = "G" + System.nanoTime();
		ContractParameterService parameters = ContractPatternTest.port( ContractParameterService.class );
		ContractParameterGroupAttr attr = new ContractParameterGroupAttr();
		attr.setId( 0 );
		attr.setTitle( title );
		attr.setType( 1 );
		attr.setComment( "" );
		int paramId = parameters.contractParameterGroupAttrUpdate( attr );
		int groupId = parameters.contractParameterGroupUpdate( ContractParameterGroup.builder().setId( 0 ).setTitle( title )
			.setAttributeList( new ArrayList<>() ).build() );
		parameters.contractParameterGroupUpdateLink( groupId, new HashSet<>( List.of( paramId ) ) );

		// a pattern with this parameter group
		Document saved = send( transfer( "admin", "admin" ), ContractPatternTest.patternRequest( -1, "pattern " + title, 0 ).setAttribute( "parameter", groupId ) );
		assertTrue( !"error".equals( saved.getDocumentElement().getAttribute( "status" ) ) );
		int patternId = ContractPatternTest.port( ContractPatternService.class ).contractPatterns( true ).stream()
			.filter( p -> ( "pattern " + title ).equals( p.getTitle() ) ).findFirst().get().getId();
		ContractService contracts = ContractPatternTest.port( ContractService.class );
		int cid = contracts.contractCreate( ContractCreateData.builder().setPatternId( patternId ).setDateFrom( new Date() ).setCustomTitle( title ).build() );

		String value = "V" + System.nanoTime();
		contracts.contractParameterUpdate( cid, new EntityAttrText( cid, paramId, value ) );
		Document card = send( transfer( "admin", "admin" ), action( "contract", "ContractParameters" ).setContractId( cid ) );
		Element parameter = XMLUtils.selectElement( card, "//parameters/parameter[@pid='" + paramId + "']" );
		assertNotNull( "parameter of the group is not on the card", parameter );
		assertEquals( value, parameter.getAttribute( "value" ) );
		assertEquals( String.valueOf( groupId ), XMLUtils.selectElement( card, "//condel" ).getAttribute( "pgid" ) );

		// ContractOpen, type "c1": a text parameter by mask
		Set<Integer> ids = new HashSet<>( List.of( paramId ) );
		List<ContractSearchDto> found = contracts.searchContractByParameter( ContractSearchTest.param()
			.setEntityFilter( new ArrayList<>( List.of( new FilterEntityAttrText( ids, value.substring( 0, value.length() - 3 ) ) ) ) ) ).getList();
		assertEquals( 1, found.size() );
		assertEquals( cid, found.get( 0 ).getContractId() );
		assertEquals( value, found.get( 0 ).getSearchValue() );
	}

	@Test
	public void commentPatternsAndNamedNumbers()
		throws Exception
	{
		String title = "N" + System.nanoTime();
		// CommentPatternEditor: directory mode 17 of the admin module
		send( transfer( "admin", "admin" ), action( "admin", "UpdateDirectoryItem" ).setAttribute( "mode", 17 ).setAttribute( "id", -1 )
			.setAttribute( "title", title ).setAttribute( "pattern", "${title}" ) );
		Document list = send( transfer( "admin", "admin" ), action( "admin", "ListDirectory" ).setAttribute( "mode", 17 ) );
		assertNotNull( XMLUtils.selectElement( list, "//table/data/row[@f1='" + title + "']" ) );
		// the directory service deletes a comment pattern too, not only address levels
		int id = Integer.parseInt( XMLUtils.selectElement( list, "//table/data/row[@f1='" + title + "']" ).getAttribute( "f0" ) );
		ContractPatternTest.port( DirectoryService.class ).addressDirectoryDelete( id, 17, null );
		list = send( transfer( "admin", "admin" ), action( "admin", "ListDirectory" ).setAttribute( "mode", 17 ) );
		assertNull( XMLUtils.selectElement( list, "//table/data/row[@f1='" + title + "']" ) );

		// NumberPatternEditor
		ContractPatternService service = ContractPatternTest.port( ContractPatternService.class );
		service.updateNamedNumber( new ContractPatternNamedNumber( title, "", 0, 4 ) );
		assertTrue( service.numedNumberPatternList().stream().anyMatch( n -> title.equals( n.getTitle() ) ) );
		assertEquals( 1, service.getNextNamedNumberIndex( title ) );
	}

	@Test
	public void listValuesAreChosenOnContractAndFoundBySearch()
		throws Exception
	{
		String title = "V" + System.nanoTime();
		int cid = ContractCardTest.newContract( title );
		int paramId = ContractSearchTest.parameter( "list " + title, 4 );
		// ListParamValuesEditor
		ContractParameterService parameters = ContractPatternTest.port( ContractParameterService.class );
		parameters.contractParameterListItemUpdate( paramId, new ContractParameterListItem( 0, paramId, "red", true ) );
		parameters.contractParameterListItemUpdate( paramId, new ContractParameterListItem( 0, paramId, "blue", true ) );
		List<ContractParameterListItem> items = parameters.contractParameterListItemList( paramId );
		assertEquals( List.of( "red", "blue" ), items.stream().map( ContractParameterListItem::getTitle ).toList() );

		ContractService contracts = ContractPatternTest.port( ContractService.class );
		contracts.contractParameterUpdate( cid, new EntityAttrList( cid, paramId, items.get( 1 ).getId(), null ) );
		// ContractFilter_List (c4)
		assertEquals( List.of( cid + "=blue" ), ContractSearchTest.found( contracts, new FilterEntityAttrList( paramId, Set.of( items.get( 1 ).getId() ) ) ) );
		assertEquals( List.of(), ContractSearchTest.found( contracts, new FilterEntityAttrList( paramId, Set.of( items.get( 0 ).getId() ) ) ) );
	}

	@Test
	public void contractGroupIsNamedCountedAndTakenFromContracts()
		throws Exception
	{
		String title = "Группа " + System.nanoTime();
		int cid = ContractCardTest.newContract( "R" + System.nanoTime() );
		// ContractGroupEditor; groups are 0..62
		ok( action( "admin", "UpdateContractGroup" ).setAttribute( "id", 41 ).setAttribute( "title", title ).setAttribute( "enable", 1 )
			.setAttribute( "editable", 1 ).setAttribute( "comment", "" ) );
		error( action( "admin", "UpdateContractGroup" ).setAttribute( "id", 63 ).setAttribute( "title", title ) );
		ok( action( "contract", "ContractGroupOperation" ).setAttribute( "type", "addToGroup" ).setAttribute( "cids", cid ).setAttribute( "mids", "41" ) );
		Element row = XMLUtils.selectElement( ok( action( "admin", "GetContractGroupList" ).setAttribute( "contracts", true ) ), "//table/data/row[@f0='41']" );
		assertEquals( title, row.getAttribute( "f2" ) );
		assertTrue( Integer.parseInt( row.getAttribute( "f5" ) ) >= 1 );

		ok( action( "admin", "DeleteContractGroup" ).setAttribute( "groups", "41" ) );
		assertEquals( 0L, ContractPatternTest.port( ContractService.class ).contractGet( cid ).getGroups() & ( 1L << 41 ) );

		// group 0 is a bit of the mask like the others and keeps its id when first saved
		ok( action( "admin", "UpdateContractGroup" ).setAttribute( "id", 0 ).setAttribute( "title", title ).setAttribute( "enable", 1 )
			.setAttribute( "editable", 1 ).setAttribute( "comment", "" ) );
		row = XMLUtils.selectElement( ok( action( "admin", "GetContractGroupList" ) ), "//table/data/row[@f0='0']" );
		assertEquals( title, row.getAttribute( "f2" ) );
		ok( action( "admin", "DeleteContractGroup" ).setAttribute( "groups", "0" ) );
	}

	@Test
	public void parameterTypeOfTheAdminActionIsKnownToTheDirectory()
		throws Exception
	{
		ContractParameterService parameters = ContractPatternTest.port( ContractParameterService.class );
		// the directory cache is filled before the new type
		parameters.contractParameterGroupAttrList();
		String title = "A" + System.nanoTime();
		ok( action( "admin", "UpdateContractParameter" ).setAttribute( "pt", 1 ).setAttribute( "title", title ) );

		int paramId = directoryId( parameters, title );

		int cid = ContractCardTest.newContract( title );
		ContractService contracts = ContractPatternTest.port( ContractService.class );
		contracts.contractParameterUpdate( cid, new EntityAttrText( cid, paramId, "stored" ) );
		assertEquals( "stored", contracts.contractParameterGet( cid, paramId ).toString() );
		// its history on the card (ContractParamPanel) reads the log table of the type
		assertTrue( contracts.contractParameterHistoryList( cid, paramId, 1 ).isEmpty() );
	}

	@Test
	public void historyOfTextAndDateParametersIsWrittenWithTheFlag()
		throws Exception
	{
		String title = "H" + System.nanoTime();
		int cid = ContractCardTest.newContract( title );
		ContractParameterService parameters = ContractPatternTest.port( ContractParameterService.class );
		ContractParameterGroupAttr attr = new ContractParameterGroupAttr();
		attr.setTitle( "text " + title );
		attr.setType( 1 );
		attr.setComment( "" );
		attr.setHistory( true );
		int text = parameters.contractParameterGroupAttrUpdate( attr );
		attr.setTitle( "date " + title );
		attr.setType( 5 );
		int date = parameters.contractParameterGroupAttrUpdate( attr );

		ContractService contracts = ContractPatternTest.port( ContractService.class );
		for( String value : List.of( "first value", "second value", "" ) )
		{
			contracts.contractParameterUpdate( cid, new EntityAttrText( cid, text, value ) );
		}
		for( Date value : Arrays.asList( new GregorianCalendar( 2026, 0, 5 ).getTime(), new GregorianCalendar( 2026, 1, 6 ).getTime(), null ) )
		{
			contracts.contractParameterUpdate( cid, new EntityAttrDate( cid, date, value ) );
		}
		assertEquals( List.of( "first value|Администратор", "second value|Администратор", "УДАЛЕНО|Администратор" ), history( contracts, cid, text ) );
		assertEquals( List.of( "05.01.2026|Администратор", "06.02.2026|Администратор", "УДАЛЕНО|Администратор" ), history( contracts, cid, date ) );

		// a list writes its history rows itself; without the flag it writes none
		int list = ContractSearchTest.parameter( "list " + title, 4 );
		parameters.contractParameterListItemUpdate( list, new ContractParameterListItem( 0, list, "red", true ) );
		contracts.contractParameterUpdate( cid, new EntityAttrList( cid, list, parameters.contractParameterListItemList( list ).get( 0 ).getId(), null ) );
		assertEquals( List.of(), history( contracts, cid, list ) );

		// servicing persons (type 4) log the text that the card shows: "person: number of addresses"
		ok( action( "admin", "UpdateContractParameter" ).setAttribute( "pt", 4 ).setAttribute( "title", "persons " + title ).setAttribute( "history", 1 ) );
		int persons = directoryId( parameters, "persons " + title );
		List<Integer> people = new ArrayList<>();
		for( String person : List.of( "Иванов " + title, "Петров " + title ) )
		{
			ok( action( "admin", "UpdateDirectoryItem" ).setAttribute( "mode", 11 ).setAttribute( "id", "new" ).setAttribute( "title", person ) );
			people.add( Integer.parseInt( XMLUtils.selectElement( ok( action( "admin", "ListDirectory" ).setAttribute( "mode", 11 ) ),
				"//item[@title='" + person + "']" ).getAttribute( "id" ) ) );
		}
		Map<Integer, List<Integer>> value = new HashMap<>( Map.of( people.get( 0 ), List.of( 1 ) ) );
		contracts.contractParameterUpdate( cid, new EntityAttrServicingPerson( cid, persons, value ) );
		value.put( people.get( 1 ), List.of( 1, 2 ) );
		contracts.contractParameterUpdate( cid, new EntityAttrServicingPerson( cid, persons, value ) );
		contracts.contractParameterUpdate( cid, new EntityAttrServicingPerson( cid, persons, new HashMap<>() ) );
		List<String> rows = history( contracts, cid, persons );
		assertEquals( 3, rows.size() );
		assertEquals( "Иванов " + title + ": 1|Администратор", rows.get( 0 ) );
		assertEquals( Set.of( "Иванов " + title + ": 1", "Петров " + title + ": 2" ), Set.of( rows.get( 1 ).split( "\\|" )[0].split( "; " ) ) );
		assertEquals( "УДАЛЕНО|Администратор", rows.get( 2 ) );
	}

	/**
	 * The id of a parameter type made by the admin action: the directory cache follows the modified
	 * event that the action publishes after its commit.
	 */
	private static int directoryId( ContractParameterService parameters, String title )
		throws Exception
	{
		int paramId = 0;
		for( long end = System.currentTimeMillis() + 10_000; paramId == 0 && System.currentTimeMillis() < end; Thread.sleep( 100 ) )
		{
			paramId = parameters.contractParameterGroupAttrList().stream().filter( a -> title.equals( a.getTitle() ) ).mapToInt( a -> a.getId() ).findFirst().orElse( 0 );
		}
		assertTrue( "the new type is not in the directory", paramId > 0 );
		return paramId;
	}

	private static List<String> history( ContractService contracts, int cid, int paramId )
		throws Exception
	{
		return contracts.contractParameterHistoryList( cid, paramId, 0 ).stream().map( h -> h.getValue() + "|" + h.getWho() ).toList();
	}
}

