package ru.seltevo.bgbilling.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Ключ, название для показа и значение.
 */
@XmlType(name = "keyNameValue")
public class KeyNameValue
	extends KeyValue
{
	private static final long serialVersionUID = 1L;

	private String name;

	public KeyNameValue()
	{
	}

	public KeyNameValue( String key, String name, String value )
	{
		super( key, value );
		this.name = name;
	}

	@XmlAttribute
	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	@Override
	public String getGuiTitle()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name + "=" + getValue();
	}
}
