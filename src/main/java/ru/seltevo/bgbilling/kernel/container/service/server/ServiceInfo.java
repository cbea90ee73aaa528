package ru.seltevo.bgbilling.kernel.container.service.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.kernel.container.managed.ManagedBeanInfo;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Сведения о классе реализации сервиса и вызов его операций в серверном контексте:
 * сервис получает контекст, модуль, пользователя и соединения контекста, затем внедряются
 * ресурсы и вызывается @PostConstruct, после операции транзакция контекста фиксируется.
 */
public class ServiceInfo<T>
    extends ManagedBeanInfo<T>
{
    private static final ConcurrentMap<Class<?>, ServiceInfo<?>> helperMap = new ConcurrentHashMap<Class<?>, ServiceInfo<?>>();

    public ServiceInfo( Class<? extends T> clazz )
    {
        super( clazz );
    }

    @SuppressWarnings( "unchecked" )
    public static <T> ServiceInfo<T> getServiceHelper( Class<T> clazz )
    {
        ServiceInfo<T> result = (ServiceInfo<T>)helperMap.get( clazz );
        if( result == null )
        {
            ServiceInfo<T> newInfo = new ServiceInfo<T>( clazz );
            result = (ServiceInfo<T>)helperMap.putIfAbsent( clazz, newInfo );
            if( result == null )
            {
                result = newInfo;
            }
        }
        return result;
    }

    /**
     * Подготовка экземпляра сервиса к работе в контексте.
     */
    public void init( ServerContext context, Setup setup, Object service, int moduleId, int userId )
        throws Exception
    {
        if( service instanceof AbstractService )
        {
            AbstractService abstractService = (AbstractService)service;
            abstractService.context = context;
            abstractService.moduleId = moduleId;
            abstractService.userId = userId;
            abstractService.setup = setup;
            abstractService.connectionSet = context.getConnectionSet();
            abstractService.resetModuleSetup();
        }
        postConstruct( context, moduleId, service );
    }

    /**
     * Вызов операции сервиса; ошибка операции (и фиксации) передаётся как InvocationTargetException.
     */
    public Object invoke( ServerContext context, Setup setup, Object service, Method method, Object[] args, int moduleId, int userId )
        throws InvocationTargetException, IllegalAccessException
    {
        try
        {
            init( context, setup, service, moduleId, userId );
        }
        catch( InvocationTargetException ex )
        {
            throw ex;
        }
        catch( IllegalAccessException ex )
        {
            throw ex;
        }
        catch( Exception ex )
        {
            throw new InvocationTargetException( ex );
        }

        Object result = method.invoke( service, args );

        try
        {
            context.commit();
            preDestroy( service );
        }
        catch( Exception ex )
        {
            throw new InvocationTargetException( ex );
        }
        return result;
    }
}
