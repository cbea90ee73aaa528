package ru.seltevo.oss.kernel.directories.address.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Дополнительный параметр элемента адреса, описанный в конфигурации (address.&lt;тип&gt;):
 * ключ, заголовок, тип редактора и значение.
 */
public class AddressEntityParam
{
	private String id;
	private String title;
	private String type;
	private String value;

	@XmlAttribute
	public String getId()
	{
		return id;
	}

	public void setId( String id )
	{
		this.id = id;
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
	public String getType()
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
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
