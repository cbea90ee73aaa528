/*
 * Writes the IP resource category tree under the response root by handing each category from the
 * manager's getCategoryTree, in list order, to the inherited addSubcategories along with rootNode.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResourceCategory;
import seltevo.billing.server.admin.resource.bean.IPResourceCategoryManager;

import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * {@link IPResourceCategory}
 */
public class ActionIPResourceCategoryTable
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

		List<IPResourceCategory> topLevelList = new IPResourceCategoryManager(con, mid).getCategoryTree();

		for (IPResourceCategory category : topLevelList) {
			addSubcategories(category, rootNode);
		}
	}
}
