/*
 * Runs one additional action on a contract after a list event confirms that the action is allowed
 * for this user and contract. The action's report is then written into the response, as XML or as
 * text lines.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionAdditionalAction
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		final int actionId = getIntParameter( "action_id", 0 );

		// Both ids must be positive. A missing action_id defaults to 0 and is therefore rejected.
		if( cid <= 0 || actionId <= 0 )
		{
			throw new BGIllegalArgumentException();
		}

		GetAdditionalActionListEvent event = new GetAdditionalActionListEvent( userId, cid );
		event = EventProcessor.getInstance().request( event );

		StringBuilder report = new StringBuilder();

		// A disallowed action is answered with a report element rather than an exception.
		if( !event.actionAllowed( actionId ) )
		{
			report.append( "Действие не разрешено!" );
			Element reportEl = createElement( rootNode, "report" );
			stringToLines( reportEl, report.toString() );
			return;
		}

		AdditionalActionEvent eventAction = new AdditionalActionEvent( cid, actionId, userId );
		eventAction = EventProcessor.getInstance().request( eventAction );

		String reportText = eventAction.getReport();
		
		Document reportDoc = null;
		
		// report in XML form is embedded as is, otherwise it is split into lines
		if( !Utils.isEmptyString( reportText ) && reportText.startsWith( "<" ) )
		{
			// Only text starting with '<' is tried as XML. If no document comes back, the text
			// goes down the plain-line path below.
			reportDoc = XMLUtils.parseDocument( new InputSource( new StringReader( reportText ) ), XMLUtils.ErrorShowType.SILENT );
		
		}
		
		if( reportDoc != null )
		{
			// The parsed root is deep-imported into the response document, because DOM nodes
			// cannot be appended across documents.
			rootNode.appendChild( rootNode.getOwnerDocument().importNode( reportDoc.getDocumentElement(), true ) );
		
		}
		else
		{
			// report is still empty here, so the element holds only the action's own text, split
			// into lines.
			report.append( reportText );
			Element reportEl = createElement( rootNode, "report" );
			stringToLines( reportEl, report.toString() );
		}
	}
}
