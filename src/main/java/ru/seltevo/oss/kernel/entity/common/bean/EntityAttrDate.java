package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.TimeUtils;

/**
 * Значение атрибута-даты.
 */
public class EntityAttrDate
	extends EntityAttr
{
	private Date value;

	public EntityAttrDate()
	{
	}

	public EntityAttrDate( int entityId, int entitySpecAttrId, Date value )
	{
		super( entityId, entitySpecAttrId );
		this.value = value;
	}

	@XmlAttribute
	public Date getValue()
	{
		return value;
	}

	public void setValue( Date value )
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value != null ? TimeUtils.format( value, "dd.MM.yyyy" ) : "";
	}
}
