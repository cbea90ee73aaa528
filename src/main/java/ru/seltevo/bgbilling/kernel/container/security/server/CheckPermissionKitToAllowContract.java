package ru.seltevo.bgbilling.kernel.container.security.server;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.common.Utils;

/**
 * Ограничения наборов по договору (метки договора) и по параметрам (договора и объекта) запроса.
 */
public class CheckPermissionKitToAllowContract
{
    /**
     * Наборы, допускающие работу с договором: без меток или с хотя бы одной меткой договора.
     */
    public static List<PermissionKit> checkAllowContract( List<PermissionKit> permissionKits, int contractId )
    {
        List<PermissionKit> result = new ArrayList<PermissionKit>();
        if( permissionKits == null )
        {
            return result;
        }
        List<Integer> labels = PermissionOfRoles.getInstance().getContractLabelsMap().get( contractId );
        for( PermissionKit kit : permissionKits )
        {
            if( Utils.isEmptyCollection( kit.getContractLabels() ) )
            {
                result.add( kit );
            }
            else if( labels != null )
            {
                for( Integer label : kit.getContractLabels() )
                {
                    if( labels.contains( label ) )
                    {
                        result.add( kit );
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Разрешено ли пользователю читать параметр договора pid и параметр объекта opid запроса
     * (значения 0 и меньше не проверяются).
     */
    public static boolean check( int pid, int opid, int userId )
    {
        if( pid > 0 && !PermissionOfRoles.checkReadContractParameter( pid, userId ) )
        {
            return false;
        }
        if( opid > 0 && !PermissionOfRoles.checkReadObjectParameter( opid, userId ) )
        {
            return false;
        }
        return true;
    }
}
