/*
 * Caches reflective data for one bean class so a container can create, initialise, call and tear
 * down its instances. The constructor scans the class once. It finds the public no-argument
 * constructor and the first declared methods carrying PostConstruct and PreDestroy, which
 * newInstance, postConstruct and preDestroy then use. Operations, getters and setters are resolved
 * by name on first request and kept in three concurrent maps, so repeated lookups skip reflection.
 * postConstruct injects resources before it calls the annotated method.
 */
package ru.seltevo.bgbilling.kernel.container.managed;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.beans.Introspector;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.resource.ResourceManager;

public class ManagedBeanInfo<B> extends BGLogger
{
    protected final Class<? extends B> clazz;
    protected final Constructor<? extends B> constructor;

    /**
     * These caches are keyed by the name passed to getMethod, getGetter and getSetter. Entries are
     * added with putIfAbsent and never removed, so the first method stored for a name stays for
     * the life of this object.
     */
    private final ConcurrentMap<String, Method> methodMap;
    private final ConcurrentMap<String, Method> getterMap;
    private final ConcurrentMap<String, Method> setterMap;

    public ManagedBeanInfo( Class<? extends B> clazz)
    {
        this.methodMap = new ConcurrentHashMap<String, Method>( 8);
        this.getterMap = new ConcurrentHashMap<String, Method>( 8);
        this.setterMap = new ConcurrentHashMap<String, Method>( 8);
        this.clazz = clazz;
        {
            // Only methods declared on this class itself are scanned, not inherited ones, and the
            // first annotated one found wins. The order of getDeclaredMethods is unspecified, so
            // with several annotated methods the choice is not fixed.
            for( Method m : clazz.getDeclaredMethods())
            {
                if( m.getAnnotation( PostConstruct.class) != null)
                {
                    postConstruct = m;
                    break;
                }
            }
            // Non-public callbacks are made accessible once here so that later invoke calls do not
            // fail with IllegalAccessException.
            if( postConstruct != null && ! postConstruct.isAccessible() && (postConstruct.getModifiers() & Modifier.PUBLIC) == 0)
                postConstruct.setAccessible( true);
        }
        {
            for( Method m : clazz.getDeclaredMethods())
            {
                if( m.getAnnotation( PreDestroy.class) != null)
                {
                    preDestroy = m;
                    break;
                }
            }
            if( preDestroy != null && ! preDestroy.isAccessible() && (preDestroy.getModifiers() & Modifier.PUBLIC) == 0)
                preDestroy.setAccessible( true);
        }
        {
            Constructor<? extends B> constructor = null;
            try
            {
                // getConstructor sees only a public constructor with no parameters. If there is
                // none, the exception is logged and the field stays null, which newInstance turns
                // into an InstantiationException.
                constructor = clazz.getConstructor( nilClassArray);
            }
            catch( Exception ex)
            {
                logError( ex);
            }
            this.constructor = constructor;
        }
    }

    /**
     * The constructor body runs after this initializer, so the null here does not overwrite the
     * method found there.
     */
    private Method postConstruct = null;

    /**
     * Resources for the module are injected into t through the context's ResourceManager first, so
     * the annotated method can already use them. Exceptions from injection propagate to the
     * caller, and so do exceptions from the callback, wrapped as InvocationTargetException.
     */
    public void postConstruct( ServerContext context, int moduleId, Object t) throws Exception
    {
        ResourceManager resourceManager = context.getResourceManager();
        resourceManager.inject( context, t, moduleId);
        if( postConstruct != null)
            postConstruct.invoke( t);
    }

    public B newInstance()
        throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        try
        {
            return constructor.newInstance();
        }
        catch( NullPointerException e)
        {
            // Here a NullPointerException can only come from a null constructor, because
            // exceptions thrown inside a constructor arrive wrapped in InvocationTargetException.
            // The class name becomes the message.
            throw new InstantiationException( clazz.getName());
        }
    }

    private Method preDestroy = null;

    /**
     * Does nothing when the class declares no PreDestroy method.
     */
    public void preDestroy(Object action) throws Exception
    {
        if( preDestroy != null)
        {
            preDestroy.invoke( action);
        }
    }

    /**
     * An exact public no-argument match is tried first, then the first public method with that
     * name whatever its parameters, so for overloads the pick depends on getMethods order. When
     * neither exists, the original NoSuchMethodException is rethrown and nothing is cached.
     */
    public Method getMethod( String operation) throws SecurityException, NoSuchMethodException
    {
        Method method = methodMap.get( operation);
        if( method == null)
        {
            Method newMethod;
            try
            {
                newMethod = clazz.getMethod( operation);
            }
            catch (NoSuchMethodException ex)
            {
                newMethod = null;
                for( Method m : clazz.getMethods())
                {
                    if( m.getName().equals( operation))
                    {
                        newMethod = m;
                        break;
                    }
                }
                if( newMethod == null)
                    throw ex;
            }
            // If another thread cached a method for this name first, putIfAbsent returns it and
            // that one is used, so all callers get the same Method.
            method = methodMap.putIfAbsent( operation, newMethod);
            if( method == null)
                method = newMethod;
        }
        return method;
    }

    /**
     * Tries getX, then isX, then the bare name, each as a public no-argument method; for name
     * "active" that is getActive, isActive, then active. The b argument is not used. The last
     * NoSuchMethodException propagates and nothing is cached.
     */
    public Method getGetter( B b, String name) throws NoSuchMethodException
    {
        Method method = getterMap.get( name);
        if( method == null)
        {
            Method newMethod = null;
            try
            {
                newMethod = clazz.getMethod( "get" + name.substring( 0, 1).toUpperCase() + name.substring( 1));
            }
            catch( NoSuchMethodException ex)
            {
                try
                {
                    newMethod = clazz.getMethod( "is" + name.substring( 0, 1).toUpperCase() + name.substring( 1));
                }
                catch( NoSuchMethodException ex2)
                {
                    try
                    {
                        newMethod = clazz.getMethod( name);
                    }
                    catch( NoSuchMethodException ex3)
                    {
                        throw ex3;
                    }
                }
            }
            method = getterMap.putIfAbsent( name, newMethod);
            if( method == null)
                method = newMethod;
        }
        return method;
    }

    /**
     * Unlike getGetter, this matches any public method named setX or exactly the given name, with
     * any parameter list, taking the first found in getMethods order. When nothing matches it
     * returns null instead of throwing, and the miss is not cached, so the scan repeats on each
     * such call.
     */
    public Method getSetter( B b, String name)
        throws NoSuchMethodException
    {
        Method method = setterMap.get( name);
        if( method == null)
        {
            Method newMethod = null;
            String setterName = "set" + name.substring( 0, 1).toUpperCase() + name.substring( 1);
            for( Method m : clazz.getMethods())
            {
                if( m.getName().equals( setterName) || m.getName().equals( name))
                {
                    newMethod = m;
                    break;
                }
            }
            if( newMethod == null)
                return null;

            method = setterMap.putIfAbsent( name, newMethod);
            if( method == null)
                method = newMethod;
            return method;
        }
        return method;
    }

    /**
     * Introspector.decapitalize turns "UserService" into "userService", while a name starting with
     * two capitals, such as "URLHandler", is kept unchanged.
     */
    protected static String inferName( Class<?> clazz)
    {
        return Introspector.decapitalize( clazz.getSimpleName());
    }

    /**
     * Empty parameter-type array used to ask for the no-argument constructor.
     */
    private static final Class<?>[] nilClassArray = new Class[ 0];
}
