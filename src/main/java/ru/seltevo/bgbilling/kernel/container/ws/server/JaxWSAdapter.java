/*
 * Serves JAX-WS endpoints from inside a servlet and builds those endpoints from implementation
 * classes. At build time, createWsEndpoint reads @WebService and @MTOM from the class and its
 * interfaces and builds a binding with the handler chain from setHandlers. It then creates the
 * endpoint with the instance resolver from createInstanceResolver, using ServletContainer as the
 * container. At request time, handle and handlePut ask the subclass's getTarget for a
 * ServletAdapter by path info and pass the request on to it, turning a missing adapter or any
 * failure into an HTTP status.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.InstanceResolverAnnotation;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.SDDocumentSource;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.binding.WebServiceFeatureList;
import com.sun.xml.ws.model.RuntimeModeler;
import com.sun.xml.ws.resources.ServerMessages;
import com.sun.xml.ws.server.EndpointFactory;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.util.exception.JAXWSExceptionBase;

import jakarta.jws.WebService;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;
import jakarta.xml.ws.http.HTTPBinding;
import jakarta.xml.ws.soap.MTOM;
import jakarta.xml.ws.soap.MTOMFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.dynamic.server.DatabaseClassLoader;
import ru.seltevo.common.Utils;
import ru.seltevo.common.util.Pool;

/**
 * Управление пулом WS сервисов.
 */
