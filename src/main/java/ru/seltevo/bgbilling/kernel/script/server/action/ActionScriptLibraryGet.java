/*
 * Server action that marshals either a script library or only its revision properties, by id, into
 * the response root node.
 */
package ru.seltevo.bgbilling.kernel.script.server.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.common.xml.JAXBUtils;

public class ActionScriptLibraryGet
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		
		int id = getIntParameter( "id", -1 );
		// Only a positive value selects revision properties; e.g. revision=1 does, while a missing
		// parameter (-1) or 0 returns the full library.
		boolean onlyRevision = getIntParameter( "revision", -1 ) > 0;
		
		if(id <= 0) {
			throw new BGIllegalArgumentException();
		}
		
		// Both branches overwrite this placeholder.
		Object result = new Object();
		if( onlyRevision ) {
			result = new ScriptLibraryManager( con ).getRevisionProperties( id );
		} else {
			result = new ScriptLibraryManager( con ).get( id );
		}
		
		JAXBUtils.marshal( result, rootNode );
	}
}
