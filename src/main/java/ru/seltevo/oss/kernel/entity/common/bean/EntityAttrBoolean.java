package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Значение атрибута-флага.
 */
public class EntityAttrBoolean
	extends EntityAttr
{
	private boolean value;

	public EntityAttrBoolean()
	{
	}

	public EntityAttrBoolean( int entityId, int entitySpecAttrId, boolean value )
	{
		super( entityId, entitySpecAttrId );
		this.value = value;
	}

	@XmlAttribute
	public boolean getValue()
	{
		return value;
	}

	public void setValue( boolean value )
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value ? "да" : "нет";
	}
}
