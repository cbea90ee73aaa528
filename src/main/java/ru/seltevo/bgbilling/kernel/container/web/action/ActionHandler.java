/*
 * Runs a named operation of a web action class for one HTTP request. handle picks the operation
 * from the "operation" request parameter, then from the argument, and falls back to "execute". It
 * delegates to handleImpl and turns reflection, naming and JAXB failures into BGException, passing
 * an operation's BGMessageException through. handleImpl takes the module id from the path or the
 * mid parameter and builds the action with its no-argument constructor. It opens an ActionContext
 * on a new ConnectionSet, injects the request state into the action and sets the log MDC and the
 * worker thread context. It then runs postConstruct, the operation and commit, and always runs
 * preDestroy, clears the MDC, destroys the context and restores the previous thread context.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.JAXBException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.AbstractManagedBeanInfoManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Обработчик вызова операций web-действий.
 */
public class ActionHandler
    extends AbstractManagedBeanInfoManager<ActionInfo, AbstractAction>
{
    private static final Logger logger = LogManager.getLogger();

    @Override
    protected ActionInfo newManagedBeanInfo( Class<? extends AbstractAction> actionClass )
    {
        // This creates the per-class metadata (methods and lifecycle calls) that
        // getManagedBeanInfo returns for an action class.
        return new ActionInfo( actionClass );
    }

    /**
     * Выполняет операцию web-действия.
     *
     * @param clazz           класс для обработки web операции
     * @param operation       название операции, которую необходимо выполнить
     * @param setup           настройка
     * @param webMode         режим работы
     * @param rootNode        корневой элемент XML документа
     * @param webRequest      объект, инкапсулирующий данные о HTTP-запросе
     * @param response        ответ на запрос
     * @param servletContext  контекст сервлета
     * @param contractId      идентификатор договора
     * @param userId          идентификатор пользователя
     */
    public void handle( Class<? extends AbstractAction> clazz, String operation, Setup setup, Object webMode,
            Element rootNode, HttpServletRequest webRequest, HttpServletResponse response,
            ServletContext servletContext, int contractId, int userId ) throws Exception
    {
        // операция из параметра запроса имеет приоритет
        String parameterOperation = webRequest.getParameter( "operation" );
        // A present parameter wins even when empty; "?operation=" then becomes blank and falls
        // back to "execute" below.
        if (parameterOperation != null)
        {
            operation = parameterOperation;
        }

        if ( Utils.isBlankString( operation ) )
            operation = "execute";

        // The final name is stored on the request so later code handling it can read it.
        webRequest.setAttribute( "operation", operation );

        try
        {
            handleImpl( clazz, operation, setup, webMode, rootNode, webRequest, response, servletContext, contractId, userId );
        }
        catch( InstantiationException ex )
        {
            // Only class and operation are logged; the cause travels inside the BGException.
            logger.error( "Exception in " + clazz.getName() + ":" + operation );
            throw new BGException( "Ошибка инициализации действия", ex );
        }
        catch( NoSuchMethodException ex )
        {
            logger.error( "Exception in " + clazz.getName() + ":" + operation );
            throw new BGException( "Операция " + operation + " не найдена", ex );
        }
        catch( InvocationTargetException ex )
        {
            // A BGMessageException thrown by the operation is rethrown unwrapped so its message
            // reaches the caller as is; any other cause is wrapped.
            if( ex.getCause() instanceof BGMessageException )
                throw (BGMessageException)ex.getCause();

            logger.error( "Exception in " + clazz.getName() + ":" + operation );
            throw new BGException( "Произошла ошибка", ex.getCause() );
        }
        catch( NamingException ex )
        {
            logger.error( "Exception in " + clazz.getName() + ":" + operation );
            throw new BGException( "Произошла ошибка", ex );
        }
        catch( JAXBException ex )
        {
            logger.error( "Exception in " + clazz.getName() + ":" + operation );
            throw new BGException( "Произошла ошибка", ex );
        }
    }

    private void handleImpl( Class<? extends AbstractAction> clazz, String operation, Setup setup, Object webMode,
            Element rootNode, HttpServletRequest webRequest, HttpServletResponse response,
            ServletContext servletContext, int contractId, int userId ) throws Exception
    {
        ActionRequest req = new ActionRequest( webRequest );
        // Without a module segment in the path the default is 0.
        int mid = 0;

        // парсим url на наличие модуля
        // /m2/... -> mid = 2
        String pathInfo = webRequest.getPathInfo();
        if( pathInfo != null )
        {
            String[] paths = pathInfo.split( "/" );

            // "/m2/pay" splits into "", "m2", "pay", so paths[1] is "m2", which matches and gives
            // mid 2.
            if( paths.length > 1 && paths[1].matches( "^m\\d+$" ) )
            {
                // The digits after "m" are parsed, with the current value passed as the fallback.
                mid = Utils.parseInt( paths[1].substring( 1 ), mid );
            }
        }

        // A mid request parameter overrides the value from the path.
        int moduleId = req.getInt( "mid", mid );

        // The caller's worker context is saved so the outer finally can restore it.
        ThreadContext parentContext = ThreadContext.get();
        // Constructor failures occur before the try, so they go straight to handle's catches with
        // nothing to clean up.
        AbstractAction action = clazz.getConstructor().newInstance();
        ActionContext context = null;
        try
        {
            ActionInfo instance = getManagedBeanInfo( clazz );
            Method method = instance.getMethod( operation );

            context = new ActionContext( setup, ConnectionSet.newInstance( setup, false ), moduleId, userId, webRequest,
                    response, servletContext, webMode, rootNode, instance );
            context.init();

            // Every field is filled before postConstruct and the operation run, so both can use
            // the connection, request, ids and setup.
            action.context = context;
            action.req = req;
            action.con = context.getConnection();
            action.connectionSet = context.getConnectionSet();
            action.userId = userId;
            action.moduleId = moduleId;
            action.contractId = contractId;
            action.setup = setup;
            action.moduleSetup = context.getModuleSetup();

            // подготовка для mdc
            org.apache.logging.log4j.ThreadContext.put( "userId", String.valueOf(userId) );
            org.apache.logging.log4j.ThreadContext.put( "moduleId", String.valueOf(moduleId) );
            org.apache.logging.log4j.ThreadContext.put( "contractId", String.valueOf(contractId) );

            // The context is made current for this thread only while the action runs.
            ThreadContext.set( context );

            instance.postConstruct( context, moduleId, action );

            try
            {
                instance.invoke( rootNode, action, method );
                // Commit happens only after the operation returns normally; an exception skips it.
                context.commit();
            }
            finally
            {
                // preDestroy and clearMap run even on failure; clearMap also removes keys the
                // action added, such as componentName.
                instance.preDestroy( action );
                org.apache.logging.log4j.ThreadContext.clearMap();
            }
        }
        finally
        {
            // context is still null when metadata lookup or method resolution fails before it is
            // created.
            if( context != null )
                context.destroy();
            // The previous worker context is put back on this thread whatever the outcome.
            ThreadContext.set( parentContext );
        }
    }
}
