package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Сущность, связанная со строкой общей таблицы entity (entityId).
 */
public class Entity
	extends AbstractEntity
{
	protected int entityId;

	@XmlAttribute
	public int getEntityId()
	{
		return entityId;
	}

	public void setEntityId( int entityId )
	{
		this.entityId = entityId;
	}
}
