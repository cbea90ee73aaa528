package ru.seltevo.bgbilling.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.common.model.BGHandlerParameter;

/**
 * Описание параметра конфигурации, который принимает класс-обработчик
 * (возвращается его методом configParameterList()): ключ в конфигурации, описание,
 * значение по умолчанию и имя класса-обработчика, которому принадлежит параметр.
 */
@XmlType(name = "configParameter")
public class ConfigParameter
	extends BGHandlerParameter
{
	private String handlerName;

	public ConfigParameter()
	{
	}

	public ConfigParameter( String key, String title, String value )
	{
		super( key, title, value );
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
