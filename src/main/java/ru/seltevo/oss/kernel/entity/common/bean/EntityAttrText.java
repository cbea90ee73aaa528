package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Текстовое значение атрибута.
 */
public class EntityAttrText
	extends EntityAttr
{
	private String value;

	public EntityAttrText()
	{
	}

	public EntityAttrText( int entityId, int entitySpecAttrId, String value )
	{
		super( entityId, entitySpecAttrId );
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
		return value != null ? value : "";
	}
}
