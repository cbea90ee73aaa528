/*
 * Starts the billing server as an embedded Tomcat, or, from the command line, sends a text command
 * over UDP to a server already running on this machine. main reads the admin port and then either
 * builds a Server, whose constructor runs the whole startup, or calls executeCommand. The
 * constructor loads the shared static setup, creates one or two web contexts, and fills them with
 * kernel, module and plugin servlets before Tomcat's start() opens the connectors. Every instance
 * method reads the static setup, so initSetup or setSetup must run first.
 */
package seltevo.billing.server;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.admin.bgsecure.bean.JAAS;

import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.annotation.WebServlet;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.apps.server.bean.AppsCache;
import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.AlarmErrorMessage;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.alarmtask.DatabaseCheckTask;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.alarmtask.LicCheckTask;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.alarmtask.MQCheckTask;
import ru.seltevo.bgbilling.kernel.base.converters.AbstractBGConverter;
import ru.seltevo.bgbilling.kernel.base.converters.BGConverter;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.ReadWriteClassManager;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ServerStartEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.AppNotificationEvent;
import ru.seltevo.bgbilling.kernel.event.processors.ServerEventProcessor;
import ru.seltevo.bgbilling.kernel.event.worker.BGFutureTaskWorker;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.pc.server.BGServerUtils;
import ru.seltevo.bgbilling.kernel.pc.server.MyAccessLogValve;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnDestroyServer;
import ru.seltevo.bgbilling.kernel.update.server.LibInfoUtil;
import ru.seltevo.bgbilling.server.installer.server.ComponentUpdate;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.logging.Log4j2;
import ru.seltevo.common.logging.LoggingPrintStream;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;
import ru.seltevo.oss.kernel.job.server.JobScheduler;

/**
 * Subclasses Tomcat, so getEngine, getHost, addWebapp and start act on this instance; addServlet,
 * setServletFilter and initConnectors come from the supertypes.
 */
public class Server extends Tomcat implements BGServerUtils
{
    /**
     * Set in the constructor; the static methods cannot use it and write to System.out or
     * System.err instead.
     */
    private Logger logger = null;
    /**
     * Shared by static and instance code; initSetup creates it only when it is still null.
     */
    private static Setup setup;
    /**
     * rootContext is always created, while uiContext stays null unless bgui.enable is true, and
     * initKernel checks for that null.
     */
    private StandardContext rootContext;
    private StandardContext uiContext;

    /**
     * Taken when the class is loaded, which is before Tomcat has started.
     */
    public static final Date START_TIME = new Date();
    public static final String CONTEXT_PATH_BGBILLING = "/bgbilling";
    public static final String CONTEXT_PATH_BGUI = "/bgui";

    /**
     * Точка старта приложения
     *
     * @param args
     */
    public static void main( final String[] args )
    {
        // Logging is set up before anything else, so the constructor and later steps can log.
        Log4j2.init( "data" );
        Preferences _setup = new Preferences( "data.data" );
        // Defaults to 2005; the constructor reads the same key with the same default for
        // AdminPortListener, so the client and the listener agree on the port.
        int adminPort = _setup.getInt( "port.admin", 2005 );
        // Процесс запуска сервера
        if( args.length > 0 )
        {
            // Если параметр равен start, инициализируем сервер
            if( args[0].trim().equals( "start" ) )
            {
                new Server();
            }
            else
            // иначе пытаемся подключиться к запущенному приложению
            {
                // Any first argument other than start is sent to the running server, including
                // help; only a call with no arguments prints the help text locally.
                Server.executeCommand( "127.0.0.1", args, adminPort );
            }
        }
        else
        {
            Server.showHelp();
        }
    }

