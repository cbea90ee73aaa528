package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;

/**
 * Панель элементов управления, добавляемых плагинами в точку расширения (обычно - имя класса
 * окна). Каждый элемент {@code <control class="..."/>} расширения создаётся конструктором,
 * принимающим переданные панели параметры (или без параметров), и добавляется на панель.
 * Методы {@code initBGPanel(String, int)} и {@code setData()} элементов вызываются через
 * {@link #invokeInitBGPanel(String, int)} и {@link #invokeSetData()}.
 */
public class BGControlPanelPluginControls
    extends JPanel
{
    private final List<Object> controls = new ArrayList<Object>();

    /**
     * @param extensionPoint точка расширения
     * @param params параметры конструкторов элементов
     */
    public BGControlPanelPluginControls( String extensionPoint, Object... params )
    {
        super( new GridBagLayout() );
        setOpaque( false );

        for( BGPlugInElement extension : BGPluginManagerClient.getManager().getExtensions( extensionPoint, true ) )
        {
            Element element = extension.getElement();
            NodeList list = element.getElementsByTagName( "control" );
            for( int i = 0; i < list.getLength(); i++ )
            {
                String className = ((Element)list.item( i )).getAttribute( "class" );
                try
                {
                    Object control = newInstance( Class.forName( className ), params );
                    controls.add( control );
                    if( control instanceof Component )
                    {
                        add( (Component)control, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                                          GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
                    }
                }
                catch( Exception ex )
                {
                    ClientUtils.showErrorMessageDialog( ex );
                }
            }
        }

        setVisible( getComponentCount() > 0 );
    }

    private static Object newInstance( Class<?> clazz, Object[] params )
        throws Exception
    {
        if( params != null && params.length > 0 )
        {
            for( Constructor<?> constructor : clazz.getConstructors() )
            {
                Class<?>[] types = constructor.getParameterTypes();
                if( types.length == params.length && accepts( types, params ) )
                {
                    return constructor.newInstance( params );
                }
            }
        }
        return clazz.getConstructor().newInstance();
    }

    private static boolean accepts( Class<?>[] types, Object[] params )
    {
        for( int i = 0; i < types.length; i++ )
        {
            Class<?> type = wrap( types[i] );
            if( params[i] == null ? types[i].isPrimitive() : !type.isInstance( params[i] ) )
            {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap( Class<?> type )
    {
        if( !type.isPrimitive() )
        {
            return type;
        }
        if( type == int.class )
        {
            return Integer.class;
        }
        if( type == boolean.class )
        {
            return Boolean.class;
        }
        if( type == long.class )
        {
            return Long.class;
        }
        if( type == double.class )
        {
            return Double.class;
        }
        if( type == float.class )
        {
            return Float.class;
        }
        if( type == short.class )
        {
            return Short.class;
        }
        if( type == byte.class )
        {
            return Byte.class;
        }
        return Character.class;
    }

    /**
     * Вызывает {@code initBGPanel(String module, int moduleId)} у элементов, где он есть.
     */
    public void invokeInitBGPanel( String module, int moduleId )
    {
        invoke( "initBGPanel", new Class<?>[] { String.class, int.class }, module, moduleId );
    }

    /**
     * Вызывает {@code setData()} у элементов, где он есть.
     */
    public void invokeSetData()
    {
        invoke( "setData", new Class<?>[0] );
    }

    /**
     * Вызывает {@code boolean beforeAction(AtomicBoolean standard)} у элементов, где он есть:
     * элемент может снять признак стандартного действия или запретить действие.
     *
     * @return false, если какой-либо элемент вернул false
     */
    public boolean invokeBeforeAction( AtomicBoolean standard )
    {
        boolean result = true;
        for( Object control : controls )
        {
            try
            {
                Method method = control.getClass().getMethod( "beforeAction", AtomicBoolean.class );
                Object value = method.invoke( control, standard );
                if( Boolean.FALSE.equals( value ) )
                {
                    result = false;
                }
            }
            catch( NoSuchMethodException ex )
            {
                // элемент не участвует в действии
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
                result = false;
            }
        }
        return result;
    }

    private void invoke( String name, Class<?>[] types, Object... args )
    {
        for( Object control : controls )
        {
            Method method;
            try
            {
                method = control.getClass().getMethod( name, types );
            }
            catch( NoSuchMethodException ex )
            {
                continue;
            }
            try
            {
                method.invoke( control, args );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }
}
