/*
 * Web service that lists the printable contract cards configured in the setup keys contractcard.1,
 * contractcard.2 and so on, and renders a chosen card to PDF. The list is filtered by the
 * contract's groups and passed through a GetContractCardsListEvent. Export first checks the
 * requested card id against that same list. It then builds an XML document holding the user id and
 * the contract data, and transforms it with the XSL template named by the card id into a PDF. The
 * PDF is returned as Base64 text in a FileDto.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.contract.bean.ContractUtils;

import jakarta.jws.WebService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.dto.FileDto;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractCardService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetContractCardsListEvent;
import ru.seltevo.common.FOUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractCardService")
public class ContractCardServiceImpl
		extends
			AbstractService
		implements
			ContractCardService
{
	@Override
	public List<ContractCard> contractCardList( int contractId )
			throws Exception
	{
		List<ContractCard> cards = new ArrayList<>();

		// Starts as "" only so the loop condition passes on the first pass. The loop stops at the
		// first missing key, so a gap in the numbering hides every card after it.
		String card = "";
		Contract contract = null;
		// A contractId of zero or less leaves contract null, and a null contract turns off group
		// filtering below.
		if( contractId > 0 )
		{
			try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
			{
				contract = contractDao.get( contractId );
			}
		}
		for( int i = 1; card != null; i++ )
		{
			card = getSetup().get( "contractcard." + i, null );
			if( card != null )
			{
				// An entry reads id:title with an optional third part for groups. With limit 3, an
				// entry such as "inv:Invoice:1,3" gives id "inv", title "Invoice" and groups
				// "1,3". That card is kept only if the contract's group bits share a bit with
				// Utils.enumToMask("1,3"). An entry with no colon yields one part and is skipped.
				final String[] arr = card.split( ":", 3 );
				if( arr.length > 1
						&& ( contract == null
								|| arr.length <= 2
								|| ( contract.getGroups() & Utils.enumToMask( arr[2] ) ) != 0 ) )
				{
					ContractCard contractCard = new ContractCard();
					contractCard.setId( arr[0].trim() );
					contractCard.setTitle( arr[1] );
					cards.add( contractCard );
				}
			}
		}

		GetContractCardsListEvent event = new GetContractCardsListEvent( this.userId, contractId, cards );
		event = EventProcessor.getInstance().request( event );
		// Returns a new ArrayList copied from cards, not a list read back from the event.
		return new ArrayList<>( cards );
	}

	@Override
	public FileDto contractCardExport( int contractId, String contractCardId )
			throws Exception
	{
		List<ContractCard> contractCardList = contractCardList( contractId );
		// Only cards visible for this contract may be exported; any other id gets
		// BGIllegalArgumentException.
		boolean exists = false;
		for( ContractCard contractCard : contractCardList )
		{
			if( contractCard.getId().equals( contractCardId ) )
			{
				exists = true;
				break;
			}
		}

		if( !exists )
		{
			throw new BGIllegalArgumentException();
		}

		DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
		dFactory.setNamespaceAware( true );
		DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
		Document document = docBuilder.newDocument();

		Element card = document.createElement( "card" );

		Element user = XMLUtils.createElement( card, "user" );
		user.setAttribute( "id", String.valueOf( userId ) );

		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		// The stream writer appends into the card element, after the user element that is already
		// there.
		XMLStreamWriter w = factory.createXMLStreamWriter( new DOMResult( card ) );

		new ContractUtils( getConnection() ).addContractXML( contractId, w, true );

		// The card element is attached to the document only after it has been filled.
		document.appendChild( card );

		ByteArrayOutputStream baos = new ByteArrayOutputStream( 10000 );

		// contractCardId names the XSL template. The FO result renders the PDF into baos.
		XSLManager.getInstance().transform(
				new DOMSource( document ),
				contractCardId,
				FOUtils.renderSAXResult( baos, "application/pdf" ) );
		baos.flush();

		FileDto contractCardDto = new FileDto();
		contractCardDto.setContentType( "application/pdf" );
		contractCardDto.setFileName( "export.pdf" );
		// FileDto carries the data as a string, so the PDF bytes are Base64-encoded.
		contractCardDto.setData( Base64.getEncoder().encodeToString( baos.toByteArray() ) );

		return contractCardDto;
	}
}
