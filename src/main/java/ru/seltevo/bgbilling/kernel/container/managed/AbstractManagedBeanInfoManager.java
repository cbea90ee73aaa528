package ru.seltevo.bgbilling.kernel.container.managed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Кеш сведений о классах управляемых объектов (действий, сервисов): сведения о классе
 * создаются один раз при первом обращении.
 */
public abstract class AbstractManagedBeanInfoManager<I extends ManagedBeanInfo<B>, B>
    extends BGLogger
{
    private final ConcurrentMap<Class<? extends B>, I> infoMap = new ConcurrentHashMap<Class<? extends B>, I>();

    protected abstract I newManagedBeanInfo( Class<? extends B> clazz );

    public I getManagedBeanInfo( Class<? extends B> clazz )
    {
        I result = infoMap.get( clazz );
        if( result == null )
        {
            I newInfo = newManagedBeanInfo( clazz );
            result = infoMap.putIfAbsent( clazz, newInfo );
            if( result == null )
            {
                result = newInfo;
            }
        }
        return result;
    }
}
