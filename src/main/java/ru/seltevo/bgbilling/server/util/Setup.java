/*
 * Builds the server configuration and caches configuration objects for each module. The
 * constructors start from the bundle named by directory and file, fill missing "mq." and "db."
 * keys from the activemq and database files or system properties, and then start locales, JNDI, MQ
 * and the connection pool. After that they load the module 0 settings from the database into the
 * same data. Per-module ModuleSetup and Config objects are built lazily and kept in two maps. A
 * ModuleConfigModifiedEvent clears those caches or rebuilds the kernel data, and registered
 * ActionListeners then get a "reload" event.
 */
package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.util.Config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.ws.common.Distribution;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.localize.Localizer;

public class Setup
    extends DefaultServerSetup
{
    /**
     * The next two maps are keyed by module id, and both are emptied for a module when that
     * module's config is reloaded.
     */
    private static final Logger log = LogManager.getLogger();
    
    private final ConcurrentHashMap<Integer, Map<Class<?>, Config>> configMap = new ConcurrentHashMap<Integer, Map<Class<?>, Config>>();
    
    private final ConcurrentHashMap<Integer, ModuleSetup> moduleSetupMap = new ConcurrentHashMap<Integer, ModuleSetup>();
    
    private final Distribution distribution;
    private final WSClient wsClient;
    private Date initDate = new Date();
    private final Preferences bundlePreferences;
    private String applicationName;
    
    private final String dirName;
    
    public Setup( final String dirName, final String confName )
    {
        // The bundle name joins the directory and the file with a dot: dirName "conf" and confName
        // "setup" give "conf.setup", while an empty dirName gives just "setup".
        super( ( Utils.isEmptyString( dirName ) ? "" : ( dirName + "." ) ) + confName );
        this.dirName = dirName;
        
        // The database properties file name can be changed by a system property and defaults to
        // "database".
        String database = System.getProperty( "database.filename", "database" );
        
        // These merges run before the bundlePreferences snapshot, so the snapshot holds the mq.
        // and db. keys but not the module 0 values that init() adds later.
        addToConfig( new Preferences( ( Utils.isEmptyString( dirName ) ? "" : ( dirName + "." ) ) + "activemq" ), "mq." );
        addToConfig( new Preferences( ( Utils.isEmptyString( dirName ) ? "" : ( dirName + "." ) ) + database ), "db." );
        // This is a copy taken at this point, so later changes to data, including reloads, do not
        // show up in bundlePreferences.
        bundlePreferences = new Preferences( new HashMap<String, String>( data ) );
        Localizer.initLocales( this );
        initJNDI();
        initMQ();
        init();
        // Resolved only after init(), so every get() made during construction skips the
        // application-name prefix.
        applicationName = SetupParam.getApplicationName( this );
        this.distribution = new Distribution( this );
        this.wsClient = new WSClient( this );
        // Registered last so that a reload event cannot reach this object before its fields and
        // caches exist.
        addReloadListener();        
    }
    
    /**
     * Same steps as the two-argument constructor, but dirName is empty and the database file is
     * always "database", whatever the database.filename property says.
     */
    public Setup( final String bundleName )
    {
        super( bundleName );
        dirName = "";

        addToConfig( new Preferences( ( Utils.isEmptyString( dirName ) ? "" : ( dirName + "." ) ) + "activemq" ), "mq." );
        addToConfig( new Preferences( ( Utils.isEmptyString( dirName ) ? "" : ( dirName + "." ) ) + "database" ), "db." );
        bundlePreferences = new Preferences( new HashMap<String, String>( data ) );
        Localizer.initLocales( this );
        initJNDI();
        initMQ();
        init();
        applicationName = SetupParam.getApplicationName( this );
        this.distribution = new Distribution( this );
        this.wsClient = new WSClient( this );
        addReloadListener();        
    }
    
    public Preferences getBundlePreferences()
    {
        return bundlePreferences;
    }

    public Date getInitDate()
    {
        return initDate;
    }

    /**
     * Copies only the keys that data does not have yet, and a system property of the same name
     * wins over the file value. For example, if data lacks "db.url", the file has "a" and
     * -Ddb.url=b is set, then "b" is stored. A key already in data is left as it is.
     */
    public void addToConfig( final Preferences preferences, String prefix )
    {
        for (Map.Entry<String, String> entry : preferences.filter( prefix ).entrySet())
        {
            String key = entry.getKey();
            String value = data.get( key );
            if( value == null )
                data.put( key, System.getProperty( key, entry.getValue() ) );
        }
    }
    
    /**
     * If registration fails, the error is only logged, and the Setup then works without reloading
     * on config events.
     */
    private void addReloadListener()
    {
        try
        {
            EventProcessor.getInstance().addListener( new EventListener<ModuleConfigModifiedEvent>()
            {
                @Override
                public void notify( ModuleConfigModifiedEvent e, final EventListenerContext ctx )
                {
                    log.info("Reload config, moduleId={}", e.getModuleId() );
                    // Each event borrows its own pooled connection, and the finally block returns
                    // it even when the reload throws.
                    Connection con = Setup.this.getDBConnectionFromPool();
                    try
                    {
                        Setup.this.reloadConfig( con, e.getModuleId() );
                    }
                    catch( Exception ex )
                    {
                        log.error( "error reload config mid=" + e.getModuleId(), ex );
                    }
                    finally
                    {
                        ServerUtils.closeConnection( con );
                    }
                }
            }, ModuleConfigModifiedEvent.class );
        }
        catch( Throwable e )
        {
            log.error("error add reload listener", e );
        }
    }
    
    public Distribution getDistribution()
    {
        return distribution;
    }
    
    public WSClient getWSClient()
    {
        return wsClient;
    }
    
    /**
     * The pool must start first. Module 0 settings are merged into data, a direct connection is
     * opened and closed at once, and the trash pools start only once all data is loaded. If the
     * pool fails, nothing is loaded and the error is only logged.
     */
    private void init()
    {
        if( initConnectionPool() )
        {
            try( Connection con = getDBConnectionFromPool() )
            {
                loadModuleSetup( con, 0, data );
            }
            catch( SQLException ex )
            {
                log.error( ex );
            }

            try
            {
                Connection con = getDBConnection( true );
                if( con != null )
                    con.close();
            }
            catch( SQLException ex )
            {
                log.error( ex );
            }
            
            // после загрузки всех данных
            initTrashPools();
        }
        else
        {
            log.error("error init connection pool!");
        }
    }

    /**
     * Every Config class must have a public constructor with exactly this signature (module id,
     * parameters, Setup).
     */
    private static final Class<?>[] getConfigClasses = { int.class, ParameterMap.class, Setup.class };

    /**
     * Возвращает конфигурационный объект требуемого класса или null при ошибке.
     * Конфигурационный объект создается конструктором <b>public Config(final int moduleId, final ParameterMap setup, final Setup setup)</b>
     * Будьте аккуратны при реализации, помните о потоке для которого создается класс и ограничении доступа к соединению с БД одним потоком.
     * @param clazz Класс конфигурационнного объекта
     * @return Возвращается объект этого класса
     */
    @SuppressWarnings( "unchecked" )
	public final <K extends Config> K getConfig( final int moduleId, final Class<K> clazz )
    {
        // The per-module map is made on first use. A built Config is cached until reloadConfig
        // drops that module. If construction fails, null is returned and nothing is cached, so the
        // next call tries again.
        Map<Class<?>, Config> moduleMap = configMap.get( moduleId );
        if( moduleMap == null )
        {
            moduleMap = new ConcurrentHashMap<Class<?>, Config>( 8 );
            configMap.put( moduleId, moduleMap );
        }
        K result = ( K )moduleMap.get( clazz );
        if( result == null )
        {
            try
            {
                Constructor<K> constr = clazz.getConstructor( getConfigClasses );
                // getConstructor finds only public constructors, so this step only opens access
                // when the class itself is not public.
                if( ( clazz.getModifiers() & Modifier.PUBLIC ) == 0 )
                    constr.setAccessible( true );
                result = constr.newInstance( moduleId, getModuleSetup( moduleId ), this );
                moduleMap.put( clazz, result );
            }
            catch( InvocationTargetException e )
            {
                // The exception thrown inside the Config constructor is logged through its cause,
                // not through the reflection wrapper.
                log.error( "error get config mid=" + moduleId + ", InvocationTargetException caused by:", e.getCause() );
            }
            catch( Exception e )
            {
                log.error( "error get config mid=" + moduleId, e );
            }
        }
        return result;
    }
    
    /**
     * Ids of 0 and above are loaded from the database once and then cached, and negative ids give
     * null. moduleId must not be null, because the comparison unboxes it. If loading fails, null
     * is returned and nothing is cached.
     */
    public ModuleSetup getModuleSetup( Integer moduleId )
    {
        if( moduleId > -1 )
        {
            ModuleSetup moduleSetup = moduleSetupMap.get( moduleId );
            if( moduleSetup == null )
            {
                log.info("Load config for moduleId=" + moduleId );
                try( Connection con = getDBConnectionFromPool() )
                {
                    moduleSetup = new ModuleSetup( con, moduleId );
                    moduleSetupMap.put( moduleId, moduleSetup );
                }
                catch ( Exception e )
                {
                    log.error( "error load config for moduleId=" + moduleId, e );
                }
            }
            return moduleSetup;
        }
        return null;
    }
    
    /**
     * Synchronized so that event-driven reloads run one at a time. A positive mid only drops that
     * module's caches, and the next getModuleSetup or getConfig call rebuilds them. Zero or a
     * negative id rebuilds the kernel data.
     */
    private synchronized void reloadConfig( Connection con, int mid )
    {
        if( mid > 0 )
        {
            moduleSetupMap.remove( mid );
            configMap.remove( mid );
        }
        else
        {
            log.info( "Reload kernel config..." );
            // This local map shadows the data field, but addToConfig below writes to the field,
            // not to this map.
            final Map<String, String> data = new HashMap<String, String>();
            loadBundle( data );

            addToConfig( new Preferences( ( Utils.isEmptyString( dirName ) ? "" : ( dirName + "." ) ) + "activemq" ), "mq." );
            addToConfig( new Preferences( ( Utils.isEmptyString( dirName ) ? "" : ( dirName + "." ) ) + "database" ), "db." );
            
            // The module 0 rows are layered over the freshly read bundle before updateData applies
            // the result.
            loadModuleSetup( con, 0, data );
            updateData( data );
            
            // Module 0 caches are dropped only after the new data is in place, so the rebuilt
            // objects read the new values.
            moduleSetupMap.remove( 0 );
            configMap.remove( 0 );

            // initDate changes only on this kernel reload path, not on a module-only reload.
            initDate = new Date();
            
            // после загрузки всех данных
            initTrashPools();
            
            // throw to listeners
            throwActionEvent( new ActionEvent( this, 0, "reload" ) );
        }
    }
    
    public String getFolderPathParam( String paramName, String defaultValue )
    {
        // The value, or defaultValue when the key is absent, is passed through Utils.checkPath.
        return Utils.checkPath( get( paramName, defaultValue ) );
    }

    public String getTempDirPath()
    {
        // When temp.dir.path is absent, the default is the absolute path of "tmp" under the
        // working directory, and a separator is always appended.
        return get( "temp.dir.path", new File( "tmp" ).getAbsolutePath() ) + File.separator;
    }

    public String getPathProperty( String what, String def )
    {
        // Lookup order is system property, then config value, then def.
        return Utils.checkPath( System.getProperty( what, get( what, def ) ) );
    }
    
    /**
     * Stays null until setSetup is called, and SetupParam, UserMap and the exslt helpers read it
     * through getSetup.
     */
    protected static Setup instance;

    public static Setup getSetup()
    {
        return instance;
    }
    
    public static void setSetup( Setup setup )
    {
        instance = setup;
    }
    
    /**
     * Rebuilds data from the bundle, module 0 and then the given module, with later loads layered
     * over earlier ones. Unlike the event path, it leaves the ModuleSetup and Config caches in
     * place and is not synchronized. Failures are logged and the connection is always closed.
     */
    public void reloadConfig( int moduleId )
    {
        Connection con = null;
        try
        {
            con = getDBConnectionFromPool();
            Map<String, String> data = new HashMap<String, String>();
            loadBundle( data );
            loadModuleSetup( con, 0, data );
            loadModuleSetup( con, moduleId, data );
            updateData( data );

            // после загрузки всех данных
            initTrashPools();

            // throw to listeners
            throwActionEvent( new ActionEvent( this, 0, "reload" ) );
        }
        catch( Exception ex )
        {
            log.error( "error reload setup+config moduleId=" + moduleId, ex );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }
    
    @Override
    public String get( String key, String def )
    {
        // An application-specific key wins. With applicationName "billing", get("db.url", d) first
        // tries "billing.db.url" and falls back to "db.url" and d only when that is missing.
        if(applicationName != null)
        {
            String appKey = applicationName+"."+key;
            String result = super.get( appKey, null );
            if(result != null)
            {
                return result;
            }
        }

        return super.get( key, def );
    }

    
    /**
     * Created on the first addActionListener call, so it stays null until a listener is
     * registered.
     */
    private transient List<ActionListener> actionListeners;
    
    public void addActionListener( ActionListener al )
    {
        if( actionListeners == null )
        {
            actionListeners = new ArrayList<ActionListener>();
        }
        actionListeners.add( al );
    }
    
    /**
     * Throw action event to action listeners.
     */
    public void throwActionEvent( ActionEvent e )
    {
        // Listeners run on the caller's thread in the order they were registered, and an exception
        // from one stops the rest.
        if( actionListeners != null )
        {
            for( ActionListener al : actionListeners )
            {
                al.actionPerformed( e );
            }
        }
    }
}
