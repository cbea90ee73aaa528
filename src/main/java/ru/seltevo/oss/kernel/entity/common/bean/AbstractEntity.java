package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Map;

import ru.seltevo.common.model.IdTitle;

/**
 * Сущность со спецификацией атрибутов и значениями атрибутов (код атрибута - значение).
 */
public abstract class AbstractEntity
	extends IdTitle
{
	protected int entitySpecId;
	protected Map<Integer, EntityAttr> entityAttributes;

	@XmlAttribute
	public int getEntitySpecId()
	{
		return entitySpecId;
	}

	public void setEntitySpecId( int entitySpecId )
	{
		this.entitySpecId = entitySpecId;
	}

	@XmlElement
	public Map<Integer, EntityAttr> getEntityAttributes()
	{
		return entityAttributes;
	}

	public void setEntityAttributes( Map<Integer, EntityAttr> entityAttributes )
	{
		this.entityAttributes = entityAttributes;
	}
}
