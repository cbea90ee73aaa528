package ru.seltevo.bgbilling.client.common.pattern.editors;

import java.util.Iterator;

import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

/**
 * Класс представления заголовка таблицы
 *
 *
 */
public class ConfigTitle
{

    private String key;
    private String value;
    private String type;
    private Element el;
    private boolean bold = false;

    /**
     * Конструктор, ключ и тип берутся из элемента
     */
    public ConfigTitle(final String value, final Element el, final boolean isBold)
    {
        super();

        // el must not be null here. DOM getAttribute returns an empty string for a missing
        // attribute, so key and type are never null.
        this.key = el.getAttribute( "key" );
        this.value = value;
        this.type = el.getAttribute( "type" );
        this.el = el;
        this.bold = isBold;
    }// ConfigTitle()

    /**
     * Конструктор с явно заданным ключом
     *
     * @param key
     * @param value
     * @param el
     * @param isBold
     */
    public ConfigTitle(final String key, final String value, final Element el, final boolean isBold)
    {
        super();

        this.key = key;
        this.value = value;
        this.el = el;
        // A null el is allowed only in this constructor; getDefaultValue and getValidText still
        // need a non-null el.
        if( el == null )
        {
            this.type = "неизвестный параметр";
        }//end if
        else
        {
            this.type = el.getAttribute( "type" );
        }

        this.bold = isBold;
    }// ConfigTitle()

    /**
     * Функция преобразования к строке
     */
    public String getRow() throws Exception
    {
        // For list titles, value holds the displayed title and the row stores its value attribute.
        // For example key "mode" with an item titled "Fast" with value "2" gives "mode=2".
        if( type.equals( "list" ) )
        {
            Iterator iterator;
            // значение с апострофом заключается в двойные кавычки
            String quoted = value != null && value.contains( "'" ) ? "\"" + value + "\"" : "'" + value + "'";
            String xpath = "list[@title=" + quoted + "]";
            iterator = XMLUtils.selectElements( el, xpath ).iterator();

            if( iterator.hasNext() )
            {
                Element listItem;
                listItem = (Element)iterator.next();
                return key + "=" + listItem.getAttribute( "value" );
            }// end if
        }// end if

        // Also the result for a list when no item has a matching title; the raw value is written
        // then.
        return key + "=" + value;
    }// getRow()

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key)
    {
        this.key = key;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * @return the type
     */
    public String getType()
    {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * @return the el
     */
    public Element getEl()
    {
        return el;
    }

    /**
     * @param el the el to set
     */
    public void setEl(Element el)
    {
        this.el = el;
    }

    /**
     * @return the bold
     */
    public boolean isBold()
    {
        return bold;
    }// isBold()

    /**
     * @param isBold the bold to set
     */
    public void setBold(boolean isBold)
    {
        this.bold = isBold;
    }

    public String getDefaultValue()
    {
        return getEl().getAttribute( "default" );
    }

    public String getValidText()
    {
        return getEl().getAttribute( "valid" );
    }
    
    public boolean isCorrect()
    {
        // Only "string" is compared case-insensitively; every other type must match exactly. An
        // unknown type is never correct.
        if( this.type.toLowerCase().equals( "string" ) )
            return ConfigStringEditor.checkValue( this.value, getValidText() );
        
        else if( this.type.equals( "number" ) )
            return ConfigNumberEditor.checkValue( this.value, getValidText() );
        
        else if( this.type.equals( "dynamic" ) )
            return ConfigDynamicEditor.checkValue( this.value, null );
        
        else if( this.type.equals( "list" ) )
            return ConfigListEditor.checkValue( this.value, getEl() );
        
        else if( this.type.equals( "boolean" ) )
            return ConfigBooleanEditor.checkValueBool( this.value );
        
        else if( this.type.equals( "doubleDynamic" ) )
            return ConfigMultiDynamicEditor.checkValue( this.value, null );
        
        else if( this.type.equals( "tripleDynamic" ) )
            return ConfigMultiDynamicEditor.checkValue( this.value, null );
        
        return false;
    }
}// class ConfigTitle
