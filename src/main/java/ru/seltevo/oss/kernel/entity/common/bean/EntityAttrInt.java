package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Целочисленное значение атрибута.
 */
public class EntityAttrInt
	extends EntityAttr
{
	private int value;

	public EntityAttrInt()
	{
	}

	public EntityAttrInt( int entityId, int entitySpecAttrId, int value )
	{
		super( entityId, entitySpecAttrId );
		this.value = value;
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

	@Override
	public String toString()
	{
		return String.valueOf( value );
	}
}
