/*
 * Carries a personal-account (LK) request to a module or plugin handler and lets the handler send
 * data back to the widget through a shared map. A static initializer registers one listener with
 * EventProcessor the first time the class is loaded. That listener opens an AppsManager with the
 * listener context's connection and the event's user. It then branches on the isModule flag to
 * doModuleAction or doPluginAction, passing the request, its parameter map and the mutable
 * dataMap. Each constructor fixes isModule, and the caller reads dataMap, which the handler may
 * have filled.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.apps.server.bean.AppsManager;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Обработка действий из LK.
 */
@XmlRootElement
public class AppsEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( AppsEvent.class );

    /**
     * Признак что это модуль, иначе обычный плагин.
     */
    private boolean isModule  = true;

    private String module     = null;
    private String plugin     = null;
    private String action     = null;
    private HttpServletRequest request= null;

    /**
     * Словарь с парарметрами запроса.
     */
    private Map<String, String>  requestParamsMap;

    /**
     * Словарь, передающий данные из обработчика в виджет LK.
     */
    private Map<String, Object> dataMap = new HashMap<>();

    /**
     * Runs once per class load, so the listener exists only after AppsEvent is first used. Any
     * Throwable during registration is logged, and the class still loads without a listener.
     */
    static
    {
        // The logger is local to the static block and is captured by the anonymous listener below.
        Logger logger = LoggerFactory.getLogger( AppsEvent.class );
        try
        {
            EventProcessor.getInstance().addListener( new EventListener<AppsEvent>()
            {
                @Override
                public void notify( AppsEvent event, EventListenerContext eventListenerContext )
                    throws BGException
                {
                    // try-with-resources closes the AppsManager after each dispatch, including
                    // when the action throws.
                    try
                    (
                        AppsManager appsManager = new AppsManager( eventListenerContext.getConnection(), event.getUserId() )
                    )
                    {
                        // isModule comes from whichever constructor built the event: true takes
                        // the module path and false takes the plugin path.
                        if( event.isModule )
                        {
                            appsManager.doModuleAction( event.getModule(), event.getModuleId(), event.getAction(), event.getContractId(),
                                                        event.getRequest(), event.getDataMap(), event.getRequestParamsMap() );
                        }
                        else
                        {
                            appsManager.doPluginAction( event.getPlugin(), event.getAction(), event.getContractId(),
                                                        event.getRequest(), event.getDataMap(), event.getRequestParamsMap() );
                        }
                    }
                    catch( Exception e )
                    {
                        // Handler exceptions are logged and not rethrown, so notify returns
                        // normally and dataMap keeps whatever was written before the failure.
                        logger.error( e.getMessage(), e );
                    }
                }
            }, AppsEvent.class );
        }
        catch( Throwable e )
        {
            logger.error( e.getMessage(), e );
        }
    }

    /**
     * Module form: the module name and id select the target, and plugin stays null.
     */
    public AppsEvent( String module, int moduleId, String action, int contractId, HttpServletRequest request, Map<String, String> requestParamsMap )
    {
        super( moduleId, contractId, -1 );

        this.module = module;

        this.action = action;
        this.request = request;
        this.requestParamsMap = requestParamsMap;
        this.isModule = true;
    }

    public AppsEvent( String plugin, String action, int contractId, HttpServletRequest request, Map<String, String> requestParamsMap )
    {
        // The plugin form passes 0 as the module id, so only the plugin name identifies the
        // target.
        super( 0, contractId, -1 );

        this.plugin = plugin;
        this.action = action;
        this.request = request;
        this.requestParamsMap = requestParamsMap;
        this.isModule = false;
    }

    public String getModule()
    {
        return module;
    }

    public String getPlugin()
    {
        return plugin;
    }

    public String getAction()
    {
        return action;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public Map<String, Object> getDataMap()
    {
        // Returns the live map rather than a copy, so handlers write results straight into the map
        // the caller holds.
        return dataMap;
    }

    public Map<String, String> getRequestParamsMap()
    {
        return requestParamsMap;
    }
}
