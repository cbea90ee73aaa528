/*
 * Deletes a number resource by id, but first asks the use manager whether it was ever used and
 * refuses with a BGMessageException if so.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionNumberResourceDelete
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		// The id stays the raw request string and goes to both managers unparsed; the only rule is
		// that it is non-blank.
		String id = getParameter("id");
		if(Utils.isBlankString(id) || mid <= 0) {
			throw new BGIllegalArgumentException();
		}
	
		// The use check runs before the delete, so a used resource is never removed here; its uses
		// must be deleted first.
		boolean wasUsed = new NumberResourceUseManager(con, mid).wasResourceUsed(id);
		if (wasUsed) {
			throw new BGMessageException(
					"Ресурс был использован, можно удалить только после удаления использований");
		}
	
		new NumberResourceManager(con, mid).deleteResource(id);
	}
}
