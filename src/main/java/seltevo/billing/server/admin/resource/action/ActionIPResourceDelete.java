package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResourceManager;
import seltevo.billing.server.admin.resource.bean.IPResourceUseManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

/**
 * Deletes IP resource ranges (ids string) unless one of them has ever been used.
 */
public class ActionIPResourceDelete
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		String id = getParameter("id");
		if(Utils.isBlankString(id) || mid <= 0) {
			throw new BGIllegalArgumentException();
		}

		if (new IPResourceUseManager(con, mid).wasResourceUsed(id)) {
			throw new BGMessageException(
					"Ресурс был использован, можно удалить только после удаления использований");
		}

		new IPResourceManager(con, mid).deleteResource(id);
	}
}
