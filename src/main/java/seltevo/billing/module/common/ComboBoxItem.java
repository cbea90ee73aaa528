package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.model.GuiTitlable;

/**
 * Элемент выпадающего списка: объект (обычно код) и отображаемое название,
 * плюс необязательные дополнительные атрибуты.
 */
public class ComboBoxItem
    implements GuiTitlable
{
    private Object object;
    private String title;
    private Map<String, Object> attributes = null;

    public ComboBoxItem( Object object, String title )
    {
        this.object = object;
        this.title = title;
    }

    public Object getObject()
    {
        return object;
    }

    public void setObject( Object object )
    {
        this.object = object;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public Object get( String key )
    {
        return attributes != null ? attributes.get( key ) : null;
    }

    public void put( String key, Object value )
    {
        if( attributes == null )
        {
            attributes = new HashMap<String, Object>();
        }
        attributes.put( key, value );
    }

    @Override
    public String getGuiTitle()
    {
        return title;
    }

    @Override
    public String toString()
    {
        return title != null ? title : "";
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null || obj.getClass() != getClass() )
        {
            return false;
        }
        ComboBoxItem item = (ComboBoxItem)obj;
        return (object == null ? item.object == null : object.equals( item.object ))
               && (title == null ? item.title == null : title.equals( item.title ));
    }

    @Override
    public int hashCode()
    {
        return (object != null ? object.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }
}
