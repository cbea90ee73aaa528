/*
 * Returns a table describing every object parameter. The table element carries the default read
 * and write rules for groups and users, taken from four setup keys. Its data element holds one row
 * per parameter from ObjectParamDao, giving id, title, type title, comment and history flag.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectParamDao;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ActionParamTable
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		final Element table = createElement( rootNode, "table" );
		
		// Values come straight from the setup, so whatever the setup holds for these keys is
		// passed to the client unchanged.
		table.setAttribute( "groupDefaultRead", setup.get( "object.parameter.rule.read.group" ) );
		table.setAttribute( "userDefaultRead", setup.get( "object.parameter.rule.read.user" ) );
		
		table.setAttribute( "groupDefaultWrite", setup.get( "object.parameter.rule.write.group" ) );
		table.setAttribute( "userDefaultWrite", setup.get( "object.parameter.rule.write.user" ) );
		
		final Element data = createElement( table, "data");
		
		for( final ObjectParam param : new ObjectParamDao( con ).getParamList() )
		{
			final Element row = createElement( data, "row" );
			
			row.setAttribute( "id", String.valueOf( param.getId() ) );
			row.setAttribute( "title", param.getTitle() );
            // A type id with no matching EntitySpecAttrType is shown as "???" rather than failing
            // the whole table.
            row.setAttribute( "type", EntitySpecAttrType.optEntitySpecAttrType( param.getTypeId() ).map( a -> a.getTypeTitle() ).orElse( "???" ) );
			row.setAttribute( "comment", param.getComment() );
			// The history flag is written as the text "true" or "false".
			row.setAttribute( "history", String.valueOf( param.isHistory() ) );
		}
	}
}
