/*
 * Returns the settings of one contract parameter, looked up by the id request parameter, as
 * attributes of a parameter element. These are its type id, title, and the read, write, history
 * and always-visible flags.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;

public class ActionContractParameter extends ActionBase
{

    @Override
    public void doAction() throws Exception
    {
        int id = getIntParameter( "id", -1 );

        // Ids of zero or less are rejected before any lookup, including a missing id that defaults
        // to -1.
        if ( id <= 0 )
            throw new BGIllegalArgumentException();

        ContractParameterPrefDao dao = new ContractParameterPrefDao( con );
        ContractParameterPref pref = dao.get( id );
        // An unknown id is not an error; the response simply has no parameter element.
        if ( pref != null ) {
            Element parameter = createElement( rootNode, "parameter" );

            // pt carries the numeric type id, not the display label that the parameter list action
            // writes.
            parameter.setAttribute( "pt", String.valueOf( pref.getType().getId() ) );
            parameter.setAttribute( "title", pref.getTitle() );
            parameter.setAttribute( "read", String.valueOf( pref.isRead() ) );
            parameter.setAttribute( "write", String.valueOf( pref.isWrite() ) );
            parameter.setAttribute( "history", String.valueOf( pref.isHistory() ) );
            parameter.setAttribute( "alwaysVisible", String.valueOf( pref.isAlwaysVisible() ) );
        }
    }
}
