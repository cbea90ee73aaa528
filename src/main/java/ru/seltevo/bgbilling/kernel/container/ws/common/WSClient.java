/*
 * Builds and caches JAX-WS client ports for service interfaces annotated with @WebService. getPort
 * is the entry point: it asks getService for a Service keyed by URL, interface, module and mid. On
 * a cache miss, getService derives the namespace, service name, module path and endpoint address,
 * loads the WSDL (bundled if present, otherwise from the server) and stores the result. getPort
 * then creates the port, points it at the computed endpoint and adds session and gzip settings.
 * The cache is either private to the instance or a process-wide static map, chosen in the
 * constructor. Subclasses supply the handler chain through newHandlerResolver.
 */
package ru.seltevo.bgbilling.kernel.container.ws.common;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.handler.HandlerResolver;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.soap.MTOM;
import jakarta.xml.ws.soap.MTOMFeature;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import ru.seltevo.common.Utils;

public abstract class WSClient
{
    /**
     * Process-wide cache shared by every instance constructed with staticCache set to true.
     */
    private static final Map<WSKey, WSService> SERVICE_MAP;

    static
    {
        // Selects the SAAJ meta factory implementation by name; this runs once, when the class
        // loads, before any Service is created by this class.
        System.setProperty( "jakarta.xml.soap.SAAJMetaFactory", "com.sun.xml.messaging.saaj.soap.SAAJMetaFactoryImpl");

        SERVICE_MAP = new ConcurrentHashMap<WSKey, WSService>();
    }

    /**
     * Passes a null module. Service lookup derives the module path from the interface name anyway,
     * but the null still becomes part of the cache key.
     */
    protected <T> T getPort( final String url, Class<T> iface, int mid )
    {
        return getPort( url, iface, null, mid );
    }

    /**
     * Cache key; two keys match only when URL, interface, module and mid are all equal, with nulls
     * equal only to nulls. Because getClass() is compared, equals and hashCode stay consistent for
     * any use as a map key.
     */
    public class WSKey
    {
        final String url;
        final Class<?> iface;
        final String module;
        final int mid;

        public WSKey( String url, Class<?> iface, String module, int mid )
        {
            this.url = url;
            this.iface = iface;
            this.module = module;
            this.mid = mid;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ( ( iface == null ) ? 0 : iface.hashCode() );
            result = prime * result + mid;
            result = prime * result + ( ( module == null ) ? 0 : module.hashCode() );
            result = prime * result + ( ( url == null ) ? 0 : url.hashCode() );
            return result;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
                return true;
            if( obj == null )
                return false;
            if( getClass() != obj.getClass() )
                return false;
            WSKey other = (WSKey)obj;
            if( iface == null )
            {
                if( other.iface != null )
                    return false;
            }
            else if( !iface.equals( other.iface ) )
                return false;
            if( mid != other.mid )
                return false;
            if( module == null )
            {
                if( other.module != null )
                    return false;
            }
            else if( !module.equals( other.module ) )
                return false;
            if( url == null )
            {
                if( other.url != null )
                    return false;
            }
            else if( !url.equals( other.url ) )
                return false;
            return true;
        }

    }

    /**
     * Pairs a created Service with the endpoint address computed for it; getPort copies that
     * address into each port's request context.
     */
    public class WSService
    {
        final Service service;
        final String endpointAddress;

        public WSService( Service service, String endpointAddress )
        {
            this.service = service;
            this.endpointAddress = endpointAddress;
        }
    }

    /**
     * Either the shared static map or a map owned by this instance; cached services live as long
     * as the map that holds them.
     */
    private final Map<WSKey, WSService> serviceMap;

    protected WSClient()
    {
        this( false );
    }

    /**
     * With true, services built by any instance are reused by all other instances that also passed
     * true.
     */
    protected WSClient( boolean staticCache )
    {
        if( staticCache )
        {
            serviceMap = SERVICE_MAP;
        }
        else
        {
            serviceMap = new ConcurrentHashMap<WSKey, WSService>();
        }
    }

    protected WSService getService( WSKey key )
    {
        return serviceMap.get( key );
    }

    protected void putService( WSKey key, WSService service )
    {
        serviceMap.put( key, service );
    }

