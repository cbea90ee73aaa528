package ru.seltevo.bgbilling.kernel.container.security.server;

import java.util.List;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;

/**
 * Проверка, разрешено ли действие модуля набором ограничений: действие указано в наборе
 * или в одной из его групп действий.
 */
public class CheckPermissionKitToAllowAction
{
    public static boolean check( PermissionKit kit, String moduleId, ModuleAction moduleAction )
    {
        if( kit == null || moduleAction == null )
        {
            return false;
        }
        if( contains( kit.getActions(), moduleId, moduleAction.getId() ) )
        {
            return true;
        }
        if( kit.getActionGroups() != null )
        {
            for( BGSActionGroup group : kit.getActionGroups() )
            {
                if( group != null && contains( group.getActions(), moduleId, moduleAction.getId() ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains( List<BGSAction> actions, String moduleId, String actionId )
    {
        if( actions != null )
        {
            for( BGSAction action : actions )
            {
                if( action != null && action.is( moduleId, actionId ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