    /**
     * Создает новый объект и запускает HTTP сервер.
     */
    public Server()
    {
        // Assigned first because every later step logs through it.
        this.logger = LoggerFactory.getLogger( Server.class );

        BGNestedContext.push( "server" );
        LoggingPrintStream.assignToOutput();

        String catalinaHome = ServerUtils.getServerHome();
        setBaseDir( catalinaHome );
        // the contexts take their defaults from data/default.web.xml (addContext), not from Tomcat's built-in ones
        setAddDefaultWebXmlToWebapp( false );
        this.logger.info( "catalina.base = " + catalinaHome );

        checkFiles( new String[]
        { "custom.css" } );
        checkFiles( new String[]
        { "js", "custom.js" } );

        // Must come before ComponentUpdate and every Server.setup read below; if setSetup ran
        // earlier, that setup is kept.
        Server.initSetup();

        new ComponentUpdate( Server.setup );

        UserMap.initUserMap();

        LibInfoUtil.getClientLibInfos();

        try
        {
            this.logger.info( "Starting BGBillingServer..." );

            // The value is in seconds, so 3600 is one hour.
            System.getProperties().setProperty( "networkaddress.cache.ttl", "3600" );
            
            // The same name is used both as the engine's default host and as the host's own name,
            // so requests whose Host header matches no other host are sent to this host.
            String hostname = Server.setup.get( "server.host.name", "localhost.localdomain" );
            getEngine().setDefaultHost( hostname );
            getHost().setName( hostname );
            getHost().setAppBase( catalinaHome + "/webroot" );

            // The path is configurable and defaults to /bgbilling, served from the webroot
            // directory under the server home.
            this.rootContext = addContext( catalinaHome, Server.setup.get( "context.path", Server.CONTEXT_PATH_BGBILLING ), "webroot" );

            // The UI context exists only when bgui.enable is true; with the default false,
            // initKernel skips every UI servlet.
            if( Server.setup.getBoolean( "bgui.enable", false ) )
                this.uiContext = addContext( catalinaHome, Server.setup.get( "context.path.ui", Server.CONTEXT_PATH_BGUI ), "webui" );

            initConnectors( getService(), getConnector() );

            // The connection set is closed as soon as the block ends, so it is only open during
            // this getInstance call.
            try( ConnectionSet connectionSet = ConnectionSet.newInstance( Server.setup, true ) )
            {
                DomainRuntimeMap.getInstance( connectionSet );
            }

            // Created here but only started after kernel, modules and plugins have registered.
            ServerEventProcessor serverEventProcessor = new ServerEventProcessor( Server.setup );

            // The sender is set up and its check tasks registered before the Java check, because
            // that check may raise an alarm.
            AlarmSender.initSender( Server.setup );
            AlarmSender.registerAlarmTask( new DatabaseCheckTask() );
            AlarmSender.registerAlarmTask( new LicCheckTask() );
            AlarmSender.registerAlarmTask( new MQCheckTask() );

            try
            {
                // A failed Java check only sends an alarm; startup goes on.
                Utils.checkJava();
            }
            catch( BGException e )
            {
                AlarmSender.sendAlarm( new AlarmErrorMessage( "bad.java", "Сервер: неправильная Java", e.getMessage() ), System.currentTimeMillis() );
            }

            // Only whether the key is present counts: any value, even 0, skips the dynamic class
            // manager.
            if( Server.setup.get( "no.event.process", null ) == null )
            {

                ReadWriteClassManager manager = new ReadWriteClassManager();
                DynamicClassManager.setInstance( manager );

                // проверка на компилируемость при запуске
                if( Utils.parseBoolean( System.getProperty( "dynamic.checkOnStart", Server.setup.get( "dynamic.checkOnStart", "1" ) ) ) )
                {

                    // The recompile runs on its own thread after a wait of 20000 ms (20 seconds),
                    // so it does not hold up startup; an interrupt during the wait cancels it.
                    new Thread( () -> {
                        try
                        {
                            Thread.sleep( 20000 );
                        }
                        catch( InterruptedException e )
                        {
                            return;
                        }
                        manager.recompileAll();
                    } , "dyn-class-test" ).start();
                }
            }
            // Kernel, modules and plugins all add servlets to rootContext, and each must finish
            // before start() below.
            initKernel();
            initModules();
            initPlugins();
            serverEventProcessor.start();
            // Listens for the UDP commands that executeCommand sends.
            new AdminPortListener( Server.setup, Server.setup.getInt( "port.admin", 2005 ) );

            // On JVM exit, this hook notifies plugins and stops the future task worker through
            // onServerShutdown.
            Runtime.getRuntime().addShutdownHook( new Thread()
            {
                @Override
                public void run()
                {
                    onServerShutdown();
                }
            } );

            // java.net.URL looks for extra URL protocol handlers in the packages named by this
            // property.
            System.setProperty( "java.protocol.handler.pkgs", "seltevo.billing.common.protocol" );

            // This asks Tomcat to exit instead of going on when a component fails to initialise.
            System.setProperty( "org.apache.catalina.startup.EXIT_ON_INIT_FAILURE", "true" );

            this.logger.info( "start..." );

            // Converters run before start(), so they finish before the connectors take requests.
            runConverters( Server.setup );

            JAAS.init( setup );

            start();

            // ServerStartEvent is published only after start() returns, so listeners see a running
            // HTTP server.
            EventProcessor.getInstance().publish( new ServerStartEvent() );

            JobScheduler.getInstance( "reserve", 0 );
            JobScheduler.getInstance( "contract_period", 0 );

            // Passes each app notification event on to AppsCache.
            EventProcessor.getInstance().addListener( new EventListener<AppNotificationEvent>() {
                @Override
                public void notify( AppNotificationEvent event, final EventListenerContext ctx )
                {
                    AppsCache.getInstanse().update( event );
                }
            }, AppNotificationEvent.class );

            this.logger.info( "Start BGBillingServer OK" );
        }
        catch( Exception ex )
        {
            // Any exception in the sequence above logs, prints the trace and ends the JVM with
            // status 1, so no half-started server is kept.
            this.logger.error( "HTTP server start alarm: \"" + ex.getMessage() + "\", exiting...", ex );
            ex.printStackTrace();
            System.exit( 1 );
        }
    }

