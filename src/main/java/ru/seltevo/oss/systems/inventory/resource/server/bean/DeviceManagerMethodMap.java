/*
 * Caches, for each dynamically loaded class name, descriptors of its public methods that carry the
 * server-side DeviceManagerMethod annotation, each with the method name, title and types. An entry
 * is built the first time it is requested. The shared instance's constructor registers it for
 * ScriptUpdatedEvent, and any such event clears the whole cache.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptUpdatedEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceManagerMethod;

public class DeviceManagerMethodMap
        implements EventListener<ScriptUpdatedEvent>
{
    /**
     * Created when the class is initialized. The constructor is also public, and every instance it
     * creates registers its own listener.
     */
    private static final DeviceManagerMethodMap instance = new DeviceManagerMethodMap();

    public static DeviceManagerMethodMap getInstance()
    {
        return instance;
    }

    private final ConcurrentMap<String, List<DeviceManagerMethod>> map = new ConcurrentHashMap<>();

    public DeviceManagerMethodMap()
    {
        try
        {
            EventProcessor.getInstance().addListener(this, ScriptUpdatedEvent.class);
        }
        catch (BGException ex)
        {
            // A failed registration is only logged, and events will then never clear this
            // instance's cache.
            BGLogger.error(ex);
        }
    }

    public List<DeviceManagerMethod> getMethodList(final String className) throws Exception
    {
        List<DeviceManagerMethod> result = map.get(className);
        if (result != null)
            return result;

        // Reached only on a cache miss; the class is loaded through DynamicClassManager.
        Class<?> clazz = DynamicClassManager.getInstance().loadClass(className);

        List<DeviceManagerMethod> newResult = new ArrayList<>();
        // getMethods returns public methods only, including inherited ones.
        for (Method m : clazz.getMethods())
        {
            ru.seltevo.oss.systems.inventory.resource.server.DeviceManagerMethod annotation = m.getAnnotation(ru.seltevo.oss.systems.inventory.resource.server.DeviceManagerMethod.class);
            if (annotation != null)
            {
                DeviceManagerMethod method = new DeviceManagerMethod();
                // Types are copied into a set, so duplicate entries in the annotation collapse.
                method.setTypes(new HashSet<>(Arrays.asList(annotation.types())));
                method.setMethod(m.getName());
                method.setTitle(annotation.title());
                newResult.add(method);
            }
        }

        // If two threads build the same entry at once, the first stored list wins and both callers
        // return it.
        result = map.putIfAbsent(className, newResult);
        if (result == null)
            result = newResult;

        return result;
    }

    @Override
    public void notify(final ScriptUpdatedEvent e, final EventListenerContext ctx) throws BGException
    {
        // Clears every class, not just the updated one. The next request rebuilds its entry.
        map.clear();
    }
}
