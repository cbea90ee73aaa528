/*
 * Writes the number resource category tree under the response root by handing each category from
 * the manager's getCategoryTree, in list order, to the inherited addSubcategories along with
 * rootNode.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategory;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategoryManager;

import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * {@link NumberResourceCategory}
 */
public class ActionNumberResourceCategoryTable
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		// mid is the only input, and it must be positive.
		if(mid <= 0) {
			throw new BGIllegalArgumentException();
		}

		List<NumberResourceCategory> topLevelList = new NumberResourceCategoryManager(con, mid).getCategoryTree();

		for (NumberResourceCategory category : topLevelList) {
			addSubcategories(category, rootNode);
		}
	}
}
