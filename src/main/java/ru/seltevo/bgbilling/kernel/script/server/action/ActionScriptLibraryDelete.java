/*
 * Server action that deletes one script library named by the id request parameter.
 */
package ru.seltevo.bgbilling.kernel.script.server.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;

public class ActionScriptLibraryDelete
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		
		int id = getIntParameter( "id", -1 );
		
		// A missing id gets the default -1, so absent, zero and negative ids are all rejected
		// before any delete.
		if( id <= 0) {
			throw new BGIllegalArgumentException();
		}
		
		new ScriptLibraryManager( con ).delete( id );
		
	}
}
