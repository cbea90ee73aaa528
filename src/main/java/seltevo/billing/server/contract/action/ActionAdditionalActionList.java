/*
 * Asks the event processor which additional actions this user may run on the contract, and writes
 * them, with descriptions, as a list under the response root.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent;

public class ActionAdditionalActionList
	extends ActionBase
{
	@Override
	public void doAction()
	    throws Exception
	{
		GetAdditionalActionListEvent event = new GetAdditionalActionListEvent( userId, cid );
		event = EventProcessor.getInstance().request( event );
		
		buildList( rootNode, event.getActionListWithDescription() );
	}
}
