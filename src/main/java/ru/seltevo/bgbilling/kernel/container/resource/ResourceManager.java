package ru.seltevo.bgbilling.kernel.container.resource;

import jakarta.annotation.Resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Внедрение ресурсов в поля, отмеченные @Resource: контекст сервера, настройки сервера,
 * сервисы (поле типа интерфейса сервиса получает сервис, работающий в том же контексте).
 * Поля WebServiceContext и ServletContext заполняет обработчик веб-сервисов.
 */
public class ResourceManager
    extends BGLogger
{
    private static final ResourceManager instance = new ResourceManager();

    public static ResourceManager getInstance()
    {
        return instance;
    }

    public void inject( ServerContext context, Object target, int moduleId )
        throws Exception
    {
        for( Class<?> clazz = target.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass() )
        {
            for( Field field : clazz.getDeclaredFields() )
            {
                Resource resource = field.getAnnotation( Resource.class );
                if( resource == null || ( field.getModifiers() & Modifier.STATIC ) != 0 )
                {
                    continue;
                }
                Class<?> type = resource.type() != Object.class ? resource.type() : field.getType();
                Object value = null;
                if( type.isInstance( context ) )
                {
                    value = context;
                }
                else if( Setup.class.isAssignableFrom( type ) )
                {
                    value = context.getSetup();
                }
                else if( type.isInterface() && type.getName().contains( ".service." ) )
                {
                    value = context.getService( type, moduleId );
                }
                if( value != null )
                {
                    if( ( field.getModifiers() & Modifier.PUBLIC ) == 0 )
                    {
                        field.setAccessible( true );
                    }
                    field.set( target, value );
                }
            }
        }
    }
}
