package ru.seltevo.bgbilling.kernel.container.ws.server;

import com.sun.xml.ws.api.ResourceLoader;
import com.sun.xml.ws.api.server.BoundEndpoint;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.Module;
import com.sun.xml.ws.transport.http.servlet.ServletModule;

import jakarta.servlet.ServletContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Контейнер JAX-WS для сервисов, публикуемых сервлетом: отдаёт сервисам контекст сервлетов,
 * модуль со списком опубликованных конечных точек и загрузчик ресурсов из WEB-INF.
 */
public class ServletContainer
    extends Container
{
    private final ServletContext servletContext;

    private final ServletModule module = new ServletModule()
    {
        private final List<BoundEndpoint> endpoints = Collections.synchronizedList( new ArrayList<BoundEndpoint>() );

        @Override
        public List<BoundEndpoint> getBoundEndpoints()
        {
            return endpoints;
        }

        @Override
        public String getContextPath()
        {
            return servletContext.getContextPath();
        }
    };

    private final ResourceLoader loader = new ResourceLoader()
    {
        @Override
        public URL getResource( String resource )
            throws MalformedURLException
        {
            return servletContext.getResource( "/WEB-INF/" + resource );
        }
    };

    public ServletContainer( ServletContext servletContext )
    {
        this.servletContext = servletContext;
    }

    /**
     * Модуль с опубликованными конечными точками.
     */
    public Module getModule()
    {
        return module;
    }

    @Override
    public <T> T getSPI( Class<T> spiType )
    {
        if( spiType == ServletContext.class )
        {
            return spiType.cast( servletContext );
        }
        if( spiType.isAssignableFrom( ServletModule.class ) )
        {
            return spiType.cast( module );
        }
        if( spiType == ResourceLoader.class )
        {
            return spiType.cast( loader );
        }
        return super.getSPI( spiType );
    }
}
