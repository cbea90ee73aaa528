package seltevo.billing.server.admin.action.base;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSActionUtils;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.XMLUtils;

/**
 * База действий администрирования прав: дерево действий ядра и модулей.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
	/**
	 * Действия ядра и модулей (деревья actions из BGSActionUtils.fillXml); действие, код которого
	 * "модуль_действие" есть в списке прав, помечается selected="1".
	 */
	protected void getModulesActions( List<String> actions )
		throws Exception
	{
		BGSActionUtils.fillXml( rootNode, "kernel", "0", "Основной модуль" );
		for( BGModule bgModule : ModuleCache.getInstance().getModulesList() )
		{
			BGSActionUtils.fillXml( rootNode, bgModule.getName(), String.valueOf( bgModule.getId() ), bgModule.getTitle() );
		}

		for( Element moduleElement : XMLUtils.selectElements( rootNode, "actions" ) )
		{
			for( Element action : XMLUtils.selectElements( moduleElement, ".//service|.//action" ) )
			{
				if( actions.contains( moduleElement.getAttribute( "id" ) + "_" + action.getAttribute( "id" ) ) )
				{
					action.setAttribute( "selected", "1" );
				}
			}
		}
	}
}
