package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrInt;

/**
 * DAO числовых атрибутов.
 */
class EntityAttrIntDao
	extends EntityAttrSingleValueDao<EntityAttrInt, Integer>
{
	public EntityAttrIntDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
	{
		super( con, entityAttrDao, table );
	}

	@Override
	protected String valueColumnType()
	{
		return "int(11) NOT NULL DEFAULT 0";
	}

	@Override
	protected EntityAttrInt newAttr( int entityId, int attrSpecId, ResultSet rs )
		throws SQLException
	{
		return new EntityAttrInt( entityId, attrSpecId, rs.getInt( 1 ) );
	}

	@Override
	protected Integer value( EntityAttrInt attr )
	{
		return attr.getValue();
	}

	@Override
	protected void setValue( PreparedStatement ps, int index, Integer value )
		throws SQLException
	{
		ps.setInt( index, value );
	}
}
