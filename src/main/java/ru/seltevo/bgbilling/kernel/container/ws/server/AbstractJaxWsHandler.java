/*
 * Dispatches JAX-WS requests by path to lazily created servlet adapters, and runs each service
 * call inside a per-request server context. Request paths are split on "/" into module, optional
 * mid and service name; these select an endpoint class, and an adapter for it is built once and
 * cached. Script updates and kernel configuration changes clear that cache and the bound
 * endpoints. For each call, the invoker resolves a new service instance, fills its @Resource
 * fields, sets a ServerContext on the thread for the duration of the call, and logs failures other
 * than BGMessageException.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.api.server.WSWebServiceContext;
import com.sun.xml.ws.server.AbstractMultiInstanceResolver;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;

import jakarta.annotation.Resource;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.Provider;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceInfo;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptUpdatedEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

public abstract class AbstractJaxWsHandler
    extends JaxWSAdapter
{
    /**
     * Read once in the constructor and passed to every ServerContext and service call.
     */
    protected final Setup setup;
    protected final boolean loggingEnabled;

    /**
     * Replaced by clear(); creation and replacement both hold the lock on this, so an adapter is
     * never built from a factory that is being swapped out.
     */
    private ServletAdapterList adapterFactory;

    public AbstractJaxWsHandler( ServletContext context )
        throws BGException
    {
        super( context );

        setup = Setup.getSetup();

        adapterFactory = new ServletAdapterList( context );

        // Subclasses may name their own setup key. Its value is used when set, and otherwise the
        // value of "ws.log" applies.
        String loggingEnabledParam = getLoggingEnabledParam();
        if( loggingEnabledParam == null )
        {
            loggingEnabledParam = "ws.log";
        }

        // Listeners are registered per handler instance, so each instance drops its own adapters
        // when a script is updated.
        EventProcessor.getInstance().addListener(
            new EventListener<ScriptUpdatedEvent>()
            {
                @Override
                public void notify( ScriptUpdatedEvent e, EventListenerContext ctx )
                    throws BGException
                {
                    AbstractJaxWsHandler.this.clear();
                }
            }, ScriptUpdatedEvent.class );

        EventProcessor.getInstance().addListener(
            new EventListener<ModuleConfigModifiedEvent>()
            {
                @Override
                public void notify( ModuleConfigModifiedEvent e, EventListenerContext ctx )
                {
                    // Only configuration changes for module id 0 reset adapters; changes for other
                    // modules are ignored.
                    if( e.getModuleId() == 0 )
                        AbstractJaxWsHandler.this.clear();
                }
            }, ModuleConfigModifiedEvent.class );

        // Example: with the key missing and "ws.log" set to 1, the inner getInt yields 1 and
        // logging is on. With both missing the value is 0 and logging is off.
        loggingEnabled = setup.getInt( loggingEnabledParam, setup.getInt( "ws.log", 0 ) ) > 0;

        // Turns off the Metro endpoint method handler logger globally through Log4j, not just for
        // this handler.
        Logger logger = LogManager.getLogger( "com.sun.xml.ws.server.sei.EndpointMethodHandler" );
        Configurator.setLevel( logger.getName(), Level.OFF );
    }

    @Override
    protected ServletAdapter getTarget( String pathInfo, HttpServletRequest request )
    {
        // A path that yields no module key gives a null adapter.
        ModuleKey moduleKey = getModuleKey( pathInfo );
        if( moduleKey != null )
            return getTarget( moduleKey );
        else
            return null;
    }

    @Override
    protected ModuleKey getModuleKey( String pathInfo )
    {
        if( pathInfo != null )
        {
            // A leading "/" produces an empty first element, so real parts start at index 1.
            // Pattern.split also drops trailing empty elements.
            String[] params = patternSlash.split( pathInfo );
            // "/inet/1/InetService" splits into ["", "inet", "1", "InetService"], giving module
            // "inet", mid 1 and service "InetService". "/inet/InetService" has three parts, so mid
            // defaults to 0.
            if( params.length >= 4 )
            {
                String module = params[1];
                int mid = Utils.parseInt( params[2] );
                String service = params[3];
                return new ModuleKey( module, mid, service );
            }
            else if( params.length >= 3 )
            {
                String module = params[1];
                String service = params[2];
                return new ModuleKey( module, 0, service );
            }
        }

        return null;
    }

    protected abstract Class<?> findEndpointClass( ModuleKey moduleKey );

    protected abstract String getUrlPatternName( ModuleKey moduleKey, Class<?> implementorClass );

    /**
     * Holds only adapters that were built; failed lookups are not stored, so findEndpointClass is
     * tried again on the next request.
     */
    private Map<ModuleKey, ServletAdapter> adapterMap = new ConcurrentHashMap<ModuleKey, ServletAdapter>();

    private ServletAdapter getTarget( ModuleKey moduleKey )
    {
        // Service names containing a dot never get an adapter.
        if( moduleKey.service != null && moduleKey.service.contains( "." ) )
        {
            return null;
        }

        ServletAdapter target = adapterMap.get( moduleKey );
        if( target == null && !adapterMap.containsKey( moduleKey ) )
        {
            Class<?> implementorClass = findEndpointClass( moduleKey );
            getLogger().debug( "getTarget: implementorClass = {}", implementorClass );
            if( implementorClass != null )
            {
                // Adapter creation shares the lock with clear(). Two threads that miss together
                // may each build an adapter, and the later put wins.
                synchronized( this )
                {
                    target =
                        adapterFactory.createAdapter( moduleKey.service,
                            getUrlPatternName( moduleKey, implementorClass ), createWsEndpoint( implementorClass ) );
                }
                if( target == null )
                    getLogger().warn( "getTarget: Target not found for {} (but class exist)", moduleKey );
            }
            else
            {
                getLogger().warn( "getTarget: Class not found for {}", moduleKey );
            }

            getLogger().debug( "getTarget: moduleKey = {}; target = {}", moduleKey, target );

            if( target != null )
            {
                adapterMap.put( moduleKey, target );
            }
        }
        return target;
    }

    protected void inject( Object t, WebServiceContext wsc, MessageContext mc )
        throws IllegalArgumentException, IllegalAccessException
    {
        // Walks the class and every superclass below Object, so @Resource fields declared in base
        // classes are filled as well.
        for( Class<?> clazz = t.getClass(); clazz != Object.class; clazz = clazz.getSuperclass() )
        {
            for( Field field : clazz.getDeclaredFields() )
            {
                Resource resource = field.getAnnotation( Resource.class );
                if( resource != null )
                {
                    // The annotation's type, when set, overrides the field's declared type in
                    // deciding what to inject. @Resource fields of any other type are left
                    // untouched.
                    Class<?> resourceClass = resource.type() != Object.class ? resource.type() : field.getType();

                    if( WebServiceContext.class.isAssignableFrom( resourceClass ) )
                    {
                        // Public fields are written without setAccessible; only non-public ones
                        // are opened.
                        if( !field.isAccessible() )
                        {
                            // непубличное поле открываем для записи
                            if( ( field.getModifiers() & Modifier.PUBLIC ) == 0 )
                            {
                                field.setAccessible( true );
                            }
                        }
                        field.set( t, wsc );
                    }
                    else
                    if( ServletContext.class.isAssignableFrom( resourceClass ) )
                    {
                        if( !field.isAccessible() )
                        {
                            // непубличное поле открываем для записи
                            if( ( field.getModifiers() & Modifier.PUBLIC ) == 0 )
                            {
                                field.setAccessible( true );
                            }
                        }
                        // The servlet context is taken from the current request's message context,
                        // not from the context held by this handler.
                        field.set( t, mc.get( MessageContext.SERVLET_CONTEXT ) );
                    }
                }
            }
        }
    }

    /**
     * Called from the event listeners; the next request for any key rebuilds its adapter with the
     * new factory.
     */
    protected void clear()
    {
        synchronized( this )
        {
            adapterMap.clear();

            // сброс адаптеров сервлетов
            servletContainer.getModule().getBoundEndpoints().clear();
            // A fresh factory, so adapters created after the reset do not reuse state from the old
            // factory.
            adapterFactory = new ServletAdapterList( servletContext );
        }
    }

    protected <T> Object invoke( final String module, final String midString, final Integer userId, InstanceResolver<T> resolver,
                                Class<T> clazz, WebServiceContext wsc, MessageContext mc, Packet p, Method m,
                                Object[] args )
        throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
    {
        // Runs the call without a Subject; compare the overload that takes one.
        return invoke0( module, midString, userId, resolver, clazz, wsc, mc, p, m, args );
    }

    private <T> Object invoke0( final String module, final String midString, final Integer userId, InstanceResolver<T> resolver,
                               Class<T> clazz, WebServiceContext wsc, MessageContext mc, Packet p, Method m,
                               Object[] args )
        throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
    {
        // midString may have come from the invoker's path parsing, including the "p"-prefixed
        // plugin form.
        int mid = Utils.parseInt( midString, 0 );

        // With ServiceInstanceResolver this is a new instance for every call, so injected fields
        // are not shared between requests.
        T t = resolver.resolve( p );

        ServiceInfo<T> helper = ServiceInfo.getServiceHelper( clazz );

        try
        {
            // The start time is taken before injection, so the logged duration includes injection
            // and context setup.
            long time = System.currentTimeMillis();
            inject( t, wsc, mc );

            // The previous thread context is saved so that nested or pooled use of the thread gets
            // it back afterwards.
            ThreadContext parent = ThreadContext.get();
            ServerContext ctx = null;
            try
            {
                // Created and set on the thread before the call, so the service code sees this mid
                // and user.
                ctx = new ServerContext( setup, mid, userId );
                ctx.init();
                ThreadContext.set( ctx );

                Object result = helper.invoke( ctx, setup, t, m, args, mid, userId );
                if( getLogger().isDebugEnabled() )
                    getLogger().debug( "executing " + clazz.getName() + "." + m.getName() + "; time => " + ( System.currentTimeMillis() - time ) + " ms." );
                return result;
            }
            finally
            {
                // If the constructor throws, ctx stays null and nothing is destroyed. If init
                // throws, destroy still runs.
                if( ctx != null )
                    ctx.destroy();
                // Restored on every exit path, including exceptions.
                ThreadContext.set( parent );
            }
        }
        catch( InvocationTargetException ex )
        {
            Throwable cause = ex.getCause();
            // BGMessageException causes are rethrown without being logged. All other causes are
            // logged here and still rethrown unchanged.
            if( !( cause instanceof BGMessageException ) )
            {
                logError( "error executing " + clazz.getName() + "." + m.getName(), ex );
            }
            throw ex;
        }
    }

    protected <T> Object invoke( final String module, final String mid, Integer userId, final InstanceResolver<T> resolver,
                                Class<T> clazz, WebServiceContext wsc, MessageContext mc, Packet p, Method m,
                                Object[] args, Subject subject )
        throws InvocationTargetException
    {
        try
        {
            // Unboxed here, so a null userId fails before the Subject is applied.
            final int userIdValue = userId;
            return Subject.doAs( subject, new PrivilegedExceptionAction<Object>()
            {
                @Override
                public Object run() throws Exception
                {
                    return invoke0( module, mid, userIdValue, resolver, clazz, wsc, mc, p, m, args );
                }

            } );
        }
        catch( PrivilegedActionException e )
        {
            // doAs wraps checked exceptions from run, so the cause is unwrapped back to the
            // InvocationTargetException thrown by invoke0.
            InvocationTargetException invocationTargetException = (InvocationTargetException)e.getCause();
            // A target cause whose class is exactly Exception is rethrown as is. Anything else,
            // such as a BGMessageException, is wrapped: ITE(BGMessageException) becomes
            // ITE(Exception(BGMessageException)).
            if( invocationTargetException.getCause().getClass().equals( Exception.class ) )
                throw invocationTargetException;
            else
                throw new InvocationTargetException( new Exception( invocationTargetException.getCause() ) );
        }
    }

    @Override
    protected <T> InstanceResolver<T> createInstanceResolver( Class<T> clazz )
    {
        // An @InstanceResolver annotation on the class takes precedence; without one, a fresh
        // instance is created per request.
        InstanceResolver<T> instanceResolver = createFromInstanceResolverAnnotation( clazz );
        if( instanceResolver == null )
        {
            return new ServiceInstanceResolver<T>( clazz );
        }
        return instanceResolver;
    }

    /**
     * Inner class, so its invoker can reach the handler's invoke and patternSlash.
     */
    private class ServiceInstanceResolver<T> extends AbstractMultiInstanceResolver<T>
    {

        public ServiceInstanceResolver( Class<T> clazz )
        {
            super( clazz );
        }

        @Override
        public T resolve( Packet request )
        {
            // Ignores the packet and creates a new instance on every call.
            return createNewInstance( clazz );
        }

        @Override
        public Invoker createInvoker()
        {
            return new Invoker()
            {
                private WebServiceContext wsc;

                @Override
                public void start( WSWebServiceContext wsc, WSEndpoint endpoint )
                {
                    // The resolver starts first, then the context is kept for reading the message
                    // context of each request.
                    ServiceInstanceResolver.this.start( wsc, endpoint );
                    this.wsc = wsc;
                }

                @Override
                public void dispose()
                {
                    ServiceInstanceResolver.this.dispose();
                }

                @SuppressWarnings( "deprecation" )
                @Override
                public Object invoke( final Packet p, final Method m, final Object... args )
                    throws InvocationTargetException, IllegalAccessException
                {
                    MessageContext mc = wsc.getMessageContext();

                    // The path shapes here differ from getModuleKey. "/x/inet/1/Svc/y" splits into
                    // six parts, giving module "inet" and mid "1". "/inet/1/Svc" gives the same
                    // values from indexes 1 and 2. "/inet/Svc" gives module only, so mid stays
                    // null.
                    String pathInfo = (String)mc.get( MessageContext.PATH_INFO );
                    String mid=null;
                    String module=null;
                    if( pathInfo != null )
                    {
                        String[] params = patternSlash.split( pathInfo );
                        if( params.length >= 6 )
                        {
                            module = params[2];
                            mid = params[3];
                        }
                        else
                        if( params.length >= 4 )
                        {
                            module = params[1];
                            mid = params[2];
                        }
                        else
                        if( params.length >= 3 )
                        {
                            module = params[1];
                        }
                    }

                    // When the module names a plugin, mid becomes "p" plus the plugin UID.
                    // Otherwise mid is normalised through parseInt, so "007" becomes "7".
                    BGPluginServer plugin = BGPluginManagerServer.getManager().getPlugin( module );
                    if( plugin != null )
                        mid = "p"+plugin.getPluginUID();
                    else
                        mid = String.valueOf( Utils.parseInt( mid ) );

                    // Calls the overload without a Subject, with userId 0.
                    return AbstractJaxWsHandler.this.invoke( module, mid, 0, ServiceInstanceResolver.this, clazz, wsc, mc, p, m, args );
                }

                @Override
                public <T> T invokeProvider( Packet p, T arg )
                {
                    // Provider-style endpoints also get a fresh instance per packet, but no
                    // injection or ServerContext.
                    return ( (Provider<T>)resolve( p ) ).invoke( arg );
                }

                @Override
                public String toString()
                {
                    return "Default Invoker over "+ServiceInstanceResolver.this.toString();
                }

            };
        }
    }

    /**
     * Shared by getModuleKey and the invoker; a compiled Pattern can be used from many threads at
     * once.
     */
    protected static final Pattern patternSlash = Pattern.compile( "/" );

    /**
     * Hook for subclasses; returning null selects the default "ws.log" key.
     */
    protected String getLoggingEnabledParam()
    {
        return null;
    }

    @Override
    protected boolean isLoggingEnabled()
    {
        // Fixed at construction time; a later change to the setup value does not change it.
        return loggingEnabled;
    }

}
