/*
 * Checks the resource ids and target category from the request, then passes them to the resource
 * manager that each subclass supplies through getResourceManager.
 */
package seltevo.billing.server.admin.resource.action.base;

import seltevo.billing.server.admin.resource.bean.ResourceManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * сменить категорию ресурсов
 *
 */
public abstract class ActionResourceCategoryChange extends ActionBase {

	@Override
	public void doAction() throws Exception {
		String ids = getParameter("ids");
		int categoryId = getIntParameter("category_id", 0);
		// A missing category_id becomes 0 and still passes the check; only a negative category, a
		// mid of zero or less, or blank ids are rejected.
		if (mid <= 0 || categoryId < 0 || Utils.isBlankString(ids))
			throw new BGIllegalArgumentException();

		ResourceManager<?> categoryManager = getResourceManager();
		categoryManager.changeResourceCategory(ids, categoryId);
	}

	protected abstract ResourceManager<?> getResourceManager();
}
