/*
 * Saves a contract group built from request parameters through ContractGroupManager. It then
 * publishes a group-modified event for after commit and has ContractLabelService sync labels with
 * the group directory.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;

@Deprecated
public class ActionUpdateContractGroup extends ActionBase {
	
	@Override
	public void doAction() throws Exception {
		ContractGroup contractGroup = new ContractGroup();
		contractGroup.setId( getIntParameter( "id", -1 ) );
		contractGroup.setTitle( getParameter( "title" ) );
		// enable defaults to off and editable to on; only the value 1 counts as true.
		contractGroup.setEnabled( getIntParameter("enable", 0) == 1  );
		contractGroup.setEditable( getIntParameter("editable", 1) == 1 );
		contractGroup.setComment( getParameter("comment") );
		
		// если не установлен заголовок или ID вне допустимого диапазона
		if ( contractGroup.getTitle() == null || contractGroup.getId() < 0 || contractGroup.getId() > 62 ) {
			// A missing title is rejected before anything is saved. So is an id outside 0..62,
			// including the default -1 when id is absent.
			throw new BGIllegalArgumentException();
		}

		new ContractGroupManager( con ).updateGroup( contractGroup );
		
		context.publishAfterCommit( new ContractGroupModifiedEvent( 0, userId, null, null ) );

		context.getService( ContractLabelService.class, 0 ).syncLabelAndGroupDirectory();
	}
}
