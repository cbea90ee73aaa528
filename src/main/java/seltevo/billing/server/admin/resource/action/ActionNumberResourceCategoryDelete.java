package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategoryManager;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Deletes a number resource category that holds no numbers.
 */
public class ActionNumberResourceCategoryDelete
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

		if (new NumberResourceManager(con, mid).getResourceCount(id) > 0) {
			throw new BGMessageException("В категории есть ресурсы, удаление невозможно");
		}

		new NumberResourceCategoryManager(con, mid).deleteCategory(id);
	}
}
