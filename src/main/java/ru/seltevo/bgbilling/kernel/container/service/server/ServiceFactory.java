package ru.seltevo.bgbilling.kernel.container.service.server;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;

/**
 * Создание сервиса, работающего в серверном контексте (без веб-сервиса). Реализация интерфейса
 * пакет.common.service.ИмяService ищется как пакет.server.service.ИмяServiceImpl
 * (иначе - ИмяServiceImpl рядом с интерфейсом).
 */
public class ServiceFactory
{
    private static final ConcurrentMap<Class<?>, Class<?>> implMap = new ConcurrentHashMap<Class<?>, Class<?>>();

    public static <T> T newService( ServerContext context, Class<T> clazz, int moduleId )
        throws BGException
    {
        try
        {
            Class<?> implClass = getImplementationClass( clazz );
            ServiceInfo<?> info = ServiceInfo.getServiceHelper( implClass );
            Object service = info.newInstance();
            info.init( context, context.getSetup(), service, moduleId, context.getUserId() );
            return clazz.cast( service );
        }
        catch( BGException ex )
        {
            throw ex;
        }
        catch( Exception ex )
        {
            throw new BGException( "Ошибка создания сервиса " + clazz.getName(), ex );
        }
    }

    private static Class<?> getImplementationClass( Class<?> clazz )
        throws ClassNotFoundException
    {
        if( !clazz.isInterface() )
        {
            return clazz;
        }
        Class<?> result = implMap.get( clazz );
        if( result == null )
        {
            String name = clazz.getName();
            try
            {
                result = Class.forName( name.replace( ".common.service.", ".server.service." ) + "Impl" );
            }
            catch( ClassNotFoundException ex )
            {
                result = Class.forName( name + "Impl" );
            }
            implMap.put( clazz, result );
        }
        return result;
    }
}