    /**
     * Builds a webapp from catalinaHome/name mounted at contextPath, with reloading off and
     * defaults from data/default.web.xml.
     */
    private StandardContext addContext( String catalinaHome, String contextPath, String name )
    {
        StandardContext context = (StandardContext) this.addWebapp( contextPath, catalinaHome + "/" + name );
        context.setDefaultWebXml( catalinaHome + "/data/default.web.xml" );
        context.setReloadable( false );

        context.setWorkDir( "tmp" );

        context.setUseNaming( false );
        // Tomcat counts this in minutes; the default is 30.
        context.setSessionTimeout( Server.setup.getInt( "context.session.timeout", 30) );
        // Annotations are ignored because setServletAndFilters registers annotated servlets and
        // filters by hand.
        context.setIgnoreAnnotations( true );
        // With path "/", the session cookie is sent for every path on the host, not only this
        // context's path.
        context.setSessionCookiePath( "/" );

        addResources( context );

        // Jar scanning is cut down: no manifest or classpath scan, and only jars whose names end
        // in -server.jar are looked at.
        StandardJarScanner standardJarScanner = (StandardJarScanner) context.getJarScanner();
        standardJarScanner.setScanManifest( false );
        standardJarScanner.setScanClassPath( false );
        standardJarScanner.setJarScanFilter( ( type, jar ) -> jar.endsWith( "-server.jar" ) );

        // Keys take the form name.server.error.code; for example
        // webroot.server.error.404=/e404.html turns into an error page for code 404 with location
        // /e404.html.
        ParameterMap errorPages = Server.setup.sub(name + ".server.error.");
        for( Map.Entry<String, String> entry : errorPages.entrySet() )
        {
            ErrorPage errorPage = new ErrorPage();
            errorPage.setErrorCode( Utils.parseInt( entry.getKey() ) );
            errorPage.setLocation( entry.getValue() );
            context.addErrorPage( errorPage );
        }

        // Each context gets its own access log valve, named after its directory.
        context.addValve( new MyAccessLogValve(name) );

        return context;
    }

