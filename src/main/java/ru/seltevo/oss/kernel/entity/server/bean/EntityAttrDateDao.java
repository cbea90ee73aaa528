package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;

/**
 * DAO атрибутов-дат; пустая дата удаляет значение.
 */
class EntityAttrDateDao
	extends EntityAttrSingleValueDao<EntityAttrDate, java.sql.Date>
{
	public EntityAttrDateDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
	{
		super( con, entityAttrDao, table );
	}

	@Override
	protected String valueColumnType()
	{
		return "date DEFAULT NULL";
	}

	@Override
	protected EntityAttrDate newAttr( int entityId, int attrSpecId, ResultSet rs )
		throws SQLException
	{
		return new EntityAttrDate( entityId, attrSpecId, rs.getDate( 1 ) != null ? new java.util.Date( rs.getDate( 1 ).getTime() ) : null );
	}

	@Override
	protected boolean isEmpty( EntityAttrDate attr )
	{
		return attr.getValue() == null;
	}

	@Override
	protected java.sql.Date value( EntityAttrDate attr )
	{
		return attr.getValue() != null ? new java.sql.Date( attr.getValue().getTime() ) : null;
	}

	@Override
	protected void setValue( PreparedStatement ps, int index, java.sql.Date value )
		throws SQLException
	{
		ps.setDate( index, value );
	}
}
