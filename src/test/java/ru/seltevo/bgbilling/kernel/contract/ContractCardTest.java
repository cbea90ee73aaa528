package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractNoteService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * The contract card (ContractPanel_Parameters and its sub-panels): card data, face and mode
 * with their history, hiding, status, limit and notes.
 */
public class ContractCardTest
	extends ServerTestBase
{
	public static int newContract( String title )
		throws Exception
	{
		int patternId = ContractPatternTest.newPattern( "pattern " + title, 0 );
		return ContractPatternTest.port( ContractService.class ).contractCreate( ContractCreateData.builder()
			.setPatternId( patternId ).setDateFrom( new Date() ).setCustomTitle( title ).build() );
	}

	@Test
	public void cardShowsContractAndKeepsFaceHistoryAndHiddenFlag()
		throws Exception
	{
		String title = "K" + System.nanoTime();
		int cid = newContract( title );
		ContractService service = ContractPatternTest.port( ContractService.class );

		JSONObject info = service.contractInfoGet( cid );
		assertEquals( title, info.getJSONObject( "contract" ).getString( "title" ) );
		assertEquals( "Активен", info.getJSONObject( "contract" ).getString( "status" ) );
		assertNotNull( info.getJSONObject( "info" ).getJSONObject( "balance" ) );

		// XML tab of the printable card: the card data without the XSL
		Document xml = send( transfer( "admin", "admin" ), action( "contract", "ContractCardXml" ).setAttribute( "cid", cid ).setAttribute( "contentType", "xml" ) );
		assertEquals( "", xml.getDocumentElement().getAttribute( "xslt" ) );
		assertEquals( "0", XMLUtils.selectElement( xml, "//condel" ).getAttribute( "fc" ) );

		// face sub-panel: change, then its history (action ContractFace)
		service.contractFaceUpdate( cid, ContractFace.URIC );
		assertEquals( ContractFace.URIC, service.contractGet( cid ).getFace() );
		Document history = send( transfer( "admin", "admin" ), action( "contract", "ContractFace" ).setContractId( cid )
			.setAttribute( "view", "0" ).setAttribute( "type", "face" ) );
		assertEquals( "Юридическое", XMLUtils.selectElement( history, "//table/data/row" ).getAttribute( "value" ) );
		assertEquals( "1", XMLUtils.selectElement( history, "//table" ).getAttribute( "allRecord" ) );

		// "hidden" check box
		send( transfer( "admin", "admin" ), action( "contract", "SetDelContract" ).setContractId( cid ).setAttribute( "del", "1" ) );
		assertEquals( 1, service.contractInfoGet( cid ).getJSONObject( "contract" ).optInt( "del", 0 ) );
		assertEquals( List.of(), ContractSearchTest.ids( service, ContractSearchTest.param().setContractTitle( title ) ) );
	}

	@Test
	public void statusLimitAndNotesOfTheCard()
		throws Exception
	{
		int cid = newContract( "L" + System.nanoTime() );

		ContractStatusService statusService = ContractPatternTest.port( ContractStatusService.class );
		statusService.contractStatusChange( cid, ContractStatus.builder().setContractId( cid ).setStatus( 4 )
			.setDateFrom( new Date() ).setComment( "test" ).build(), false, true );
		assertEquals( 4, statusService.contractStatusOnDate( cid, new Date() ).getStatus() );
		try
		{
			statusService.contractStatusChange( cid, ContractStatus.builder().setContractId( cid ).setStatus( 2 ).setComment( "no date" ).build(), false, true );
			fail( "status without a date was taken" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Не задана дата." ) );
		}

		ContractLimitService limitService = ContractPatternTest.port( ContractLimitService.class );
		limitService.updateContractLimit( cid, new BigDecimal( "-150" ), "test" );
		assertEquals( 0, new BigDecimal( "-150" ).compareTo( limitService.contractLimitGet( cid ) ) );
		// a limit lowered for a day leaves a task that the card lists under "Активные" (filter "on")
		limitService.updateContractLimitPeriod( cid, new BigDecimal( "-50" ), 1, "" );
		assertEquals( 1, limitService.searchContractLimitAvtoList( cid, "on", null, new Page( 1, 25 ) ).getList().size() );

		ContractNoteService noteService = ContractPatternTest.port( ContractNoteService.class );
		ContractNote note = new ContractNote();
		note.setTitle( "note" );
		note.setComment( "call back" );
		note.setContractId( cid );
		int noteId = noteService.contractNoteUpdate( cid, note );
		assertEquals( "call back", noteService.contractNoteGet( cid, noteId ).getComment() );
		assertEquals( 1, noteService.contractNoteList( cid, false ).size() );
	}

	@Test
	public void hierarchyMakesSubContractAndFreesIt()
		throws Exception
	{
		int superId = newContract( "H" + System.nanoTime() );
		int subId = newContract( "H" + System.nanoTime() );
		ContractService service = ContractPatternTest.port( ContractService.class );

		// HierarchyPanel
		send( transfer( "admin", "admin" ), action( "contract.hierarchy", "AddSub" ).setAttribute( "super", superId )
			.setAttribute( "sub", subId ).setAttribute( "sub_mode", "0" ) );
		assertEquals( List.of( subId ), service.contractSubList( superId, 0, false, new Date() ).stream().map( c -> c.getId() ).toList() );
		assertEquals( "super", service.contractInfoGet( superId ).getJSONObject( "contract" ).getString( "hierarchy" ) );
		assertEquals( "depend_sub", service.contractInfoGet( subId ).getJSONObject( "contract" ).getString( "hierarchy" ) );

		// a sub-contract cannot take the super contract as its own sub
		Document refused = send( transfer( "admin", "admin" ), action( "contract.hierarchy", "AddSub" ).setAttribute( "super", subId )
			.setAttribute( "sub", superId ).setAttribute( "sub_mode", "0" ) );
		assertEquals( "error", refused.getDocumentElement().getAttribute( "status" ) );

		send( transfer( "admin", "admin" ), action( "contract.hierarchy", "FreeContract" ).setContractId( subId ).setAttribute( "sub", subId ) );
		assertEquals( List.of(), service.contractSubList( superId, 0, false, new Date() ) );
	}

	@Test
	public void modeTabShowsTheCurrentModeAndItsHistory()
		throws Exception
	{
		// the pattern of newContract gives the debit mode
		int cid = newContract( "Q" + System.nanoTime() );
		Document before = ok( action( "contract", "ContractMode" ).setContractId( cid ).setAttribute( "view", "0" ).setAttribute( "type", "mode" ) );
		assertEquals( "1", XMLUtils.selectElement( before, "//table" ).getAttribute( "mode" ) );

		// ContractSubPanel_Mode: "Кредит", OK
		ContractPatternTest.port( ContractService.class ).contractModeUpdate( cid, ContractMode.CREDIT );
		Document after = ok( action( "contract", "ContractMode" ).setContractId( cid ).setAttribute( "view", "0" ).setAttribute( "type", "mode" ) );
		assertEquals( "0", XMLUtils.selectElement( after, "//table" ).getAttribute( "mode" ) );
		assertEquals( "Кредит", XMLUtils.selectElement( after, "//table/data/row" ).getAttribute( "value" ) );
		// the face sub-panel reads the current face the same way
		Document face = ok( action( "contract", "ContractFace" ).setContractId( cid ).setAttribute( "view", "0" ).setAttribute( "type", "face" ) );
		assertEquals( "0", XMLUtils.selectElement( face, "//table" ).getAttribute( "face" ) );

		// without a contract there is no table
		assertNull( XMLUtils.selectElement( ok( action( "contract", "ContractMode" ).setAttribute( "type", "mode" ) ), "//table" ) );
	}

	@Test
	public void addressParameterTakesTheFormatKeyItHadNone()
		throws Exception
	{
		String title = "F" + System.nanoTime();
		int cid = newContract( title );
		int paramId = ContractSearchTest.parameter( "address " + title, 8 );
		ContractService service = ContractPatternTest.port( ContractService.class );
		// a free-text address saved without a format key
		service.contractParameterUpdate( cid, EntityAttrAddress.builder( cid, paramId ).setHouseId( 0 ).setFlat( "" ).setRoom( "" )
			.setComment( "" ).setTitle( "адрес " + title ).build() );
		assertNull( ( (EntityAttrAddress)service.contractParameterGet( cid, paramId ) ).getFormatKey() );

		// ContractParamAddressEditorDialog: only the format is chosen, OK
		service.contractParameterUpdate( cid, EntityAttrAddress.builder( cid, paramId ).setHouseId( 0 ).setFlat( "" ).setRoom( "" )
			.setComment( "" ).setFormatKey( "1" ).setTitle( "адрес " + title ).build() );
		assertEquals( "1", ( (EntityAttrAddress)service.contractParameterGet( cid, paramId ) ).getFormatKey() );
	}
}