    private void initModules()
    {
        // One pooled connection is used for clearing the flags and starting the modules, and it is
        // closed at the end.
        Connection con = setup.getDBConnectionFromPool();

        // удаляет флаг INSTALLED у всех установленных модулей
        ModuleCache.removeModuleInstalledFlag( con );

        this.logger.info( "Browsing installed modules... and Creating installed modules map..." );

        Map<String, String> installedModules = new HashMap<>();

        for( BGInstalledModule module : ModuleCache.getInstance().getInstalledModulesList() )
        {
            // Only components of type MODULE are logged, mapped and given servlets.
            if( module.getType() != ComponentType.MODULE )
                continue;

            String moduleName = module.getName();
            // Only the last dotted part is used for the version lookup, so a.b.inet is looked up
            // as inet; if no usable version is found, the version stored on the module is logged
            // instead.
            int lastIndex = moduleName.lastIndexOf( '.' );
            moduleName = (lastIndex > -1) ? moduleName.substring( lastIndex+1 ) : moduleName;

            VersionInfo versionInfo = VersionInfo.getVersionInfo( moduleName );
            if( versionInfo == null || versionInfo.getVersion() == null || versionInfo.getVersion().trim().length() <= 0 )
                this.logger.info( "Module " + module.getName() + " ver." + module.getVersion() );
            else
                this.logger.info( "Module " + module.getName()+ " ver. " + versionInfo.getVersionString() );

            // Maps the full module name to its server package; the map is published as the
            // installed_modules_map context attribute once the loop ends.
            installedModules.put( module.getName(), module.getPackageServer() );

            // Servlets and filters come from the module's server package plus ".servlet".
            setServletAndFilters( rootContext, module.getPackageServer() + ".servlet");
        }

        this.rootContext.getServletContext().setAttribute( "installed_modules_map", installedModules );
        
        try
        {
            Context env = Setup.getEnvironment();

            // Goes over every known module, not only installed ones, and makes sure a JNDI
            // subcontext named by the module id exists.
            for( BGModule module : ModuleCache.getInstance().getModulesList() )
            {
                Context ctx = null;
                try
                {
                    // A failed lookup is taken to mean the subcontext is missing, so it is created
                    // below.
                    ctx = (Context) env.lookup( String.valueOf( module.getId() ) );
                }
                catch( Exception e )
                {}

                if( ctx == null )
                    ctx = env.createSubcontext( String.valueOf( module.getId() ) );

                ApplicationModule applicationModule = ModuleCache.getInstance().getApplicationModule( module.getName() );

                if( applicationModule != null )
                {
                    try
                    {
                        // Every module shares the same connection; a BGException is logged and the
                        // loop goes on with the next module.
                        applicationModule.start( con, module );
                    }
                    catch( BGException e )
                    {
                        this.logger.error( e.getMessage(), e );
                    }
                }
            }
        }
        catch( NamingException e )
        {
            // A NamingException stops the loop, so any modules left over are not started.
            this.logger.error( e.getMessage(), e );
        }

        ServerUtils.closeConnection( con );
    }

