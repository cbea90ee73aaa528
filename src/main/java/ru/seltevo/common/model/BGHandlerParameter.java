package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Параметр обработчика: ключ, название для показа и значение.
 */
@XmlType(name = "bgHandlerParameter")
public class BGHandlerParameter
{
	private String key;
	private String title;
	private String value;

	public BGHandlerParameter()
	{
	}

	public BGHandlerParameter( String key, String title, String value )
	{
		this.key = key;
		this.title = title;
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
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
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
}
