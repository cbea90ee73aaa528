package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;

/**
 * DAO атрибутов-дат; пустая дата удаляет значение.
 */
class EntityAttrDateDao
	extends EntityAttrDefaultDao<EntityAttrDate>
{
	public EntityAttrDateDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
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
					+ "`" + valueName() + "` date DEFAULT NULL, "
					+ "PRIMARY KEY (`" + idName() + "`,`" + typeName() + "`)"
					+ " )" );
		}
		catch( Exception ex )
		{
			BGLogger.error( ex );
		}
	}

	@Override
	public EntityAttrDate get( int entityId, int attrSpecId )
		throws BGException
	{
		try( final PreparedStatement ps = getSelectPS( entityId, attrSpecId ); final ResultSet rs = ps.executeQuery() )
		{
			if( rs.next() )
			{
				return new EntityAttrDate( entityId, attrSpecId, rs.getDate( 1 ) != null ? new java.util.Date( rs.getDate( 1 ).getTime() ) : null );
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
			ps.setDate( 3, value( (EntityAttrDate)entityAttr ) );
			ps.executeUpdate();
		}
	}

	@Override
	protected boolean updateImpl( int entityId, EntityAttrDate attr )
		throws SQLException
	{
		if( attr.getValue() == null )
		{
			return deleteImpl( entityId, attr.getEntitySpecAttrId() );
		}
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
				ps.setDate( 1, value( attr ) );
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

	private static java.sql.Date value( EntityAttrDate attr )
	{
		return attr.getValue() != null ? new java.sql.Date( attr.getValue().getTime() ) : null;
	}
}
