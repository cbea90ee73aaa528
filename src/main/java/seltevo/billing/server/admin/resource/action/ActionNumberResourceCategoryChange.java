package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionResourceCategoryChange;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;
import seltevo.billing.server.admin.resource.bean.ResourceManager;

/**
 * Moves number resources to another category.
 */
public class ActionNumberResourceCategoryChange
	extends ActionResourceCategoryChange
{
	@Override
	protected ResourceManager<?> getResourceManager()
	{
		return new NumberResourceManager(con, mid);
	}
}
