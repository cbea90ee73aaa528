package ru.seltevo.bgbilling.kernel.container.security.server;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Поиск действия справочника по запросу. Код модуля передаётся в массиве из одного элемента:
 * если действие найдено не в модуле запроса, а в ядре, код заменяется на "0".
 */
public class FindAction
{
    /**
     * Действие HTTP запроса по его параметрам или null.
     */
    public static ModuleAction find( String[] midRef, HttpServletRequest request )
        throws BGException
    {
        Map<String, String> params = new HashMap<String, String>();
        for( Map.Entry<String, String[]> e : request.getParameterMap().entrySet() )
        {
            if( e.getValue() != null && e.getValue().length > 0 )
            {
                params.put( e.getKey(), e.getValue()[0] );
            }
        }
        return find( midRef, params );
    }

    /**
     * Действие HTTP запроса по параметрам или null.
     */
    public static ModuleAction find( String[] midRef, Map<String, String> params )
        throws BGException
    {
        ModuleActionMap map = ModuleActionMap.getInstance();
        ModuleAction result = findWeb( map.getModule( midRef[0] ), params );
        if( result == null && !"0".equals( midRef[0] ) )
        {
            result = findWeb( map.getKernel(), params );
            if( result != null )
            {
                midRef[0] = "0";
            }
        }
        return result;
    }

    /**
     * Действие вызова операции сервиса или null. Действия с условием над аргументами проверяются
     * раньше действий без условия.
     */
    public static ModuleAction find( String[] midRef, String service, String operation, Map<String, Object> args )
        throws BGException
    {
        ModuleActionMap map = ModuleActionMap.getInstance();
        ModuleAction result = findService( map.getModule( midRef[0] ), service, operation, args );
        if( result == null && !"0".equals( midRef[0] ) )
        {
            result = findService( map.getKernel(), service, operation, args );
            if( result != null )
            {
                midRef[0] = "0";
            }
        }
        return result;
    }

    private static ModuleAction findWeb( ModuleActionMap.Module module, Map<String, String> params )
    {
        if( module == null || params == null )
        {
            return null;
        }
        for( HttpAction action : module.moduleInfo.webActionList )
        {
            if( action.matches( params ) )
            {
                return action;
            }
        }
        return null;
    }

    private static ModuleAction findService( ModuleActionMap.Module module, String service, String operation, Map<String, Object> args )
    {
        if( module == null )
        {
            return null;
        }
        List<ServiceAction> list = module.moduleInfo.serviceActionMap.get( service );
        if( list == null )
        {
            return null;
        }
        for( ServiceAction action : list )
        {
            if( action.hasExpression() && action.matchOperation( operation ) && action.matchExpression( args ) )
            {
                return action;
            }
        }
        for( ServiceAction action : list )
        {
            if( !action.hasExpression() && action.matchOperation( operation ) )
            {
                return action;
            }
        }
        return null;
    }
}
