package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;

/**
 * DAO атрибутов-флагов; значение false хранится строкой со значением 0.
 */
class EntityAttrBooleanDao
	extends EntityAttrSingleValueDao<EntityAttrBoolean, Boolean>
{
	public EntityAttrBooleanDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
	{
		super( con, entityAttrDao, table );
	}

	@Override
	protected String valueColumnType()
	{
		return "tinyint(1) NOT NULL DEFAULT 0";
	}

	@Override
	protected EntityAttrBoolean newAttr( int entityId, int attrSpecId, ResultSet rs )
		throws SQLException
	{
		return new EntityAttrBoolean( entityId, attrSpecId, rs.getBoolean( 1 ) );
	}

	@Override
	protected Boolean value( EntityAttrBoolean attr )
	{
		return attr.getValue();
	}

	@Override
	protected void setValue( PreparedStatement ps, int index, Boolean value )
		throws SQLException
	{
		ps.setBoolean( index, value );
	}
}
