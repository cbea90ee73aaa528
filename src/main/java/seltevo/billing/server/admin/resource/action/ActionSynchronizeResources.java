/*
 * Looks up the module for mid in ModuleCache, builds the resource manager for that module's name,
 * and asks it to synchronize resource use.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.ResourceManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;

public class ActionSynchronizeResources
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		BGModule module = ModuleCache.getInstance().getModule(mid);
		// An unknown mid yields no module and is rejected as an illegal argument; mid is not
		// checked otherwise.
		if(module == null) {
			throw new BGIllegalArgumentException();
		}
		ResourceManager.newResourceManager(module.getName(), con, mid).syncResourceUse();
	}
}
