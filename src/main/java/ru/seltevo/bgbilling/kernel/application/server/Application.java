/*
 * Builds a server process from an XML file under conf. It creates the beans, thread pools and
 * named logging contexts declared in that file and binds each by name both into a Groovy script
 * engine and into a naming context. Beans that implement Lifecycle go through init and start in
 * declaration order, and through stop and destroy in reverse order at shutdown. Before building
 * anything, the constructor checks for another running copy with the same app.id, using a pair of
 * events. It also publishes a notification event every minute carrying the top-level params. The
 * class answers admin commands received through a command port, and main either sends its
 * arguments to a running copy or starts a new one.
 */
package ru.seltevo.bgbilling.kernel.application.server;

import seltevo.billing.server.tariff.TariffTreesCache;

import java.beans.ConstructorProperties;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.application.server.event.ApplicationRunningEvent;
import ru.seltevo.bgbilling.kernel.application.server.event.CheckApplicationRunEvent;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.AppNotificationEvent;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptInvoker;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.bootstrap.Shutdown;
import ru.seltevo.common.jmx.AnnotatedMBean;
import ru.seltevo.common.jmx.MBeanAttribute;
import ru.seltevo.common.jmx.MBeanUtils;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.logging.Log4j2;
import ru.seltevo.common.server.benchmark.DiskBenchmark;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.ThreadContextFactory;
import ru.seltevo.common.worker.WorkerThreadFactory;

/**
 * Основной класс приложения.
 */
