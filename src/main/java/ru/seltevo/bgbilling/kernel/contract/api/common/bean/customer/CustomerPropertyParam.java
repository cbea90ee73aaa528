package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

/**
 * Дополнительное свойство контрагента: ключ, тип, название и значение.
 */
public class CustomerPropertyParam implements Serializable
{
	private String key;

	private String type;

	private String title;

	private String value;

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
	public String getType()
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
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
