package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Значение атрибута-списка: код элемента списка и его заголовок; вместо элемента может быть
 * введено произвольное значение (customValue).
 */
public class EntityAttrList
	extends EntityAttr
{
	private int value;
	private String title;
	private String customValue;

	public EntityAttrList()
	{
	}

	public EntityAttrList( int entityId, int entitySpecAttrId, int value, String title )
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

	@XmlAttribute
	public String getCustomValue()
	{
		return customValue;
	}

	public void setCustomValue( String customValue )
	{
		this.customValue = customValue;
	}

	@Override
	public String toString()
	{
		if( value <= 0 && customValue != null )
		{
			return customValue;
		}
		return title != null ? title : "";
	}
}