    /**
     * Key and arguments come from the same values, so the cache entry matches exactly the service
     * that gets built.
     */
    protected WSService getService( final String url, Class<?> iface, String module, int mid ) throws MalformedURLException
    {
        return getService(new WSKey( url, iface, module, mid ), url, iface, module, mid);
    }

    public static String getNamespace( String packageName )
    {
        if( packageName.length() == 0 )
            return null;

        // Make package name a namespace: reversed package components
        StringTokenizer tokenizer = new StringTokenizer( packageName, "." );
        String[] tokens = ( tokenizer.countTokens() == 0 ? new String[0] : new String[tokenizer.countTokens()] );

        // countTokens is read only once, at loop start, so tokens are written from the last index
        // down to 0, which reverses their order.
        for( int i = tokenizer.countTokens() - 1; i >= 0; i-- )
        {
            tokens[i] = tokenizer.nextToken();
        }

        StringBuilder namespace = new StringBuilder( "http://" );
        for( int i = 0; i < tokens.length; i++ )
        {
            if( i != 0 )
                namespace.append( '.' );
            namespace.append( tokens[i] );
        }
        namespace.append( '/' );

        return namespace.toString();
    }

    /**
     * Создание web-сервиса по описанию интерфейса.
     *
     * @param key
     * @param url
     * @param iface
     * @param module
     * @param mid
     * @return
     * @throws MalformedURLException
     */
    protected WSService getService( final WSKey key, final String url, Class<?> iface, String module, int mid )
        throws MalformedURLException
    {
        return getService(key, url, iface, module, mid, false );
    }

    /**
     * When forceServerWsdl is true, the bundled WSDL is skipped and the WSDL is always fetched
     * from endpointAddress + "?wsdl".
     */
    protected WSService getService( final WSKey key, String url, Class<?> iface, String module, int mid, boolean forceServerWsdl )
        throws MalformedURLException
    {
        // Cache hit returns at once, so the remaining steps run only on a miss. Two threads that
        // miss together each build a service, and the later putService replaces the earlier one.
        WSService result = getService( key );
        if( result != null )
            return result;

        // Interfaces without @WebService are rejected before any network access.
        WebService service = iface.getAnnotation( WebService.class );
        if( service == null )
        {
            throw new IllegalArgumentException( "WebService annotation not found!" );
        }

        // An empty annotation namespace falls back to getNamespace on the interface's package,
        // which must agree with the namespace in the WSDL or Service.create fails.
        String targetNamespace = service.targetNamespace();
        if( Utils.isEmptyString( targetNamespace ) )
        {
            targetNamespace = getNamespace( iface.getPackage().getName() );
        }

        String serviceName = service.serviceName();
        if( Utils.isEmptyString( serviceName ) )
        {
            serviceName = iface.getSimpleName();
        }

        // The port name at the end of the endpoint path is always the simple interface name, even
        // when the annotation gives a serviceName.
        String name = iface.getSimpleName();

        String ifaceName = iface.getName();
        // The module parameter is overwritten here in every branch. For
        // "ru.seltevo.bgbilling.modules.inet.common.service.InetService" the package is
        // "ru.seltevo.bgbilling.modules.inet.common.service", and stripping ".common.service"
        // leaves "ru.seltevo.bgbilling.modules.inet".
        if( ifaceName.startsWith( "ru.seltevo.bgbilling." ) )
        {
            module = ifaceName.substring( 0, ifaceName.length() - iface.getSimpleName().length() - 1 );
            if( module.endsWith( ".common.service" ) )
                module = module.substring( 0, module.length() - ".common.service".length() );
            else if( module.endsWith( ".common" ) )
                module = module.substring( 0, module.length() - ".common".length() );
        }
        else if( ifaceName.startsWith( "ru.seltevo.oss." ) )
        {
            module = ifaceName.substring( 0, ifaceName.length() - iface.getSimpleName().length() - 1 );
            if( module.endsWith( ".common.service" ) )
                module = module.substring( 0, module.length() - ".common.service".length() );
            else if( module.endsWith( ".common" ) )
                module = module.substring( 0, module.length() - ".common".length() );
        }
        else if( ifaceName.startsWith( "api." ) )
        {
            // Drops the leading "api." (4 characters) and the simple name. Example: "api.foo.Bar"
            // gives module "foo".
            module = ifaceName.substring( 4, ifaceName.length() - iface.getSimpleName().length() - 1 );
            url = url.replaceFirst( "/executer\\z", "/api" );
        }
        else
        {
            module = ifaceName.substring( 0, ifaceName.length() - iface.getSimpleName().length() - 1 );
        }

        String endpointAddress = url + "/" + module + "/" + ( mid > 0 ? mid + "/" : "" ) + name;

        // Looks for a WSDL file named after the interface, on the classpath next to the interface,
        // which avoids fetching the WSDL over the network.
        URL wsdlURL = iface.getResource( iface.getSimpleName() + ".wsdl" );
        Service webService;
        if( wsdlURL != null && !forceServerWsdl )
        {
            try
            {
                webService = Service.create( wsdlURL, new QName( targetNamespace, serviceName ) );
            }
            catch( WebServiceException ex )
            {
                // A bundled WSDL that fails to load is not fatal; the server copy is tried next. A
                // failure there propagates to the caller.
                ex.printStackTrace();
                wsdlURL = URI.create( endpointAddress + "?wsdl" ).toURL();
                webService = Service.create( wsdlURL, new QName( targetNamespace, serviceName ) );
            }
        }
        else
        {
            wsdlURL = URI.create( endpointAddress + "?wsdl" ).toURL();
            webService = Service.create( wsdlURL, new QName( targetNamespace, serviceName ) );
        }
        // The handler chain is installed once per Service, so every port created from this Service
        // shares the same resolver.
        webService.setHandlerResolver( newHandlerResolver( webService ) );

        result = new WSService( webService, endpointAddress );
        // Stored under the caller's key, not under a key built from the derived module.
        putService( key, result  );

        return result;
    }

