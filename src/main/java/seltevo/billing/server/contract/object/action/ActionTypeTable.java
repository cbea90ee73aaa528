/*
 * Returns a table of object types from ObjectTypeManager, one row per type with id, hidden flag,
 * title, name macro and comment.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;

public class ActionTypeTable
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		final Element table = createElement( rootNode, "table" );
		final Element data = createElement( table, "data" );
		// onlyVisible defaults to false and is passed unchanged to getTypeList, which decides
		// which types are returned.
		boolean onlyVisible = getBooleanParameter( "onlyVisible", false );
        for ( final ObjectType type : new ObjectTypeManager( con ).getTypeList(onlyVisible) )
		{
			final Element row = createElement( data, "row" );
			
			row.setAttribute( "id", String.valueOf( type.getId() ) );
            // hidden is written as "true" or "false" so the client can tell types apart when all
            // of them are listed.
            row.setAttribute( "hidden", String.valueOf( type.isHidden() ) );
			row.setAttribute( "title", type.getTitle() );
			row.setAttribute( "macros", type.getNameMakros() );
			row.setAttribute( "comment", type.getComment() );
		}
	}
}
