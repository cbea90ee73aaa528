package ru.seltevo.bgbilling.kernel.pc.server;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.annotation.WebInitParam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Service;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.logging.log4j.LogManager;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Общие действия встроенных серверов Tomcat (биллинг, личный кабинет): настройка HTTP коннектора,
 * регистрация сервлетов и фильтров, проверка файлов оформления.
 */
public interface BGServerUtils
{
    /**
     * Настройка HTTP коннектора: порт port.http (по умолчанию 8080), адрес http.address
     * (по умолчанию все), кодировка URI UTF-8, максимальный размер POST http.maxPostSize
     * (по умолчанию 100 Мб), число потоков http.maxThreads.
     */
    default void initConnectors( Service service, Connector connector )
    {
        Setup setup = Setup.getSetup();
        connector.setPort( setup.getInt( "port.http", 8080 ) );
        String address = setup.get( "http.address", null );
        if( Utils.notBlankString( address ) )
        {
            connector.setProperty( "address", address.trim() );
        }
        connector.setURIEncoding( "UTF-8" );
        connector.setMaxPostSize( setup.getInt( "http.maxPostSize", 100 * 1024 * 1024 ) );
        int maxThreads = setup.getInt( "http.maxThreads", 0 );
        if( maxThreads > 0 )
        {
            connector.setProperty( "maxThreads", String.valueOf( maxThreads ) );
        }
        if( connector.getService() == null )
        {
            service.addConnector( connector );
        }
        LogManager.getLogger( BGServerUtils.class ).info( "HTTP connector port = " + connector.getPort() );
    }

    /**
     * Регистрация сервлета с отображением на шаблоны URL.
     */
    default Wrapper addServlet( Context context, String servletName, String servletClass, String[] urlPatterns )
    {
        Wrapper wrapper = Tomcat.addServlet( context, servletName, servletClass );
        for( String pattern : urlPatterns )
        {
            context.addServletMappingDecoded( pattern, servletName );
        }
        return wrapper;
    }

    /**
     * Регистрация фильтров по аннотациям WebFilter (ключ - имя класса фильтра).
     */
    default void setServletFilter( Context context, Map<String, WebFilter> filtersMap )
    {
        for( Map.Entry<String, WebFilter> e : filtersMap.entrySet() )
        {
            WebFilter webFilter = e.getValue();
            String filterName = Utils.notBlankString( webFilter.filterName() ) ? webFilter.filterName() : e.getKey();

            FilterDef filterDef = new FilterDef();
            filterDef.setFilterName( filterName );
            filterDef.setFilterClass( e.getKey() );
            filterDef.setAsyncSupported( String.valueOf( webFilter.asyncSupported() ) );
            for( WebInitParam param : webFilter.initParams() )
            {
                filterDef.addInitParameter( param.name(), param.value() );
            }
            context.addFilterDef( filterDef );

            FilterMap filterMap = new FilterMap();
            filterMap.setFilterName( filterName );
            for( String pattern : webFilter.value() )
            {
                filterMap.addURLPatternDecoded( pattern );
            }
            for( String pattern : webFilter.urlPatterns() )
            {
                filterMap.addURLPatternDecoded( pattern );
            }
            for( String servletName : webFilter.servletNames() )
            {
                filterMap.addServletName( servletName );
            }
            for( DispatcherType type : webFilter.dispatcherTypes() )
            {
                filterMap.setDispatcher( type.name() );
            }
            context.addFilterMap( filterMap );
        }
    }

    /**
     * Создаёт пустой файл оформления webroot/&lt;path&gt;, если его нет (например, custom.css),
     * чтобы ссылки страниц на него не давали ошибок.
     */
    default void checkFiles( String[] path )
    {
        Path file = Paths.get( ServerUtils.getServerHome(), "webroot" ).resolve( Paths.get( "", path ) );
        if( !Files.exists( file ) )
        {
            try
            {
                if( file.getParent() != null )
                {
                    Files.createDirectories( file.getParent() );
                }
                Files.createFile( file );
            }
            catch( IOException ex )
            {
                LogManager.getLogger( BGServerUtils.class ).error( "error create " + file, ex );
            }
        }
    }
}
