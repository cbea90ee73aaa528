/*
 * Creates or updates a contract parameter preference. A new one is made when id is not positive
 * and pt gives a type; otherwise the stored one is loaded by id. The title and four flags are
 * overwritten, the record is saved, and two modification events are queued for after commit.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupAttrModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;

@Deprecated
public class ActionUpdateContractParameter extends ActionBase {
	
	@Override
	public void doAction() throws Exception {
		int id = getIntParameter( "id", 0 );
		int pt = getIntParameter( "pt", -1 );
		
		String title = getParameter( "title" );
		
		if ( title == null )
			throw new BGIllegalArgumentException();
		

		ContractParameterPrefDao dao = new ContractParameterPrefDao( con );
		
		ContractParameterPref pref = null;
		
		// Example: id=0 with pt=2 creates a new preference of type 2, while id=0 with no pt falls
		// through to loading id 0.
		if ( id <= 0 && pt > 0 ) {
			pref = new ContractParameterPref();
			pref.setType( ContractParameterPrefType.getType( pt ) );
		} else {
			pref = dao.get( id );
		}
		
		pref.setTitle( title );
		// Each flag defaults to false, so an omitted parameter clears it.
		pref.setHistory( getBooleanParameter( "history", false ) );
		pref.setWrite( getBooleanParameter( "write", false ) );
		pref.setRead( getBooleanParameter( "read", false ) );
		pref.setAlwaysVisible( getBooleanParameter( "alwaysVisible", false ) );
		
		dao.update( pref );
		
		context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( userId, null, null ) );

		context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
	}
}
