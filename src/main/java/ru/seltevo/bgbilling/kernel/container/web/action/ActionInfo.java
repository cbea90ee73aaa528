package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.managed.ManagedBeanInfo;

/**
 * Сведения о классе web-действия и вызов его операции. Результат операции (параметры результата
 * действия) передаётся в атрибуты запроса и в атрибут dataMap; при выводе в XML объекты
 * с @XmlRootElement записываются в корневой элемент ответа.
 */
public class ActionInfo
    extends ManagedBeanInfo<AbstractAction>
{
    public ActionInfo( Class<? extends AbstractAction> clazz )
    {
        super( clazz );
    }

    @SuppressWarnings( "unchecked" )
    public void invoke( Element rootNode, AbstractAction action, Method method )
        throws InvocationTargetException, IllegalAccessException, JAXBException
    {
        Object returned = method.invoke( action );
        if( returned != null && !action.result.containsKey( AbstractAction.ACTION_RESULT ) )
        {
            action.result.put( AbstractAction.ACTION_RESULT, returned );
        }

        HttpServletRequest request = action.context != null ? action.context.getRequest() : null;
        if( request != null )
        {
            Object dataMapObject = request.getAttribute( "dataMap" );
            Map<String, Object> dataMap = dataMapObject instanceof Map ? (Map<String, Object>)dataMapObject : new HashMap<String, Object>();
            for( Map.Entry<String, Object> e : action.result.entrySet() )
            {
                request.setAttribute( e.getKey(), e.getValue() );
                dataMap.put( e.getKey(), e.getValue() );
            }
            request.setAttribute( "dataMap", dataMap );
        }

        if( rootNode != null )
        {
            for( Object value : action.result.values() )
            {
                if( value != null && value.getClass().isAnnotationPresent( XmlRootElement.class ) )
                {
                    Marshaller marshaller = JAXBContext.newInstance( value.getClass() ).createMarshaller();
                    marshaller.marshal( value, rootNode );
                }
            }
        }
    }
}
