package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrInt;

/**
 * DAO атрибутов-домов: значение - код дома справочника адресов.
 */
class EntityAttrHouseDao
	extends EntityAttrIntDao
{
	public EntityAttrHouseDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
	{
		super( con, entityAttrDao, table );
	}

	@Override
	protected boolean isEmpty( EntityAttrInt attr )
	{
		return attr.getValue() <= 0;
	}
}
