package ru.seltevo.bgbilling.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Описание параметра конфигурации, который принимает класс-обработчик
 * (возвращается его методом configParameterList()).
 */
@XmlType(name = "configParameter")
public class ConfigParameter
{
	private String key;
	private String title;
	private String value;
	private String handlerName;

	public ConfigParameter()
	{
	}

	public ConfigParameter( String key, String title, String value )
	{
		this.key = key;
		this.title = title;
		this.value = value;
	}

	/**
	 * Ключ параметра в конфигурации.
	 */
	@XmlAttribute
	public String getKey()
	{
		return key;
	}

	public void setKey( String key )
	{
		this.key = key;
	}

	/**
	 * Описание параметра.
	 */
	@XmlAttribute
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	/**
	 * Значение по умолчанию.
	 */
	@XmlAttribute
	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	/**
	 * Имя класса-обработчика, которому принадлежит параметр.
	 */
	@XmlAttribute
	public String getHandlerName()
	{
		return handlerName;
	}

	public void setHandlerName( String handlerName )
	{
		this.handlerName = handlerName;
	}
}
