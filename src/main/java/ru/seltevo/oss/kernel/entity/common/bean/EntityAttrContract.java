package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Значение атрибута-ссылки на договор: код договора и его номер.
 */
public class EntityAttrContract
	extends EntityAttr
{
	private int value;
	private String title;

	public EntityAttrContract()
	{
	}

	public EntityAttrContract( int entityId, int entitySpecAttrId, int value, String title )
	{
		super( entityId, entitySpecAttrId );
		this.value = value;
		this.title = title;
	}

	@XmlAttribute
	public int getValue()
	{
		return value;
	}

	public void setValue( int value )
	{
		this.value = value;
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

	@Override
	public String toString()
	{
		return title != null ? title : "";
	}
}