public abstract class JaxWSAdapter
    extends BGLogger
{
    /**
     * Passed unchanged to every ServletAdapter.handle call, so all endpoints served here share one
     * servlet context.
     */
    protected final ServletContext servletContext;

    /**
     * One container is built per adapter and handed to every endpoint created by createWsEndpoint.
     */
    protected final ServletContainer servletContainer;

    /**
     * The container is derived from the same context, so both fields always refer to one servlet
     * application.
     */
    public JaxWSAdapter( final ServletContext servletContext )
    {
        this.servletContext = servletContext;
        servletContainer = new ServletContainer( servletContext );
    }

    /**
     * A null return means no endpoint is bound to the path, which handle answers with 404.
     */
    protected abstract ServletAdapter getTarget( final String path, HttpServletRequest request );

    /**
     * Возвращает ключ модуля.
     * @param path путь запроса
     */
    protected abstract ModuleKey getModuleKey( final String path );

    /**
     * Called by createWsEndpoint while the context class loader is swapped, so an overriding
     * resolver loads classes in that loader.
     */
    protected <T> InstanceResolver<T> createInstanceResolver( Class<T> clazz )
    {
        return InstanceResolver.createDefault( clazz );
    }

    /**
     * Scans the class's annotations for one that is itself meta-annotated with
     * InstanceResolverAnnotation. The first match decides, and its resolver class is created
     * through a public constructor that takes a Class, with implType as the argument. Every
     * reflective failure, including a missing constructor, is turned into a WebServiceException
     * naming the resolver, the annotation and the class.
     */
    protected static <T> InstanceResolver<T> createFromInstanceResolverAnnotation( final Class<T> implType ) {
        for (final Annotation a : implType.getAnnotations()) {
            final InstanceResolverAnnotation ira = a.annotationType().getAnnotation(InstanceResolverAnnotation.class);
            if (ira == null)
                continue;
            final Class<? extends InstanceResolver> irc = ira.value();
            try {
                return irc.getConstructor(Class.class).newInstance(implType);
            } catch (final InstantiationException e) {
                throw new WebServiceException(ServerMessages.FAILED_TO_INSTANTIATE_INSTANCE_RESOLVER(irc.getName(), a.annotationType(), implType.getName()));
            } catch (final IllegalAccessException e) {
                throw new WebServiceException(ServerMessages.FAILED_TO_INSTANTIATE_INSTANCE_RESOLVER(irc.getName(), a.annotationType(), implType.getName()));
            } catch (final InvocationTargetException e) {
                throw new WebServiceException(ServerMessages.FAILED_TO_INSTANTIATE_INSTANCE_RESOLVER(irc.getName(), a.annotationType(), implType.getName()));
            } catch (final NoSuchMethodException e) {
                throw new WebServiceException(ServerMessages.FAILED_TO_INSTANTIATE_INSTANCE_RESOLVER(irc.getName(), a.annotationType(), implType.getName()));
            }
        }
        // Reached only when no annotation carries InstanceResolverAnnotation.
        return null;
    }

    protected WSEndpoint<?> createWsEndpoint(final Class<?> implType)
    {
        EndpointFactory.verifyImplementorClass( implType );

        SDDocumentSource primaryWsdl = null;
        String wsdl = null;
        QName serviceName = null;
        QName portName = null;

        // Each interface with @WebService overwrites serviceName, portName and wsdl, so when
        // several carry it, the last one returned by getInterfaces wins.
        for( final Class<?> intf : implType.getInterfaces() )
        {
            @SuppressWarnings("deprecation")
			final WebService webService = intf.getAnnotation( WebService.class );

            if( webService != null )
            {
                String serviceImplName = webService.serviceName();
                String tns = webService.targetNamespace();
                wsdl = webService.wsdlLocation();

                // An empty serviceName falls back to the interface's simple name; for an interface
                // a.b.BillingService, the local part becomes BillingService.
                if( ( serviceImplName == null ) || ( "".equals( serviceImplName ) ) )
                    serviceImplName = intf.getSimpleName();

                // The namespace is taken from the package; when getPackage returns null, the
                // package name is cut from the class name up to its last dot.
                if( ( tns == null ) || ( "".equals( tns ) ) )
                    if( intf.getPackage() != null )
                        tns = RuntimeModeler.getNamespace( intf.getPackage().getName() );
                    else
                        tns = RuntimeModeler.getNamespace( intf.getName().substring( 0, intf.getName().lastIndexOf( '.' ) ) );

                serviceName = new QName( tns, serviceImplName );

                // Port and service share the same namespace; the port name also falls back to the
                // interface's simple name.
                String portImplName = webService.portName();
                if( ( portImplName == null ) || ( "".equals( portImplName ) ) )
                    portImplName = intf.getSimpleName();

                portName = new QName( tns, portImplName );
            }
        }

        try
        {
            // The location is first tried as an absolute URI. If that fails, it is looked up as a
            // classpath resource relative to this class. If that also finds nothing, the original
            // exception is rethrown and only logged, so the endpoint is still created without a
            // primary WSDL.
            if( Utils.notBlankString( wsdl ) )
            {
                URL url;
                try
                {
                    url = URI.create( wsdl ).toURL();
                }
                catch( Exception e )
                {
                    url = this.getClass().getResource( wsdl );
                    if( url == null )
                        throw e;
                }

                primaryWsdl = SDDocumentSource.create( url );
            }
        }
        catch( Exception e )
        {
            logError( e );
        }

        // Only reached with nulls when no interface carries @WebService.
        if( serviceName == null )
            serviceName = EndpointFactory.getDefaultServiceName( implType );

        if( portName == null )
            portName = EndpointFactory.getDefaultPortName( serviceName, implType );

        String mtomProperty = null;
        String mtomThresholdProperty = null;

        // An annotation on the class takes priority; otherwise the first interface in
        // getInterfaces order that carries @MTOM is used.
        jakarta.xml.ws.soap.MTOM mtomAnn = implType.getAnnotation(jakarta.xml.ws.soap.MTOM.class );
        if( mtomAnn == null )
        {
            for( Class<?> intf : implType.getInterfaces() )
            {
                mtomAnn = intf.getAnnotation( jakarta.xml.ws.soap.MTOM.class );
                if( mtomAnn != null )
                    break;
            }
        }

        if( mtomAnn != null )
        {
            // Both values are turned into strings because createBinding accepts them in property
            // form.
            mtomProperty = Boolean.toString( mtomAnn.enabled() );
            mtomThresholdProperty = String.valueOf( mtomAnn.threshold() );
        }

        WSBinding binding = createBinding( implType, mtomProperty, mtomThresholdProperty );

        // True means the chain was set here, so it is passed as !em to keep @HandlerChain on the
        // class from being processed.
        final boolean em = setHandlersAndRoles( binding );

        // на время создания endpoint подменяем context class loader потока
        final Thread currentThread = Thread.currentThread();
        final ClassLoader prevClassLoader = currentThread.getContextClassLoader();
        // The subclass hook is asked first. If it returns null and the class came from a
        // DatabaseClassLoader, that loader is used, so classes it defines can be found while the
        // endpoint model is built.
        ClassLoader newClassLoader = getClassLoader( prevClassLoader );
        if (newClassLoader == null && implType.getClassLoader() instanceof DatabaseClassLoader) {
            newClassLoader = implType.getClassLoader();
        }
        // With no loader chosen, the thread's loader is left untouched, and the finally block then
        // also skips restoring it.
        if( newClassLoader != null )
        {
            currentThread.setContextClassLoader( newClassLoader );
        }
        try
        {
            final Invoker invoker = createInstanceResolver( implType ).createInvoker();
            // No extra metadata documents and no catalog URL are supplied, so only primaryWsdl,
            // when present, describes the service.
            return WSEndpoint.create(
                implType,
                !em, // process @HandlerChain
                invoker,
                serviceName,
                portName,
                servletContainer, // Delegate.Container
                binding,
                primaryWsdl,
                Collections.emptySet(),
                (URL)null );
        }
        finally
        {
            if( newClassLoader != null )
            {
                currentThread.setContextClassLoader( prevClassLoader );
            }
        }
    }

    /**
     * The default returns null, so the loader is swapped only for classes loaded by a
     * DatabaseClassLoader.
     */
    protected ClassLoader getClassLoader( final ClassLoader classLoader )
    {
        return null;
    }

    private static WSBinding createBinding(
        final Class<?> implType, final String mtomEnabledSpecifiedViaProperty, final String mtomThresholdSpecifiedViaProperty )
    {
        MTOMFeature mtomFeatureFromProperty = null;

        if( mtomEnabledSpecifiedViaProperty != null )
        {
            if( mtomThresholdSpecifiedViaProperty != null )
            {
                mtomFeatureFromProperty = new MTOMFeature(
                    Boolean.valueOf( mtomEnabledSpecifiedViaProperty ),
                    Integer.valueOf( mtomThresholdSpecifiedViaProperty ) );
            }
            else
            {
                mtomFeatureFromProperty = new MTOMFeature( Boolean.valueOf( mtomEnabledSpecifiedViaProperty ) );
            }
        }

        // The binding kind, such as SOAP or HTTP, is parsed from the implementation class.
        BindingID bindingID = BindingID.parse( implType );

        WebServiceFeatureList features = new WebServiceFeatureList();
        // The MTOM feature is added before the built-in list.
        if( mtomFeatureFromProperty != null )
        {
            features.add( mtomFeatureFromProperty );
        }
        features.addAll( bindingID.createBuiltinFeatureList() );

        return bindingID.createBinding( features.toArray() );
    }

    /**
     * Returns false only when the request has no path info, leaving the caller to handle it. Any
     * other request returns true, whether it was served, not found or failed.
     */
    public boolean handle( HttpServletRequest req, HttpServletResponse resp )
    {
        String path = req.getPathInfo();
        if( path != null )
        {
            try
            {
                try
                {
                    ServletAdapter adapter = getTarget( path, req );
                    if( adapter != null )
                    {
                        adapter.handle( servletContext, req, resp );
                    }
                    else
                    {
                        // Both the status and an error page are sent for a path with no adapter.
                        resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
                        resp.sendError( HttpServletResponse.SC_NOT_FOUND );
                    }
                }
                catch( JAXWSExceptionBase ex )
                {
                    // JAX-WS failures and any other Throwable both end as 500 and are logged, in
                    // different orders.
                    resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                    resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                    logError( ex );
                }
                catch( Throwable ex )
                {
                    logError( ex );
                    resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                    resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                }
            }
            catch( IOException ex )
            {
                logError( ex );
            }

            return true;
        }

        return false;
    }

    /**
     * Handles PUT without error pages, setting only status codes. It returns true for every
     * non-null path, like handle.
     */
    public boolean handlePut( HttpServletRequest req, HttpServletResponse resp )
    {
        String path = req.getPathInfo();
        if( path != null )
        {
            try
            {
                final ServletAdapter adapter = getTarget( path, req );
                if( adapter != null )
                {
                    // Only endpoints with an HTTP binding accept PUT; SOAP endpoints get 405
                    // Method Not Allowed.
                    if( adapter.getEndpoint().getBinding() instanceof HTTPBinding )
                    {
                        adapter.handle( servletContext, req, resp );
                    }
                    else
                    {
                        resp.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
                    }
                }
                else
                {
                    resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
                }
            }
            catch( JAXWSExceptionBase ex )
            {
                resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                logError( ex );
            }
            catch( Throwable ex )
            {
                resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                logError( ex );
            }

            return true;
        }

        return false;
    }

    /**
     * Fills a fresh list through the setHandlers hook and installs it as the binding's whole
     * chain, replacing whatever the binding held.
     */
    protected boolean setHandlersAndRoles( final WSBinding wsb )
    {
        final List<Handler> hnls = new ArrayList<Handler>();
        setHandlers( hnls );
        wsb.setHandlerChain( hnls );

        // обработчики заданы здесь, поэтому @HandlerChain не обрабатывается
        return true;
    }

    /**
     * The default chain holds only the logging handler; overrides can add to the list or replace
     * its contents.
     */
    protected void setHandlers(List<Handler> hnls)
    {
        hnls.add(new LoggingSOAPHandler());
    }

    /**
     * Off by default, so the logging handler passes every message through without reading it.
     */
    protected boolean isLoggingEnabled()
    {
        return false;
    }

    /**
     * An inner, non-static class, so it reads isLoggingEnabled and getLogger of the adapter that
     * created it.
     */
    class LoggingSOAPHandler implements SOAPHandler<SOAPMessageContext>
    {
        /**
         * Reused buffers for serializing messages; recycle resets each one so the next take starts
         * empty.
         */
        private final Pool<ByteArrayOutputStream> baosPool = new Pool<ByteArrayOutputStream>()
        {
            @Override
            protected ByteArrayOutputStream create()
            {
                return new ByteArrayOutputStream( 1000 );
            }

            @Override
            public void recycle( ByteArrayOutputStream baos )
            {
                baos.reset();
                super.recycle( baos );
            }
        };

        /**
         * Reused builders for log lines; setLength(0) clears the previous text before reuse.
         */
        private final Pool<StringBuilder> sbPool = new Pool<StringBuilder>()
        {
            @Override
            protected StringBuilder create()
            {
                return new StringBuilder(100);
            }

            @Override
            public void recycle( StringBuilder t )
            {
                t.setLength( 0 );
                super.recycle( t );
            }
        };

        public Set<QName> getHeaders()
        {
            return null;
        }

        public void close(MessageContext context){}

        /**
         * Faults are not logged, and returning true lets the chain continue.
         */
        public boolean handleFault(SOAPMessageContext context)
        {
            return true;
        }

        /**
         * Always returns true, so logging never stops or changes message processing.
         */
        public boolean handleMessage( final SOAPMessageContext context )
        {
            // Выходим если не требуется логгирование
            if (!isLoggingEnabled()) {
                return true;
            }
            try
            {
                // True marks an outbound message, logged with the prefix "<- ".
                final boolean outbound = ((Boolean)context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)).booleanValue();
                final StringBuilder sb = sbPool.take();
                if (outbound) {
                    // Outbound messages with attachments add no body text to the builder.
                    if (context.getMessage().countAttachments() == 0) {
                        ByteArrayOutputStream baos = baosPool.take();
                        context.getMessage().writeTo(baos);
                        // The bytes are decoded with the platform default charset.
                        sb.append("<- ").append(new String(baos.toByteArray()));
                        baosPool.recycle( baos );
                    }
                } else  {
                    QName op = (QName)context.get(MessageContext.WSDL_OPERATION);
                    QName serv = (QName)context.get(MessageContext.WSDL_SERVICE);
                    // For service {urn:x}Billing and operation getBalance, this gives "->
                    // {urn:x}Billing:getBalance" followed by a newline.
                    sb.append("-> ").append(serv).append(op != null ? ":" + op.getLocalPart() : "").append('\n');
                    // если есть файлы в приложении,
                    // или запрос/ответ сервиса с файлами, то просто не печатаем их
                    if (context.getMessage().countAttachments() == 0 && (op == null || !op.getLocalPart().contains("File"))) {
                        ByteArrayOutputStream baos = baosPool.take();
                        context.getMessage().writeTo(baos);
                        sb.append(new String(baos.toByteArray()));
                        baosPool.recycle( baos );
                    }
                }
                // On a SOAP or IO failure, nothing is logged for the message except the error
                // itself.
                getLogger().info( sb.toString() );
                sbPool.recycle( sb );
            }
            catch (SOAPException ex)
            {
                logError(ex);
            }
            catch (IOException ex)
            {
                logError(ex);
            }
            return true;
        }
    }
}
