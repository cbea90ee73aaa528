package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionResourceCategoryChange;
import seltevo.billing.server.admin.resource.bean.IPResourceManager;
import seltevo.billing.server.admin.resource.bean.ResourceManager;

/**
 * Moves IP resource ranges to another category.
 */
public class ActionIPResourceCategoryChange
	extends ActionResourceCategoryChange
{
	@Override
	protected ResourceManager<?> getResourceManager()
	{
		return new IPResourceManager(con, mid);
	}
}
