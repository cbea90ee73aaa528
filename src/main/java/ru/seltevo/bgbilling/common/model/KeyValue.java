package ru.seltevo.bgbilling.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.Objects;

import ru.seltevo.common.model.GuiTitlable;

/**
 * Пара ключ - значение (значение обычно служит заголовком для показа).
 * Естественный порядок - по значению, затем по ключу.
 */
@XmlType(name = "keyValue")
public class KeyValue
	implements Serializable, GuiTitlable, Comparable<KeyValue>
{
	private static final long serialVersionUID = 1L;

	/** Элемент "ничего не выбрано" с ключом "0". */
	public static final KeyValue NO_SELECT = new KeyValue( "noSelect", "=====" );

	private String key;
	private String value;

	public KeyValue()
	{
	}

	public KeyValue( String key, String value )
	{
		this.key = key;
		this.value = value;
	}

	@XmlAttribute
	public String getKey()
	{
		return key;
	}

	public void setKey( String key )
	{
		this.key = key;
	}

	@XmlAttribute
	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	@Override
	@XmlTransient
	public String getGuiTitle()
	{
		return value;
	}

	@Override
	public int compareTo( KeyValue o )
	{
		int result = compare( value, o.value );
		return result != 0 ? result : compare( key, o.key );
	}

	private static int compare( String s1, String s2 )
	{
		if( s1 == null )
		{
			return s2 == null ? 0 : -1;
		}
		return s2 == null ? 1 : s1.compareTo( s2 );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( key, value );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( obj == null || getClass() != obj.getClass() )
		{
			return false;
		}
		KeyValue other = (KeyValue)obj;
		return Objects.equals( key, other.key ) && Objects.equals( value, other.value );
	}

	@Override
	public String toString()
	{
		return value;
	}
}
