package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractNoteService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;

import jakarta.xml.ws.Holder;

/**
 * The contract search screen (ContractOpen) loads its filters (OpenContract) and searches
 * with ContractService.searchContractList: by title, by comment as the fall-back, by id, closed
 * contracts only on request; by e-mail, date and phone parameters (searchContractByParameter) and
 * the toolbar quick search (BGClientSearchPanel: ContractSearchService.search).
 */
public class ContractSearchTest
	extends ServerTestBase
{
	/** The parameters ContractOpen.simpleFind sends. */
	static ContractSearchParam param()
	{
		return new ContractSearchParam().setContractId( 0 ).setFaceType( -1 ).setContractLabelsIds( new HashSet<>() )
			.setEntityFilter( new ArrayList<>() ).setShowSubContracts( false ).setShowClosed( false ).setShowHidden( false )
			.setPage( new Page( 1, 25 ) );
	}

	static List<Integer> ids( ContractService service, ContractSearchParam param )
		throws Exception
	{
		return service.searchContractList( param ).getList().stream().map( ContractSearchDto::getContractId ).toList();
	}

	@Test
	public void searchFindsContractByTitleAndIdAndHidesClosedOnes()
		throws Exception
	{
		Document filters = send( transfer( "admin", "admin" ), action( "contract", "OpenContract" ) );
		assertNotEquals( "error", filters.getDocumentElement().getAttribute( "status" ) );

		ContractService service = ContractPatternTest.port( ContractService.class );
		String title = "S" + System.nanoTime();
		int patternId = ContractPatternTest.newPattern( "pattern " + title, 0 );
		int id = service.contractCreate( ContractCreateData.builder().setPatternId( patternId ).setDateFrom( new Date() ).setCustomTitle( title ).build() );

		assertEquals( List.of( id ), ids( service, param().setContractTitle( title.substring( 0, title.length() - 2 ) ) ) );
		assertEquals( List.of( id ), ids( service, param().setContractId( id ) ) );
		assertEquals( List.of(), ids( service, param().setContractTitle( title + "x" ) ) );

		// a closed contract is found only with "show closed"
		service.contractDateToUpdate( id, new Date( System.currentTimeMillis() - 3L * 24 * 3600 * 1000 ) );
		assertEquals( List.of(), ids( service, param().setContractTitle( title ) ) );
		assertEquals( List.of( id ), ids( service, param().setContractTitle( title ).setShowClosed( true ) ) );
	}

	@Test
	public void addressSearchByHouseAndEntrance()
		throws Exception
	{
		// the FindContract address search (c8) with a house id and an entrance (pod)
		Document doc = ok( action( "contract", "FindContract" ).setAttribute( "type", "c8" ).setAttribute( "houseId", 1 ).setAttribute( "pod", 1 ) );
		assertEquals( "0", XMLUtils.selectElement( doc, "//contracts" ).getAttribute( "allRecord" ) );
	}

	@Test
	public void titleSearchFallsBackToComment()
		throws Exception
	{
		ContractService service = ContractPatternTest.port( ContractService.class );
		String title = "C" + System.nanoTime();
		int patternId = ContractPatternTest.newPattern( "pattern " + title, 0 );
		int id = service.contractCreate( ContractCreateData.builder().setPatternId( patternId ).setDateFrom( new Date() ).setCustomTitle( title ).build() );
		// the title editor of the card
		service.contractTitleAndCommentUpdate( id, title, "comment " + title, 0 );

		assertEquals( List.of( id ), ids( service, param().setContractTitle( "comment " + title ) ) );
	}

	@Test
	public void memoSearchFindsContractByItsNote()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "E" + System.nanoTime() );
		String word = "memo" + System.nanoTime();
		ContractNote note = new ContractNote();
		note.setTitle( "note" );
		note.setComment( "call " + word + " back" );
		note.setContractId( cid );
		ContractPatternTest.port( ContractNoteService.class ).contractNoteUpdate( cid, note );

		// ContractFilter_Memo
		Document doc = send( transfer( "admin", "admin" ), action( "contract", "FindContractByMemo" ).setAttribute( "searchString", word ) );
		assertEquals( "1", XMLUtils.selectElement( doc, "//contracts" ).getAttribute( "allRecord" ) );
		assertEquals( String.valueOf( cid ), XMLUtils.selectElement( doc, "//contracts/item" ).getAttribute( "id" ) );
		doc = send( transfer( "admin", "admin" ), action( "contract", "FindContractByMemo" ).setAttribute( "searchString", word + "x" ) );
		assertEquals( "0", XMLUtils.selectElement( doc, "//contracts" ).getAttribute( "allRecord" ) );
	}

	@Test
	public void quickSearchOffersTheSearchesChosenInSettings()
		throws Exception
	{
		ContractSearchService service = ContractPatternTest.port( ContractSearchService.class );
		SearchImplementation search = service.getSearches().get( 0 );
		service.updateSearch( search );
		List<SearchImplementation> chosen = service.getSelectedSearches();
		SearchImplementation saved = chosen.get( chosen.size() - 1 );
		assertEquals( search.getTitle(), saved.getTitle() );
		assertTrue( saved.getId() > 0 );

		service.deleteSearch( saved );
		assertTrue( service.getSelectedSearches().stream().noneMatch( s -> s.getId() == saved.getId() ) );
	}

	/** A new contract parameter of the type (the codes of EntitySpecAttrType). */
	static int parameter( String title, int type )
		throws Exception
	{
		ContractParameterGroupAttr attr = new ContractParameterGroupAttr();
		attr.setId( 0 );
		attr.setTitle( title );
		attr.setType( type );
		attr.setComment( "" );
		return ContractPatternTest.port( ContractParameterService.class ).contractParameterGroupAttrUpdate( attr );
	}

	static List<String> found( ContractService service, FilterEntityAttr filter )
		throws Exception
	{
		return service.searchContractByParameter( param().setEntityFilter( new ArrayList<>( List.of( filter ) ) ) ).getList().stream()
			.map( d -> d.getContractId() + "=" + d.getSearchValue() ).toList();
	}

	@Test
	public void emailDateAndPhoneSearchesAndQuickSearchByEmail()
		throws Exception
	{
		String title = "F" + System.nanoTime();
		int cid = ContractCardTest.newContract( title );
		ContractService service = ContractPatternTest.port( ContractService.class );
		int email = parameter( "mail " + title, 9 ), date = parameter( "date " + title, 5 ), phone = parameter( "phone " + title, 10 );
		String mail = title.toLowerCase() + "@example.org";
		EntityAttrEmail emailValue = new EntityAttrEmail( cid, email );
		emailValue.getContactList().add( new EntityAttrEmail.EmailContact( "", mail ) );
		service.contractParameterUpdate( cid, emailValue );
		service.contractParameterUpdate( cid, new EntityAttrDate( cid, date, new GregorianCalendar( 2026, 2, 15 ).getTime() ) );
		service.contractParameterUpdate( cid, new EntityAttrPhone( cid, phone ).addContact( "79001234567", "" ) );

		// ContractFilter_Email (c9), ContractFilter_Date (c5), ContractFilter_Phone (c10)
		assertEquals( List.of( cid + "=" + mail ), found( service, new FilterEntityAttrEmail( Set.of( email ), title.toLowerCase() ) ) );
		// with sub-contracts and closed ones shown, only the hidden filter is left in the query
		assertEquals( List.of( cid ), service.searchContractByParameter( param().setShowSubContracts( true ).setShowClosed( true )
			.setEntityFilter( new ArrayList<>( List.of( new FilterEntityAttrEmail( Set.of( email ), title.toLowerCase() ) ) ) ) ).getList().stream()
			.map( ContractSearchDto::getContractId ).toList() );
		assertEquals( List.of( cid + "=15.03.2026" ), found( service, new FilterEntityAttrDate( Set.of( date ),
			new GregorianCalendar( 2026, 2, 1 ).getTime(), new GregorianCalendar( 2026, 2, 31 ).getTime() ) ) );
		assertEquals( List.of(), found( service, new FilterEntityAttrDate( Set.of( date ), new GregorianCalendar( 2026, 3, 1 ).getTime(), null ) ) );
		assertEquals( List.of( cid + "=79001234567" ), found( service, new FilterEntityAttrPhone( Set.of( phone ), "9001234" ) ) );

		// the toolbar search field: the e-mail search, offered only for text with "@"
		ContractSearchService searches = ContractPatternTest.port( ContractSearchService.class );
		SearchImplementation byEmail = searches.getSearches().stream().filter( s -> s.getPathToImplClass().endsWith( ".SearchContractsByEmail" ) ).findFirst().get();
		assertTrue( searches.check( byEmail, mail ) );
		assertEquals( false, searches.check( byEmail, title ) );
		List<org.json.JSONObject> quick = searches.search( byEmail, mail, -1, true, true, true, new Holder<>( new Page() ) );
		assertEquals( 1, quick.size() );
		assertEquals( cid, quick.get( 0 ).getInt( "cid" ) );
		assertEquals( title, quick.get( 0 ).getString( "contractTitle" ) );
	}
}
