package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResourceCategoryManager;
import seltevo.billing.server.admin.resource.bean.IPResourceManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Deletes an IP resource category that holds no ranges.
 */
public class ActionIPResourceCategoryDelete
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		int id = getIntParameter("id", 0);
		if(mid <= 0 || id <= 0) {
			throw new BGIllegalArgumentException();
		}

		if (new IPResourceManager(con, mid).getResourceCount(id) > 0) {
			throw new BGMessageException("В категории есть ресурсы, удаление невозможно");
		}

		new IPResourceCategoryManager(con, mid).deleteCategory(id);
	}
}
