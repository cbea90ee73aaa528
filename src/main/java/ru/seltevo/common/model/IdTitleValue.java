package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Код, заголовок и значение.
 */
@XmlType(name = "idTitleValue")
public class IdTitleValue
	extends IdTitle
{
	private String value;

	public IdTitleValue()
	{
	}

	public IdTitleValue( int id, String title, String value )
	{
		super( id, title );
		this.value = value;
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
	public String toString()
	{
		return "id=" + id + "; title=" + title + "; value=" + value;
	}
}
