package ru.seltevo.oss.kernel.entity.client.table;

import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Строка таблицы атрибутов сущности: атрибут спецификации и его значение у сущности (null - не задано).
 */
public class EntityAttrEntry
{
	final Entity entity;
	final AbstractSpecAttr specAttr;
	EntityAttr attr;

	public EntityAttrEntry( Entity entity, AbstractSpecAttr specAttr, EntityAttr attr )
	{
		this.entity = entity;
		this.specAttr = specAttr;
		this.attr = attr;
	}

	public int getId()
	{
		return specAttr.getId();
	}

	public String getTitle()
	{
		return specAttr.getTitle();
	}

	public Entity getEntity()
	{
		return entity;
	}

	public AbstractSpecAttr getSpecAttr()
	{
		return specAttr;
	}

	public EntityAttr getAttr()
	{
		return attr;
	}

	public void setAttr( EntityAttr attr )
	{
		this.attr = attr;
	}

	@Override
	public String toString()
	{
		return attr != null ? attr.toString() : "";
	}
}