    /**
     * Returns null only on a malformed URL. A WebServiceException on the retry propagates to the
     * caller.
     */
    protected <T> T getPort( final String url, Class<T> iface, String module, int mid )
    {
        try
        {
            WSKey key = new WSKey( url, iface, module, mid );
            WSService service;
            T port;
            try
            {
                // The first attempt may use a cached or bundled-WSDL service. Any
                // WebServiceException while creating the service or the port leads to the retry
                // below.
                service = getService(key, url, iface, module, mid);

                Service webService = service.service;

                MTOMFeature mtomFeature = null;
                // The MTOM annotation on the interface decides whether the port gets an
                // MTOMFeature with the same enabled flag and threshold.
                MTOM mtom = iface.getAnnotation( MTOM.class );
                if( mtom != null )
                {
                    mtomFeature = new MTOMFeature( mtom.enabled(), mtom.threshold() );
                }

                if( mtomFeature != null )
                {
                    port = webService.getPort( iface, mtomFeature );
                }
                else
                {
                    port = webService.getPort( iface );
                }
            }
            catch( WebServiceException ex )
            {
                // повторная попытка, получив новый WSDL от сервера
                serviceMap.remove( key );
                // The stale entry is removed first, because getService would otherwise return the
                // cached service again. The retry then forces the server WSDL, and the new service
                // replaces the old one in the cache.
                service = getService(key, url, iface, module, mid, true);

                Service webService = service.service;

                MTOMFeature mtomFeature = null;
                MTOM mtom = iface.getAnnotation( MTOM.class );
                if( mtom != null )
                {
                    mtomFeature = new MTOMFeature( mtom.enabled(), mtom.threshold() );
                }

                if( mtomFeature != null )
                {
                    port = webService.getPort( iface, mtomFeature );
                }
                else
                {
                    port = webService.getPort( iface );
                }
            }

            // Each port gets its own request context, so these settings affect only this port.
            Map<String, Object> requestContext = ( (BindingProvider)port ).getRequestContext();
            requestContext.put( BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE );
            // Overrides whatever address the WSDL declares, so calls go to the address computed in
            // getService.
            requestContext.put( BindingProvider.ENDPOINT_ADDRESS_PROPERTY, service.endpointAddress );
            Map<String, List<String>> httpHeaders = new HashMap<String, List<String>>();
            // This header map replaces any request-header map already in the context rather than
            // adding to it.
            httpHeaders.put( "Accept-Encoding", Collections.singletonList( "gzip" ) );
            requestContext.put( MessageContext.HTTP_REQUEST_HEADERS, httpHeaders );

            return port;
        }
        catch( MalformedURLException e )
        {
            // Prints the stack trace and returns null, so callers must handle a null port.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Called once for each newly built Service.
     */
    public abstract HandlerResolver newHandlerResolver( Service webService );

}