    public void initPlugins()
    {
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            BGPluginManagerServer bgPluginManagerServer = BGPluginManagerServer.getManager();
            
            // The manager must be set up with the connection before getPluginsMap is read.
            bgPluginManagerServer.init( con, "server" );
            
            this.logger.info( "Browsing installed plugins..." );
            
            for( Map.Entry<String, BGPluginServer> plugin : bgPluginManagerServer.getPluginsMap().entrySet() )
            {                
                String pluginName = plugin.getKey();
                int lastIndex = pluginName.lastIndexOf( '.' );
                // Trimmed to the last dotted part for the version lookup; if no version is found,
                // the log shows ???.
                pluginName = (lastIndex > -1) ? pluginName.substring( lastIndex+1 ) : pluginName;

                VersionInfo versionInfo = VersionInfo.getVersionInfo( pluginName );
                if( versionInfo == null || versionInfo.getVersion() == null || versionInfo.getVersion().trim().length() <= 0 )
                    this.logger.info( "Plugin " + plugin.getKey() + " ver. ???");
                else
                    this.logger.info( "Plugin " + plugin.getKey()+ " ver. " + versionInfo.getVersionString() );

                // Plugin servlets go to rootContext from the plugin's server package plus
                // ".servlet".
                setServletAndFilters( rootContext, plugin.getValue().getPackServer() + ".servlet" );
            }
        }
        catch( Exception ex )
        {
            // Any failure here is printed but does not stop startup; the finally block still
            // returns the connection.
            ex.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    /**
     * Запуск конвертеров
     */
    private void runConverters( Setup setup )
    {
        // Keeps classes that are BGConverter types and have a superclass (interfaces have none),
        // but leaves out AbstractBGConverter itself.
        List<Class<?>> classes = Utils.getClassList( "ru.seltevo.bgbilling.kernel.base.converters" );

        for( Class<?> clazz : classes )
        {
            if( BGConverter.class.isAssignableFrom( clazz ) && clazz.getSuperclass() != null && !clazz.getName().equals( AbstractBGConverter.class.getName() ) )
            {
                // Each converter gets its own pooled connection, closed by try-with-resources; a
                // failure is logged and the next converter still runs.
                try( Connection con = setup.getDBConnectionFromPool() )
                {
                    BGConverter converter = (BGConverter) Utils.newInstance( clazz.getName(), clazz );
                    if( converter != null )
                        converter.runConverter( con );
                }
                catch( Exception ex )
                {
                    this.logger.error( ex.getMessage(), ex );
                }
            }
        }
    }

    /**
     * Установка системной настройки
     *
     * @param {Setup} setup
     */
    public static void setSetup( Setup setup )
    {
        // Since initSetup returns early once setup is set, calling this before the constructor
        // makes the server use the given setup.
        Server.setup = setup;
        UserMap.initUserMap();
    }

    /**
     * Инициалиция системных параметров
     */
    public static void initSetup()
    {
        if( Server.setup != null )
            return;
        Server.setup = new Setup( "data", "data" );
        Setup.setSetup( Server.setup );
    }

    /**
     * Производит остановку сервера. Посылает команду stop серверному порту -
     * localhost:admin_port
     */
    public static void exit()
    {
        Server.main( new String[]
        { "stop" } );
    }

    /**
     * Отсылает серверные команды (stop|status|etc) на порт admin_port.
     *
     * @param args - Известные серверные команды
     * @param {int} port - Порт, куда отсылается
     */
    private static void executeCommand( String host, String[] args, int port )
    {
        try
        {
            // Arguments are joined with single spaces; for example {"sysvar","x"} becomes "sysvar
            // x".
            StringBuffer command = new StringBuffer( args[0] );
            for( int i = 1; i < args.length; i++ )
            {
                command.append( " " );
                command.append( args[i] );
            }

            // ISO-8859-1 maps each character to one byte, and the reply is decoded the same way.
            byte[] data = command.toString().getBytes( "ISO-8859-1" );
            DatagramPacket packet = new DatagramPacket( data, data.length );

            packet.setAddress( InetAddress.getByName( host ) );
            packet.setPort( port );

            // An unbound DatagramSocket gets a free local port, and the reply must come back to
            // that port.
            DatagramSocket socket = new DatagramSocket();
            socket.send( packet );

            byte[] buffer = new byte[1000000];
            packet = new DatagramPacket( buffer, buffer.length );
            // The timeout is set before receive; with no reply within 3000 ms (3 seconds), the
            // host is reported as unavailable.
            socket.setSoTimeout( 3000 );
            socket.receive( packet );
            socket.close();

            System.out.println( new String( packet.getData(), 0, packet.getLength(), "ISO-8859-1" ) );

        }
        catch( SocketTimeoutException ex )
        {
            System.err.println( "Error: " + host + ":" + port + " unavailable: " + ex.getLocalizedMessage() );
        }
        catch( Exception ex )
        {
            System.err.println( "Error: " + host + ":" + port + ": " + ex.getLocalizedMessage() );
            ex.printStackTrace();
        }
    }

    /**
     * Выводит в окно терминала описание известных серверных команд
     */
    private static void showHelp()
    {
        StringBuffer sb = new StringBuffer();
        // This text is only printed when no arguments are given.
        sb.append( "\nUsage: [start|stop|status|sysvar|javavar|conpool|help]" );
        sb.append( "\nParameters:" );
        sb.append( "\n\t help                       - show this help" );
        sb.append( "\n\t start                      - starting BGBillingServer" );
        sb.append( "\n\t stop                       - stopping BGBillingServer" );
        sb.append( "\n\t sysvar                     - show system variables" );
        sb.append( "\n\t javavar                    - show java properties" );
        sb.append( "\n\t conpool                    - show connection pool trace, need option db.trace=1 in data.properties" );
        sb.append( "\n\t diskBenchmark           - disk benchmark" );
        sb.append( "\n\nExample: application.sh start" );
        sb.append( "\nExample: application.sh status" );

        System.out.println( sb.toString() );
    }

    private void initKernel()
    {
        // Base kernel servlets always go into the root context.
        setServletAndFilters( rootContext, "ru.seltevo.bgbilling.kernel.base.server.servlet" );

        // custom.servlet.package may list several packages; each one is scanned like the base
        // package.
        List<String> customServletPackages = Utils.toList( Server.setup.get("custom.servlet.package") );
        if( customServletPackages != null && !customServletPackages.isEmpty() )
        {
            customServletPackages.forEach( servletPackage -> {
                this.logger.info( "Add custom servlet from " + servletPackage );
                setServletAndFilters( rootContext, servletPackage );
            } );
        }

        try( Connection con = setup.getDBConnectionFromPool() )
        {
            // The contract API module is started with a null module argument and its own pooled
            // connection; failures are logged only.
            new ru.seltevo.bgbilling.kernel.contract.api.server.Module().start( con, null );
        }
        catch( Exception ex )
        {
            this.logger.error( ex.getMessage(), ex );
        }

        // UI servlets, base and custom, are registered only when the UI context was created.
        if( this.uiContext != null )
        {
            setServletAndFilters( this.uiContext, "ru.seltevo.bgbilling.kernel.base.server.servlet_ui" );

            customServletPackages = Utils.toList( Server.setup.get("custom.ui.servlet.package") );
            if( customServletPackages != null && !customServletPackages.isEmpty() )
            {
                customServletPackages.forEach( servletPackage -> {
                    this.logger.info( "Add custom UI servlet from " + servletPackage );
                    setServletAndFilters( uiContext, servletPackage );
                } );
            }
        }
    }

    private void addResources( StandardContext context)
    {
        // Gives the context a cached resource root; setDelegate(true) makes the webapp class
        // loader ask its parent first.
        final WebResourceRoot resourceRoot = new StandardRoot( context );
        context.setResources( resourceRoot );
        resourceRoot.setCachingAllowed( true );
        context.setDelegate( true );
    }

    private static void onServerShutdown()
    {
        // Runs on the shutdown hook thread: plugins with OnDestroyServer are told first, then the
        // future task worker is stopped if one is registered.
        for( OnDestroyServer p : BGPluginManagerServer.getManager().getInvokeables( OnDestroyServer.class, false ) )
            p.onDestroyServer( "server" );

        BGFutureTaskWorker futureTaskWorker = (BGFutureTaskWorker) Setup.getSetup().getObject( "bg-future-task-worker" );
        if( futureTaskWorker != null )
            futureTaskWorker.setRun( false );
    }
    /**
     * Servlets are registered as soon as each class is scanned, while filters are collected by
     * class name and added in a single call after the scan; one class may be both.
     */
    private void setServletAndFilters( StandardContext context, String packageName )
    {
        Map<String, WebFilter> filtersMap = new HashMap<>();
        for( Class<?> clazz : Utils.getClassList( packageName ) )
        {
            String className = clazz.getName();

            if( clazz.isAnnotationPresent( WebServlet.class ) )
            {
                WebServlet webServlet = clazz.getAnnotation( WebServlet.class );
                // The servlet's name and URL patterns come from its WebServlet annotation.
                addServlet( context, webServlet.name(), className, webServlet.urlPatterns() );
            }
            if( clazz.isAnnotationPresent( WebFilter.class ) )
                filtersMap.put( className, clazz.getAnnotation( WebFilter.class ) );
        }

        setServletFilter( context, filtersMap );
    }
}
