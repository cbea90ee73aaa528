package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrInt;

/**
 * DAO атрибутов-домов: значение - код дома справочника адресов.
 */
class EntityAttrHouseDao
	extends EntityAttrDefaultDao<EntityAttrInt>
{
	public EntityAttrHouseDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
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
					+ "`" + valueName() + "` int(11) NOT NULL DEFAULT 0, "
					+ "PRIMARY KEY (`" + idName() + "`,`" + typeName() + "`)"
					+ " )" );
		}
		catch( Exception ex )
		{
			BGLogger.error( ex );
		}
	}

	@Override
	public EntityAttrInt get( int entityId, int attrSpecId )
		throws BGException
	{
		try( final PreparedStatement ps = getSelectPS( entityId, attrSpecId ); final ResultSet rs = ps.executeQuery() )
		{
			if( rs.next() )
			{
				return new EntityAttrInt( entityId, attrSpecId, rs.getInt( 1 ) );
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
			ps.setInt( 3, value( (EntityAttrInt)entityAttr ) );
			ps.executeUpdate();
		}
	}

	@Override
	protected boolean updateImpl( int entityId, EntityAttrInt attr )
		throws SQLException
	{
		if( attr.getValue() <= 0 )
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
				ps.setInt( 1, value( attr ) );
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

	private static int value( EntityAttrInt attr )
	{
		return attr.getValue();
	}
}
