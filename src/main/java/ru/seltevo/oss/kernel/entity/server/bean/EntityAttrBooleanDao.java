package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;

/**
 * DAO атрибутов-флагов; значение false хранится строкой со значением 0.
 */
class EntityAttrBooleanDao
	extends EntityAttrDefaultDao<EntityAttrBoolean>
{
	public EntityAttrBooleanDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
	{
		super( con, entityAttrDao, table );
	}

	@Override
	protected void createTable()
	{
		try( Statement createStatement = con.createStatement() )
		{
			createStatement.execute( "CREATE TABLE IF NOT EXISTS `" + table
					+ "` ( "
					+ "`" + idName() + "` int(11) NOT NULL DEFAULT 0, "
					+ "`" + typeName() + "` int(11) NOT NULL DEFAULT 0, "
					+ "`" + valueName() + "` tinyint(1) NOT NULL DEFAULT 0, "
					+ "PRIMARY KEY (`" + idName() + "`,`" + typeName() + "`)"
					+ " )" );
		}
		catch( Exception ex )
		{
			BGLogger.error( ex );
		}
	}

	@Override
	public EntityAttrBoolean get( int entityId, int attrSpecId )
		throws BGException
	{
		try( final PreparedStatement ps = getSelectPS( entityId, attrSpecId ); final ResultSet rs = ps.executeQuery() )
		{
			if( rs.next() )
			{
				return new EntityAttrBoolean( entityId, attrSpecId, rs.getBoolean( 1 ) );
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return null;
	}

	@Override
	public void insert( int entityId, EntityAttr entityAttr )
		throws SQLException
	{
		try( final PreparedStatement ps = getInsertPS( entityId, entityAttr.getEntitySpecAttrId() ) )
		{
			ps.setBoolean( 3, value( (EntityAttrBoolean)entityAttr ) );
			ps.executeUpdate();
		}
	}

	@Override
	protected boolean updateImpl( int entityId, EntityAttrBoolean attr )
		throws SQLException
	{
		
		boolean exists = false;
		Object oldValue = null;
		try( final PreparedStatement ps = getSelectPS( entityId, attr.getEntitySpecAttrId() ); final ResultSet rs = ps.executeQuery() )
		{
			if( rs.next() )
			{
				exists = true;
				oldValue = rs.getObject( 1 );
			}
		}
		if( exists )
		{
			try( final PreparedStatement ps = getUpdatePS( entityId, attr.getEntitySpecAttrId() ) )
			{
				ps.setBoolean( 1, value( attr ) );
				ps.executeUpdate();
			}
			return !java.util.Objects.equals( normalize( oldValue ), normalize( value( attr ) ) );
		}
		insert( entityId, attr );
		return true;
	}

	private static Object normalize( Object value )
	{
		if( value instanceof java.util.Date )
		{
			return ( (java.util.Date)value ).getTime() / 86400000L;
		}
		if( value instanceof Number )
		{
			return ( (Number)value ).longValue();
		}
		return value;
	}

	private static boolean value( EntityAttrBoolean attr )
	{
		return attr.getValue();
	}
}