public class Application
	implements CommandListener
{
	public static AtomicInteger shutdownHookCount = new AtomicInteger();

	/**
	 * Assigned in the constructor before the configuration is processed, so getInstance already
	 * returns it while beans are being built; it is null before any Application exists.
	 */
	private static Application instance;

	public static Application getInstance()
	{
		return instance;
	}

	/**
	 * Replaced in both the constructor and main once Log4j2 has been initialised from conf, so
	 * later output follows that configuration.
	 */
	private static Logger log = LogManager.getLogger( Application.class );

    private final CommandPortListener commandPortListener;

    /**
     * Serves as the registry of beans by name as well as the evaluator for param scripts and
     * invoke methods; names put here can be used directly in later scripts.
     */
    private final ScriptEngine scriptEngine;
    /**
     * Every bean is also bound here under its name, and constructor or factory arguments missing
     * from the params are looked up here by name.
     */
    private final Context env;
    /**
     * Each entry is {Lifecycle bean, nested logging context or null}, in the order the beans were
     * declared.
     */
    private final List<Object[]> lifecycleList = new ArrayList<Object[]>();

	/**
	 * Used only by the status command; it is set when the object is created, not when startup
	 * finishes.
	 */
	private Date startTime = new Date();

	/**
	 * Holds beans already passed to AnnotatedMBean.register so that each is registered once, with
	 * equality decided by equals; the set is cleared once the application element is done.
	 */
	private Set<Object> annotatedMBeans = new HashSet<Object>();

    /**
     * Any failure, including a BGException when app.id is zero or negative, propagates to main,
     * which logs it and exits with -1.
     */
    public Application(String fileName, CommandPortListener commandPortListener) throws Throwable
	{
		Log4j2.init( "conf" );
        log = LogManager.getLogger();

        this.commandPortListener = commandPortListener;
        this.scriptEngine = new ScriptEngineManager().getEngineByName( "groovy" );

		// Setup must be installed first, because SetupParam, AlarmSender and getEnvironment below
		// all read from it.
		Setup.setSetup( new Setup( "conf", fileName ) );
		instance = this;

		final int appId = SetupParam.getApplicationId();
		if( appId <= 0 )
		{
			throw new BGException( "Parameter app.id not defined in application XML!" );
		}

        // обработка проверки запущена ли копия этого же приложения
		EventProcessor.getInstance().addListener( new EventListener<ApplicationRunningEvent>(){
			@Override
			public void notify( ApplicationRunningEvent e, EventListenerContext ctx )
			{
				// - идентификатор приложения совпадает (дублирование сервиса) - выйти
				if( appId == e.getApplicationId() )
				{
					// Another running process answered a check for this same app.id, so this one
					// exits with status 1; System.exit is called on a separate thread rather than
					// inside notify.
					log.error( "Already running application with app.id=" + appId + "!!!" );
					new Thread(){
						@Override
						public void run()
						{
							System.exit( 1 );
						}
					}.start();
				}
			}
		}, ApplicationRunningEvent.class );

		// получение данных чтобы определить дублирование запуска сервиса
		EventProcessor.getInstance().publish( new CheckApplicationRunEvent( appId ) );

		// The answering listener is added only after this process has published its own check, so
		// that check is meant to be answered by other copies and not by this one. From here on,
		// any check carrying the same app.id gets an ApplicationRunningEvent in reply.
		EventProcessor.getInstance().addListener( new EventListener<CheckApplicationRunEvent>(){
			@Override
			public void notify( CheckApplicationRunEvent e, EventListenerContext ctx )
			{
				if( appId == e.getApplicationId() )
				{
					try
					{
						EventProcessor.getInstance().publish( new ApplicationRunningEvent( appId ) );
					}
					catch (Throwable ex)
					{
						// Failures are logged and not rethrown, so the event processor keeps
						// delivering to other listeners.
						log.error( ex.getMessage(), ex );
					}
				}
			}
		}, CheckApplicationRunEvent.class );

		AlarmSender.initSender( Setup.getSetup() );

        this.env = Setup.getEnvironment();

		// For example, the default app.config value "application" reads conf/application.xml.
		byte[] documentBytes = Files.readAllBytes( Paths.get( "conf", fileName + ".xml" ) );

		// In EXCEPTION mode a malformed file throws, which aborts startup before any bean is
		// built.
		final Document document = XMLUtils.parseDocument( documentBytes, XMLUtils.ErrorShowType.EXCEPTION );
		application( document.getDocumentElement() );

		// This local value shadows the field, so the uptime sent in notifications counts from the
		// end of configuration, while the status command counts from construction.
		final long startTime = System.currentTimeMillis();

		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				try 
				{
					AppNotificationEvent notificationEvent = new AppNotificationEvent()
						.setAppId( SetupParam.getApplicationId() ).setAppName( SetupParam.getApplicationName() ).setUptime( System.currentTimeMillis() - startTime )
						.setPublishPeriod( 60 ).setData( getAppNotificationData( document.getDocumentElement() ) );

					EventProcessor.getInstance().publish( notificationEvent );
				}
				catch (Throwable ex)
				{
					log.error( ex.getMessage(), ex );
				}
			}
		};

		// The first run happens immediately and then every 60000 ms, matching the publish period
		// of 60 seconds; new Timer() starts a non-daemon thread.
		new Timer().schedule( timerTask, 0, 60_000 );

        // Registered last, after any CommandListener beans that were added while processing the
        // configuration.
        commandPortListener.addListener( this );
	}
	
	/**
	 * Collects every /application/param as name to value attribute, but only for an element named
	 * application; any other element yields "{}". A param with no value attribute maps to an empty
	 * string, and a repeated name keeps the last value. For example, <param name="a" value="1"/>
	 * gives {"a":"1"}.
	 */
	protected String getAppNotificationData( Element element )
	{
		JSONObject object = new JSONObject();
		if( "application".equals( element.getNodeName() ) )
		{
			XMLUtils.selectElements( element, "/application/param" ).forEach(
				a -> object.put( a.getAttribute( "name" ), a.getAttribute( "value" ) )
			);
		}
		
		return object.toString();
	}

	/**
	 * Does nothing unless the root element is named application, so a file with a different root
	 * builds no beans.
	 */
	private void application( Element element )
		throws Throwable
	{
        String context = null;
        if( "application".equals( element.getNodeName() ) )
		{
            Shutdown.addShutdownHook( new Runnable() {
                @Override
                public void run() {
                    try {
                        // The hook copies the shared list when it runs, so it also covers beans
                        // added after registration, and reversing the copy leaves the original
                        // order intact.
                        List<Object[]> lifecycleList = new ArrayList<Object[]>( Application.this.lifecycleList );
                        Collections.reverse( lifecycleList );

                        for( Object[] o : lifecycleList ) {
                            Lifecycle lifecycle = ( Lifecycle ) o[0];
                            String ctx = ( String ) o[1];
                            // The context that was active when the bean was declared is pushed
                            // around stop so its log lines carry that context; a blank or null
                            // context means no push.
                            if( ctx != null && ctx.trim().length() > 0 ) {
                                try {
                                    BGNestedContext.push( ctx );
                                    log.info( "Stopping " + lifecycle );
                                    lifecycle.stop();
                                } finally {
                                    BGNestedContext.pop();
                                }
                            } else {
                                log.info( "Stopping " + lifecycle );
                                lifecycle.stop();
                            }
                        }

                        // destroy runs only after every Lifecycle has been stopped, again in
                        // reverse order, and only for ExtendedLifecycle beans.
                        for( Object[] o : lifecycleList ) {
                            if( !( o[0] instanceof ExtendedLifecycle ) )
								continue;

                            ExtendedLifecycle lifecycle = ( ExtendedLifecycle ) o[0];
                            String ctx = ( String ) o[1];
                            if( ctx != null && ctx.trim().length() > 0 ) {
                                try {
                                    BGNestedContext.push( ctx );
                                    log.info( "Destroying " + lifecycle );
                                    lifecycle.destroy();
                                } finally {
                                    BGNestedContext.pop();
                                }
                            } else {
                                log.info( "Destroying " + lifecycle );
                                lifecycle.destroy();
                            }
                        }
                    } catch ( Throwable e ) {
                        log.error( e.getMessage(), e );
                    }
                }
            } );

			// Putting setup into the engine is what makes the "setup#name" shorthand in params and
			// bean text work, since it expands to setup.get(...).
			env.bind( "application", this );
			scriptEngine.put( "setup", Setup.getSetup() );

            // getAttribute returns an empty string when the attribute is absent, so the length
            // check prevents pushing an empty context; this push is not popped in this method.
            context = element.getAttribute( "context" );
            if( context != null && context.length() > 0 )
                BGNestedContext.push( context );

            // обработка вложенных элементов
            processChildren( element, context );

            // A temporary ServerContext with its own ConnectionSet is installed as the thread
            // context for the init and start phases, and the previous context is restored
            // afterwards.
            if( lifecycleList.size() > 0 ) {
                final ServerContext serverContext = new ServerContext( Setup.getSetup(), ConnectionSet.newInstance( Setup.getSetup(), true ), SetupParam.getModuleId( Setup.getSetup() ), 0 );
                final ThreadContext parent = ThreadContext.get();
                serverContext.init();
                ThreadContext.set( serverContext );

                try {

                    // Every init completes before any start, and only ExtendedLifecycle beans are
                    // initialised.
                    for( Object[] o : lifecycleList ) {
                        if( !( o[0] instanceof ExtendedLifecycle ) )
							continue;

                        ExtendedLifecycle lifecycle = ( ExtendedLifecycle ) o[0];
                        String ctx = (String)o[1];
                        if( ctx != null && ctx.trim().length() > 0 ) {
                            try {
                                BGNestedContext.push( ctx );
                                log.info( "Init " + lifecycle );
                                lifecycle.init();
                                log.info( "Inited " + lifecycle );
                                findMBeans( lifecycle, true );
                            } finally {
                                BGNestedContext.pop();
                            }
                        } else {
                            log.info( "Init " + lifecycle );
                            lifecycle.init();
                            log.info( "Inited " + lifecycle );
                        }
                    }

                    // A commit failure after the init phase is only logged, so the start phase
                    // still runs.
                    try {
                        serverContext.getConnectionSet().commit();
                    } catch ( Exception ex ) {
                        log.error( ex.getMessage(), ex );
                    }

                    try {
                        serverContext.commit();
                    } catch ( Exception ex ) {
                        log.error( ex.getMessage(), ex );
                    }

                    // All Lifecycle beans are started in the order they were declared.
                    for( Object[] o : lifecycleList ) {
                        Lifecycle lifecycle = ( Lifecycle ) o[0];
                        String ctx = (String)o[1];
                        if( ctx != null && ctx.trim().length() > 0 ) {
                            try {
                                BGNestedContext.push( ctx );
                                log.info( "Starting " + lifecycle );
                                lifecycle.start();
                                log.info( "Started " + lifecycle );
                                findMBeans( lifecycle, true );
                            } finally {
                                BGNestedContext.pop();
                            }
                        } else {
                            log.info( "Starting " + lifecycle );
                            lifecycle.start();
                            log.info( "Started " + lifecycle );
                        }
                    }

                    try {
                        serverContext.getConnectionSet().commit();
                    } catch ( Exception ex ) {
                        log.error( ex.getMessage(), ex );
                    }

                    try {
                        serverContext.commit();
                    } catch ( Exception ex ) {
                        log.error( ex.getMessage(), ex );
                    }
                } finally {
                    // Runs even if an init or start throws; that exception then propagates out of
                    // the constructor.
                    serverContext.destroy();
                    ThreadContext.set( parent );
                }
            }

            annotatedMBeans.clear();
		}
	}

	/**
	 * Element names other than context, bean and scheduledExecutorService are ignored. The context
	 * argument is a local copy, so reassigning it never affects sibling elements.
	 */
	private void process( Element element, String context )
	    throws Throwable
	{
                try {
		if( "context".equals( element.getNodeName() ) )
		{
			// The pop in the finally block restores the outer context for siblings that follow
			// this element, even if a child throws.
			context = element.getAttribute( "name" );

		    BGNestedContext.push( context );

            try {

                processChildren( element, context );

            } finally {
                BGNestedContext.pop();
            }
		}
        else if( "bean".equals( element.getNodeName() ) )
		{
			// bean
			processBean( element );
		}
		else if( "scheduledExecutorService".equals( element.getNodeName() ) )
		{
			String name = element.getAttribute( "name" );
			String nestedContext = element.getAttribute( "context" );
			// 1 is passed as the fallback for a missing or unparsable corePoolSize.
			int corePoolSize = Utils.parseInt( element.getAttribute( "corePoolSize" ), 1 );

			// A non-empty context attribute overrides the inherited context for this pool's worker
			// threads only.
			if( nestedContext != null && nestedContext.length() > 0 )
				context = nestedContext;

			String threadContextFactoryName = element.getAttribute( "threadContextFactory" );
			if( Utils.isBlankString( threadContextFactoryName ) )
				threadContextFactoryName = "threadContextFactory";

			ThreadContextFactory<ThreadContext> threadContextFactory = null;

			// If the lookup fails, the factory stays null and the pool is still created with a
			// null factory.
			try
			{
				threadContextFactory = (ThreadContextFactory)env.lookup( threadContextFactoryName );
			}
			catch( NamingException ex )
			{}

			ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(
				corePoolSize, new WorkerThreadFactory( name, context, threadContextFactory ) );

			// The pool is put only into the script engine and never bound in the naming context,
			// so later param scripts can reach it by name but naming lookups cannot.
			scriptEngine.put( name, threadPool );
		}
                } catch( Throwable e ) {
                    // The name printed is empty when the failing element has no name attribute;
                    // the error is then rethrown unchanged.
                    System.err.println( "Error on node " + element.getAttribute( "name" ) );
                    throw e;
                }
	}

    private void findMBeans(Object o, boolean deep) {
        // TODO: добавить JMX по аннотациям
	}

	/**
	 * Добавление bean'а.
	 */
	@SuppressWarnings("unchecked")
	private void processBean( Element element )
	    throws Throwable
	{
		// The bean is resolved in this order: the value attribute, then static methods annotated
		// with MethodProperties, a static no-arg method named by factoryMethod, constructors
		// annotated with ConstructorProperties, constructors annotated with MethodProperties, a
		// constructor fed from the constructor section or the element text, and finally the public
		// no-arg constructor.
		Class<?> clazz = null;
		String className = element.getAttribute( "class" );
		if( Utils.isBlankString( className ) )
		    className = String.class.getCanonicalName();
		clazz = Class.forName( className );
		scriptEngine.eval( "import " + clazz.getPackage().getName() + ".*;" );

		if( clazz.getSuperclass() != null && ! Object.class.equals( clazz.getSuperclass() ) )
		{
			scriptEngine.eval( "import " + clazz.getSuperclass().getPackage().getName() + ".*;" );
		}

		String name = element.getAttribute( "name" );

		Object bean = null;

		String stringValue = element.getAttribute( "value" );
		// Steps guarded by bean == null are skipped after this, but the annotated factory loop and
		// the text-based constructor branch can still replace the string.
		if( stringValue != null && stringValue.trim().length() > 0 )
			bean = stringValue;

		Element constructorEl = XMLUtils.selectElement( element, "constructor" );

		// Params come from the constructor child if one is present, otherwise from the bean
		// element itself; their scripts are evaluated here once.
		Map<String, Object> properties = params( constructorEl != null? constructorEl : element );

		// попытка создания bean'а через factoryMethod
		String factoryMethod;
		if( constructorEl != null && ( factoryMethod = constructorEl.getAttribute( "factoryMethod" ) ) != null &&
			( factoryMethod = factoryMethod.trim() ).length() > 0 )
		{
		    List<Object> params = new ArrayList<Object>();

			for( Method method : clazz.getMethods() )
			{
				// Every public method carrying MethodProperties is tried, whatever its name and
				// even if it is not the one factoryMethod names. Each listed name is taken from
				// the params, then looked up in the naming context, and becomes null if neither
				// has it. For example, with {"host","port"} and only host among the params, port
				// comes from env.lookup("port").
				MethodProperties methodProperties = method.getAnnotation( MethodProperties.class );
				if( methodProperties != null )
				{
					params.clear();
					for(String p : methodProperties.value())
					{
					    Object o = properties.get( p );
					    if( o == null )
						try
						{
						    o = env.lookup( p );
                        }
                        catch (NamingException e)
                        {}
                        params.add( o );
					}

					// checkConstructor may convert entries of params in place, so the invoke call
					// uses the converted values.
					if( method.getParameterTypes().length == params.size() )
					{
					    if( checkConstructor( method.getParameterTypes(), params ) )
					    {
					        bean = method.invoke( null, params.toArray() );
                        }
					}
				}
			}

			if( bean == null )
			{
			    params.clear();

			    // Fallback is a static no-arg method named by factoryMethod. The last one found wins,
			    // because the loop never breaks.
			    for( Method method : clazz.getMethods() )
			    {
			        if( Modifier.isStatic( method.getModifiers() )
			            && factoryMethod.equals( method.getName() )
			            && method.getParameterTypes().length == params.size() )
                    {
			            if( checkConstructor( method.getParameterTypes(), params ) )
			                bean = method.invoke( null, params.toArray() );
				    }
			    }
			}
		}

		// Only constructors whose annotation lists exactly as many names as they have parameters
		// are considered.
		if( bean == null )
            bean = tryCreateBean( clazz, properties, c -> Optional.ofNullable( c.getAnnotation( ConstructorProperties.class ) ).map(a -> a.value()).orElse(null) );

		if( bean == null )
		    bean = tryCreateBean( clazz, properties, c -> Optional.ofNullable( c.getAnnotation( MethodProperties.class ) ).map(a -> a.value()).orElse(null) );

		// попытка создания через конструктор с параметрами
		String text = XMLUtils.selectText( element, "text()" );
		if( text != null )
			text = text.trim();

		// Runs when nothing has been built yet and a constructor section exists, or whenever the
		// element has non-blank text, even if a bean was already built.
		if( ( bean == null && constructorEl != null ) || ( text != null && text.length() > 0 ) )
		{
			List<Object> params = new ArrayList<Object>();

			// конструктор с секцией конструктора, params в элементе bean просто будут проигнорированы
			if( constructorEl != null )
			{
			    // The params are evaluated again here; only the values are used, in declaration
			    // order, and their names are ignored.
			    Map<String, Object> paramMap = params( constructorEl );
			    for(Object o : paramMap.values())
					params.add( o );
			}
			else // конструктор с одним параметром из текста элемента
			{
				// For example, the text "setup#db.url" becomes setup.get( "db.url", null ) and the
				// result is used as the only argument.
				if( text.startsWith( "setup#" ) )
				{
					text = text.substring( 6 );
					text = "setup.get( \"" + text + "\", null )";
					params.add( scriptEngine.eval( text ) );
				}
				else
					params.add( scriptEngine.eval( text ) );
			}

			// Every public constructor of matching arity is tried, and the last one that passes
			// the check wins because the loop never breaks.
			for( Constructor<?> constructor : clazz.getConstructors() )
			{
			    if( constructor.getParameterTypes().length == params.size() )
                {
			        if( checkConstructor( constructor.getParameterTypes(), params ) )
			            bean = constructor.newInstance( params.toArray() );
				}
			}
		}

		if( bean == null )
		{
		    // Throws NoSuchMethodException when there is no public no-arg constructor, which
		    // aborts startup.
		    bean = ( clazz.getConstructor().newInstance() );
		}

		if( bean != null )
		{
			for( Element invoke : XMLUtils.selectElements( element, "invoke" ) )
			{
				String method = invoke.getAttribute( "method" );
				if( method != null && method.length() > 0 )
				{
					// "bean" is bound only while the call runs, and the method name is placed
					// directly into the script source; for example, method="init" evaluates
					// bean.init();.
					scriptEngine.put( "bean", bean );
					scriptEngine.eval( "bean." + method + "();" );
					scriptEngine.put( "bean", null );
				}
			}

            if( bean instanceof CommandListener && commandPortListener != null ) {
                commandPortListener.addListener( ( CommandListener ) bean );
            }

			// Lifecycle beans are not started here; they are recorded with the current top context
			// and started later by application. Only non-Lifecycle beans go to findMBeans
			// immediately.
			if( bean instanceof Lifecycle )
			{
				String context = BGNestedContext.peek();
                lifecycleList.add( new Object[] { (Lifecycle)bean, context } );
			}
			else
			{
                findMBeans( bean, true );
			}
		}

		// A name that is already taken turns the binding into a List: for example, two beans both
		// named "handler" give [first, second]. The check also sees names put into the engine by
		// other code, such as "setup" or a scheduledExecutorService name. A value that is already
		// a List is appended to rather than wrapped.
		Object old = scriptEngine.get( name );
		if( old != null )
		{
			if( ! ( old instanceof List ) )
			{
			    List<Object> params = new ArrayList<Object>();
			    params.add( old );
			    old = params;

			    // создание общего списка и замена скриптового и JNDI ссылок на этот список
			    env.unbind( name );
			    scriptEngine.put( name, old );
			    env.bind( name, old );
			}

			((List<Object>)old).add( bean );
		}
		else
		{
			scriptEngine.put( name, bean );
            env.bind( name, bean );
		}

		// регистрация MBean через аннотации
		if( ! annotatedMBeans.contains( bean ) )
		{
			annotatedMBeans.add( bean );
			AnnotatedMBean.register( bean );
		}
	}

    /**
     * The producer returns the argument names for a constructor, or null to skip it; a name count
     * that differs from the parameter count is logged and skipped. The last constructor that
     * passes checkConstructor wins, and null is returned if none passes.
     */
    private Object tryCreateBean(Class<?> clazz, Map<String, Object> properties, Function<Constructor<?>, String[]> argsNamesProducer) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        Object bean = null;

        for( Constructor<?> constructor : clazz.getConstructors() ) {
            String[] argsNames = argsNamesProducer.apply( constructor );
            if( argsNames == null )
                continue;

            if( constructor.getParameterTypes().length != argsNames.length ) {
                log.warn( "Constructor annotation is invalid: " + constructor );
                continue;
            }

            List<Object> params = getMethodParams( properties, argsNames );

            assert constructor.getParameterTypes().length == params.size();
            if( checkConstructor( constructor.getParameterTypes(), params ) ) {
                bean = constructor.newInstance( params.toArray() );
            }
        }
        return bean;
    }

    /**
     * One entry is produced per name, in the given order: the param value, or else the
     * naming-context binding, or else null.
     */
    private List<Object> getMethodParams(Map<String, Object> properties, String[] argsNames) {
        List<Object> params = new ArrayList<Object>();
        for( String p : argsNames ) {
            Object o = properties.get( p );
            if( o == null ) {
                try {
                    o = env.lookup( p );
                } catch ( NamingException e ) {}
            }
            params.add( o );
        }
        return params;
    }

    /**
     * The method makes two passes. The first rejects any non-null argument that is not assignable
     * unless it is a Number for int or long, a Boolean for boolean, or any String. The second pass
     * replaces nulls and non-assignable Strings or Numbers with Utils.convert results, in place.
     * For example, "8080" for an int parameter passes the first pass and is converted in the
     * second. Callers must already have matched the arity, because the second loop indexes params
     * by parameter count.
     */
    private boolean checkConstructor( Class<?>[] parameterTypes, List<Object> params )
    {
        // TODO: проверка на assignable не завершена, нужно добавить проверку типов примитивов с объектными
        for( int i = 0, size = parameterTypes.length; i < size && i < params.size(); i++ )
        {
            if( params.get( i ) != null && !parameterTypes[i].isAssignableFrom( params.get( i ).getClass() )
                && !( params.get( i ) instanceof Number && ( int.class.equals( parameterTypes[i] ) || long.class.equals( parameterTypes[i] ) ) )
                && !( params.get( i ) instanceof Boolean && ( boolean.class.equals( parameterTypes[i] ) ) )
                && !params.get( i ).getClass().equals( String.class )) {
                System.err.println( "Incorrect parameter: " + i );
                return false;
            }
        }
        for( int i = 0, size = parameterTypes.length; i < size; i++ )
        {
            // Because of operator precedence, this reads as: null, or (String or Number and not
            // assignable). A boxed Integer for an int parameter is therefore converted too,
            // because int.class is not assignable from Integer.
            if( params.get( i ) == null || ( params.get( i ) instanceof String || params.get( i ) instanceof Number )
                && !parameterTypes[i].isAssignableFrom( params.get( i ).getClass() ) ) {
                params.set( i, Utils.convert( params.get( i ), parameterTypes[i] ) );
            }
        }
        return true;
    }

    /**
     * A LinkedHashMap keeps the declaration order that the constructor section depends on; a
     * repeated name overwrites the value but keeps its first position. A non-empty value attribute
     * is stored as a raw string, and anything else is the trimmed text evaluated as Groovy.
     */
    private Map<String, Object> params( Element element )
		throws Exception
    {
        Map<String, Object> params = new LinkedHashMap<String, Object>();

		if( element != null )
		{
			for( Element param : XMLUtils.selectElements( element, "param" ) )
			{
				String beanName = param.getAttribute( "name" );

				String value = param.getAttribute( "value" );
				String text = param.getTextContent().trim();

				if( value != null && value.length() > 0 )
					params.put( beanName, value );
				else if( text.startsWith( "setup#" ) )
				{
					text = text.substring( 6 );
					text = "setup.get( \"" + text + "\", null )";
					params.put( beanName, scriptEngine.eval( text ) );
				}
				else
					params.put( beanName, scriptEngine.eval( text ) );
			}
		}

		return params;
	}

	/**
	 * Only direct child elements are visited, in document order; text and comment nodes are
	 * skipped, and every child receives the same context.
	 */
	private void processChildren( Element element, String context )
		throws Throwable
	{
		NodeList children = element.getChildNodes();
		for( int i = 0, size = children.getLength(); i < size; i++ )
		{
			Node node  = children.item( i );
			if( node.getNodeType() == Node.ELEMENT_NODE )
			{
				process( (Element)node, context );
			}
		}
	}

	/**
	 * Получение CommandPortListener сервиса.
	 */
	public CommandPortListener getCommandPortListener()
	{
        return commandPortListener;
    }

	public static void exit()
	{
		System.exit( 0 );
	}

	/**
	 * Основной метод запуска приложения.
	 */
	public static void main( String[] args )
		throws FileNotFoundException, XPathExpressionException, IllegalArgumentException, ScriptException,
			   InstantiationException, IllegalAccessException, InvocationTargetException, NamingException
	{
		Log4j2.init( "conf" );
		log = LogManager.getLogger();

		// The default "application" is used both as the config file name and to build the
		// preferences name conf.application.
		String appConfig = System.getProperty( "app.config", "application" );

		// чтение admin.port из настроек или системных свойств
		Preferences confPreferences = new Preferences( "conf." + appConfig );
		// The admin.port from the preferences wins, then the admin.port system property; with
		// neither, -1 makes the process exit with -2.
		int adminPort = confPreferences.getInt( "admin.port", Utils.parseInt( System.getProperty( "admin.port" ), -1 ) );
		if( adminPort <= 0 )
		{
			System.err.println( "Error: incorrect admin.port. Exit..." );
			System.exit( -2 );
		}

		try
		{
		    // With arguments, the process acts only as a client: it sends them as a command to the
		    // local admin port and never constructs an Application.
		    if( args.length > 0 )
		    {
		        // запуск команды из командной строки
		        String[] cmd = Arrays.copyOfRange( args, 0, args.length );
                CommandPortListener.sendCommand( "127.0.0.1", adminPort, cmd );
            }
            else
            {
                // The optional class must have a public (String, int) constructor; any failure to
                // create it falls back to the default listener.
                String commandPortListenerClassName = confPreferences.get( "command.port.listener" );
                CommandPortListener commandPortListener = null;
                if( Utils.isBlankString( commandPortListenerClassName ) )
                    commandPortListener = new CommandPortListener( "127.0.0.1", adminPort );
                else
                {
                    try
                    {
                        commandPortListener = ( CommandPortListener ) Class.forName( commandPortListenerClassName )
                            .getConstructor( String.class, int.class ).newInstance( "127.0.0.1", adminPort );
                    }
                    catch( Exception e )
                    {
                        System.err.println( "Error create app's CommandPortListener ("
                            + commandPortListenerClassName + "): " + e.toString() );
                        commandPortListener = new CommandPortListener( "127.0.0.1", adminPort );
                    }
                }

                // запуск приложения
                new Application( appConfig, commandPortListener );
            }
		}
		catch( Throwable e )
		{
			// Logging is guarded because the failure may have happened before logging worked; the
			// stack trace still goes to stderr before the exit with -1.
			try
			{
				log.fatal( "Fatal error, exit", e );
				log.fatal( "Shutdown with error" );
			}
			catch( Throwable ex )
			{}
            e.printStackTrace();
            System.exit( -1 );
		}
	}

    @Override
    @MBeanAttribute
    public String getCommandsHelp() {
        return
            "status - show Application status\n" +
			"gc - call garbage collector\n";
    }

    @Override
    public String executeCommand( String cmd, String param )
	{
	    // An unknown command returns an empty string, and param is ignored by both commands.
	    StringBuilder result = new StringBuilder();

		if( "status".equals( cmd ) )
		{
			result.append( ServerUtils.uptimeStatus( startTime ) ).append( "\n" );
			result.append( Utils.memoryStatus() ).append( "\n" );

			result.append( "Trees in cache: " ).append( TariffTreesCache.getCache().getCacheStatus() ).append( "\n" );

			result.append( Setup.getSetup().getPoolStatus() );
		}
		else if( "gc".equals( cmd ) )
		{
			log.info( "GC called" );
			System.gc();
			result.append( "GC called" );
		}

		return result.toString();
	}

	public static String executeCommonCommand( String command )
	{
		String params = "";

		// The command is split at the first space: "mbeanGet a b" gives cmd "mbeanGet" and params
		// "a b". With no space, or a space at index 0, params stays empty.
		int pos = command.indexOf( " " );
		if( pos > 0 )
		{
			params = command.substring( pos + 1, command.length() );
			command = command.substring( 0, pos );
		}

		return executeCommonCommand( command, params );
	}

	public static String executeCommonCommand( String cmd, String param )
	{
		// An unknown command returns null rather than an empty string, and any Exception is
		// returned as stack-trace text instead of being thrown.
		try
		{
			if( "diskBenchmark".equals( cmd ) )
			{
				// The benchmark runs on its own thread, so its output appears only in the log,
				// never in the reply.
				new Thread( new Runnable(){
					@Override
					public void run()
					{
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						PrintStream ps = new PrintStream( out, true, StandardCharsets.UTF_8 );
						DiskBenchmark.execute( param.split( "\\s+" ), ps );
						ps.flush();

						String result = out.toString( StandardCharsets.UTF_8 );
						log.info( "Disk benchmark:\n" + result  );
					}
				}).start();

				return "Disk benchmark started. Look result in log.";
			}
			else if( "diskBenchmarkSync".equals( cmd ) )
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream( out, true, StandardCharsets.UTF_8 );
				DiskBenchmark.execute( param.split( "\\s+" ), ps );
				ps.flush();

				String result = out.toString( StandardCharsets.UTF_8 );
				log.info( "Disk benchmark:\n" + result  );

				return result;
			}
			else if( "mbeanGet".equals( cmd ) )
			{
				// Params are split on whitespace; too few tokens cause an
				// ArrayIndexOutOfBoundsException, which is returned as stack-trace text.
				String[] params = param.split( "\\s+" );
				return MBeanUtils.mbeanGet( params[0], params[1] );
			}
			else if( "mbeanSet".equals( cmd ) )
			{
				String[] params = param.split( "\\s+" );
				return MBeanUtils.mbeanSet( params[0], params[1], params[2] );
			}
			else if( "mbeanQuery".equals( cmd ) )
			{
				return MBeanUtils.mbeanQuery( param);
			}
			else if( "mbeanInvoke".equals( cmd ) )
			{
				String[] params = param.split( "\\s+" );
				return MBeanUtils.mbeanInvoke( params[0], params[1] );
			}
			else if( "stackTrace".equals( cmd ) )
			{
				StringBuilder sb = new StringBuilder();
				AlarmSender.dumpStack( sb );
				String result = sb.toString();
				log.info( "stackTrace" );
				log.info( result );

				return result;
			}
			else if( "sysvar".equals( cmd ) )
			{
				return Utils.getSystemVariables();
			}
			else if( "javavar".equals( cmd ) )
			{
				return Utils.getJavaProperties();
			}
			else if( "dynClassRun".equals( cmd ) )
			{
				GlobalScriptInvoker.invoke( param );
				return "Ok";
			}
		}
		catch( Exception e )
		{
			return BGException.printStackTraceToString( e );
		}

		return null;
	}
}
