/*
 * Server action that lists every script library through ScriptLibraryManager on the request
 * connection and marshals the list, wrapped in a Result with ScriptLibrary as element class, into
 * the response root node.
 */
package ru.seltevo.bgbilling.kernel.script.server.action;

import seltevo.billing.server.ActionBase;

import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.xml.JAXBUtils;

public class ActionScriptLibrary
	extends ActionBase
{
	
	@Override
	public void doAction() throws Exception
	{
		List<ScriptLibrary> result = new ScriptLibraryManager( con ).list();
	
		JAXBUtils.marshal( new Result( result ), ScriptLibrary.class, rootNode);
	}

}
